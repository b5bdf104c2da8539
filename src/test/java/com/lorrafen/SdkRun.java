package com.lorrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.rate.RateManager;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.identity.IdentityProvider;

import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Sets the SDK going the way com.lorrafen.modules.SdkInitializer does (the modules these tests
 * rest on, in its order), after dropping the singletons an earlier test left.
 */
public final class SdkRun {

    private SdkRun() {
    }

    public static void start(Application app) throws Exception {
        for (Class<?> c : new Class<?>[]{LifecycleManager.class, IdentityManager.class, IdentityProvider.class,
                NetworkClient.class, AnalyticsHub.class, ConsentManager.class, ConfigManager.class,
                RateManager.class, AbTestManager.class}) {
            Field field = c.getDeclaredField(c == ConsentManager.class ? "INSTANCE" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // a device up for a while: Robolectric's elapsedRealtime starts near 0, inside the 10 s
        // throttle of config requests
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        LifecycleManager.initialize(app);
        IdentityManager.initialize(app);
        ConsentManager.initialize(app);
        ConfigManager.getInstance(app);
        RateManager.initialize(app);
        AbTestManager.getInstance(app);
    }

    /** The user's answer on the consent screen, as ConsentManager stores it. */
    public static void giveConsent(Application app) {
        app.getSharedPreferences("com.lorrafen.consent.CONSENT_SETTINGS", Context.MODE_PRIVATE)
                .edit().putInt("consent_easy_state", 1).apply();
    }

    /** Runs the main looper (work on other threads goes on) until done says true, for at most 20 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
