/*
 * Supplies retry delays. With backoff off, each call returns the configured minimum. With it on,
 * the first three calls after a reset return the current delay unchanged, and each later call
 * multiplies it by 1.5, truncates it to a whole multiple of 1000 and caps it at 60000. reset
 * restores the minimum delay and the attempt count.
 */
package com.lorrafen.ads;

import com.lorrafen.ads.config.GeneralConfig;

public class RetryBackoff {

    private boolean enabled;
    private long minDelay;
    private long currentDelay;
    private int attemptCount;

    public RetryBackoff(GeneralConfig config) {
        enabled = config.isRetryBackoff();
        minDelay = config.getRetryDelay();
        currentDelay = minDelay;
        attemptCount = 0;
    }

    public void updateConfig(GeneralConfig config) {
        enabled = config.isRetryBackoff();
        // While staying enabled, a new minimum takes effect only at the next reset; the current
        // delay and attempt count carry on unchanged.
        minDelay = config.getRetryDelay();
        if (!enabled) {
            reset();
        }
    }

    public long nextDelay() {
        if (enabled) {
            attemptCount++;
            // skip first 3
            if (attemptCount > 3) {
                // next delay is 1.5 of previous
                float newDelay = currentDelay * 1.5f;
                // extract seconds and take min value
                int seconds = (int) (newDelay / 1000);
                // Example with a minimum of 10000: calls 4 to 8 return 15000, 22000 (from 22500),
                // 33000, 49000 (from 49500), then 60000, and every call after that stays at 60000.
                // A minimum above 60000 drops to 60000 on the fourth call.
                currentDelay = Math.min(seconds, 60) * 1000;
            }
        }

        return currentDelay;
    }

    public void reset() {
        attemptCount = 0;
        currentDelay = minDelay;
    }
}
