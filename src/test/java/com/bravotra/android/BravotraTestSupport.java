/*
 * Clears the SDK's process-wide singletons by reflection so that each Robolectric test builds them
 * again from its own application. resetSdk first stops the previous Volley request queue, if there
 * is one. It then nulls the private static field named instance on each of seven classes. Every
 * listed class must declare that field, or getDeclaredField throws NoSuchFieldException.
 */
package com.bravotra.android;

import com.bravotra.android.core.AdvertisingIdHelper;
import com.bravotra.android.core.ConfigManager;
import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.VolleyManager;
import com.bravotra.android.core.analytics.AnalyticsManager;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.core.location.LocationService;

import java.lang.reflect.Field;

/** The SDK keeps process-wide singletons; each Robolectric test starts them afresh. */
final class BravotraTestSupport {
    private BravotraTestSupport() {
    }

    static void resetSdk() throws Exception {
        Object volley = get(VolleyManager.class, "instance");
        // Stopping the old queue keeps its threads from delivering work into the next test.
        if (volley != null) {
            ((VolleyManager) volley).getRequestQueue().stop();
        }
        for (Class<?> c : new Class<?>[]{VolleyManager.class, PreferenceStore.class, ConfigManager.class,
                JsEngine.class, AnalyticsManager.class, AdvertisingIdHelper.class, LocationService.class}) {
            set(c, "instance", null);
        }
    }

    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
