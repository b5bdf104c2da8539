/*
 * Stand-in for FirebaseRemoteConfigInfo of Firebase Remote Config (com.google.firebase:firebase-config),
 * which no registry here serves: what the config object was set up with.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
