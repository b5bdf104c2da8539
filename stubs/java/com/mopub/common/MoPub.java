/*
 * Stand-in for the MoPub SDK entry point (com.mopub.common.MoPub of com.mopub:mopub-sdk), which no
 * registry here serves. Start-up finishes at once (the listener is called on the main thread);
 * the lifecycle hooks have nothing to forward in the stand-in, which shows its ads without
 * activities.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

    private static volatile PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     SdkInitializationListener listener) {
        synchronized (MoPub.class) {
            if (personalInfoManager == null) {
                personalInfoManager = new PersonalInfoManager(context.getApplicationContext(),
                        sdkConfiguration.getAdUnitId());
            }
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
        }
    }

    /** Null until initializeSdk was called, as in MoPub. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        PersonalInfoManager manager = personalInfoManager;
        return manager != null && manager.canCollectPersonalInformation();
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
