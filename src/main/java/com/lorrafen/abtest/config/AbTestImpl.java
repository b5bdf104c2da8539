/*
 * A/B test value assembled through the nested Builder. The deserializer sets name and group when
 * present and appends server events; build() then passes the builder's current values to the
 * private constructor. Getters return the stored references directly.
 */
package com.lorrafen.abtest.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbTestImpl implements AbTest {

    private final String name;
    private final String group;
    private final List<ServerEvent> serverEvents;

    private AbTestImpl(String name, String group, List<ServerEvent> serverEvents) {
        this.name = name;
        this.group = group;
        this.serverEvents = serverEvents;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public List<ServerEvent> getServerEvents() {
        return serverEvents;
    }

    @Override
    public String toString() {
        return "AbTestImpl{" +
                "name='" + name + '\'' +
                ", group='" + group + '\'' +
                ", serverEvents=" + serverEvents +
                '}';
    }

    public static class Builder {
        /**
         * name and group stay null unless set, so AbTestImpl can hold null for either.
         */
        private String name;
        private String group;
        /**
         * Starts empty, so a built test never has a null event list. build() hands over this same
         * list object, so events added through the builder after build() also appear in the built
         * test.
         */
        private List<ServerEvent> serverEvents = new ArrayList<>();

        Builder() {
        }

        AbTestImpl build() {
            return new AbTestImpl(name, group, serverEvents);
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        Builder addServerEvents(ServerEvent[] serverEvents) {
            // Arrays.asList wraps the array, but addAll copies its elements, so later writes to
            // the array do not reach this list. Repeated calls append in call order.
            this.serverEvents.addAll(Arrays.asList(serverEvents));
            return this;
        }
    }
}
