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

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentCategory;
import com.belveren.drum.pad.machine.beat.banners.BannerPagerAdapter;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.PreviewSoundManager;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundListener;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import standin.StandInServer;
import standin.StandInServerRule;

/**
 * The Library tab of the app's start lists the bundled categories with the preset the
 * preset-config server adds, pages through the promo server's banners, "see all" opens the category
 * screen, and a card opens pads for the preset on the device, the preset popup for another.
 * Then the rules: MainActivityDPM's 15-minute refresh threshold, the bundled banners when the promo
 * server fails, a preview stopped while it prepares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class LibraryTest {

    // Requests are counted by host plus this exact path. The rename test also writes a changed
    // copy under the same path in an overlay folder.
    private static final String PRESETS = "/android/files/dpm/presets_configs/presets_config_v12_medium.json";

    @Rule
    public final StandInServerRule server = new StandInServerRule();
    // TemporaryFolder gives each test a fresh directory that is deleted afterwards; the rename
    // test builds its overlay in it.
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void libraryTab_servedPresetsAndBanners_seeAll_cardsOpenPadsOrDownload() throws Exception {
        // notifications off, so the feed's "turn on" banner is shown beside the app promo
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        MainActivityDPM main = (MainActivityDPM) ShowApp.start();
        // Discarding this intent means the later getNextStartedActivity call returns the intent
        // the card started, not the first-launch one.
        shadowOf(main).getNextStartedActivity(); // first-launch pads

        // Exactly one fetch of the preset config happens during start.
        assertEquals(1, requests("cdn.example", PRESETS));
        ViewGroup rows = main.findViewById(android.R.id.list);
        RecyclerView electronic = row(rows, "Electronic").findViewById(R.id.category_list);
        assertTrue(cardTitles(electronic).contains("Drum & Bass Rush")); // served only

        ViewPager banners = main.findViewById(R.id.banner_view_pager);
        BannerPagerAdapter pages = (BannerPagerAdapter) banners.getAdapter();
        assertEquals("notifications", pages.getBanner(0).getType());
        assertEquals("app-promo", pages.getBanner(1).getType());
        // Polls for up to 8 s of real time, idling the main looper so the carousel's posted
        // advance can run, until the pager leaves page 0.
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
        // See all shows a FragmentCategory in the main container; its label and grid belong to the
        // category that was clicked.
        FragmentCategory category = (FragmentCategory) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals("Hip-Hop", ((TextView) category.getView().findViewById(R.id.label)).getText().toString());
        RecyclerView grid = category.getView().findViewById(R.id.list);
        assertEquals(2, grid.getAdapter().getItemCount());
        card(grid, "Boom Bap").performClick(); // not on the device
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetPopup.class.getName(), next.getComponent().getClassName());
        // The popup receives the whole preset info as a serializable extra, and only its id is
        // compared here.
        assertEquals(203, ((PresetInfoDTO) next.getSerializableExtra("PresetPopup.preset_info")).getId());
    }

    @Test
    public void presetListRefreshedOnResumeAtMostOncePer15Minutes() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start-up work on the main thread (the splash's time)
        ActivityController<MainActivityDPM> screen = Robolectric.buildActivity(MainActivityDPM.class).setup();
        waitFor(() -> requests("cdn.example", PRESETS) == 1);
        // The stored value is the time from which the next refresh is allowed. If the fetch set it
        // to fetch time plus 15 minutes, a read 2 s later leaves 14 min 58 s, inside the accepted
        // window.
        long threshold = DrumPadMachineApplication.getPrefs().getLong("prefs.presets_threshold", 0);
        long left = threshold - System.currentTimeMillis();
        assertTrue(left > TimeUnit.MINUTES.toMillis(14) && left <= TimeUnit.MINUTES.toMillis(15));

        screen.pause().resume(); // back within 15 minutes: no refresh
        // An unchanged threshold shows that the resume inside the window started no fetch.
        assertEquals(threshold, DrumPadMachineApplication.getPrefs().getLong("prefs.presets_threshold", 0));

        // Moving the threshold back 15 minutes puts it at the original fetch time, which has
        // already passed, so the next resume is due to refresh.
        DrumPadMachineApplication.getPrefs().edit() // 15 minutes later
                .putLong("prefs.presets_threshold", threshold - TimeUnit.MINUTES.toMillis(15)).apply();
        screen.pause().resume();
        waitFor(() -> requests("cdn.example", PRESETS) >= 2);
        // Exactly two fetches: the due resume fetched once and no more.
        assertEquals(2, requests("cdn.example", PRESETS));
    }

    @Test
    public void backFromSeeAll_presetRenamedOnTheNextRefresh_libraryCardShowsTheNewName() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start-up work on the main thread (the splash's time)
        ActivityController<MainActivityDPM> screen = Robolectric.buildActivity(MainActivityDPM.class).setup();
        waitFor(() -> requests("cdn.example", PRESETS) == 1);
        // Opening see all and going back first means the later refresh reaches the library rows
        // after that round trip.
        row(screen.get().findViewById(android.R.id.list), "Hip-Hop").findViewById(R.id.see_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.back_btn).performClick(); // back to the library
        shadowOf(Looper.getMainLooper()).idle();

        // the server renames a preset (new ETag); 15 minutes later the list is fetched again
        File served = new File(tmp.getRoot(), "cdn.example" + PRESETS);
        served.getParentFile().mkdirs();
        String json;
        // The served config is stored gzip-compressed, so it is unpacked, edited as text and
        // compressed again.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(StandInServer.ROOT, "cdn.example" + PRESETS)))) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(served))) {
            // Only the display name of one preset changes in the JSON.
            out.write(json.replace("\"Deep House Session\"", "\"Deep House Session II\"").getBytes(StandardCharsets.UTF_8));
        }
        // The headers file written beside the copy declares gzip encoding, matching the compressed
        // body, and carries an ETag that differs from the earlier one.
        Files.write(new File(served.getPath() + ".headers").toPath(), "Content-Encoding: gzip\nETag: \"v12-7\"\n".getBytes(StandardCharsets.UTF_8));
        // The overlay is cleared in finally, so the server serves its own files again even if the
        // wait below times out.
        StandInServer.setOverlay(tmp.getRoot().getPath());
        try {
            long threshold = DrumPadMachineApplication.getPrefs().getLong("prefs.presets_threshold", 0);
            DrumPadMachineApplication.getPrefs().edit()
                    .putLong("prefs.presets_threshold", threshold - TimeUnit.MINUTES.toMillis(15)).apply();
            screen.pause().resume();
            // Waits until the app's preset store holds the new name for preset 202.
            waitFor(() -> "Deep House Session II".equals(DrumPadMachineApplication.getInstance().getPresets().getPreset(202).getName()));
        } finally {
            StandInServer.setOverlay(null);
        }
        // Idles the main looper so the stored change can reach the card views before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView electronic = row(screen.get().findViewById(android.R.id.list), "Electronic").findViewById(R.id.category_list);
        card(electronic, "Deep House Session II"); // fails while the card keeps the old name
    }

    @Test
    public void promoFeedFailing_bannersFromTheBundledFeed() {
        // The next cross_promo.json request is set to fail, and the assertions below expect one
        // request and the bundled banner order.
        StandInServer.failNext("cross_promo.json", 1);
        List<String> types = new ArrayList<>();
        // blockingFirst waits for the first emission; if none comes within 15 s, the timeout
        // operator ends the stream with an error.
        for (BannerInfoDTO banner : DrumPadMachineApplication.getInstance().getBanners().loadBanners()
                .timeout(15, TimeUnit.SECONDS).blockingFirst().getFeedBanners()) {
            types.add(banner.getType());
        }
        assertEquals(1, requests("promo.example", "/dpm/2.0.0/cross_promo.json"));
        assertEquals(Arrays.asList("notifications", "app-promo", "new-pack", "subscription"), types);
    }

    /** A preview stopped while it still prepares tells its listeners, so its card leaves the loading state. */
    @Test
    public void previewStoppedWhilePreparing_listenersHearTheStop() throws Exception {
        PresetInfoDTO preset = new PresetInfoDTO();
        preset.setAudioPreview1URL("http://presets.example:3600/dpm/previews/142.mp3");
        // Registers a 2000 ms clip with no preparation delay for the URL, so ShadowMediaPlayer
        // accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preset.getAudioPreview1URL()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AtomicInteger stops = new AtomicInteger();
        PreviewSoundManager player = new PreviewSoundManager();
        player.addListener(new SoundListener() {
            @Override public void onStart() { }
            @Override public void onCompletion() { }
            @Override public void onPrepared() { }
            @Override public void onStop() { stops.incrementAndGet(); }
            @Override public void onError(int errorCode) { }
            @Override public void onProgress(long pos, long duration) { }
        });
        player.play(new PreviewSoundManager.PreviewInfo("Electronic", preset));
        // stop follows play with no looper idle in between, so preparation has not completed when
        // the preview is stopped.
        player.stop();
        // Exactly one stop notification, no duplicates.
        assertEquals(1, stops.get());
    }

    // The condition is checked before the limit, so one that already holds returns at once.
    // Otherwise it idles the main looper every 20 ms and fails after 15 s of real time.
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Searches only the rows that are currently child views, and needs an exact match of the text1
    // title.
    private static View row(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    // Measures the list and lays it out 4000 wide, so a horizontal list binds enough cards as
    // child views. The error message lists the titles it did find.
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

    // Lays nothing out itself, so it reports only the cards already bound as children, in child
    // order.
    private static List<String> cardTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    // Counts the recorded requests whose host and path both match exactly.
    private static int requests(String host, String path) {
        int count = 0;
        for (StandInServer.Received request : StandInServer.requests()) {
            if (host.equals(request.host) && path.equals(request.path)) count++;
        }
        return count;
    }
}
