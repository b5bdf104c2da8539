/*
 * Supplies transformers for compose, for Single and for Completable, that run upstream work on the
 * io scheduler and deliver results on the Android main thread.
 */
package com.lorrafen.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

public class RxTransformers {
    public static <T> SingleTransformer<T, T> singleTransformer() {
        return observable -> applySingleSchedulers(observable);
    }

    /**
     * subscribeOn moves the upstream work to io wherever it is composed; observeOn then moves only
     * the downstream callbacks to the main thread.
     */
    private static SingleSource applySingleSchedulers(Single observable) {
        return observable
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread());
    }

    public static <T> CompletableTransformer completableTransformer() {
        return observable -> applyCompletableSchedulers(observable);
    }

    private static CompletableSource applyCompletableSchedulers(Completable observable) {
        return observable
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread());
    }
}
