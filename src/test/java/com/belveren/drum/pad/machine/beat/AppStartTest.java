package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentLibrary;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * From the launcher intent (the manifest's Application and launcher), through the consent
 * dialog of the first launch, to MainActivityDPM on the Library tab listing the bundled presets.
 * Native graphics, as in the Start, also give it a Robolectric sandbox of its own: static SDK state
 * that other tests leave in theirs (SDK started, consent given) can't reach it, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class AppStartTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void launcher_consent_libraryTabWithBundledPresets() throws Exception {
        Activity shown = ShowApp.start();

        assertTrue("consent asked on the first launch", !ShowApp.consentPages.isEmpty());
        assertEquals(MainActivityDPM.class, shown.getClass());
        BottomNavigationView nav = shown.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.menu_library, nav.getSelectedItemId());
        assertTrue(((MainActivityDPM) shown).getSupportFragmentManager()
                .findFragmentById(R.id.main_container) instanceof FragmentLibrary);
        List<String> texts = ShowApp.texts(shown.getWindow().getDecorView(), new java.util.ArrayList<>());
        for (String name : new String[]{"Night Drive", "Hip-Hop", "Boom Bap", "Electronic"}) {
            assertTrue(name + " in " + texts, texts.toString().contains(": " + name + ","));
        }

        // the app's four A/B sections take the groups the SDK applies
        String[][] groups = {{"ab_test_content", "prefs_ab_group"}, {"ab_test_banner", "prefs_ab_banner"},
                {"ab_test_inter", "prefs_ab_inter"}, {"ab_subs_configuration", "prefs_ab_start_subscription"}};
        for (String[] group : groups) {
            String applied = AbTestManager.getInstance().observeGroup(group[0]).timeout(10, TimeUnit.SECONDS).blockingFirst();
            for (long end = System.currentTimeMillis() + 10_000; !applied.equals(DrumPadMachineApplication.getPrefs()
                    .getString(group[1], null)) && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(applied, DrumPadMachineApplication.getPrefs().getString(group[1], null));
        }
        assertTrue("the start-up config request went out", !StandInServer.requests("config").isEmpty());
    }
}
