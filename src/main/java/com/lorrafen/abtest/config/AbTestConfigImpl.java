/*
 * Holds A/B tests in a HashMap keyed by each test's name. addTests puts every test in order, so a
 * later test with the same name replaces an earlier one.
 */
package com.lorrafen.abtest.config;

import java.util.HashMap;
import java.util.Map;

class AbTestConfigImpl implements AbTestConfig {

    private final Map<String, AbTest> abTestMap = new HashMap<>();

    @Override
    public Map<String, AbTest> getAbTests() {
        // Returns the live map, not a copy, so changes made by callers alter this config.
        return abTestMap;
    }

    void addTests(AbTest[] abTests) {
        for (AbTest test : abTests) {
            abTestMap.put(test.getName(), test);
        }
    }

    @Override
    public String toString() {
        return "AbTestConfigImpl{" +
                "abTestMap=" + abTestMap +
                '}';
    }
}
