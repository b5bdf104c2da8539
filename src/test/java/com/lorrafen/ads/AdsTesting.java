package com.lorrafen.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorrafen.ads.analytics.ScreenshotObserver;
import com.lorrafen.ads.analytics.SessionTracker;
import com.lorrafen.ads.events.EventStorage;
import com.lorrafen.ads.mediation.AdsSdkInitializer;
import com.lorrafen.ads.network.NetworkManager;
import com.lorrafen.consent.ConsentManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.subjects.CompletableSubject;

/**
 * Starts the ads the way the app does (AdsInitializer.init, then consent given), each test with
 * fresh ads singletons: Robolectric keeps static fields between the tests of one run.
 */
final class AdsTesting {

    private AdsTesting() {
    }

    /** AdsInitializer.init on the test's application (SdkTestApp has started the SDK), then consent. */
    static AdsManager startAds() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        CompletableSubject done = CompletableSubject.create();
        AdsInitializer.init(app, "dpm-unit").subscribe(done);
        ConsentManager.getInstance().onConsentStateChanged("consent_easy", 1);
        ConsentManager.getInstance().onConsentStateChanged("consent_ads", 1);
        await(() -> done.hasComplete() || done.hasThrowable());
        if (done.hasThrowable()) {
            throw new AssertionError(done.getThrowable());
        }
        return AdsManager.getInstance();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private static void reset() throws Exception {
        ((AtomicBoolean) field(AdsInitializer.class, "initialized").get(null)).set(false);
        setFinal(AdsInitializer.class, "initResult", CompletableSubject.create());
        field(AdsManager.class, "instance").set(null, null);
        field(EventStorage.class, "instance").set(null, null);
        field(SessionTracker.class, "instance").set(null, null);
        field(ScreenshotObserver.class, "instance").set(null, null);
        field(NetworkManager.class, "instance").set(null, null);
        field(AdsSdkInitializer.class, "initialized").set(null, false);
        // AdEvents keeps the hub of its first use; the app has one, each test its own
        setFinal(com.lorrafen.ads.analytics.AdEvents.class, "analytics", com.lorrafen.analytics.AnalyticsHub.getInstance());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static final field takes a new value only through Unsafe. */
    private static void setFinal(Class<?> type, String name, Object value) throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Field target = type.getDeclaredField(name);
        unsafe.putObjectVolatile(unsafe.staticFieldBase(target), unsafe.staticFieldOffset(target), value);
    }
}
