/*
 * Retry handler for retryWhen: each error maps to a timer for the next listed delay in seconds,
 * and the timer's emission triggers a resubscription; once the delays run out, the error is passed
 * on.
 */
package com.lorrafen.rx;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

public class RetryWithDelay implements Function<Flowable<Throwable>, Flowable<?>> {
    private final int[] delays;
    /**
     * Never reset, so new RetryWithDelay(1, 5) allows two retries in total, even across several
     * streams.
     */
    private int retryCount;

    public RetryWithDelay(int... delays) {
        this.delays = delays;
        retryCount = 0;
    }

    @Override
    public Flowable<?> apply(Flowable<Throwable> attempts) {
        return attempts.flatMap(t -> nextDelay(t));
    }

    private Publisher nextDelay(Throwable throwable) throws Exception {
        if (retryCount < delays.length) {
            int delay = delays[retryCount++];
            onRetry(delay);
            return Flowable.timer(delay, TimeUnit.SECONDS);
        }
        return Flowable.error(throwable);
    }

    public void onRetry(int delay) {

    }
}
