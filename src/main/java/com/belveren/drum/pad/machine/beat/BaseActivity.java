/*
 * Base class for activities: on every resume it calls LibraryThresholdChecker.showLibraryIfDue,
 * and when the activity is destroyed it disposes every subscription collected in disposables.
 */
package com.belveren.drum.pad.machine.beat;

import androidx.appcompat.app.AppCompatActivity;

import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.utils.LibraryThresholdChecker;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Subclasses add subscriptions here so that they end with the activity. Anything added after
     * dispose is disposed immediately.
     */
    io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    protected static PresetsDataSource getPresets() {
        return DrumPadMachineApplication.getInstance().getPresets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LibraryThresholdChecker.showLibraryIfDue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
