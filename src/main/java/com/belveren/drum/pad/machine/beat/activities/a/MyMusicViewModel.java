package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p;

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
	p<List<MyMusicDTO>> musicList = new p<>();

	public MyMusicViewModel() {
		repository = new MyMusicLoader();
	}

	public LiveData<List<MyMusicDTO>> getMusic() {
		return musicList;
	}

	public void loadMusic() {
		final PresetsDataSource presets = DrumPadMachineApplication.getInstance().getPresets();
		// Errors go only to RxErrorLogger; musicList then keeps whatever it last held.
		repository.load()
				  .b(io.reactivex.i.a_2.b())
				  .a(list -> syncMusicItems(presets, list), RxErrorLogger::logError);
	}

	private void syncMusicItems(PresetsDataSource presets, List list) throws Exception {
		List<MyMusicDTO> result = new ArrayList<>(list.size());
		// Unchecked cast: each element must be a MyMusicDTO or the loop throws.
		for (MyMusicDTO item : (List<MyMusicDTO>) list) {
			final int id = item.getId();
			// Every item is kept whatever this check returns, in the loaded order.
			if (!presets.h(id))
				  presets.f(id);

			// add item to list
			result.add(item);
		}
		// An empty load still publishes an empty list.
		musicList.a(result);
	}

	public void refresh() {
	}

}
