/*
 * Read-only BidMachine setting. createDefault builds an instance whose isEnabled is false.
 */
package com.lorrafen.ads.hb.bidmachine.config;

import androidx.annotation.NonNull;

/**
 * Example json:
 * {
 * "enabled": 1
 * }
 */
public interface BidMachineConfig {

    @NonNull
    static BidMachineConfig createDefault() {
        return new BidMachineConfigImpl.Builder().build();
    }

    boolean isEnabled();
}
