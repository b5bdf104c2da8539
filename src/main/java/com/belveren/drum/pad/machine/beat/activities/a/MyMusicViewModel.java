/*
 * Loads the user's music items into LiveData. loadMusic subscribes to MyMusicLoader.load on the io
 * scheduler, and each emitted list goes to syncMusicItems, which copies the items into a new list
 * and posts it with postValue. Errors go to RxErrorLogger.logError. dispose cancels only the
 * Disposable stored by the most recent loadMusic call, because each call overwrites that field.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.loader.MyMusicLoader;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.rx.RxErrorLogger;
import com.belveren.drum.pad.machine.beat.storage.dto.MyMusicDTO;

import java.util.ArrayList;
import java.util.List;

public class MyMusicViewModel extends ViewModel {

	public static final String TAG = MyMusicViewModel.class.getSimpleName();

	MyMusicLoader repository;
	MutableLiveData<List<MyMusicDTO>> musicList = new MutableLiveData<>();
	io.reactivex.disposables.Disposable loading;

	public MyMusicViewModel() {
		repository = new MyMusicLoader();
	}

	public LiveData<List<MyMusicDTO>> getMusic() {
		return musicList;
	}

	public void loadMusic() {
		// The presets source is read once, on the thread that calls loadMusic, and every list this
		// load emits uses it.
		final PresetsDataSource presets = DrumPadMachineApplication.getInstance().getPresets();
		loading = repository.load()
				  .subscribeOn(io.reactivex.schedulers.Schedulers.io())
				  .subscribe(list -> syncMusicItems(presets, list), RxErrorLogger::logError);
	}

	private void syncMusicItems(PresetsDataSource presets, List list) throws Exception {
		List<MyMusicDTO> result = new ArrayList<>(list.size());
		for (MyMusicDTO item : (List<MyMusicDTO>) list) {
			final int id = item.getId();
			if (!presets.isPresetAvailable(id))
				  presets.isBuiltInPreset(id);

			// add item to list
			result.add(item);
		}
		musicList.postValue(result);
	}

	public void refresh() {
	}

	public void dispose() {
		if (loading != null) {
			loading.dispose();
		}
	}

}
