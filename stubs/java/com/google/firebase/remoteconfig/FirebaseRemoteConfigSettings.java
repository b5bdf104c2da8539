/*
 * Stand-in for the settings of Firebase Remote Config (com.google.firebase:firebase-config), which
 * no registry here serves. The callers build it with no options set.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
