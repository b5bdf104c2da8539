/*
 * Stand-in for the MediaLoader library's default config helper (com.vincan:medialoader), which no
 * registry here serves. The cache root is a folder of that name in the app's cache directory.
 */
package com.vincan.medialoader;

import android.content.Context;

import java.io.File;

public final class DefaultConfigFactory {

    private DefaultConfigFactory() {
    }

    public static File createCacheRootDir(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }
}
