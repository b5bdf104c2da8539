/*
 * Holds one cross-promo campaign as read from JSON through the Gson field names, and carries it
 * between Android components as a Parcelable. The scheduling fields start and interval drive
 * isDueAt, which a caller polls with a running seconds counter. Subclasses add their own fields by
 * writing them after the base fields in writeToParcel and reading them back in the same order
 * after super(in). The clicked flag travels in the parcel but is left out of equality and hashing.
 */
package com.lorrafen.crosspromo.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.ObjectsCompat;

import com.lorrafen.utils.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Campaign implements Parcelable {

    @SerializedName("promo_type")
    String promoType;

    @SerializedName("promo_id")
    String promoId;

    @SerializedName("s_start")
    protected int start;

    @SerializedName("s_interval")
    int interval;

    @SerializedName("s_count")
    int count;

    @SerializedName("app_package_name")
    String appPackageName;

    @SerializedName("click_url")
    private String clickUrl;

    @SerializedName("impression_url")
    private String impressionUrl;

    private boolean clicked;

    public Campaign() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing only one side shifts
     * every later value.
     */
    protected Campaign(Parcel in) {
        promoType = in.readString();
        promoId = in.readString();
        start = in.readInt();
        interval = in.readInt();
        count = in.readInt();
        appPackageName = in.readString();
        clickUrl = in.readString();
        impressionUrl = in.readString();
        // The boolean travels as one byte, 1 or 0, written last in writeToParcel.
        clicked = in.readByte() != 0;
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promoType);
        dest.writeString(promoId);
        dest.writeInt(start);
        dest.writeInt(interval);
        dest.writeInt(count);
        dest.writeString(appPackageName);
        dest.writeString(clickUrl);
        dest.writeString(impressionUrl);
        dest.writeByte((byte) (clicked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Campaign type
     */
    public String getType() {
        // A null or empty promo type maps to "unknown", so a switch on the type, as in isPlayable,
        // never receives null.
        return StringUtils.isEmpty(promoType) ? "unknown" : promoType;
    }

    /**
     * Campaign Id
     */
    public String getPromoId() {
        return promoId;
    }

    /**
     * Number of campaign repetitions
     */
    public int getCount() {
        return count;
    }

    /**
     * Campaign start showing time
     */
    public int getStart() {
        return start;
    }

    /**
     * Campaign show interval
     */
    public int getInterval() {
        return interval;
    }

    public List<String> getUrls() {
        return new ArrayList<>();
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * Compute whether the campaign should be shown at the passed seconds counter
     *
     * @param seconds seconds counter
     * @return campaign should be shown state
     */
    public boolean isDueAt(int seconds) {
        // A zero or negative interval or start makes the campaign never due; the interval check
        // also keeps the modulo below from dividing by zero.
        if (interval <= 0) {
            return false;
        }
        if (start <= 0) {
            return false;
        }
        if (seconds < start) {
            return false;
        }

        // The campaign is due at start and at each whole interval after it. Example: start 10 and
        // interval 5 give true at 10, 15 and 20, and false at 22 because 12 % 5 is 2. count plays
        // no part here.
        final int dueSeconds = seconds - start;

        int remain = dueSeconds % interval;
        return remain == 0;
    }

    /**
     * Campaign comes from the rewarded section
     */
    public boolean isRewarded() {
        return clicked;
    }

    public void setRewarded(boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * Compares every persisted field except clicked, so a campaign marked rewarded still equals
     * its unmarked copy; hashCode uses the same set of fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Campaign campaign = (Campaign) o;

        return start == campaign.start &&
                interval == campaign.interval &&
                count == campaign.count &&
                ObjectsCompat.equals(promoType, campaign.promoType) &&
                ObjectsCompat.equals(promoId, campaign.promoId) &&
                ObjectsCompat.equals(appPackageName, campaign.appPackageName) &&
                ObjectsCompat.equals(clickUrl, campaign.clickUrl) &&
                ObjectsCompat.equals(impressionUrl, campaign.impressionUrl);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(promoType, promoId, start, interval, count, appPackageName, clickUrl, impressionUrl);
    }

    public boolean isPlayable() {
        // Only a type of exactly "playable" returns true; "dialog", "unknown" and any other value
        // return false.
        switch (getType()) {
            case "dialog":
                return false;
            case "playable":
                return true;
            default:
                return false;
        }
    }
}
