package com.lorrafen.consent;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services for tests (a plain JVM has none, so the advertising id, which
 * the consent post sends as a header and LAT detection reads, would never come): services present,
 * and an advertising id with ad tracking not limited.
 * Used through @Config(shadows, instrumentedPackages = the two gms packages below).
 */
public final class PlayServicesShadows {

    static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    private PlayServicesShadows() {
    }

    @Implements(GoogleApiAvailabilityLight.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingId {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }
}
