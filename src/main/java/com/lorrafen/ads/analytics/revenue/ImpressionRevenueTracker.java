/*
 * Sums publisher revenue from USD impressions into a stored preference. Once at least a day has
 * passed since the last report, it sends the total to the analytics hub under the firebase
 * provider, logs it as a Facebook purchase and clears it. trackImpression and reportDailyRevenue
 * share the accumulated value and lock on its preference object so each read-modify-write stays
 * whole. The last report time is also kept in preferences, so the daily window carries across
 * restarts.
 */
package com.lorrafen.ads.analytics.revenue;

import android.content.Context;

import com.f2prateek.rx.preferences2.Preference;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.ads.analytics.AdEvent;
import com.lorrafen.ads.analytics.EventParam;
import com.facebook.appevents.AppEventsLogger;
import com.mopub.network.ImpressionData;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class ImpressionRevenueTracker {

    private final Context context;
    private final Preference<Long> lastReportTime;
    private final Preference<Double> accumulatedRevenue;
    private final AnalyticsHub analytics;

    public ImpressionRevenueTracker(Context context, RxSharedPreferences valueSources) {
        this.context = context;

        lastReportTime = valueSources.getLong("CmNu3h55SqVQz8JX", 0L);
        // On first use the clock starts now, so the first report waits a full day instead of
        // firing at once.
        if (!lastReportTime.isSet()) {
            lastReportTime.set(currentTime());
        }

        accumulatedRevenue = valueSources.getObject("p84bSwyXg8BsjqMX", .0, new RevenueSerializer());
        analytics = AnalyticsHub.getInstance();
    }

    public void trackImpression(ImpressionData impressionData) {

        if (impressionData == null) {
            return;
        }

        String currency = impressionData.getCurrency();
        // Only USD revenue is summed, compared case-insensitively; other or null currencies are
        // dropped.
        if (!"usd".equalsIgnoreCase(currency)) {
            return;
        }

        Double revenue = impressionData.getPublisherRevenue();
        if (revenue == null) {
            return;
        }

        synchronized (accumulatedRevenue) {
            accumulatedRevenue.set(accumulatedRevenue.get() + revenue);
        }
    }

    public void reportDailyRevenue() {

        // Math.abs means a clock set backwards by a day also counts as elapsed; e.g. last report
        // at T and now at T + 86,400,000 ms passes the check.
        if (Math.abs(currentTime() - lastReportTime.get()) < 24 * 60 * 60 * 1000) {
            // not enough time elapsed
            return;
        }

        double revenue;
        synchronized (accumulatedRevenue) {
            revenue = accumulatedRevenue.get();
            // With nothing collected the report time is left unchanged, so the next call checks
            // again.
            if (revenue == 0d) {
                // no revenue collected.
                return;
            }

            // Deleting the key makes the next get return the default 0.0, so accumulation restarts
            // from zero.
            accumulatedRevenue.delete();
        }

        // update last report time
        lastReportTime.set(currentTime());

        String currency = "usd";
        AnalyticsEvent.create(AdEvent.ads_value)
                .setProvider("firebase")
                .put(EventParam.currency, currency)
                .put(EventParam.revenue, revenue)
                .build()
                .send(analytics);

        // Log to facebook
        AppEventsLogger facebook = AppEventsLogger.newLogger(context);

        BigDecimal amount = BigDecimal.valueOf(revenue);
        // Currency.getInstance needs the uppercase ISO code "USD".
        Currency currencyValue = Currency.getInstance(currency.toUpperCase(Locale.ROOT));
        facebook.logPurchase(amount, currencyValue);
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Stores the Double as its Double.toString text and parses it back with Double.parseDouble.
     */
    private static class RevenueSerializer implements Preference.Converter {

        @Override
        public String serialize(Object data) {
            return formatRevenue((Double) data);
        }

        @Override
        public Object deserialize(String data) {
            return parseRevenue(data);
        }

        public Double parseRevenue(String revenue) {
            return Double.parseDouble(revenue);
        }

        public String formatRevenue(Double revenue) {
            return Double.toString(revenue);
        }
    }
}
