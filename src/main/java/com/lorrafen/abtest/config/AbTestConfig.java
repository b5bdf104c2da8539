/*
 * Exposes loaded A/B tests as a map; AbTestConfigImpl keys it by test name.
 */
package com.lorrafen.abtest.config;

import java.util.Map;

public interface AbTestConfig {

    Map<String, AbTest> getAbTests();
}
