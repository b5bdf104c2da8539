/*
 * Value object holding an enabled flag (default true) and a flush interval (default 180). It can
 * only be created through its Builder, because the constructor is private. equals and hashCode
 * both cover exactly these two fields, so equal configs hash alike.
 */
package com.lorrafen.ads.analytics.config;

public class EventAggregatorConfigImpl implements EventAggregatorConfig{

    private boolean enabled = true;
    private int flushInterval = 180;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getFlushInterval() {
        return flushInterval;
    }

    @Override
    public String toString() {
        return "EventAggregatorConfig{" +
                "enabled=" + enabled +
                ", flushInterval=" + flushInterval +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventAggregatorConfigImpl that = (EventAggregatorConfigImpl) o;
        return enabled == that.enabled && flushInterval == that.flushInterval;
    }

    @Override
    public int hashCode() {
        return androidx.core.util.ObjectsCompat.hash(new Object[]{enabled, flushInterval});
    }

    private EventAggregatorConfigImpl(){}

    public static final class Builder {

        /**
         * The Builder mutates and returns this one instance, so setters called after build() alter
         * the config that was already handed out.
         */
        private final EventAggregatorConfigImpl config = new EventAggregatorConfigImpl();

        public Builder() {
        }

        public Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        /**
         * The value is stored as given; nothing checks that it is positive.
         */
        public Builder setFlushInterval(int flushIntervalSec) {
            config.flushInterval = flushIntervalSec;
            return this;
        }

        public EventAggregatorConfigImpl build(){
            return config;
        }
    }
}
