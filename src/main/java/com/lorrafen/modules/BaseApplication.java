/*
 * Application base class that runs SDK setup and then hands control to the subclass through
 * onModulesReady. When this process's name matches the package, setup runs at once in onCreate. In
 * any other process it waits for the first activity event. Then reportFakeProcess forces setup,
 * marks the process as main and sends an analytics event listing what each process-name strategy
 * returned. The static initCounter caches the main-process decision for both isMainProcess and
 * SdkInitializer, so once reportFakeProcess sets it to 1, every later check treats the process as
 * main.
 */
package com.lorrafen.modules;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.lifecycle.activity.BaseActivityCallbacks;
import com.lorrafen.process.ProcessNameStrategies;
import com.lorrafen.process.ProcessNameStrategy;
import com.lorrafen.utils.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseApplication extends MultiDexApplication {

    /**
     * Three-state cache of the main-process check: 0 means not computed yet, 1 means main and -1
     * means another process. reportFakeProcess can overwrite -1 with 1.
     */
    private static final AtomicInteger initCounter = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();

        // ModulesInitializer may already have called SdkInitializer.initialize, because providers
        // are created before Application.onCreate. Its initialized flag makes this call return
        // right after the Fabric setup.
        if (isMainProcess(this)) {
            SdkInitializer.initialize(this);
            onModulesReady();
        } else {
            //Force process initialization if not initialized by content provider
            registerActivityLifecycleCallbacks(new BaseActivityCallbacks() {
                @Override
                public void onActivityEvent(Activity activity) {
                    // Only the first activity event gets here, because the callback unregisters
                    // itself next. reportFakeProcess also returns early on any repeat call.
                    reportFakeProcess(BaseApplication.this);
                    BaseApplication.this.unregisterActivityLifecycleCallbacks(this);
                }
            });
        }
    }

    /**
     * Called once after SDK setup, either from onCreate in the main process or from the first
     * activity event in another process.
     */
    protected abstract void onModulesReady();

    /**
     * Only the first call does the name lookup, and its result is reused. For example, a first
     * call that finds a name mismatch stores -1, so every later call returns false until
     * reportFakeProcess stores 1.
     */
    public static synchronized boolean isMainProcess(Context context) {
        if (initCounter.get() == 0) {
            initCounter.set(isMainProcessByName(context) ? 1 : -1);
        }
        return initCounter.get() == 1;
    }

    /**
     * Asks each strategy in turn for this pid's process name, and the first non-empty answer
     * decides. A strategy that throws or returns empty is skipped. If no strategy answers, the
     * process counts as the main one.
     */
    private static boolean isMainProcessByName(Context context) {
        String packageName = context.getApplicationInfo().packageName;
        int myPid = android.os.Process.myPid();
        for (ProcessNameStrategy strategy : ProcessNameStrategies.getStrategies()) {
            try {
                String processName = strategy.getProcessName(context, myPid);
                if (!StringUtils.isEmpty(processName)) {
                    return processName.equals(packageName);
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * getAndSet checks the process and marks it as main in one step, so a repeat call, or a
     * process already judged main, returns early. After this, SdkInitializer.initialize passes its
     * isMainProcess check.
     */
    private static synchronized void reportFakeProcess(BaseApplication app) {
        boolean isInitialized = initCounter.getAndSet(1) == 1;
        if (isInitialized) {
            return;
        }
        SdkInitializer.initialize(app);
        app.onModulesReady();

        AnalyticsEvent.Builder builder = AnalyticsEvent.create("ad_fake_process")
                .setProvider("firebase");
        int myPid = android.os.Process.myPid();
        for (ProcessNameStrategy strategy : ProcessNameStrategies.getStrategies()) {
            try {
                // Stores each strategy's raw answer, even null or empty, under the strategy's
                // name, and stores "exception" when the strategy throws.
                builder.put(strategy.getName(), strategy.getProcessName(app, myPid));
            } catch (Exception e) {
                builder.put(strategy.getName(), "exception");
            }
        }
        builder.build().send(AnalyticsHub.getInstance());
    }
}
