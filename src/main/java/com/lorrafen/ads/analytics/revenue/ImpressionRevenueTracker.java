package com.lorrafen.ads.analytics.revenue;

import android.content.Context;

import com.a.a.a.f;
import com.a.a.a.h;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.ads.analytics.AdEvent;
import com.lorrafen.ads.analytics.EventParam;
import com.facebook.appevents.g;
import com.mopub.network.ImpressionData;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Sums the publisher revenue of USD impressions and sends the total as one event at most once per
 * 24 hours.
 */
public class ImpressionRevenueTracker {

    private final Context context;
    private final f<Long> lastReportTime;
    private final f<Double> accumulatedRevenue;
    private final AnalyticsHub analytics;

    public ImpressionRevenueTracker(Context context, h valueSources) {
        this.context = context;

        lastReportTime = valueSources.a("CmNu3h55SqVQz8JX", 0L);
        if (!lastReportTime.b()) {
            lastReportTime.a(currentTime());
        }

        accumulatedRevenue = valueSources.a("p84bSwyXg8BsjqMX", .0, new RevenueSerializer());
        analytics = AnalyticsHub.getInstance();
    }

    /**
     * Impressions that are null, non-USD (compared case-insensitively) or without revenue are
     * dropped.
     */
    public void trackImpression(ImpressionData impressionData) {

        if (impressionData == null) {
            return;
        }

        String currency = impressionData.getCurrency();
        if (!"usd".equalsIgnoreCase(currency)) {
            return;
        }

        Double revenue = impressionData.getPublisherRevenue();
        if (revenue == null) {
            return;
        }

        // Locks the same object as reportDailyRevenue, so the read-add-write cannot interleave.
        // For example, 0.002 plus 0.0015 stores 0.0035.
        synchronized (accumulatedRevenue) {
            accumulatedRevenue.a(accumulatedRevenue.a() + revenue);
        }
    }

    public void reportDailyRevenue() {

        // 24 * 60 * 60 * 1000 is 86_400_000 ms. Math.abs also holds back the report when the clock
        // has moved back by less than a day.
        if (Math.abs(currentTime() - lastReportTime.a()) < 24 * 60 * 60 * 1000) {
            // not enough time elapsed
            return;
        }

        double revenue;
        synchronized (accumulatedRevenue) {
            revenue = accumulatedRevenue.a();
            // Returns before lastReportTime is touched, so the next call checks again.
            if (revenue == 0d) {
                // no revenue collected.
                return;
            }

            accumulatedRevenue.c();
        }

        // update last report time
        lastReportTime.a(currentTime());

        String currency = "usd";
        AnalyticsEvent.create(AdEvent.ads_value)
                .setProvider("firebase")
                .addParam(EventParam.currency, currency)
                .addParam(EventParam.revenue, revenue)
                .build()
                .send(analytics);

        // Log to facebook
        g facebook = g.a(context);

        BigDecimal amount = BigDecimal.valueOf(revenue);
        Currency currencyValue = Currency.getInstance(currency);
        facebook.a(amount, currencyValue);
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Stores the total as a decimal string. Double.toString and parseDouble round-trip exactly,
     * and parseDouble throws on malformed text.
     */
    private static class RevenueSerializer implements f.a_2 {

        @Override
        public String a(Object data) {
            return formatRevenue((Double) data);
        }

        @Override
        public Object b(String data) {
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
