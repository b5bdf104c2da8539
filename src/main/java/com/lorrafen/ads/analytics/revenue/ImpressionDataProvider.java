package com.lorrafen.ads.analytics.revenue;

import com.mopub.network.ImpressionData;

import io.reactivex.p;

/**
 * Supplies ImpressionData items for revenue tracking.
 */
public interface ImpressionDataProvider {
    p<ImpressionData> impressionStream();
}
