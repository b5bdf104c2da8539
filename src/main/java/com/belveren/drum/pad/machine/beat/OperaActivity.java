package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

import com.facebook.ads.AudienceNetworkAds;
import com.belveren.drum.pad.machine.beat.mcgrath.ActivityHelper;

public class OperaActivity extends Activity {

	/**
	 * Holds the music stream volume read at creation. If no AudioManager is returned, it keeps its
	 * previous value, initially 0.
	 */
	public static int volume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		if (am != null) {
			volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		ActivityHelper.f(this);
		ActivityHelper.a(this);

		AudienceNetworkAds.initialize(this);

		ActivityHelper.c(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		overridePendingTransition(0, 0);
	}
}
