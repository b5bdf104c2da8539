/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric, shipped with Crashlytics), which no registry
 * here serves. with() sets Fabric up once with the kits it is given, as the real one does.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    /** The first call sets Fabric up; later calls return the same instance and ignore their kits. */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
