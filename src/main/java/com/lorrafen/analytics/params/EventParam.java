/*
 * Declares a fixed set of constants with no fields or methods; each constant's name() returns its
 * identifier exactly as written, such as time_1m.
 */
package com.lorrafen.analytics.params;

public enum EventParam {
    orientation,
    count,
    networkName,
    placement,
    time_s,
    time_01s,
    time_05s,
    time_1s,
    time_5s,
    time_1m,
    time_1h,
    reason,
    time,
    mode,
    place,
    ver,
    id,
    screen,
    type,
    connection,
    creativeId,
    viewCount_ver,
    viewCount,
    n,
    app,
    statusCode,
    errorCode,
    eu,
    issue,
    button,
    per_user,
    per_session,
    seq_num,
    rewarded,
    session
}
