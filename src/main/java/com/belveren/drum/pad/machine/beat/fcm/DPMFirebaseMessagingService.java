/*
 * Handles Firebase Cloud Messaging callbacks. On a token refresh it reads the current token from
 * FirebaseInstanceId. When that token is non-empty and differs from the one kept in a static
 * field, it stores it and sends it as a local broadcast with action "tokenReceiver" and extra
 * "token". Incoming messages are only logged.
 */
package com.belveren.drum.pad.machine.beat.fcm;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class DPMFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = PushHelper.getPushTag(DPMFirebaseMessagingService.class);

    /**
     * Lives only as long as the process, so the first refresh after a restart always broadcasts.
     */
    private static String cachedToken = "";

    @Override
    public void onNewToken(String token) {
        // The token argument is not used; the value broadcast below comes from this call.
        String token1 = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, String.format("FCM token refreshed: %s", token1));
        if (TextUtils.isEmpty(cachedToken)) {
            cachedToken = "";
        }

        if (!TextUtils.isEmpty(token1)) {
            // A zero from compareTo means the strings are equal, so an unchanged token sends no
            // broadcast.
            if (cachedToken.compareTo(token1) != 0) {
                cachedToken = token1;

                Intent pushNotification = new Intent("tokenReceiver");
                androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
                pushNotification.putExtra("token", token1);
                localBroadcastManager.sendBroadcast(pushNotification);
            }
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMsg) {
        Log.d(TAG, String.format("New FCM message received: %s", remoteMsg.getData().toString()));
    }
}
