package com.lorrafen.modules;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app as the SDK sees it: a BaseApplication. Robolectric keeps static state between tests of
 * one run, so each new application first drops the SDK singletons an earlier test left behind;
 * then BaseApplication.onCreate starts the SDK as on a device.
 */
public class SdkTestApp extends BaseApplication {

    private static final String[] SINGLETONS = {
            "com.lorrafen.lifecycle.LifecycleManager", "com.lorrafen.web.identity.IdentityManager",
            "com.lorrafen.web.identity.IdentityProvider", "com.lorrafen.web.NetworkClient",
            "com.lorrafen.consent.ConsentManager", "com.lorrafen.config.ConfigManager",
            "com.lorrafen.rate.RateManager", "com.lorrafen.analytics.AnalyticsHub",
            "com.lorrafen.crosspromo.CrossPromoManager", "com.lorrafen.abtest.AbTestManager"};

    /** How many times onModulesReady ran for this application. */
    public int modulesReady;

    @Override
    public void onCreate() {
        resetSdk();
        super.onCreate();
    }

    @Override
    protected void onModulesReady() {
        modulesReady++;
    }

    static void resetSdk() {
        try {
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field initialized = SdkInitializer.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, false);
            Field counter = BaseApplication.class.getDeclaredField("initCounter");
            counter.setAccessible(true);
            ((AtomicInteger) counter.get(null)).set(0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
