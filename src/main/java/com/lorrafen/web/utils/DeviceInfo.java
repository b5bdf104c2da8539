/*
 * Collects device, display, locale and app details when constructed, plus advertising and instance
 * identifiers that arrive later through reactive sources and are stored by private setters. Most
 * fields are fixed once the constructor returns. The identifier fields stay null, and the
 * ad-tracking flag stays false, until their sources emit, so a reader sees whatever has arrived by
 * then. The ads module version is resolved once per class load and shared by every instance. The
 * serializer in this package reads all values through the getters.
 */
package com.lorrafen.web.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lorrafen.utils.AppInfo;
import com.lorrafen.web.AppResources;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.logging.WebLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    /**
     * The static initializer calls loadAdsVersion once when the class loads, so every instance
     * reports the same value.
     */
    private static String adsVersion = loadAdsVersion();

    /**
     * Set later by setGoogleAdId and null until that source succeeds, like instanceId and adid
     * below.
     */
    private String googleAdId;
    private String instanceId;
    private String adid;
    private String lorrafenId;
    private String androidId;
    private final String appVersionCode;
    private String appVersionName;
    private String deviceType;
    private String deviceCodename;
    private String deviceBrand;
    private String deviceManufacturer;
    private String deviceModel;
    private String resolutionApp;
    private String resolutionReal;
    private String deviceDensityCode;
    private String deviceDensityDpi;
    private String platform;
    private String osVersion;
    private Locale locale;
    /**
     * Hours relative to UTC, which can be fractional.
     */
    private float utcOffset;
    private String appId;
    /**
     * Stays false until the ad info source emits.
     */
    private boolean limitAdTracking;

    public DeviceInfo(Context context) {
        this.lorrafenId = AppInfo.getLorrafenId(context);
        this.appVersionName = AppInfo.getAppVersionName(context);
        this.appVersionCode = AppInfo.getAppVersionCode(context);
        this.deviceType = context.getString(AppResources.StringRes.device_type);
        this.deviceCodename = Build.DEVICE;
        this.deviceBrand = Build.BRAND;
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        this.resolutionApp = getScreenSize(context);
        this.resolutionReal = getRealScreenSize(context);
        this.deviceDensityCode = getDensityName(context);
        this.deviceDensityDpi = String.valueOf(getDensityDpi(context));
        this.platform = "android";
        this.osVersion = Build.VERSION.RELEASE;
        this.locale = Locale.getDefault();
        // getRawOffset is in milliseconds and excludes daylight saving, so dividing by 3,600,000
        // gives hours. A raw offset of 19,800,000 ms gives 5.5, and -18,000,000 ms gives -5.0.
        this.utcOffset = (TimeZone.getDefault().getRawOffset() / 3600000f);
        // Identifiers are delivered asynchronously and stored once available
        IdentityManager.getInstance().getGoogleAdId().doOnSuccess(this::setGoogleAdId).subscribe(id -> { }, error -> { });
        // Only the limit-ad-tracking flag is taken from the ad info. The empty error consumer
        // ignores failures, so the flag then keeps its default.
        IdentityManager.getInstance().getAdInfo().doOnSuccess(this::setLimitAdTracking).subscribe(info -> { }, error -> { });
        IdentityManager.getInstance().getInstanceId().doOnSuccess(this::setInstanceId).subscribe(id -> { }, error -> { });
        IdentityManager.getInstance().getAdid().doOnSuccess(this::setAdid).subscribe();
        // Unlike the identifiers above, the Android ID is read synchronously.
        this.androidId = IdentityManager.getInstance().getAndroidId();
        this.appId = context.getPackageName();
    }

    /**
     * The throws clause fits the consumer type that doOnSuccess accepts, so this and the setters
     * below can be passed as method references.
     */
    private void setGoogleAdId(String googleAdId) throws Exception {
        this.googleAdId = googleAdId;
    }

    private void setLimitAdTracking(AdvertisingIdClient.Info isLimitAdTracking) throws Exception {
        this.limitAdTracking = isLimitAdTracking.isLimitAdTrackingEnabled();
    }

    private void setInstanceId(String instanceId) throws Exception {
        this.instanceId = instanceId;
    }

    private void setAdid(String adid) throws Exception {
        this.adid = adid;
    }

    public String getGoogleAdId() {
        return googleAdId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAdid() {
        return adid;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getLorrafenId() {
        return lorrafenId;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceCodename() {
        return deviceCodename;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Locale getLocale() {
        return locale;
    }

    public float getUtcOffset() {
        return utcOffset;
    }

    public String getAppId() {
        return appId;
    }

    public String getResolutionApp() {
        return resolutionApp;
    }

    public String getResolutionReal() {
        return resolutionReal;
    }

    public String getDeviceDensityCode() {
        return deviceDensityCode;
    }

    public String getDeviceDensityDpi() {
        return deviceDensityDpi;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public String getAdsVersion() {
        return adsVersion;
    }

    /**
     * Display.getSize reports the area available to the app, which can be smaller than the panel
     * when system bars are excluded. The result is "unknown" without a window manager, otherwise
     * "WIDTHxHEIGHT", such as "1080x2160".
     */
    private static String getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return "unknown";
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x + "x" + size.y;
    }

    /**
     * Reports the full display size through getRealSize, in the same format.
     */
    private static String getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return "unknown";
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize exists only from API 17. On older versions the Point keeps its default and
        // the result is "0x0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }
        return size.x + "x" + size.y;
    }

    private static int getDensityDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Only exact bucket values are mapped. A device reporting 480 dpi gets "XXHDPI", while an
     * intermediate value such as 420 dpi falls to "Unknown".
     */
    private static String getDensityName(Context context) {
        switch (getDensityDpi(context)) {
            case DisplayMetrics.DENSITY_TV: {
                return "TV";
            }
            case DisplayMetrics.DENSITY_XXXHIGH: {
                return "XXXHDPI";
            }
            case DisplayMetrics.DENSITY_XXHIGH: {
                return "XXHDPI";
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                return "XHDPI";
            }
            case DisplayMetrics.DENSITY_HIGH: {
                return "HDPI";
            }
            case DisplayMetrics.DENSITY_DEFAULT: {
                return "MDPI";
            }
            case DisplayMetrics.DENSITY_LOW: {
                return "LDPI";
            }
            default: {
                return "Unknown";
            }
        }
    }

    /**
     * Looks up the ads module's BuildConfig by name, so no compile-time reference to that module
     * is needed. Any failure, such as the class being absent, logs the message and returns a fixed
     * fallback string.
     */
    private static String loadAdsVersion() {
        try {
            Class<?> buildConfig = Class.forName("com.lorrafen.ads.BuildConfig");
            // The field is read through a fresh instance, which is ignored when the field is
            // static.
            return String.valueOf(buildConfig.getField("VERSION_NAME").get(buildConfig.newInstance()));
        } catch (Exception ex) {
            WebLog.error("Error on getAdsModuleVersion via reflection: %s", ex.getLocalizedMessage());
            return "2.11.0";
        }
    }

}
