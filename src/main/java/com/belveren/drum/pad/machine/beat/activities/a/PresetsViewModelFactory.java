/*
 * Carries a category string into PresetsViewModel, which has no no-argument constructor, so a
 * ViewModelProvider can build it. Any other requested class gets null.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class PresetsViewModelFactory extends ViewModelProvider.NewInstanceFactory {
	private final String category;

	public PresetsViewModelFactory(String category) {
		this.category = category;
	}

	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		if (modelClass == PresetsViewModel.class) {
			return (T)new PresetsViewModel(category);
		}
		return null;
	}
}
