/*
 * Builds BillingViewModel, whose constructor is package-private, for a ViewModelProvider, and
 * returns null for any other requested class.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class BillingViewModelFactory extends ViewModelProvider.NewInstanceFactory {
	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		if (modelClass == BillingViewModel.class) {
			return (T)new BillingViewModel();
		}
		return null;
	}
}
