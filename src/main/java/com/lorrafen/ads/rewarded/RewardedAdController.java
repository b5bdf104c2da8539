/*
 * Joins the public rewarded API with AdsListener and adds the config update and activity lifecycle
 * callbacks that BaseRewardedMediator implements, mostly as no-ops.
 */
package com.lorrafen.ads.rewarded;

import android.app.Activity;

import com.lorrafen.ads.AdsListener;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

public interface RewardedAdController extends AdsListener, RewardedAdApi {

    void onActivityCreated(Activity activity);

    void updateConfig(RewardedConfig config, boolean forceUpdate);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
