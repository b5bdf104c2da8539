/*
 * Starts the SDK through SdkTestApp and checks where and how often its modules start: once in the
 * main process even when ModulesInitializer also runs, and in a ":remote" process only on the
 * first activity event. modulesReady on the app counts the module starts. The last test sets the
 * process name, pid and activity manager list to check which of BaseApplication.isMainProcess's
 * strategies decides.
 */
package com.lorrafen.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.AnalyticsTracker;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.lifecycle.LifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK start-up from the application and the provider, and the process it runs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class SdkStartTest {

    /** The app as started by the system in a second process of the package. */
    public static class RemoteProcessApp extends SdkTestApp {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the start-up already sees the ":remote" process name.
            ShadowApplication.setProcessName(getPackageName() + ":remote");
            super.onCreate();
        }
    }

    @Test
    public void mainProcessStartsTheSdkOnceFromTheApplicationAndTheProvider() {
        SdkTestApp app = (SdkTestApp) RuntimeEnvironment.getApplication();
        // The application's onCreate has already started the modules once.
        assertEquals(1, app.modulesReady);
        CrossPromoManager promo = CrossPromoManager.getInstance();
        ConfigManager config = ConfigManager.requireInstance();
        assertNotNull(LifecycleManager.getActivityTracker());

        // Creating the provider again must not start a second time: same instances, count still 1.
        Robolectric.setupContentProvider(ModulesInitializer.class);

        assertSame(promo, CrossPromoManager.getInstance());
        assertSame(config, ConfigManager.requireInstance());
        assertEquals(1, app.modulesReady);
    }

    @Test
    @Config(application = RemoteProcessApp.class)
    public void otherProcessStartsTheSdkOnTheFirstActivityEventAndReportsIt() throws Exception {
        SdkTestApp app = (SdkTestApp) RuntimeEnvironment.getApplication();
        assertEquals(0, app.modulesReady);
        // Before the start the manager has no instance, and getInstance throws.
        assertThrows(NullPointerException.class, CrossPromoManager::getInstance);

        // The first activity event starts the modules in this process.
        Robolectric.buildActivity(AppCompatActivity.class).setup();

        assertEquals(1, app.modulesReady);
        assertNotNull(CrossPromoManager.getInstance());
        assertTrue(BaseApplication.isMainProcess(app));
        // the hub replays its recent events to a tracker that joins late
        List<AnalyticsEvent> firebase = new CopyOnWriteArrayList<>();
        // Registered after the start, so the process report can only arrive by the hub's replay.
        AnalyticsHub.getInstance().registerModule(new AnalyticsTracker() {
            @Override
            public void sendEvent(AnalyticsEvent event) {
                firebase.add(event);
            }

            @Override
            public String getName() {
                return "firebase";
            }

            @Override
            public void sendFallbackEvent(AnalyticsEvent event) {
            }
        });
        AnalyticsEvent report = null;
        // Polls up to 100 times at 20 ms, about 2 s, for the ad_fake_process event.
        for (int i = 0; i < 100 && report == null; i++) {
            for (AnalyticsEvent event : firebase) {
                if ("ad_fake_process".equals(event.getName())) {
                    report = event;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(report);
        // The report names the process it ran in under "app".
        assertEquals(app.getPackageName() + ":remote", report.getData().getString("app"));
    }

    @Test
    public void mainProcessIsDecidedByTheFirstStrategyThatNamesTheProcess() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(4_000_000);   // no /proc/<pid>/cmdline: "cmd" throws
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName() + ":remote", android.os.Process.myPid(), null);
        // The activity manager lists only that process, named ":remote" with the current pid.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));

        // "app" and "system" name no process, "cmd" throws: the activity manager's name decides
        SdkTestApp.resetSdk();
        // An empty name means the "app" strategy names no process.
        ShadowApplication.setProcessName("");
        assertFalse(BaseApplication.isMainProcess(context));

        // "app" names the main process, so the activity manager is not asked
        SdkTestApp.resetSdk();
        ShadowApplication.setProcessName(context.getPackageName());
        assertTrue(BaseApplication.isMainProcess(context));
    }
}
