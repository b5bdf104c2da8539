/*
 * Stand-in for MoPub's bundled Volley (com.mopub.volley, part of com.mopub:mopub-sdk), which no
 * registry here serves: the error an ad request ends with.
 */
package com.mopub.volley;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }
}
