package com.belveren.drum.pad.machine.beat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.consent.PlayServicesShadows;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The README's Start: boots the app under Robolectric with the stand-in server running (the
 * Application from the manifest, then the manifest's launcher intent), answers the consent dialog
 * as a user would, follows each activity the app starts, then saves target/screenshots/app.png and
 * prints the texts on screen. Not matched by surefire's includes; AppStartTest starts the app
 * through start().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayServicesShadows.Availability.class, PlayServicesShadows.AdvertisingId.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.ads.identifier"})
public class ShowApp {

    /** Titles of the consent pages answered by the last start(), in order. */
    static final List<String> consentPages = new ArrayList<>();

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(ShowApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Activity shown = start();
        File png = new File("target/screenshots/app.png");
        View root = shown.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Application: " + shown.getApplication().getClass().getName());
        System.out.println("Consent:     positive answer on " + consentPages);
        System.out.println("Activity:    " + shown.getClass().getName());
        System.out.println("Screenshot:  " + png.getAbsolutePath());
        for (String t : texts(root, new ArrayList<>())) System.out.println("  " + t);
    }

    /**
     * Launches the manifest's launcher intent and follows the activities the app starts until
     * MainActivityDPM is up, pressing the consent dialog's positive button on each page on the way;
     * then lets MainActivityDPM settle for two seconds. What MainActivityDPM starts itself (pads on
     * a first launch) is left unfollowed and reported.
     */
    public static Activity start() throws Exception {
        // the device clock as on a phone up a while (Robolectric's starts at 100 ms, inside the
        // 10 s throttle of ConfigManager's start-up config request)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        StandInServer.start();
        consentPages.clear();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity current = launch(intent);
        long end = System.currentTimeMillis() + 60_000;
        while (!(current instanceof MainActivityDPM)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MainActivityDPM did not open; last screen " + current.getClass().getName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            View consent = consentDialog(current);
            if (next != null) {
                current = launch(next);
            } else if (consent != null && consent.findViewById(R.id.btnPositive).isShown()) {
                consentPages.add(((TextView) consent.findViewById(R.id.tvTitle)).getText().toString());
                consent.findViewById(R.id.btnPositive).performClick();
            }
            Thread.sleep(20);
        }
        for (long settled = System.currentTimeMillis() + 2000; System.currentTimeMillis() < settled; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(current).peekNextStartedActivity();
        if (next != null) System.out.println("MainActivityDPM started " + next.getComponent().getShortClassName() + " " + next.getExtras());
        return current;
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View consentDialog(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return null;
        Fragment dialog = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ConsentDialogFragment");
        return dialog != null && dialog.isAdded() ? dialog.getView() : null;
    }

    /** Texts of the shown TextViews (buttons, titles, list rows), in layout order. */
    public static List<String> texts(View v, List<String> out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
