package com.bravotra.android.core.analytics;

/** One analytics session row of the LogDatabase. */
public class SessionData {
    public String sessionId;
    public String sessionStart;
    public long timeZoneOffset;
    public String packageName;
    public String appName;
    public String appVersion;
    public String sdkVersion;
    public String userAgent;
    public String platform;
    /** JSON array texts of the session's events and crashes. */
    public String logs;
    public String crashes;
    public long rowId = -1;

    /** Missing texts become "" and missing arrays "[]". */
    public void normalize() {
        if (sessionId == null) sessionId = "";
        if (sessionStart == null) sessionStart = "";
        if (packageName == null) packageName = "";
        if (appName == null) appName = "";
        if (appVersion == null) appVersion = "";
        if (sdkVersion == null) sdkVersion = "";
        if (userAgent == null) userAgent = "";
        if (platform == null) platform = "";
        if (logs == null || logs.length() == 0) logs = "[]";
        if (crashes == null || crashes.length() == 0) crashes = "[]";
    }
}
