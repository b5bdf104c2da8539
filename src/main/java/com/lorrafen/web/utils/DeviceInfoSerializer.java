/*
 * Turns a DeviceInfo into flat string key-value pairs, sent either as a Gson JSON object or as
 * multipart form fields. Both paths go through toParams, so keys and value formatting stay
 * identical in the two outputs.
 */
package com.lorrafen.web.utils;

import androidx.collection.ArrayMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.MultipartBody;

public class DeviceInfoSerializer implements JsonSerializer<DeviceInfo> {

    /**
     * Used only by addFormParts; serialize works on the instance Gson passes in.
     */
    private final DeviceInfo deviceInfo;

    public DeviceInfoSerializer(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Appends one text form part per parameter. Identifiers that have not arrived by the time of
     * the call are sent as empty strings.
     */
    public void addFormParts(MultipartBody.Builder body) {
        for (Map.Entry<String, String> param : toParams(deviceInfo).entrySet()) {
             body.addFormDataPart(param.getKey(), param.getValue());
        }
    }

    @Override
    public JsonElement serialize(DeviceInfo deviceInfo, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, String> param : toParams(deviceInfo).entrySet()) {
            jsonObject.addProperty(param.getKey(), param.getValue());
        }
        return jsonObject;
    }

    /**
     * ArrayMap iterates in key-hash order, so the output order does not follow these put calls.
     */
    private ArrayMap<String, String> toParams(DeviceInfo deviceInfo) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("source", "launch");
        map.put("devicetype", deviceInfo.getDeviceType());
        map.put("device_codename", deviceInfo.getDeviceCodename());
        map.put("device_brand", deviceInfo.getDeviceBrand());
        map.put("device_manufacturer", deviceInfo.getDeviceManufacturer());
        map.put("device_model", deviceInfo.getDeviceModel());
        map.put("resolution_app", deviceInfo.getResolutionApp());
        map.put("resolution_real", deviceInfo.getResolutionReal());
        map.put("platform", deviceInfo.getPlatform());
        map.put("os_version", deviceInfo.getOsVersion());
        map.put("locale", deviceInfo.getLocale().toString());
        // The four identifiers may still be null if their sources have not emitted, so they become
        // empty strings. Other values are passed through unchanged.
        map.put("google_ad_id", deviceInfo.getGoogleAdId() == null ? "" : deviceInfo.getGoogleAdId());
        map.put("instance_id", deviceInfo.getInstanceId() == null ? "" : deviceInfo.getInstanceId());
        map.put("android_id", deviceInfo.getAndroidId() == null ? "" : deviceInfo.getAndroidId());
        map.put("adid", deviceInfo.getAdid() != null ? deviceInfo.getAdid() : "");
        map.put("app_id", deviceInfo.getAppId());
        map.put("app_version", deviceInfo.getAppVersionName());
        // Rendered as "true" or "false". utc_offset is rendered as a float string, such as "5.5"
        // or "-5.0".
        map.put("limited_ad_tracking", String.valueOf(deviceInfo.isLimitAdTracking()));
        map.put("utc_offset", String.valueOf(deviceInfo.getUtcOffset()));
        map.put("app_version_code", deviceInfo.getAppVersionCode());
        map.put("device_density_code", deviceInfo.getDeviceDensityCode());
        map.put("device_density", deviceInfo.getDeviceDensityDpi());
        map.put("ads_version", deviceInfo.getAdsVersion());
        return map;
    }
}
