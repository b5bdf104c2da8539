/*
 * Stand-in for the MediaLoader library's log switch (com.vincan:medialoader), which no registry
 * here serves. The stand-in writes no logs of its own, so the switches only record the setting.
 */
package com.vincan.medialoader.utils;

public final class LogUtil {

    static boolean debugLogs;
    static boolean logs;

    private LogUtil() {
    }

    public static void writeDebugLogs(boolean write) {
        debugLogs = write;
    }

    public static void writeLogs(boolean write) {
        logs = write;
    }
}
