package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;
import android.util.Log;

import com.belveren.drum.pad.machine.beat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import javax.inject.Inject;

public class RemoteConfigImpl implements com.belveren.drum.pad.machine.beat.session.RemoteConfig {
	private static final String TAG = RemoteConfigImpl.class.getSimpleName();
	final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
	private final Context context;

	@Inject
	public RemoteConfigImpl(Context context) {
		this.context = context;
		remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
		remoteConfig.setDefaults(R.xml.config_default_values);
	}

	@Override
	public void fetch() {
		// The argument is 0 or 3600, chosen by a flag read from the config object. Completion is
		// handled in onFetchComplete.
		remoteConfig.fetch(remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0L : 3600L).addOnCompleteListener((OnCompleteListener<Void>) task -> {
			RemoteConfigImpl.this.onFetchComplete(task);
		});
	}

	/**
	 * Only the success branch touches the config object. On failure it is left as it was and the
	 * error is just logged.
	 */
	private void onFetchComplete(Task task) {
		if (task.isSuccessful()) {
			Log.d(TAG, "Remote config successfully loaded from firebase");
			remoteConfig.activateFetched();
		} else {
			Log.d(TAG, String.format("Filed to load remote config from firebase: %s", task.getException()));
			Log.d(TAG, "Load defaults");
		}
	}

	@Override
	public long getLong(String name) {
		return remoteConfig.getLong(name);
	}
}
