/*
 * Counts a five-second reward that runs only while a fragment of the given class is resumed and
 * pageProgress reports 2. It pauses otherwise and later resumes from the last tick. The
 * constructor combines fragment lifecycle events with page progress into a remaining-seconds
 * value. A positive value starts a main-thread timer, and zero disposes it. When the fifth second
 * ticks, the Completable from getSubject completes.
 */
package com.lorrafen.crosspromo.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.lifecycle.LifecycleManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.subjects.CompletableSubject;

import java.util.concurrent.TimeUnit;

public class RewardTimer {

    private final CompletableSubject subject;
    private final Disposable lifecycleDisposable;
    private Disposable timerDisposable;
    /**
     * Holds the last tick, from 1 to 5. The timer writes it and the remaining-seconds calculation
     * reads it.
     */
    private long currentKnownSecond;

    public RewardTimer(final FragmentActivity activity, final Observable<Integer> pageProgress,
                       final Class<?> fragmentClass) {

        this.subject = CompletableSubject.create();

        // combineLatest emits only after both the filtered lifecycle stream and pageProgress have
        // emitted once. After that it emits on every change of either.
        this.lifecycleDisposable = Observable.combineLatest(LifecycleManager.observeCurrentFragments(activity)
                        .filter(pair -> fragmentClass.isInstance(pair.second)),
                pageProgress,
                (pair, state) -> {
                    if (pair.first == LifecycleManager.FRAGMENT_RESUMED && state == 2) {
                        // Example: a pause after tick 2 leaves currentKnownSecond at 2, so
                        // resuming gives 3 remaining. After tick 5 the result is 0, and the timer
                        // does not restart.
                        return (int) (5L - currentKnownSecond);
                    }
                    return 0;
                })
                .doOnNext(remainingSeconds -> {
                    if (remainingSeconds > 0) {
                        startTimer(remainingSeconds);
                    } else if (timerDisposable != null && !timerDisposable.isDisposed()) {
                        CrossPromoLogger.logFine("Pause reward timer");
                        timerDisposable.dispose();
                    }
                })
                .subscribe();
    }

    private void startTimer(final long remainingSeconds) {
        // With 3 remaining, interval values 0, 1 and 2 become 3, 4 and 5. take(3) then ends the
        // timer and completes the subject. A fresh start with 5 remaining maps 0 to 4 onto 1 to 5.
        CrossPromoLogger.logFine("Starting reward timer for %s seconds", remainingSeconds);

        // currentKnownSecond holds each emitted value plus one plus the seconds already counted,
        // which the remaining-seconds arithmetic above reads.
        timerDisposable = Observable.interval(1L, 1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(second -> second + 1L + (5L - remainingSeconds))
                .doOnNext(second -> currentKnownSecond = second)
                .doOnNext(second -> CrossPromoLogger.logFine("Tick %s", second))
                .take(remainingSeconds)
                .doOnComplete(subject::onComplete)
                .subscribe();
    }

    public Completable getSubject() {
        return subject;
    }

    public void dispose() {
        // The subject is not completed here, so anything waiting on getSubject keeps waiting.
        lifecycleDisposable.dispose();
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }
}
