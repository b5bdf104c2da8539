/*
 * Stand-in for Verizon Ads (com.verizon.ads.VASAds of com.verizon.ads:android-vas-standard-edition),
 * which no registry here serves. The project only hands it consent data, which it keeps.
 */
package com.verizon.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VASAds {

    private static volatile Map<String, String> consentData = Collections.emptyMap();
    private static volatile boolean restrictedOrigin;

    public static void setConsentData(Map<String, String> data, boolean isRestrictedOrigin) {
        consentData = data == null ? Collections.emptyMap() : new HashMap<>(data);
        restrictedOrigin = isRestrictedOrigin;
    }
}
