/*
 * Keeps rate-dialog state in a named preferences store and decides when the dialog may appear.
 * recordRateAttempt advances a counter, and recordView counts a display and remembers the counter
 * at that moment. shouldShowDialog measures the interval from that remembered value, or from the
 * configured start before any view. The disabled flag is read and written here, but
 * shouldShowDialog does not consult it.
 */
package com.lorrafen.rate.storage;

import android.content.Context;

import com.lorrafen.prefs.BasePrefs;
import com.lorrafen.rate.config.RateConfig;
import com.lorrafen.rate.logging.RateLogger;

public class RatePrefs extends BasePrefs implements RateStorage {

    private static final String IS_RATED = "is_rated";
    private static final String DISABLED = "rate_is_disabled";
    private static final String VIEW_COUNT = "rate_view_count";
    private static final String RATE_COUNT = "rate_count";
    private static final String LAST_DIALOG_IMPRESSION = "last_dialog_impression";

    public RatePrefs(Context context) {
        super(context);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.ads.SETTINGS";
    }

    private boolean isRated() {
        return getBoolean(IS_RATED, false);
    }

    @Override
    public void markAsRated() {
        putBoolean(IS_RATED, true);
    }

    @Override
    public boolean isDisabled() {
        return getBoolean(DISABLED, false);
    }

    @Override
    public void disable() {
        putBoolean(DISABLED, true);
    }

    @Override
    public int getRateCount() {
        return getInt(RATE_COUNT, 0);
    }

    @Override
    public int getViewCount() {
        return getInt(VIEW_COUNT, 0);
    }

    @Override
    public void recordView() {
        putInt(VIEW_COUNT, getViewCount() + 1);
        // Remembering the counter at display time makes shouldShowDialog measure the next interval
        // from this view instead of from the configured start.
        putInt(LAST_DIALOG_IMPRESSION, getRateCount());
    }

    @Override
    public void recordRateAttempt() {
        putInt(RATE_COUNT, getRateCount() + 1);
    }

    @Override
    public boolean shouldShowDialog(RateConfig rateConfig) {
        int start = rateConfig.getStart();
        int interval = rateConfig.getInterval();
        // Also guards the modulo below, which would throw ArithmeticException for an interval of
        // 0.
        if (interval <= 0 || start <= 0) {
            RateLogger.logDebugFormatted("Rate dialog cannot be shown: invalid config: %s", rateConfig);
            return false;
        }
        if (isRated()) {
            RateLogger.logDebug("Rate dialog cannot be shown: already rated");
            return false;
        }
        int rateCount = getRateCount();
        int lastDialogImpression = getLastDialogImpression();
        // -1 is the stored default before any view has been recorded; in that case the configured
        // start stays the reference point.
        if (lastDialogImpression != -1) {
            // No attempt has been recorded since the last view, so the same count cannot show the
            // dialog twice.
            if (rateCount == lastDialogImpression) {
                return false;
            }
            start = lastDialogImpression;
        }
        // Show once a full interval has passed since the reference point, or when the count lines up with it
        return rateCount - start >= interval ||
                ((rateCount % interval == start % interval) && rateCount >= start);
    }

    private int getLastDialogImpression() {
        return getInt(LAST_DIALOG_IMPRESSION, -1);
    }
}
