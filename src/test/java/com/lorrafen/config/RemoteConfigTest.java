package com.lorrafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lorrafen.SdkRun;
import com.lorrafen.rate.config.RateConfigAdapter;
import com.lorrafen.rate.config.RateConfigImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.StandInServerRule;

/** The default config until the server's arrives, which is fetched only after consent. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultConfigUntilConsentThenServerConfigReachesAdapters() throws Exception {
        SdkRun.start(app);
        // the app in the foreground, where the user answers the consent screen
        Robolectric.buildActivity(Activity.class).setup();
        List<RateConfigImpl> received = new ArrayList<>();
        ConfigManager.requireInstance()
                .registerConfigAdapter(RateConfigImpl.class, new RateConfigAdapter())
                .subscribe(received::add);

        SdkRun.idleFor(500);
        // the asset's rate section (start 3), and nothing asked of the server before consent
        assertEquals(3, received.get(received.size() - 1).getStart());
        assertTrue(StandInServer.requests("config").isEmpty());

        SdkRun.giveConsent(app);
        // the server's config (stubs/www/.../api.php/config.json: start 2) handed to the adapter
        SdkRun.idleUntil(() -> received.get(received.size() - 1).getStart() == 2);
        StandInServer.Received request = StandInServer.requests("config").get(0);
        assertEquals("android", request.field("platform"));
        assertEquals("0", request.field("is_old_user"));
        SdkRun.idleUntil(() -> !StandInServer.requests("adid").isEmpty() && !StandInServer.requests("promo").isEmpty());
    }
}
