package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentCategory;
import com.belveren.drum.pad.machine.beat.banners.BannerPagerAdapter;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * J2: the Library tab of the app's start lists the bundled categories with the preset the
 * preset-config server adds, pages through the promo server's banners, "see all" opens the category
 * screen, and a card opens pads for the preset on the device, the download popup for another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class LibraryTest {

    private static final String PRESETS = "/android/files/dpm/presets_configs/presets_config_v12.json";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void libraryTab_servedPresetsAndBanners_seeAll_cardsOpenPadsOrDownload() throws Exception {
        // notifications off, so the feed's "turn on" banner is shown beside the app promo
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        MainActivityDPM main = (MainActivityDPM) ShowApp.start();
        shadowOf(main).getNextStartedActivity(); // first-launch pads

        assertEquals(1, requests("cdn.example", PRESETS));
        ViewGroup rows = main.findViewById(android.R.id.list);
        RecyclerView electronic = row(rows, "Electronic").findViewById(R.id.category_list);
        assertTrue(cardTitles(electronic).contains("Drum & Bass Rush")); // served only

        ViewPager banners = main.findViewById(R.id.banner_view_pager);
        BannerPagerAdapter pages = (BannerPagerAdapter) banners.getAdapter();
        assertEquals("notifications", pages.getBanner(0).getType());
        assertEquals("app-promo", pages.getBanner(1).getType());
        for (long end = System.currentTimeMillis() + 8000; banners.getCurrentItem() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, banners.getCurrentItem()); // the carousel advances by itself

        card(electronic, "Starter Kit").performClick(); // bundled, on the device
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PadsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(87, next.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -1));

        row(rows, "Hip-Hop").findViewById(R.id.see_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentCategory category = (FragmentCategory) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Hip-Hop", ((TextView) category.getView().findViewById(R.id.label)).getText().toString());
        RecyclerView grid = category.getView().findViewById(R.id.list);
        assertEquals(2, grid.getAdapter().getItemCount());
        card(grid, "Boom Bap").performClick(); // not on the device
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadingPresetPopup.class.getName(), next.getComponent().getClassName());
        assertEquals(203, next.getIntExtra("DownloadingPresetPopup.preset_id", -1));
    }

    private static View row(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View card(RecyclerView list, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 4000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title + " in " + cardTitles(list));
    }

    private static List<String> cardTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int requests(String host, String path) {
        int count = 0;
        for (StandInServer.Received request : StandInServer.requests()) {
            if (host.equals(request.host) && path.equals(request.path)) count++;
        }
        return count;
    }
}
