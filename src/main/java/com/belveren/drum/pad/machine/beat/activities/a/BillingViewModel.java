/*
 * Exposes subscription product details as LiveData. The constructor subscribes to the purchases
 * SKU-detail stream, and each emitted list is copied and posted to one lazily created
 * MutableLiveData. getProducts and refreshProducts ask the purchases object to query subscription
 * SKUs, and the results come back through that same subscription. clear disposes it.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.SkuDetails;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;

import java.util.ArrayList;
import java.util.List;

public class BillingViewModel extends ViewModel {

	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	private MutableLiveData<List<SkuDetails>> products;

	BillingViewModel() {
		disposables.add(DrumPadMachineApplication.getInstance()
											   .getPurchases()
											   .observeSkuDetails()
											   .subscribe(this::postProducts));
	}

	/**
	 * The query runs only when this call creates the LiveData, so if postProducts already created
	 * it, this returns the posted data without querying.
	 */
	public synchronized LiveData<List<SkuDetails>> getProducts() {
		if (products == null) {
			products = new MutableLiveData<>();
			queryProducts();
		}
		return products;
	}

	private void queryProducts()
	{
		DrumPadMachineApplication.getInstance()
								 .getPurchases()
								 .querySubscriptionSkus();
	}

	private synchronized void  postProducts(List<SkuDetails> products) {
		if (this.products == null) {
			this.products = new MutableLiveData<>();
		}

		List<SkuDetails> result = new ArrayList<>(products);
		this.products.postValue(result);
	}

	public synchronized void refreshProducts() {
		if (products == null) {
			products = new MutableLiveData<>();
		}
		queryProducts();
	}

	public void clear() {
		disposables.dispose();
	}
}
