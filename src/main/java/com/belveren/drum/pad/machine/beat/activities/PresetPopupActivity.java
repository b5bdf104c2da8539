/*
 * Shows a popup-style activity whose window width is a fixed fraction of the screen width and
 * whose height wraps its content, recalculated on every start. Below Android O it also requests
 * sensor-driven portrait, and on every resume it passes itself to
 * LibraryThresholdChecker.showLibraryIfDue.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.LibraryThresholdChecker;

public class PresetPopupActivity extends FragmentActivity {

	private static final String TAG = PresetPopupActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is locked only below Android O
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// getFraction with base 1 returns the resource fraction unchanged, so a 1080-pixel-wide
		// display and a fraction of 80% give 864 pixels; the cast truncates any remainder.
		int width = (int) (displayMetrics.widthPixels * (getResources().getFraction(R.fraction.bs_preset_popup_width, 1, 1)));
		int height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setLayout(width, height);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LibraryThresholdChecker.showLibraryIfDue(this);
	}
}
