/*
 * Turns MoPub ad-load callbacks into a stream of fill states. Subscribers get 0 first, then -1 on
 * a load error, and 1 when a successful response carries the attempt URL prefix checked below.
 * Subscribing installs a listener in AdLoader's proxy slot and registers this object as the
 * emitter's disposable. Disposing the subscription therefore clears that slot.
 */
package com.lorrafen.ads.mediation;

import com.lorrafen.utils.StringUtils;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

public class AdFillObserver implements Disposable, ObservableOnSubscribe<Integer> {

    private static final int STATE_AD_BLOCK = -1;

    private static final int STATE_ADS_RECEIVED = 1;

    private int lastState;
    private boolean disposed;

    public static Observable<Integer> create() {
        return Observable.create(new AdFillObserver()).startWith(0);
    }

    @Override
    public void subscribe(final ObservableEmitter<Integer> emitter) {
        AdLoader.setProxyListener(new AdLoader.Listener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                emitState(emitter, STATE_AD_BLOCK);
            }

            @Override
            public void onSuccess(AdResponse response) {
                if (response == null) {
                    return;
                }

                // A success only counts as received fill when its before-load URL starts with this
                // prefix; other successes and null responses emit nothing.
                if (StringUtils.isNotEmpty(response.getBeforeLoadUrl())
                        && response.getBeforeLoadUrl().startsWith("https://ads.mopub.com/m/attempt")) {
                    emitState(emitter, STATE_ADS_RECEIVED);
                }
            }
        });
        emitter.setDisposable(this);
    }

    private void emitState(ObservableEmitter<Integer> emitter, int state) {
        // Repeated states are dropped. Example: error, error, success, error emits -1 and then 1
        // after the initial 0.
        if (lastState == state) {
            return;
        }

        //once ads were received, the state is not reset to NO_ADS/AD_BLOCK
        if (lastState == STATE_ADS_RECEIVED) {
            return;
        }

        lastState = state;
        emitter.onNext(lastState);
    }

    @Override
    public void dispose() {
        disposed = true;
        AdLoader.setProxyListener(null);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

}
