/*
 * Shows a rewarded ad through RewardedAdApi and reports, per placement, a (flag, extras) pair.
 * After a successful show, tryShowRewarded watches manager events: event value 4 sets the flag,
 * and value 5 ends the watch. The pair is then pushed into a UnicastSubject cached under the
 * placement. observeResult returns that same subject and removes it from the cache when the
 * subscriber terminates or disposes, so a later request for that placement gets a fresh subject.
 * All map access synchronizes on pendingRequests.
 */
package com.lorrafen.ads.rewarded.pending;

import android.os.Bundle;
import android.util.Pair;

import com.lorrafen.ads.rewarded.RewardedAdApi;

import io.reactivex.Observable;
import io.reactivex.subjects.UnicastSubject;

import java.util.concurrent.atomic.AtomicBoolean;

public class RewardedRequestQueue {

    private final RewardedAdApi manager;

    private final androidx.collection.ArrayMap<String, UnicastSubject<Pair<Boolean, Bundle>>> pendingRequests;


    public RewardedRequestQueue(RewardedAdApi manager) {
        this.manager = manager;
        this.pendingRequests = new androidx.collection.ArrayMap<>();
    }

    /**
     * Returns false without subscribing when showAd fails. Otherwise it watches manager events and
     * publishes the outcome keyed by placement, not by rewardedPlacement.
     */
    public boolean tryShowRewarded(String rewardedPlacement, String placement,
                                   Bundle extras) {
        if (manager.showAd(rewardedPlacement)) {
            // A final local that both lambdas can mutate. It is written in the event callback and
            // read in the completion callback.
            final AtomicBoolean completed = new AtomicBoolean(false);

            // takeUntil passes the matching event downstream before completing, so value 5 also
            // goes through doOnNext. doOnComplete also fires if the manager's stream completes on
            // its own, while an error ends the watch without emitting a result.
            manager.observeEvents()
                    .doOnNext(state -> markRewardedIfCompleted(completed, state))
                    .takeUntil(RewardedRequestQueue::isClosed)
                    .doOnComplete(() -> emitResult(placement, completed, extras))
                    .subscribe();

            return true;
        }

        return false;
    }

    private static void markRewardedIfCompleted(AtomicBoolean completed, Integer state) throws Exception {
        if (state == 4) {
            completed.set(true);
        }
    }

    private static boolean isClosed(Integer state) throws Exception {
        return state == 5;
    }

    private void emitResult(String placement, AtomicBoolean completed,
                            Bundle extras) throws Exception {
        // Creates the subject if no observer has asked yet, and UnicastSubject buffers the pair
        // until one subscribes. Only onNext is called here, so the removal set up in observeResult
        // runs when the observer disposes.
        getOrCreateSubject(placement).onNext(new Pair<>(completed.get(), extras));
    }

    private UnicastSubject<Pair<Boolean, Bundle>> getOrCreateSubject(String placement) {
        synchronized (pendingRequests) {
            UnicastSubject<Pair<Boolean, Bundle>> subject = pendingRequests.get(placement);

            if (subject == null) {
                subject = UnicastSubject.create();
                pendingRequests.put(placement, subject);
            }

            return subject;
        }
    }

    private void removeSubject(String placement) {
        synchronized (pendingRequests) {
            pendingRequests.remove(placement);
        }
    }

    /**
     * A UnicastSubject accepts a single subscriber, so a second subscription for the same
     * placement before removal receives an IllegalStateException.
     */
    public Observable<Pair<Boolean, Bundle>> observeResult(String placement) {
        return getOrCreateSubject(placement)
                .doFinally(() -> releaseSubject(placement)); // Removes the cached subject for this placement.
    }

    private void releaseSubject(String placement) throws Exception {
        removeSubject(placement);
    }
}
