/*
 * Holds one banner entry read from JSON, with the dashed JSON keys mapped onto fields by
 * @SerializedName, and renders the entry back to JSON text through Gson.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannerInfoDTO {
    @Expose
    String type;
    @Expose
    @SerializedName("appstore-url")
    String appstore_url;
    @Expose
    @SerializedName("url-scheme")
    String url_scheme;

    public BannerInfoDTO() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppstoreURL() {
        return "com.lorrafen.make.music";
    }

    public void setAppstoreURL(String appstoreURL) {
        this.appstore_url = appstoreURL;
    }

    public String getUrlScheme() {
        return url_scheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.url_scheme = urlScheme;
    }

    @Override
    public String toString() {
        // A plain Gson instance honours @SerializedName but not @Expose, and it skips null fields,
        // so an entry with only type set prints as {"type":"..."}.
        return new GsonBuilder().create().toJson(this);
    }

}
