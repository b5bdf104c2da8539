/*
 * Runs the SDK under Robolectric against StandInServer to check remote config fetching. It covers
 * three cases: a failed config request is retried; a connectivity change within a session brings
 * no second fetch, while a new session after a long background does; and ConfigExtendedAdapter
 * takes its target class from an anonymous subclass's type argument. Each flow test starts the
 * SDK, brings an activity to the foreground and gives consent before waiting on server requests.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.GsonBuilder;
import com.lorrafen.SdkRun;
import com.lorrafen.config.adapters.ConfigExtendedAdapter;
import com.lorrafen.rate.config.RateConfigImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.StandInServer;
import standin.StandInServerRule;

/** The rules remote config rests on: retries, one update per session, and its section adapters. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the config saved in the SDK's preferences. The empty-string default keeps this false
     * until a config containing that ad-unit id has been saved.
     */
    private boolean serverConfigStored() {
        return app.getSharedPreferences("com.lorrafen.consent.CONFIG_SETTINGS", Context.MODE_PRIVATE)
                .getString("config", "").contains("dpm-banner-server");
    }

    @Test
    public void failedConfigRequestIsRetried() throws Exception {
        // Exactly one failure is queued for the config endpoint, so storing the config takes a
        // second request, hence the count of two.
        StandInServer.failNext("config", 1);
        SdkRun.start(app);
        Robolectric.buildActivity(Activity.class).setup();
        SdkRun.giveConsent(app);

        SdkRun.idleUntil(this::serverConfigStored);
        assertEquals(2, StandInServer.requests("config").size());
    }

    @Test
    public void oneUpdatePerSession() throws Exception {
        SdkRun.start(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SdkRun.giveConsent(app);
        // the promo request follows once the update is marked done
        SdkRun.idleUntil(() -> !StandInServer.requests("promo").isEmpty());

        // connectivity back later in the same session: no second update
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Going offline and then back online calls onLost and then onAvailable on every callback
        // registered with ConnectivityManager.
        setNetwork(false);
        setNetwork(true);
        SdkRun.idleFor(1000);
        // The request list is the assertion message, so a wrong count shows which requests
        // arrived.
        assertEquals(StandInServer.requests("config").toString(), 1, StandInServer.requests("config").size());

        // back after the session timeout: a new session, a new update
        activity.pause().stop();
        // The clock is moved while the activity is stopped, so the whole gap counts as time in the
        // background.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        activity.start().resume();
        SdkRun.idleUntil(() -> StandInServer.requests("config").size() == 2);
    }

    @Test
    public void extendedAdapterTakesItsClassFromTheTypeArgument() {
        // The empty braces create an anonymous subclass, which keeps RateConfigImpl as a type
        // argument the adapter can read. addKey("rate") points the adapter at that section.
        RateConfigImpl rate = new GsonBuilder()
                .registerTypeAdapter(RateConfigImpl.class, new ConfigExtendedAdapter<RateConfigImpl>() { }.addKey("rate"))
                .create().fromJson("{\"rate\":{\"start\":2}}", RateConfigImpl.class);
        assertEquals(2, rate.getStart());
    }

    /**
     * Sets the shadow's active network info, then calls each registered NetworkCallback directly,
     * so listeners learn of the change at once rather than waiting on the platform.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
    }
}
