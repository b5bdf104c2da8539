/*
 * Receives the alarm broadcasts built by PushScheduler and passes the int stored under
 * "PushHelper.extraPushType" to PushHelper.showPush. Intents lacking that extra are ignored.
 */
package com.belveren.drum.pad.machine.beat.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class LocalPusheReceiver extends BroadcastReceiver {
    private static final String TAG = PushHelper.getPushTag(LocalPusheReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug(TAG, "Received new Intent from local pushes scheduler");
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("PushHelper.extraPushType")) {
            // PushScheduler sets 2 for the beat school push and 4 to 10 for the weekly local
            // pushes.
            int requestType = intent.getExtras().getInt("PushHelper.extraPushType");

            PushHelper.showPush(requestType);
        }
    }
}
