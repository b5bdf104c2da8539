package com.lorrafen.ads.config;

/**
 * isEnabled and isActive are separate flags; implementations decide how they relate.
 */
public interface GeneralConfig {

    boolean isEnabled();

    long getDelay();

    boolean isActive();
}
