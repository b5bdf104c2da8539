/*
 * Robolectric tests of the My music tab, the records screen and the record-name filter. The UI
 * tests start the app, call myMusicWithPack to put pack 142 on the device through its download
 * popup and open it and the bundled preset in pads, then switch to the tab and drive rows, popup
 * menus, dialogs and snackbars. Records are header-only WAV files whose durations are registered
 * with Robolectric's media shadows. Every wait goes through until, which idles the main looper
 * between polls, and list lays a RecyclerView out before its rows are read.
 */
package com.belveren.drum.pad.machine.beat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DownloadingPresetPopup;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.PopupMessage;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ShowApp;
import com.belveren.drum.pad.machine.beat.activities.fragments.MyMusicFragment;
import com.belveren.drum.pad.machine.beat.activities.fragments.RecordsFragment;
import com.belveren.drum.pad.machine.beat.utils.FileNameInputFilter;
import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServerRule;

/** The My music tab (packs on the device: open, remove with undo) and the records screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class MyMusicTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void myMusic_packOpenRemoveUndo_recordsPlayRenameDeleteShare() throws Exception {
        MainActivityDPM main = (MainActivityDPM) ShowApp.start();
        // two records in the records folder, the newest first
        File dir = new File(AppUtils.getExternalPath(main.getString(R.string.records_folder)));
        // The larger last-modified value makes "beat two" the newer record, so it is expected at
        // the top of the records screen.
        File older = wav(dir, "beat one", 1_000_000_000_000L), newer = wav(dir, "beat two", 1_100_000_000_000L);

        RecyclerView packs = myMusicWithPack(main);
        // The My music tab lists both records here, before the records screen is opened.
        until(() -> list(main, R.id.records_list).getChildCount() == 2);
        // Two pack titles, then the downloaded pack's size line, which only pack 142 carries.
        assertEquals("[MaterialTextView: Starter Kit, MaterialTextView: Night Drive, MaterialTextView: Downloaded 0.2 MB]",
                ShowApp.texts(packs, new ArrayList<>()).toString());
        // open: the bundled pack opens in pads
        packs.getChildAt(0).performClick();
        // myMusicWithPack already took the first-launch pads and the download popup from the
        // queue, so the next started activity is the one this click asked for.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PadsActivity.class.getName(), open.getComponent().getClassName());
        // The default of 0 makes a missing extra fail here rather than match.
        assertEquals(87, open.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", 0));
        // remove the downloaded pack from its menu, then undo from the snackbar
        File pack = new File(AppUtils.getDownloadPath(main, "142"));
        packs.getChildAt(1).findViewById(R.id.context_menu).performClick();
        // On a pack row, item 0 of the menu removes the pack.
        chooseMenuItem(0);
        until(() -> !pack.exists() && main.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The text count drops from 3 to 2 once the size line is gone.
        until(() -> ShowApp.texts(list(main, R.id.list), new ArrayList<>()).size() == 2); // no longer downloaded
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo must bring back both the folder and the size line.
        until(() -> pack.isDirectory() && ShowApp.texts(list(main, R.id.list), new ArrayList<>()).size() == 3);

        // the records header opens the records screen: newest first; play, then pause
        fragment(main).getView().findViewById(R.id.my_records_section).performClick();
        // Both waits are needed: the fragment swap and the rows of the new list arrive on later
        // looper turns.
        until(() -> fragment(main) instanceof RecordsFragment && list(main, R.id.list).getChildCount() == 2);
        RecyclerView records = list(main, R.id.list);
        assertEquals("beat two", ((TextView) records.getChildAt(0).findViewById(R.id.label)).getText().toString());
        records.getChildAt(0).findViewById(R.id.action).performClick();
        // The row is looked up again on each poll because the adapter may rebind it.
        until(() -> icon(list(main, R.id.list).getChildAt(0)) == R.drawable.ic_button_pause);
        list(main, R.id.list).getChildAt(0).findViewById(R.id.action).performClick();
        until(() -> icon(list(main, R.id.list).getChildAt(0)) == R.drawable.ic_button_play);

        // rename: the name filter drops what a file name can't hold
        list(main, R.id.list).getChildAt(1).findViewById(R.id.context_menu).performClick();
        // On a record row, item 1 is rename.
        chooseMenuItem(1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit)).setText("my: beat?");
        // The filter drops ':' and '?', so "my: beat?" is saved as "my beat".
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 1 held the older record, so its file is renamed and the old one must be gone.
        until(() -> new File(dir, "my beat.wav").exists() && !older.exists());
        until(() -> ((TextView) list(main, R.id.list).getChildAt(1).findViewById(R.id.label)).getText().toString().equals("my beat"));

        // share hands the file to a chooser through the app's FileProvider
        list(main, R.id.list).getChildAt(0).findViewById(R.id.context_menu).performClick();
        // On a record row, item 0 is share; on a pack row item 0 removes.
        chooseMenuItem(0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The space in the file name appears as %20 in the content URI.
        assertEquals("content://com.belveren.drum.pad.machine.beat.provider/records/DrumPadRecords/beat%20two.wav",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // delete asks first; OK removes the file
        list(main, R.id.list).getChildAt(0).findViewById(R.id.context_menu).performClick();
        // Item 2 is delete; the confirmation is a PopupMessage started for a result, built by hand
        // here since Robolectric does not run started activities.
        chooseMenuItem(2);
        Activity confirm = Robolectric.buildActivity(PopupMessage.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        confirm.findViewById(R.id.buttonOKText).performClick();
        assertFalse(newer.exists());
    }

    /** The record-name filter: what a file name can't hold is dropped as typed or pasted, the rest kept as it is. */
    @Test
    public void recordNameFilter_dropsWhatAFileNameCantHold() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[] {new FileNameInputFilter()});
        edit.setText("beat 1 (live).wav");
        assertEquals("beat 1 (live).wav", edit.getText().toString());
        // Each of ? : " * | / \ < > and the newline is dropped, leaving "abcdefghijk".
        edit.setText("a?b:c\"d*e|f/g\\h<i>j\nk");
        assertEquals("abcdefghijk", edit.getText().toString());
        SpannableString pasted = new SpannableString("x/y");
        pasted.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        // Inserting spanned text at index 1 goes through the filter's spanned path too: "x/y"
        // becomes "xy" after the 'a'.
        edit.getText().insert(1, pasted);
        assertEquals("axybcdefghijk", edit.getText().toString());
    }

    /** Pack removal: without undo the pack leaves the device once the undo window closes; its row then offers the download. */
    @Test
    public void packRemovedWithoutUndo_goneAfterUndoWindow_rowOffersDownload() throws Exception {
        // Built directly, not through ShowApp, so only the helper's setup applies.
        MainActivityDPM main = Robolectric.buildActivity(MainActivityDPM.class).setup().get();
        myMusicWithPack(main).getChildAt(1).findViewById(R.id.context_menu).performClick();
        chooseMenuItem(0);
        // Removal first moves the pack to a "t142" folder, which stays while undo is still
        // possible.
        File trash = new File(AppUtils.getDownloadPath(main, "t142"));
        until(trash::isDirectory);
        // The undo window is shorter than until's 20 s limit, so the wait ends when the folder is
        // deleted.
        until(() -> !trash.exists()); // 5 s later
        assertFalse(new File(AppUtils.getDownloadPath(main, "142")).exists());
        // With the pack gone, clicking its row starts the download popup again.
        list(main, R.id.list).getChildAt(1).performClick();
        assertEquals(DownloadingPresetPopup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Pack 142 on the device as the app puts it there (its download popup, then its pads), the
     * bundled preset opened after it (the first-launch pads main started), then the My music tab.
     */
    private static RecyclerView myMusicWithPack(MainActivityDPM main) throws Exception {
        // The intent main started on its own is taken first so later queue reads see only the
        // popup.
        Intent firstPads = shadowOf(main).getNextStartedActivity();
        DownloadingPresetPopup.show(main, 142, false);
        Activity download = Robolectric.buildActivity(DownloadingPresetPopup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The popup finishes itself once the download is done; the pads below need the pack on the
        // device.
        until(download::isFinishing);
        // Each preset is opened in pads and then paused and stopped, so both count as opened
        // before the tab is shown.
        Robolectric.buildActivity(PadsActivity.class, new Intent(main, PadsActivity.class)
                .putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", 142)).setup().pause().stop();
        Robolectric.buildActivity(PadsActivity.class, firstPads).setup().pause().stop();
        main.findViewById(R.id.menu_packs).performClick();
        // Two rows means both packs are listed.
        until(() -> fragment(main) instanceof MyMusicFragment && list(main, R.id.list).getChildCount() == 2);
        return list(main, R.id.list);
    }

    /** An empty WAV (16-bit mono 44.1 kHz) dated {@code date}, with the duration the device's media decoder reports. */
    private static File wav(File dir, String name, long date) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                    0x44, (byte) 0xAC, 0, 0, (byte) 0x88, 0x58, 1, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0});
        }
        // The records list is ordered by this timestamp.
        f.setLastModified(date);
        // The file holds no sample data, so the 2000 ms duration is registered for both the
        // metadata retriever and the media player shadows.
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return f;
    }

    /** Picks the n-th item of the popup menu just shown. */
    private static void chooseMenuItem(int n) {
        // The row's menu is a popup window whose items sit in a ListView somewhere in its content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // Position and id are both n; the view argument is not needed.
        items.performItemClick(null, n, n);
        // Idling runs the item's click handling before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search returning the first view of the type, or null if none is found.
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static int icon(View row) {
        // The drawable's resource id tells the play icon from the pause icon.
        return shadowOf(((ImageView) row.findViewById(R.id.action)).getDrawable()).getCreatedFromResId();
    }

    private static Fragment fragment(MainActivityDPM main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static RecyclerView list(MainActivityDPM main, int id) {
        RecyclerView list = fragment(main).getView().findViewById(id);
        // Without a measure and layout pass the RecyclerView has no child views to count or click;
        // the fixed size gives room for the rows these tests use.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 s, idling the main looper and sleeping 20 ms between checks so work
        // on other threads can finish.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the limit fails here.
        assertTrue(done.getAsBoolean());
    }
}
