package com.belveren.drum.pad.machine.beat.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A reboot clears every alarm: on BOOT_COMPLETED the local pushes and the beat-school reminder are
 * scheduled again from what PushScheduler stored.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushScheduler.restoreInBackground();
    }
}
