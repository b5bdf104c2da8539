/*
 * Read-only view of one A/B test: its name, group and server events.
 */
package com.lorrafen.abtest.config;

import java.util.List;

public interface AbTest {

    String getName();

    String getGroup();

    List<ServerEvent> getServerEvents();
}
