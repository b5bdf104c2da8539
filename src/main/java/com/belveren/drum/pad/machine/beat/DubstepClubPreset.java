package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.belveren.drum.pad.machine.beat.soundengine.SoundKit;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.SampleInfoDTO;
import com.google.gson.Gson;
import com.lorrafen.ads.AdsManager;
import com.lorrafen.ads.banner.BannerPosition;
import com.lorrafen.crosspromo.CrossPromoManager;
import com.lorrafen.rate.RateManager;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * The app's facade over the SDK's ads (AdsManager, which exists once AdsInitializer has run after
 * consent), rate dialog (RateManager) and cross-promo (CrossPromoManager), plus the built-in
 * preset (PresetConfig.builtInPresetId) whose samples are bundled as raw resources.
 */
public final class DubstepClubPreset {

    private DubstepClubPreset() {
    }

    /** Ads for a free user: banners, interstitials and rewarded videos on. */
    public static void initAds() {
        AdsManager ads = AdsManager.getInstance();
        if (ads != null) {
            ads.enableBanners();
            ads.enableInterstitials();
            ads.enable();
        }
    }

    /** A premium user gets no banners or interstitials; only the app's own promotion stays. */
    public static void initPromoAds() {
        AdsManager ads = AdsManager.getInstance();
        if (ads != null) {
            ads.disableBanners();
            ads.disableInterstitials();
        }
    }

    /** The banner panel at the bottom of a screen. */
    public static void showBanner(FrameLayout container) {
        AdsManager ads = AdsManager.getInstance();
        if (ads != null) {
            ads.show(BannerPosition.BOTTOM, container);
        }
    }

    public static void hideBanner(FrameLayout container) {
        AdsManager ads = AdsManager.getInstance();
        if (ads != null) {
            ads.hide();
        }
    }

    /** True when an interstitial for the placement is shown. */
    public static boolean showInterstitial(String placement) {
        AdsManager ads = AdsManager.getInstance();
        return ads != null && ads.show(placement);
    }

    public static boolean showRewardedVideo(String placement) {
        AdsManager ads = AdsManager.getInstance();
        return ads != null && ads.showAd(placement);
    }

    public static boolean isRewardedVideoCached() {
        AdsManager ads = AdsManager.getInstance();
        return ads != null && ads.isCached();
    }

    public static boolean requestRateDialog(Activity activity) {
        return RateManager.getInstance().showRateDialog();
    }

    /** True while cross-promo is enabled by the config. */
    public static boolean isPromotionEnabled() {
        return CrossPromoManager.getInstance().isEnabled();
    }

    public static boolean promote(FragmentActivity activity) {
        return CrossPromoManager.getInstance().tryShow(activity);
    }

    /** The rate dialog when it is due, else a cross-promo campaign. */
    public static boolean showRateOrCrossPromo(FragmentActivity activity) {
        return RateManager.getInstance().showRateDialog() || promote(activity);
    }

    /** The built-in preset, which is always on the device. */
    public static boolean isBuiltInPreset(String presetName) {
        return PresetConfig.matchesBuiltInPresetId(presetName);
    }

    /** True only when the preset was not unlocked before. */
    public static boolean purchasePreset(Context context, int presetId) {
        return PresetConfig.unlockPreset(context, presetId);
    }

    /** The built-in preset's entry of the bundled preset list. */
    public static PresetInfoDTO parsePresetInfo() {
        Context context = DrumPadMachineApplication.getInstance();
        try (ZipInputStream stream = new ZipInputStream(context.getResources().openRawResource(R.raw.presets_config_v12))) {
            stream.getNextEntry();
            PresetListDTO list = new Gson().fromJson(new InputStreamReader(stream, "UTF-8"), PresetListDTO.class);
            return list.getPresets().get(PresetConfig.builtInPresetId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The kit of a built-in preset: its samples are raw resources named after the files of its
     * entry in the bundled list (kick.wav is R.raw.kick).
     */
    public static SoundKit buildPreset(int presetId) {
        Context context = DrumPadMachineApplication.getInstance();
        PresetInfoDTO info = parsePresetInfo();
        if (info == null || info.getId() != presetId) {
            return new SoundKit("Default", "" + presetId, 24);
        }
        HashMap<Integer, SampleInfoDTO> files = info.getFiles();
        int size = files.size();
        int[] resources = new int[size];
        byte[] colors = new byte[size];
        boolean[] stops = new boolean[size];
        boolean[] looped = new boolean[size];
        int[] chokes = new int[size];
        int[] durations = new int[size];
        for (int i = 0; i < size; i++) {
            SampleInfoDTO sample = files.get(i + 1);
            String name = sample.getFilename().replaceAll("\\.[^.]*$", "");
            resources[i] = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            colors[i] = AppUtils.colorNameToIndex(sample.getColor());
            stops[i] = sample.getStopOnRelease() == 1;
            looped[i] = sample.isLooped();
            chokes[i] = sample.getChoke();
            durations[i] = 125;
        }
        return new SoundKit(info.getName(), "" + presetId, resources, colors, stops, looped, chokes, durations, info.getTempo());
    }
}
