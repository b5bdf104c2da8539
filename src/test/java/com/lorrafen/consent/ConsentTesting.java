package com.lorrafen.consent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.identity.IdentityProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Sets the SDK parts consent needs going the way the SDK start-up does (lifecycle, identity, then
 * consent), each test with fresh singletons: Robolectric keeps static fields between tests.
 */
final class ConsentTesting {

    private ConsentTesting() {
    }

    static Application startSdk() {
        clear(ConsentManager.class, "INSTANCE");
        clear(LifecycleManager.class, "instance");
        clear(IdentityManager.class, "instance");
        clear(IdentityProvider.class, "instance");
        clear(NetworkClient.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        LifecycleManager.initialize(app);
        IdentityManager.initialize(app);
        ConsentManager.initialize(app);
        return app;
    }

    /** Runs the main looper until the condition holds (network and timers run on Rx threads). */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
