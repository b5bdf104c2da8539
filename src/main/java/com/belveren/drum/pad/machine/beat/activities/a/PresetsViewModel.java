/*
 * Publishes one category's presets as LiveData. The constructor subscribes to the application's
 * preset stream, and on each emission applyFilter chooses either the emitted list or that
 * category's presets and posts the result. The category is fixed when the object is built, and
 * clear disposes the subscription.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import java.util.ArrayList;
import java.util.List;

public class PresetsViewModel extends ViewModel {

	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	MutableLiveData<List<PresetInfoDTO>> presets = new MutableLiveData<>();

	public PresetsViewModel(final String category) {
		disposables.add(DrumPadMachineApplication.getInstance()
											   .getPresets()
											   .observePresets()
											   .subscribe(presets -> applyFilter(category, presets)));
	}

	private void applyFilter(final String filter, List<PresetInfoDTO> presets) throws Exception {
		List<PresetInfoDTO> result = presets;
		// With a null or empty filter the emitted list is posted as it is. Otherwise the emission
		// only triggers a fresh getPresetsForCategory lookup.
		if (!TextUtils.isEmpty(filter)) {
			result = DrumPadMachineApplication.getInstance()
											  .getPresets()
											  .getPresetsForCategory(filter);
		}

		// A null result becomes an empty list, so this method never posts null.
		if (result == null) {
			result = new ArrayList<>(0);
		}

		this.presets.postValue(result);
	}

	public LiveData<List<PresetInfoDTO>> getPresets() {
		return presets;
	}

	public void clear() {
		disposables.dispose();
	}
}
