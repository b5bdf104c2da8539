/*
 * Holds one analytics event attached to an A/B test: a name, a service and string parameters. The
 * deserializer fills it through package-private setters, and toAnalyticsEvent turns it into an
 * AnalyticsEvent on demand.
 */
package com.lorrafen.abtest.config;

import com.lorrafen.analytics.event.AnalyticsEvent;

import java.util.Collections;
import java.util.Map;

public class ServerEvent {

    private String name;
    private String service;
    /**
     * Starts as an empty map so toAnalyticsEvent always has a map to pass when the JSON had no "p"
     * object.
     */
    private Map<String, String> params = Collections.emptyMap();

    void setName(String name) {
        this.name = name;
    }

    void setService(String service) {
        this.service = service;
    }

    void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Builds a fresh event on every call. The service is passed as the provider, and all params
     * are copied in.
     */
    public AnalyticsEvent toAnalyticsEvent() {
        return AnalyticsEvent.create(name)
                .setProvider(service)
                .putAll(params)
                .build();
    }

    @Override
    public String toString() {
        return "ServerEvent{" +
                "name='" + name + '\'' +
                ", service='" + service + '\'' +
                ", params=" + params +
                '}';
    }
}
