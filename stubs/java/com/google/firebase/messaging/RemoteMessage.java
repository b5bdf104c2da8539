/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging), which no registry
 * here serves: a push's data pairs.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
