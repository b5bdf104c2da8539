package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;
import android.util.Log;

import com.belveren.drum.pad.machine.beat.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.i;

import javax.inject.Inject;

public class FirebaseRemoteConfig implements com.belveren.drum.pad.machine.beat.session.RemoteConfig {
	private static final String TAG = FirebaseRemoteConfig.class.getSimpleName();
	final com.google.firebase.remoteconfig.a_2 remoteConfig = com.google.firebase.remoteconfig.a_2.a();
	private final Context context;

	@Inject
	public FirebaseRemoteConfig(Context context) {
		this.context = context;
		remoteConfig.a(new i.a_2().a(false).a());
		remoteConfig.a(R.xml.config_default_values);
	}

	@Override
	public void fetch() {
		// The argument is 0 or 3600, chosen by a flag read from the config object. Completion is
		// handled in onFetchComplete.
		remoteConfig.a(remoteConfig.f().b().a() ? 0L : 3600L).a((OnCompleteListener<Void>) task -> {
			FirebaseRemoteConfig.this.onFetchComplete(task);
		});
	}

	/**
	 * Only the success branch touches the config object. On failure it is left as it was and the
	 * error is just logged.
	 */
	private void onFetchComplete(Task task) {
		if (task.b()) {
			Log.d(TAG, "Remote config successfully loaded from firebase");
			remoteConfig.c();
		} else {
			Log.d(TAG, String.format("Filed to load remote config from firebase: %s", task.e()));
			Log.d(TAG, "Load defaults");
		}
	}

	@Override
	public long getLong(String name) {
		return remoteConfig.b(name);
	}
}
