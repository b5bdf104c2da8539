/*
 * Texts shown by the rate dialog: title, message and both button labels.
 */
package com.lorrafen.rate.config;

public interface RateTexts {
    String getTitle();
    String getMessage();
    String getOkText();
    String getCancelText();
}
