package com.lorrafen.analytics.event;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lorrafen.analytics.AnalyticsService;
import com.lorrafen.analytics.AnalyticsTracker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named analytics event with its parameters (a Bundle) and the services it is meant for. An
 * event built without services is meant for all of them ({@link AnalyticsService#ALL}).
 * Names and keys may be Strings or enum constants; they are read through toString.
 */
public class AnalyticsEvent {

    private final String name;
    private final Set<String> services;
    private final Bundle data;

    AnalyticsEvent(String name, Set<String> services, Bundle data) {
        this.name = name;
        this.services = services;
        this.data = data;
    }

    public static Builder create(Object name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The event's parameters. The hub adds its extras to this same Bundle.
     */
    public Bundle getData() {
        return data;
    }

    public Set<String> getServices() {
        return Collections.unmodifiableSet(services);
    }

    public boolean hasService(String service) {
        return services.contains(service) || services.contains(AnalyticsService.ALL);
    }

    public void send(AnalyticsTracker tracker) {
        tracker.sendEvent(this);
    }

    /**
     * A builder holding this event's services and a copy of its parameters, under a new name.
     */
    public Builder copy(Object name) {
        final Builder builder = new Builder(name);
        builder.services.addAll(services);
        builder.data.putAll(data);
        return builder;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder params = new StringBuilder();
        for (String key : data.keySet()) {
            if (params.length() > 0) {
                params.append(", ");
            }
            params.append(key).append('=').append(data.get(key));
        }
        return "AnalyticsEvent{name=" + name + ", services=" + services + ", params={" + params + "}}";
    }

    public static class Builder {

        private final String name;
        private final Set<String> services = new LinkedHashSet<>();
        private final Bundle data = new Bundle();

        Builder(Object name) {
            this.name = String.valueOf(name);
        }

        /**
         * Values keep their type for String, Integer, Long, Double, Float and Boolean; anything
         * else is stored as its string form.
         */
        public Builder put(Object key, Object value) {
            final String k = String.valueOf(key);
            if (value == null || value instanceof String) {
                data.putString(k, (String) value);
            } else if (value instanceof Integer) {
                data.putInt(k, (Integer) value);
            } else if (value instanceof Long) {
                data.putLong(k, (Long) value);
            } else if (value instanceof Double) {
                data.putDouble(k, (Double) value);
            } else if (value instanceof Float) {
                data.putFloat(k, (Float) value);
            } else if (value instanceof Boolean) {
                data.putBoolean(k, (Boolean) value);
            } else {
                data.putString(k, String.valueOf(value));
            }
            return this;
        }

        public Builder putAll(Map<String, String> params) {
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    data.putString(param.getKey(), param.getValue());
                }
            }
            return this;
        }

        public Builder putAll(Bundle params) {
            if (params != null) {
                data.putAll(params);
            }
            return this;
        }

        /**
         * Replaces the services the event is meant for. Null or empty names are left out, so a
         * null service leaves the event meant for all services.
         */
        public Builder setProvider(String... providers) {
            services.clear();
            if (providers != null) {
                for (String provider : providers) {
                    if (provider != null && !provider.isEmpty()) {
                        services.add(provider);
                    }
                }
            }
            return this;
        }

        public AnalyticsEvent build() {
            final Set<String> eventServices = new LinkedHashSet<>(services);
            if (eventServices.isEmpty()) {
                eventServices.add(AnalyticsService.ALL);
            }
            return new AnalyticsEvent(name, eventServices, new Bundle(data));
        }
    }
}
