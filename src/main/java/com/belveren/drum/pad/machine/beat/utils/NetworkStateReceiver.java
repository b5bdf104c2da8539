/*
 * On a connectivity broadcast, checks on a background thread whether an active network is
 * connected, and if so calls DrumPadMachineApplication.scheduleSync.
 */
package com.belveren.drum.pad.machine.beat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug(TAG, "Receive connectivity state change");
        // onReceive runs on the main thread. AsyncTask.execute moves the check to AsyncTask's
        // serial background executor and returns at once, so the second log line can come before
        // the check finishes.
        AsyncTask.execute(() -> syncSubscriptions(context));
        DebugLog.debug(TAG, "Free broadcast");
    }


    private static void syncSubscriptions(Context context){
        DebugLog.debug(TAG, "Launch background updates for subscriptions");

        ConnectivityManager connectivityManager =  (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service skips scheduling without logging anything.
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected()) {
                DrumPadMachineApplication.scheduleSync();
            } else {
                DebugLog.debug(TAG, "Network is down, skip syncing");
            }
        }
    }
}
