/*
 * Stand-in for MoPub (com.mopub.common.SdkInitializationListener of com.mopub:mopub-sdk), which
 * no registry here serves.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
