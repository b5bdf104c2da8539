/*
 * Exposes an observable stream of ad impression data records.
 */
package com.lorrafen.ads.analytics.revenue;

import com.mopub.network.ImpressionData;

import io.reactivex.Observable;

public interface ImpressionDataProvider {
    Observable<ImpressionData> impressionStream();
}
