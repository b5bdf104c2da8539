package com.belveren.drum.pad.machine.beat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.banners.BannerSource;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.component.AppComponentImpl;
import com.belveren.drum.pad.machine.beat.config.ExtendedParams;
import com.belveren.drum.pad.machine.beat.config.ExtendedParamsDeserializer;
import com.belveren.drum.pad.machine.beat.download.DownloadService;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.preset.PresetsLoader;
import com.belveren.drum.pad.machine.beat.rx.RxErrorLogger;
import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.belveren.drum.pad.machine.beat.utils.abtest.AbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.BannerAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.ContentAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.InterstitialAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.SubscriptionAbTestModule;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.ads.AdsInitializer;
import com.lorrafen.ads.rewarded.pending.RewardedRequestQueue;
import com.lorrafen.ads.AdsManager;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.modules.BaseApplication;
import com.lorrafen.rx.RxErrors;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The app: once the SDK is up (onModulesReady) it builds the object graph, injects its fields and
 * starts the ads. Everything else reaches the graph through getInstance().
 */
public class DrumPadMachineApplication extends BaseApplication {
    public static final String TAG = DrumPadMachineApplication.class.getSimpleName();

    private static DrumPadMachineApplication instance;
    private static volatile boolean active;
    private static volatile String pushToken;

    SessionSettings settings;
    PresetsDataSource presets;
    PresetsLoader presetsLoader;
    BillingRepository purchases;
    DownloadService billing;
    DPMDataBase database;
    TaskRunner taskRunner;
    RemoteConfig remoteConfig;
    BannerSource banners;

    private RewardedRequestQueue rewardedAd;

    @Override
    public void onCreate() {
        instance = this;
        // an error no Rx subscriber takes (an unknown preset's 404, a timeout) is logged, not fatal
        RxErrors.setErrorHandler(RxErrorLogger::logError);
        super.onCreate();
    }

    @Override
    protected void onModulesReady() {
        AppComponentImpl.builder().build().inject(this);

        // The session knows whether the network is there (the preset list is refreshed only then)
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        settings.setNetworkOnline(activeNetwork != null && activeNetwork.isConnected());
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                settings.setNetworkOnline(true);
            }

            @Override
            public void onLost(Network network) {
                settings.setNetworkOnline(false);
            }
        });

        // A new session is counted when the app comes to the foreground; going to the background
        // schedules the come-back pushes and starts the inactivity clock
        LifecycleManager.observeCurrentVisibility().skip(1).subscribe(visibility -> {
            if (visibility == LifecycleManager.APP_FOREGROUND) {
                settings.incrementSessionCount();
            } else if (visibility == LifecycleManager.APP_BACKGROUND) {
                settings.markSessionInactive();
            }
        });

        // The messaging service hands a new push token over as a local broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra("token");
                if (!TextUtils.isEmpty(token)) {
                    pushToken = token;
                }
            }
        }, new IntentFilter("tokenReceiver"));

        // The app's own block of the remote config, saved on the main thread
        ConfigManager.requireInstance()
                .registerConfigAdapter(ExtendedParams.class, new ExtendedParamsDeserializer(ExtendedParams.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyExtendedParams, error -> { });

        // The app's A/B sections take the groups the SDK applies from the config, on the main thread (observeAbTest:
        // the pads' subscription sync and the library wait for the subscription group)
        for (AbTestModule abTest : new AbTestModule[]{new ContentAbTestModule(), new BannerAbTestModule(),
                new InterstitialAbTestModule(), new SubscriptionAbTestModule()}) {
            AbTestManager.getInstance().observeGroup(abTest.getName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(group -> settings.saveAbTestValue(abTest, group), error -> { });
        }

        // once the ads have started, a free user gets them on (setPremium starts them only on a change)
        AdsInitializer.init(this, getString(R.string.ads_unit_id)).subscribe(() -> {
            if (!settings.isPremium()) {
                DubstepClubPreset.initAds();
            }
        }, error -> { });
    }

    private void applyExtendedParams(ExtendedParams params) {
        settings.setLocalPushEnabled(params.isLocalNotificationsEnabled());
        settings.setStar1Threshold(params.getBeatschool1Star());
        settings.setStar2Threshold(params.getBeatschool2Star());
        settings.setStar3Threshold(params.getBeatschool3Star());
        settings.setSessionTimeout(params.getForcedQuitTimeout());
        settings.setBannerPlacements(params.getBannerPlacements());
    }

    public static DrumPadMachineApplication getInstance() {
        return instance;
    }


    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("prefs", MODE_PRIVATE);
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Hands purchases the server has not confirmed yet over to it, in the background.
     */
    public static void scheduleSync() {
        instance.getTaskRunner().execute(AnalyticsTracker::syncPurchases);
    }

    /**
     * Asks the store again which purchases the user holds (premium state).
     */
    public static void schedulePurchaseCheck() {
        BillingRepository repository = instance.getPurchases();
        if (repository != null) {
            repository.queryPurchases();
        }
    }

    public static String getPushToken() {
        // none broadcast (FCM sends only a new token): the token the device has
        return pushToken != null ? pushToken : FirebaseInstanceId.getInstance().getToken();
    }

    public SessionSettings getSettings() {
        return settings;
    }

    public PresetsDataSource getPresets() {
        return presets;
    }


    public BillingRepository getPurchases() {
        return purchases;
    }

    public DownloadService getBilling() {
        return billing;
    }

    public DPMDataBase getDatabase() {
        return database;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }


    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }


    public BannerSource getBanners() {
        return banners;
    }

    /**
     * Queue of rewarded-video requests; the ads manager exists once the ads are started.
     */
    public synchronized RewardedRequestQueue getRewardedAd() {
        if (rewardedAd == null) {
            rewardedAd = new RewardedRequestQueue(AdsManager.getInstance());
        }
        return rewardedAd;
    }
}
