/*
 * Mirrors the application's preset category stream into LiveData. The constructor subscribes to
 * observeCategories, each non-null list is posted with postValue, and getCategories returns that
 * same LiveData instance. After clear disposes the subscription, no further lists are posted.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.storage.dto.CategoryInfoDTO;

import java.util.List;

public class CategoriesViewModel extends ViewModel {

	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	private MutableLiveData<List<CategoryInfoDTO>> categories = new MutableLiveData<>();

	CategoriesViewModel() {
		disposables.add(DrumPadMachineApplication.getInstance()
											   .getPresets()
											   .observeCategories()
											   .subscribe(this::postCategories));
	}

	private void postCategories(List<CategoryInfoDTO> categories) throws Exception {
		// Null emissions are dropped, so observers keep the last list that was posted.
		if (categories != null) {
			this.categories.postValue(categories);
		}

	}

	public LiveData<List<CategoryInfoDTO>> getCategories() {
		return categories;
	}

	public void clear() {
		disposables.dispose();
	}
}
