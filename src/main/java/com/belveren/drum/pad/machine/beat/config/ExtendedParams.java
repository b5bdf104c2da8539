/*
 * Holds extended settings read from JSON by Gson. Each @SerializedName key fills the matching
 * field, and a key absent from the input leaves that field's initializer in place. The getters
 * return the values as read; only the notification flag is interpreted, as an int compared with 1.
 */
package com.belveren.drum.pad.machine.beat.config;

import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExtendedParams {

    @SerializedName("local_notifications")
    private int localNotifications = 0;

    @SerializedName("beatschool_1_star")
    private float beatschool1Star = AppUtils.ratioLow;

    @SerializedName("beatschool_2_star")
    private float beatschool2Star = AppUtils.ratioMid;

    @SerializedName("beatschool_3_star")
    private float beatschool3Star = AppUtils.ratioHigh;

    @SerializedName("forcedquit_timeout")
    private long forcedQuitTimeout = AppUtils.oneHourMillis;

    @SerializedName("banner_placements")
    private List<String> bannerPlacements = new ArrayList<>();

    /**
     * Only the exact value 1 enables notifications; the default 0, or any other number such as 2,
     * reads as disabled.
     */
    public boolean isLocalNotificationsEnabled() {
        return localNotifications == 1;
    }

    public List<String> getBannerPlacements() {
        return bannerPlacements;
    }

    public float getBeatschool1Star() {
        return beatschool1Star;
    }

    public float getBeatschool2Star() {
        return beatschool2Star;
    }

    public float getBeatschool3Star() {
        return beatschool3Star;
    }

    public long getForcedQuitTimeout() { return forcedQuitTimeout; }
}
