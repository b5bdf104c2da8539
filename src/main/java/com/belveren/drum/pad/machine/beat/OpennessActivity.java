package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Finishes at once in onCreate; the zero transition means it closes without animation.
 */
public class OpennessActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		overridePendingTransition(0, 0);
	}
}
