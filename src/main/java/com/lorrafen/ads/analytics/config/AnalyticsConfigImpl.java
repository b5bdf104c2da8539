/*
 * Holds integer settings in a map seeded with four defaults; the Builder writes into one instance
 * and build() hands out that same instance.
 */
package com.lorrafen.ads.analytics.config;

class AnalyticsConfigImpl implements AnalyticsConfig {

    private androidx.collection.ArrayMap<String, Integer> data = new androidx.collection.ArrayMap<>();

    private AnalyticsConfigImpl() {
        // default values
        data.put("ad_fire_avg_time_7d", 7434);
        data.put("ad_fire_avg_impression_7d", 35);
        data.put("ad_fire_avg_click_7d", 3);
        data.put("ad_fire_avg_banner_impression_7d", 1000);
    }

    @Override
    public int getInt(String key) {
        // The key must be present: ArrayMap returns null for an absent key, and unboxing that null
        // to int throws NullPointerException.
        return data.get(key);
    }

    @Override
    public String toString() {
        return "AnalyticsConfigImpl{" +
                "data=" + data +
                '}';
    }

    static class Builder {
        /**
         * Calls to put made after build() still change the returned config, because it is the same
         * object.
         */
        private AnalyticsConfigImpl config = new AnalyticsConfigImpl();

        Builder put(String key, int value) {
            config.data.put(key, value);
            return this;
        }

        public AnalyticsConfigImpl build() {
            return config;
        }
    }
}
