/*
 * Shows a settings screen with two switches. Each switch reads its state from the application's
 * shared preferences and writes every change straight back with apply, so the screen needs no save
 * step. Auto-lock defaults to off and auto-clean defaults to on. A back button finishes the
 * screen, and an insets listener leaves fullscreen mode when the display has a top cutout. Gaining
 * window focus logs a screen-opened analytics event.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.BaseActivity;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker.EventParam;

import java.util.Locale;

public class SimpleSettingsActivity extends BaseActivity {

    private static final String TAG = SimpleSettingsActivity.class.getSimpleName();
    /**
     * Built once, when the class is first initialised, so the application instance must already
     * exist. The third label shows the session timeout divided by 1000 and truncated, e.g. 45500
     * gives "Default (45 s)".
     */
    static CharSequence[] timeoutOptions = new CharSequence[]{"10s", "60s", String.format(Locale.US, "Default (%d s)", DrumPadMachineApplication.getInstance().getSettings().getSessionTimeout() / 1000)};


    /**
     * These debug controls are looked up in onCreate, but the section that holds them is hidden
     * there.
     */
    View debugSection;
    Switch premiumAccess;
    CheckBox premiumAccessControl;
    Button simulateAnrButton;


    public static void start(Context context) {
        context.startActivity(new Intent(context, SimpleSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m.loadAds(this);
        setContentView(R.layout.activity_simple_settings);

        final View backButton = findViewById(R.id.back_btn);
        backButton.setVisibility(View.VISIBLE);
        // The back button is made visible and only finishes the activity.
        backButton.setOnClickListener((view)-> onBackClicked(view));
        ((TextView)findViewById(R.id.label)).setText(R.string.settings);

        SharedPreferences preferences = DrumPadMachineApplication.getPrefs();

        final Switch autoLockSwitch = findViewById(R.id.settings_auto_lock);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not write the value back.
        autoLockSwitch.setChecked(preferences.getBoolean("prefs_auto_lock", false));
        autoLockSwitch.setOnCheckedChangeListener((button, check)-> saveAutoLock(preferences, button, check));

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (__, windowInsets)-> onApplyWindowInsets(__, windowInsets));

        final Switch autoCleanSwitch = findViewById(R.id.settings_auto_clean);
        // Defaults to true when the key was never written, so on a fresh install the switch shows
        // as on.
        autoCleanSwitch.setChecked(preferences.getBoolean("prefs_auto_clean", true));
        autoCleanSwitch.setOnCheckedChangeListener((button, check)-> saveAutoClean(preferences, button, check));

        debugSection = findViewById(R.id.debug_section);
        premiumAccess = findViewById(R.id.premium_access);
        premiumAccessControl = findViewById(R.id.premium_access_control);
        simulateAnrButton = findViewById(R.id.simulate_anr);

        // The section is hidden on every start, so its controls are never shown on this screen.
        debugSection.setVisibility(View.GONE);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * The button parameter is unused and only matches the listener's signature; apply saves in the
     * background without blocking the click.
     */
    private static void saveAutoLock(SharedPreferences preferences, CompoundButton btn, boolean check) {
        preferences.edit().putBoolean("prefs_auto_lock", check).apply();
    }

    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        // A positive top safe inset means a cutout intrudes at the top, so fullscreen is cleared
        // and the status bar area is shown instead of content being drawn under it.
        if (cutout != null && cutout.getSafeInsetTop() > 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The system window insets are returned consumed, so child views do not apply them a
        // second time.
        return insets.consumeSystemWindowInsets();
    }

    private static void saveAutoClean(SharedPreferences preferences, CompoundButton btn, boolean check) {
        preferences.edit().putBoolean("prefs_auto_clean", check).apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can be gained more than once per visit, e.g. after a dialog closes, so this event
        // can repeat.
        if (hasFocus) {
            AnalyticsTracker.trackEventWithParams("screen_opened", EventParam.of("placement", "settings"));
        }
    }
}
