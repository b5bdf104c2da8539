/*
 * Dialog-style campaign that adds a title, a message and two button labels, read from JSON, on top
 * of the base campaign fields. It extends the base parcel layout by appending its four strings
 * after the base fields. It always reports itself as not playable, whatever its promo type says.
 */
package com.lorrafen.crosspromo.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.ObjectsCompat;

import com.google.gson.annotations.SerializedName;

public class CrossPromoSimpleCampaign extends Campaign implements Parcelable {

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("close_btn")
    private String closeButton;

    @SerializedName("action_btn")
    private String actionButton;

    public CrossPromoSimpleCampaign() {}

    /**
     * super(in) must run first because the base fields come before this class's strings in the
     * parcel; the four reads follow the write order in writeToParcel.
     */
    protected CrossPromoSimpleCampaign(Parcel in) {
        super(in);
        title = in.readString();
        message = in.readString();
        closeButton = in.readString();
        actionButton = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written first so that the Parcel constructor can read them back
        // through super(in) before reading title.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(closeButton);
        dest.writeString(actionButton);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCloseButton() {
        return closeButton;
    }

    public String getActionButton() {
        return actionButton;
    }

    /**
     * Unparcelling as this type reads the base fields and then the four strings through the Parcel
     * constructor.
     */
    public static final Creator<CrossPromoSimpleCampaign> CREATOR = new Creator<CrossPromoSimpleCampaign>() {
        @Override
        public CrossPromoSimpleCampaign createFromParcel(Parcel in) {
            return new CrossPromoSimpleCampaign(in);
        }

        @Override
        public CrossPromoSimpleCampaign[] newArray(int size) {
            return new CrossPromoSimpleCampaign[size];
        }
    };

    @Override
    public boolean isPlayable() {
        return false;
    }

    @Override
    public String toString() {
        return "CrossPromoSimpleCampaign{" +
                "id='" + promoId + '\'' +
                ", type='" + promoType + '\'' +
                ", start=" + start +
                ", interval=" + interval +
                ", count=" + count +
                ", appPackageName='" + appPackageName + '\'' +
                '}';
    }

    /**
     * The getClass check means a simple campaign never equals a web campaign or a plain Campaign
     * with the same base fields. super.equals covers the base fields, and then the four strings
     * are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CrossPromoSimpleCampaign that = (CrossPromoSimpleCampaign) o;
        return ObjectsCompat.equals(title, that.title) &&
                ObjectsCompat.equals(message, that.message) &&
                ObjectsCompat.equals(closeButton, that.closeButton) &&
                ObjectsCompat.equals(actionButton, that.actionButton);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the four strings so that objects which are equal under equals
        // also hash alike.
        return ObjectsCompat.hash(super.hashCode(), title, message, closeButton, actionButton);
    }
}
