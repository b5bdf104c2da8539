/*
 * Supplies a ViewModelProvider with CategoriesViewModel, whose constructor is package-private, and
 * returns null for any other requested class.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class CategoriesViewModelFactory extends ViewModelProvider.NewInstanceFactory {
	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		if (modelClass == CategoriesViewModel.class) {
			return (T)new CategoriesViewModel();
		}
		return null;
	}
}
