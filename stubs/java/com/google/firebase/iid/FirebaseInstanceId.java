/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). The served artifact
 * finds its parts through the component registrars of merged library manifests and needs the
 * google-services options, neither of which this build has, so getInstance() would throw here.
 * Only the members the project calls: the instance id is made once per process, as the real one
 * is made once per install.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    /** The push token of this install: made once per process, like the id. */
    public synchronized String getToken() {
        if (token == null) {
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
