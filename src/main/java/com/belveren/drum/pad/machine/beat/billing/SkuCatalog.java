/*
 * Holds the fixed billing product ids, split into one-time purchases and subscriptions, behind a
 * lazily created singleton.
 */
package com.belveren.drum.pad.machine.beat.billing;

import java.util.Arrays;
import java.util.List;

public final class SkuCatalog
{
    private static SkuCatalog instance;
    private static final String[] inAppSkus = {
            "drumpadmachine.get100coins",
            "drumpadmachine.get200coins",
            "drumpadmachine.get250coins",
            "drumpadmachine.get550coins",
            "drumpadmachine.get600coins",
            "drumpadmachine.get1050coins",
            "drumpadmachine.get2500coins",
            "drumpadmachine.get6500coins"
    };

    private static final String[] subscriptionSkus = {
            "com.belveren.drum.pad.machine.beat.1week.7dt.1",
            "com.belveren.drum.pad.machine.beat.1week.7dt.2",
            "com.belveren.drum.pad.machine.beat.1year.7dt.1"
    };

    private SkuCatalog() {}

    /**
     * synchronized makes threads calling at the same time get the same single instance.
     */
    public static synchronized SkuCatalog getInstance()
    {
        if (instance == null) {
            instance = new SkuCatalog();
        }

        return instance;
    }

    /**
     * Any type other than "inapp", in any letter case, gets the subscription ids, including null.
     * Arrays.asList returns a fixed-size list backed by the static array, so add and remove throw.
     */
    public List<String> getSkus(String skuType) {
        return "inapp".equalsIgnoreCase(skuType) ? Arrays.asList(inAppSkus) : Arrays.asList(subscriptionSkus);
    }
}
