/*
 * Tests RetryWithDelay as a retryWhen handler, with the RxJava computation scheduler swapped for a
 * TestScheduler, so a retry delay passes only when the test advances virtual time. One case fails
 * on every subscription and checks when each resubscription happens, the delays passed to onRetry
 * and the error that finally arrives. The other case fails once and then delivers its value after
 * the retry.
 */
package com.lorrafen.rx;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RetryWithDelayTest {
    private final TestScheduler scheduler = new TestScheduler();

    @Before
    public void useTestScheduler() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
    }

    @Test
    public void retriesAfterEachDelayThenPassesTheErrorOn() {
        AtomicInteger subscriptions = new AtomicInteger();
        List<Integer> retried = new ArrayList<>();
        IOException failure = new IOException("offline");
        Flowable<Object> failing = Flowable.defer(() -> {
            subscriptions.incrementAndGet();
            return Flowable.error(failure);
        });

        TestSubscriber<Object> subscriber = failing.retryWhen(new RetryWithDelay(1, 3) {
            @Override
            public void onRetry(int delay) {
                retried.add(delay);
            }
        }).test();

        assertEquals(1, subscriptions.get());
        scheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS);
        assertEquals(1, subscriptions.get());
        // The first retry waits exactly one second: at 999 ms the source has still been subscribed
        // only once, and at 1000 ms it is subscribed a second time.
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, subscriptions.get());
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS);
        assertEquals(3, subscriptions.get());

        // With delays of 1 and 3 seconds the handler retries twice. After the third failure it
        // passes the error on, so onRetry saw 1 and then 3, and the subscriber ends with the same
        // IOException.
        assertEquals(List.of(1, 3), retried);
        subscriber.assertError(failure);
    }

    @Test
    public void succeedsOnARetry() {
        AtomicInteger subscriptions = new AtomicInteger();
        Flowable<String> flaky = Flowable.defer(() -> subscriptions.incrementAndGet() == 1
                ? Flowable.<String>error(new IOException()) : Flowable.just("config"));

        TestSubscriber<String> subscriber = flaky.retryWhen(new RetryWithDelay(2)).test();
        // Two seconds covers the delay of the one retry needed. The second subscription emits
        // "config" and completes.
        scheduler.advanceTimeBy(2, TimeUnit.SECONDS);

        subscriber.assertResult("config");
    }
}
