/*
 * Settings bound from the JSON "rate" object, with the field initializers acting as defaults for
 * keys the JSON leaves out. The JSON names differ from the field names for version ("ver") and the
 * button texts ("ok", "cancel"). The enabled flag is kept as a number and read back as a boolean.
 */
package com.lorrafen.rate.config;

import com.google.gson.annotations.SerializedName;

public class RateConfigImpl implements RateConfig {
    @SerializedName("enabled")
    private int enabled = 0;
    @SerializedName("start")
    private int start = 1;
    @SerializedName("interval")
    private int interval = 10;
    @SerializedName("limit")
    private int limit = 3;
    @SerializedName("ver")
    private int version = 1;
    @SerializedName("title")
    private String title = "Hello";
    @SerializedName("message")
    private String message = "Do you like our app?";
    @SerializedName("ok")
    private String okText = "Yes, Rate it!";
    @SerializedName("cancel")
    private String cancelText = "Cancel";

    /**
     * Package-private no-arg constructor that Gson calls when binding, so the initializers above
     * run first and only keys present in the JSON overwrite them.
     */
    RateConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        return enabled == 1;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getOkText() {
        return okText;
    }

    @Override
    public String getCancelText() {
        return cancelText;
    }

    @Override
    public String toString() {
        return "RateConfigImpl{" +
                "enabled=" + enabled +
                ", start=" + start +
                ", interval=" + interval +
                ", limit=" + limit +
                ", version=" + version +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", ok='" + okText + '\'' +
                ", cancel='" + cancelText + '\'' +
                '}';
    }
}
