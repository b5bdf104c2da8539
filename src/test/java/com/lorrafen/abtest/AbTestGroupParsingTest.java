/*
 * Checks how AbTestConfigDeserializerV1, registered for AbTestConfig, reads the ab_groups array,
 * and how AbTestGroupMapper turns stored group JSON into a map and back. The first test covers
 * tests with and without custom events, and a config that has no ab_groups at all; the second
 * shows that a single event without a name makes the whole config fail to parse.
 */
package com.lorrafen.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lorrafen.abtest.config.AbTest;
import com.lorrafen.abtest.config.AbTestConfig;
import com.lorrafen.abtest.config.AbTestConfigDeserializerV1;
import com.lorrafen.abtest.mapper.AbTestGroupMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The "ab_groups" section and the stored group maps. */
@RunWith(RobolectricTestRunner.class)
public class AbTestGroupParsingTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AbTestConfig.class, new AbTestConfigDeserializerV1()).create();

    @Test
    public void readsTestsGroupsAndServerEvents() {
        AbTestConfig config = gson.fromJson("{\"ab_groups\":[{\"name\":\"t1\",\"group\":\"b\","
                + "\"custom_events\":[{\"n\":\"ab_t1\",\"s\":\"firebase\",\"p\":{\"lvl\":3}}]},"
                + "{\"name\":\"t2\",\"group\":\"a\"}]}", AbTestConfig.class);
        AbTest t1 = config.getAbTests().get("t1");
        assertEquals("b", t1.getGroup());
        assertEquals("a", config.getAbTests().get("t2").getGroup());
        assertEquals("ab_t1", t1.getServerEvents().get(0).toAnalyticsEvent().getName());
        // The integer 3 in the event's p object is read back as the string "3".
        assertEquals("3", t1.getServerEvents().get(0).toAnalyticsEvent().getData().getString("lvl"));
        // A config without an ab_groups key gives an empty map rather than null.
        assertTrue(gson.fromJson("{\"rate\":{}}", AbTestConfig.class).getAbTests().isEmpty());
    }

    @Test(expected = JsonParseException.class)
    public void anEventWithoutNameRejectsTheConfig() {
        gson.fromJson("{\"ab_groups\":[{\"name\":\"t1\",\"group\":\"b\",\"custom_events\":[{\"s\":\"firebase\"}]}]}",
                AbTestConfig.class);
    }

    @Test
    public void storedGroupMaps() {
        AbTestGroupMapper mapper = new AbTestGroupMapper();
        // A non-string value is kept as text, so the number 2 becomes "2".
        Map<String, String> groups = mapper.parseGroups("{\"t1\":2,\"t2\":\"b\"}");
        assertEquals("2", groups.get("t1"));
        // Running toJson and then parseGroups gives back an equal map.
        assertEquals(groups, mapper.parseGroups(mapper.toJson(groups)));
        // Unparseable text yields an empty map instead of an exception.
        assertTrue(mapper.parseGroups("{broken").isEmpty());
    }
}
