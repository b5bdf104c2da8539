/*
 * Turns the next global layout pass of a View into a Single that emits that View. Each
 * subscription creates its own instance, which registers a one-shot OnGlobalLayoutListener. On the
 * first callback the listener removes itself, emits the view if the emitter is still active, then
 * disposes. The instance is also the emitter's Disposable, so cancelling removes the listener, and
 * a null view marks it disposed.
 */
package com.lorrafen.rx;

import android.view.View;
import android.view.ViewTreeObserver;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;

public class GlobalLayoutObservable implements Disposable, SingleOnSubscribe<View> {
    private View view;
    private SingleEmitter<View> observer;
    private ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // After disposal view is null, so a late callback does nothing.
            if (view == null) {
                return;
            }

            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            if (observer != null && !observer.isDisposed()) {
                observer.onSuccess(view);
            }
            dispose();
        }
    };

    private GlobalLayoutObservable(View view) {
        this.view = view;
    }

    public static Single<View> of(final View view) {
        return Single.create(new SingleOnSubscribe<View>() {
            @Override
            public void subscribe(SingleEmitter<View> emitter) {
                new GlobalLayoutObservable(view).subscribe(emitter);
            }
        });
    }

    @Override
    public void subscribe(SingleEmitter<View> observer) {
        this.observer = observer;
        this.observer.setDisposable(this);
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    public void dispose() {
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
        this.view = null;
    }

    @Override
    public boolean isDisposed() {
        return view == null;
    }
}
