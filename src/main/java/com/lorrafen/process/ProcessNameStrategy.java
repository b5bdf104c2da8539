package com.lorrafen.process;

import android.content.Context;

/**
 * Implementations may return null or throw when no name can be found.
 */
public interface ProcessNameStrategy {
    String getProcessName(Context context, int pid) throws Exception;
    String getName();
}
