package com.lorrafen.crosspromo.util;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.lifecycle.LifecycleManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.p;
import io.reactivex.subjects.CompletableSubject;

import java.util.concurrent.TimeUnit;

/**
 * Counts toward a five-second reward while the given fragment class is showing in the given state,
 * pausing otherwise and resuming with the seconds left.
 */
public class RewardTimer {

    private final CompletableSubject subject;
    private final Disposable lifecycleDisposable;
    private Disposable timerDisposable;
    private long currentKnownSecond;

    public RewardTimer(final FragmentActivity activity, final p<Integer> activityStateSubject,
                       final Class<?> fragmentClass) {

        this.subject = CompletableSubject.f();

        this.lifecycleDisposable = p.a(LifecycleManager.observeCurrentFragments(activity)
                        .a((Predicate<Pair<Integer, Fragment>>) pair -> fragmentClass.isInstance(pair.b)),
                activityStateSubject,
                (pair, state) -> {
                    // Only fragment value 105 together with state 2 runs the timer; e.g. with
                    // currentKnownSecond at 2 it resumes for 3 seconds. Any other pair gives 0.
                    if (pair.a == 105 && state == 2) {
                        return (int) (5L - currentKnownSecond);
                    }
                    return 0;
                })
                .b((Consumer<Integer>) remainingSeconds -> {
                    // Zero or less, also reached once currentKnownSecond is 5 or more, never
                    // starts a timer; it only affects one still running.
                    if (remainingSeconds > 0) {
                        startTimer(remainingSeconds);
                    } else if (timerDisposable != null && !timerDisposable.n()) {
                        CrossPromoLogger.logFine("Pause reward timer");
                        timerDisposable.m();
                    }
                })
                .n();
    }

    private void startTimer(final long remainingSeconds) {
        CrossPromoLogger.logFine("Starting reward timer for %s seconds", remainingSeconds);

        // currentKnownSecond holds each emitted value plus one, which the remaining-seconds
        // arithmetic above reads.
        timerDisposable = p.a(1L, 1L, TimeUnit.SECONDS, AndroidSchedulers.a())
                .g(second -> second + 1L)
                .b((Consumer<Long>) second -> currentKnownSecond = second)
                .b((Consumer<Long>) second -> CrossPromoLogger.logFine("Tick %s", second))
                .e(remainingSeconds)
                .b((Action) subject::a)
                .n();
    }

    public Completable getSubject() {
        return subject;
    }

    public void dispose() {
        lifecycleDisposable.m();
    }
}
