/*
 * Builds BillingRepositoryImpl against a dynamic proxy of SessionSettings that records each
 * setPremium argument and returns null from every call. With no purchases it checks that billing
 * and premium state read 0 before and after the main looper runs, and that premium was set at
 * least once, never to true.
 */
package com.belveren.drum.pad.machine.beat.billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belveren.drum.pad.machine.beat.session.SessionSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingRepositoryImplTest {

    @Test
    public void userWithoutPurchasesStaysUnpaid() {
        List<Object> premiumFlags = new ArrayList<>();
        // Arguments are kept in call order; methods other than setPremium do nothing here.
        SessionSettings settings = (SessionSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionSettings.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPremium")) {
                        premiumFlags.add(args[0]);
                    }
                    return null;
                });

        BillingRepositoryImpl repository = new BillingRepositoryImpl(RuntimeEnvironment.getApplication(), settings);
        // The premium state is already 0 at construction, before any posted billing work has run.
        assertEquals(0, (int) repository.observePremiumState().blockingFirst());

        // Runs the billing work the repository posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, (int) repository.observeBillingState().blockingFirst());
        assertEquals(0, (int) repository.observePremiumState().blockingFirst());
        assertEquals(0, repository.getPurchaseCount());
        // setPremium was called, and only with false.
        assertTrue(!premiumFlags.isEmpty() && !premiumFlags.contains(true));
    }
}
