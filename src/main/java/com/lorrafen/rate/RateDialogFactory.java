/*
 * Builds the rate prompt from the configured texts. Each button calls the callback first and then
 * does its own action. Both buttons finish the activity passed in, which in RateManager's flow is
 * the activity started only to host this dialog.
 */
package com.lorrafen.rate;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.rate.config.RateTexts;
import com.lorrafen.utils.MarketUtils;

public class RateDialogFactory {

    public static AlertDialog buildDialog(Activity activity,
                                          RateTexts texts,
                                          RateDialogCallback callback,
                                          int theme) {
        return new AlertDialog.Builder(activity, theme)
                .setTitle(texts.getTitle())
                .setMessage(texts.getMessage())
                .setCancelable(false)
                .setPositiveButton(texts.getOkText(), (dialog, which) -> onPositiveClick(callback, activity, dialog, which))
                .setNegativeButton(texts.getCancelText(), (dialog, which) -> onNegativeClick(callback, activity, dialog, which))
                .create();
    }

    private static void onPositiveClick(RateDialogCallback callback, Activity activity,
                                        DialogInterface dialog, int which) {
        // The callback can be null because RateManager creates it only when the first config
        // arrives.
        if (callback != null) {
            callback.onRateClicked();
        }
        MarketUtils.openStore(activity);
        activity.finish();
    }


    private static void onNegativeClick(RateDialogCallback callback, Activity activity,
                                        DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onLaterClicked();
        }
        dialog.dismiss();
        activity.finish();

    }
}
