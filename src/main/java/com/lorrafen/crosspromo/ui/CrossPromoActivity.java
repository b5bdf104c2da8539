/*
 * Keeps this activity open only until the cross-promo manager's event stream emits the close code,
 * then finishes it. The subscription is made in onCreate and disposed in onDestroy, so a destroyed
 * activity stops receiving events.
 */
package com.lorrafen.crosspromo.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;

import io.reactivex.disposables.Disposable;

public class CrossPromoActivity extends AppCompatActivity {

    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disposable = CrossPromoManager.getInstance()
                .observeCrossPromoEvents()
                .filter(CrossPromoActivity::isCloseEvent)
                .doOnNext(this::onResult)
                .doOnError(CrossPromoActivity::logError)
                .subscribe(code -> { }, throwable -> { });
    }

    // the activity finishes itself once event 102 arrives
    private static boolean isCloseEvent(Integer code) throws Exception {
        return code == 102;
    }

    private void onResult(Integer code) throws Exception {
        finish();
    }

    private static void logError(Throwable throwable) throws Exception {
        CrossPromoLogger.logError("Error on CP Activity lifecycle", throwable);
    }

    @Override
    protected void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }

        super.onDestroy();
    }

}
