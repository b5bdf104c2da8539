/*
 * Receives the rate dialog's two button choices.
 */
package com.lorrafen.rate;

public interface RateDialogCallback {

    void onRateClicked();

    void onLaterClicked();
}
