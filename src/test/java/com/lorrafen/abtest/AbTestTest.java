package com.lorrafen.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorrafen.SdkRun;
import com.lorrafen.abtest.mapper.AbTestGroupMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import standin.StandInServerRule;

/** Groups from the config, a locally applied group kept and sent to the server, groups stored. */
@RunWith(RobolectricTestRunner.class)
public class AbTestTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appliedGroupDivergingFromConfigIsSentAndKept() throws Exception {
        // applied on an earlier run; the default config (asset) puts this test in ab_test_banner_padsonly
        SharedPreferences prefs = app.getSharedPreferences("com.lorrafen.ads.SETTINGS", Context.MODE_PRIVATE);
        prefs.edit().putString("applied_ab_groups", "{\"ab_test_banner\":\"ab_test_banner_allscreens\"}").apply();

        SdkRun.start(app);
        List<String> banner = new CopyOnWriteArrayList<>();
        List<String> content = new CopyOnWriteArrayList<>();
        AbTestManager.getInstance().observeGroup("ab_test_banner").subscribe(banner::add);
        AbTestManager.getInstance().observeGroup("ab_test_content").subscribe(content::add);

        // ab_apply carries the applied group; its reply (the server's config) becomes the config
        SdkRun.idleUntil(() -> !StandInServer.requests("ab_apply").isEmpty() && "ab_test_inter_current".equals(
                new AbTestGroupMapper().parseGroups(prefs.getString("current_ab_groups", "")).get("ab_test_inter")));
        StandInServer.Received apply = StandInServer.requests("ab_apply").get(0);
        assertEquals("ab_test_banner_allscreens", apply.field("ab_ab_test_banner"));
        assertEquals("ab_test_content_medium", content.get(0));   // the asset's group first
        assertEquals("ab_test_banner_allscreens", banner.get(banner.size() - 1));
        assertFalse(prefs.contains("divergent_ab_groups"));
        assertEquals("ab_test_inter_current",
                new AbTestGroupMapper().parseGroups(prefs.getString("current_ab_groups", "")).get("ab_test_inter"));
    }
}
