/*
 * Static helpers that read a MoPub AdResponse for reporting: the mediated network's name, its
 * per-network placement identifiers, the creative id, an ad unit name, and impression data as a
 * Bundle. Network names come from looking up the response's custom event class in a
 * caller-supplied map. buildLineItems and getAdUnitName both branch on that name. A null response
 * gives an empty map or Bundle, or "unknown", everywhere except getImpressionData, which returns
 * null.
 */
package com.lorrafen.ads.mediation;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.state.ErrorTracker;
import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdResponseUtils {

    public static Map<String, String> buildLineItems(AdResponse adResponse,
                                                     androidx.collection.ArrayMap<String, String> adapterClasses) {
        androidx.collection.ArrayMap<String, String> lineItems = new androidx.collection.ArrayMap<>();
        if (adResponse == null) {
            return lineItems;
        }

        // If the class is not in adapterClasses, the raw class name is used instead; it fills the
        // map only if it equals one of the case names below.
        final String networkName = getNetworkName(adResponse, adapterClasses);
        final Map<String, String> serverExtras = adResponse.getServerExtras();
        // The name is never null here, because getNetworkName falls back to "unknown"; unmatched
        // names leave the map empty. A missing extras key stores a null value. Example: "vungle"
        // fills line_item_1 to line_item_3 from appId, pid and pids.
        switch (networkName) {
            case "admob":
                lineItems.put("line_item_1", serverExtras.get("adUnitID"));
                break;

            case "amazon":
                lineItems.put("line_item_1", serverExtras.get("appKey"));
                break;

            case "applovin":
                lineItems.put("line_item_1", serverExtras.get("zone_id"));
                break;

            case "facebook":
                lineItems.put("line_item_1", serverExtras.get("placement_id"));
                break;

            case "inneractive":
                lineItems.put("line_item_1", serverExtras.get("appID"));
                lineItems.put("line_item_2", serverExtras.get("spotID"));
                break;

            case "ironsource":
                lineItems.put("line_item_1", serverExtras.get("applicationKey"));
                lineItems.put("line_item_2", serverExtras.get("placementName"));
                break;

            case "mytarget":
                lineItems.put("line_item_1", serverExtras.get("slotId"));
                break;

            case "pubnative":
                lineItems.put("line_item_1", serverExtras.get("pn_app_token"));
                lineItems.put("line_item_2", serverExtras.get("pn_zone_id"));
                break;

            case "smaato":
                lineItems.put("line_item_1", serverExtras.get("publisherId"));
                lineItems.put("line_item_2", serverExtras.get("adSpaceId"));
                break;

            case "unity":
                lineItems.put("line_item_1", serverExtras.get("gameId"));
                lineItems.put("line_item_2", serverExtras.get("zoneId"));
                break;

            case "vungle":
                lineItems.put("line_item_1", serverExtras.get("appId"));
                lineItems.put("line_item_2", serverExtras.get("pid"));
                lineItems.put("line_item_3", serverExtras.get("pids"));
                break;

            case "iqzone":
                lineItems.put("line_item_1", serverExtras.get("PLACEMENT_ID"));
                break;

            case "yandex":
                lineItems.put("line_item_1", serverExtras.get("blockID"));
                break;

        }


        return lineItems;
    }

    /**
     * Resolves in three steps: the mapped name for the response's custom event class, else the
     * class name itself, else "unknown"; e.g. a class absent from the map yields its own name.
     */
    public static String getNetworkName(AdResponse adResponse,
                                        androidx.collection.ArrayMap<String, String> adapterClasses) {
        if (adResponse == null) {
            return "unknown";
        }
        String adapterClass = adResponse.getCustomEventClassName();
        String networkName = adapterClasses.get(adapterClass);
        return !TextUtils.isEmpty(networkName) ? networkName :
                !TextUtils.isEmpty(adapterClass) ? adapterClass : "unknown";
    }

    /**
     * Returns the first non-empty value of: nwkCreativeId from the adapter extras, the DSP
     * creative id, then the creative id. If all are empty or the response is null, it returns
     * "unknown".
     */
    public static String getCreativeId(AdResponse adResponse) {
        if (adResponse == null) {
            return "unknown";
        }
        Map<String, String> adapterExtras = adResponse.getAdapterExtras();
        if (adapterExtras != null) {
            final String nwkCreativeId = adapterExtras.get("nwkCreativeId");
            if (!TextUtils.isEmpty(nwkCreativeId)) {
                return nwkCreativeId;
            }
        }

        final String dspCreativeId = adResponse.getDspCreativeId();
        if (!TextUtils.isEmpty(dspCreativeId)) {
            return dspCreativeId;
        }

        final String creativeId = adResponse.getCreativeId();
        if (!TextUtils.isEmpty(creativeId)) {
            return creativeId;
        }

        return "unknown";
    }

    /**
     * The format picks the candidate id from ErrorTracker, with banners chosen by position. The id
     * is kept only for the six networks in the second switch; any other network, or a null
     * response, yields "unknown". Example: an interstitial filled by "facebook" gives "unknown".
     * One filled by "admob" gives ErrorTracker's interstitial id, or "unknown" if that id is
     * empty.
     */
    public static String getAdUnitName(AdResponse adResponse,
                                       androidx.collection.ArrayMap<String, String> adapterClasses,
                                       AdFormat adFormat, int position) {
        String adUnitName;
        // adFormat must not be null, since switching on a null enum throws NullPointerException.
        switch (adFormat) {
            case BANNER:
                adUnitName = ErrorTracker.getBannerId(position);
                break;

            case INTERSTITIAL:
                adUnitName = ErrorTracker.getInterstitialId();
                break;

            case REWARDED:
                adUnitName = ErrorTracker.getRewardedId();
                break;

            default:
                adUnitName = null;
                break;
        }


        if (adResponse != null) {
            String networkName = getNetworkName(adResponse, adapterClasses);
            switch (networkName) {
                case "admob":
                case "applovin":
                case "inneractive":
                case "smaato":
                case "mytarget":
                case "yandex":
                    break;

                default:
                    adUnitName = "unknown";
                    break;
            }
        } else {
            adUnitName = null;
        }

        return !TextUtils.isEmpty(adUnitName) ? adUnitName : "unknown";
    }

    //region Impression utils
    public static ImpressionData getImpressionData(AdResponse adResponse) {
        if (adResponse == null) {
            return null;
        }
        return adResponse.getImpressionData();
    }

    /**
     * A null response and null impression data both give an empty Bundle.
     */
    public static Bundle getImpressionBundle(AdResponse adResponse) {
        return toBundle(adResponse == null ? null : adResponse.getImpressionData());
    }

    /**
     * Helper method to convert impression data into Bundle object.
     *
     * @param impressionData Impression data, get from {@link AdResponse#getImpressionData()}
     * @return Bundle with impression data
     */
    public static Bundle toBundle(ImpressionData impressionData) {
        Bundle impressionBundle = new Bundle();

        // Both paths return a new Bundle, so callers never receive null.
        if (impressionData == null) {
            return impressionBundle;
        }

        final JSONObject jsonObject = impressionData.getJsonRepresentation();
        final Iterator<String> keysIterator = jsonObject.keys();
        String key;
        while (keysIterator.hasNext()) {
            key = keysIterator.next();

            if (!jsonObject.has(key)) {
                continue;
            }

            try {
                // Each key k becomes the string entry "mopub_ilrd_k" holding getString(k). A value
                // that getString rejects throws JSONException, and that key is left out of the
                // Bundle.
                impressionBundle.putString(String.format("mopub_ilrd_%s", key), jsonObject.getString(key));
            } catch (JSONException e) {
            }
        }
        return impressionBundle;
    }
}
