package com.lorrafen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: drops the SDK singletons between tests and waits for work that ends on the main
 * looper.
 */
public final class TestSdk {

    private TestSdk() {
    }

    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> clazz : classes) {
            final Field field = clazz.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs the main looper until done says true, for at most 10 s.
     */
    public static void idleMainUntil(Callable<Boolean> done) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
