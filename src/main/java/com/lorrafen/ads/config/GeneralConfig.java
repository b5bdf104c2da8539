package com.lorrafen.ads.config;

/**
 * isEnabled and isRetryBackoff are separate flags; implementations decide how they relate.
 */
public interface GeneralConfig {

    boolean isEnabled();

    long getRetryDelay();

    boolean isRetryBackoff();
}
