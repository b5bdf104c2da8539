/*
 * Holds the in-memory session state behind SessionSettings and mirrors a few values into the app
 * preferences. Session counting is a two-step handshake. markSessionInactive stores an
 * elapsedRealtime timestamp in inactiveSince, and the next incrementSessionCount consumes it
 * through isSessionExpired. When more than ten seconds have passed, that call raises the persisted
 * count and hands session reload work to the app task runner. Setters that others track push an
 * event name through notifyChange into a PublishSubject, and observeSessionEvents delivers it on
 * the main thread. Registered sound players are stopped once the pause count falls to zero or
 * below.
 */
package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvatia.log.AppLogger;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.DubstepClubPreset;
import com.belveren.drum.pad.machine.beat.fcm.PushScheduler;
import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.abtest.AbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.BannerAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.ContentAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.abtest.SubscriptionAbTestModule;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;

public class SessionSettingsImpl implements SessionSettings {
	private static final String TAG = SessionSettingsImpl.class.getSimpleName();
	/**
	 * Log tag for the interstitial and pad-suppression accessors.
	 */
	private static final String PROMO_TAG = TAG + ".PROMO";
	private Context context;

	// User state
	private boolean premium;

	/**
	 * Starts false, so the first setNetworkOnline(true) fires a change event while a first false
	 * does not.
	 */
	private boolean networkOnline = false;
	private int sessionCount;

	/**
	 * Maps a placement name to its id; putPlacement fills it and clearSources empties it.
	 */
	private HashMap<String, String> placements = new HashMap<>();
	private boolean localPushEnabled = false;
	private boolean flagI = false;
	/**
	 * A PublishSubject, so subscribers receive only the events emitted after they subscribe.
	 */
	private Subject<String> sessionEvents = PublishSubject.create();

	/**
	 * Stays -1 until setUnreadCount stores a value.
	 */
	private int unreadCount = -1;

	private boolean padsShownSuppressed = false;
	private boolean shouldOpenPads = true;

	/**
	 * -1 means no session was counted yet, 0 means the last mark was consumed, and a positive
	 * value is the elapsedRealtime stored by markSessionInactive.
	 */
	private long inactiveSince = -1;

	private boolean bannerRequested = false;
	private boolean startInterstitialEnabled;

	/**
	 * A copy-on-write set, so stopAllSounds can iterate while players are added or removed, and
	 * adding the same player twice keeps one entry.
	 */
	private CopyOnWriteArraySet<SoundPlayer> soundListeners = new CopyOnWriteArraySet<>();
	private CopyOnWriteArrayList<String> bannerPlacements = new CopyOnWriteArrayList<>();

	/**
	 * Has no floor, so more decrements than increments leave it negative.
	 */
	private int pauseCount;

	private boolean sessionActive = false;

	private int pendingPresetId = -1;
	private int slotB = -1;
	private boolean interstitialOnStartPending = false;
	private float star1Threshold = AppUtils.ratioLow;
	private float star2Threshold = AppUtils.ratioMid;
	private float star3Threshold = AppUtils.ratioHigh;
	/**
	 * Resolved lazily by getAbTestGroup and replaced whenever saveAbTestValue receives the
	 * subscription configuration module.
	 */
	private String abTestGroup;
	/**
	 * Created with no initial value, so subscribers get nothing until the first matching save.
	 */
	private BehaviorSubject<String> abTestSubject = BehaviorSubject.create();
	private boolean appOpenPending;
	private boolean exitInterstitialPending;

	/**
	 * Only stored and returned by this class.
	 */
	private long sessionTimeout = AppUtils.oneHourMillis;

	@Inject
	public SessionSettingsImpl(Context context) {
		this.context = context;
	}

	@Override
	public void setNetworkOnline(boolean isOnline) {
		// Setting the value it already holds emits no change event.
		if (networkOnline != isOnline) {
			this.networkOnline = isOnline;
			notifyChange("ISessionSettings.SETT_NETWORK_STATE_CHANGED");
			AppLogger.INSTANCE.setLoggingEnabled(isOnline);
		}
		AppLogger.INSTANCE.setLoggingEnabled(isOnline);
	}

	@Override
	public boolean isNetworkOnline() {
		return networkOnline;
	}

	@Override
	public void setSessionCount(int count) {
		this.sessionCount = count;
	}

	@Override
	public int getSessionCount() {
		return sessionCount;
	}

	/**
	 * Marks the user as premium and stores the flag in preferences
	 */
	@Override
	public void setPremium(boolean isPremium) {
		DebugLog.debug(TAG, "Premium user: " + isPremium);
		// Ad setup and the event happen only when the flag actually flips, but the preference
		// below is written on every call.
		if (this.premium != isPremium) {
			this.premium = isPremium;

			// True switches to promo ads and false to regular ads.
			if (premium) {
				DubstepClubPreset.initPromoAds();
			} else {
				DubstepClubPreset.initAds();
			}

			notifyChange("ISessionSettings.SETT_PREMIUM_CHANGED");
		}
		DrumPadMachineApplication.getPrefs().edit().putBoolean("prefs.premium_user", isPremium).apply();
	}

	@Override
	public boolean isPremium() {
		return premium;
	}

	/**
	 * Reached only through reloadSession after a counted session. It marks the session active,
	 * schedules sync and purchase checks, and syncs purchases when the banner module's preference
	 * holds a non-empty string.
	 */
	private void loadPrefs() {
		setSessionActive(true);

		DrumPadMachineApplication.scheduleSync();

		DrumPadMachineApplication.schedulePurchaseCheck();

		String purchasesJson = DrumPadMachineApplication.getPrefs().getString(new BannerAbTestModule().getPrefsKey(), "");
		if (!TextUtils.isEmpty(purchasesJson)) {
			AnalyticsTracker.syncPurchases();
		}
	}

	/**
	 * Schedules local pushes and records the moment the session went inactive
	 */
	@Override
	public void markSessionInactive() {
		PushScheduler.scheduleLocalPushes();
		// Uses elapsedRealtime because it keeps counting through deep sleep and ignores wall-clock
		// changes, so the gap measured later stays correct. A positive value tells
		// isSessionExpired that a mark is waiting.
		inactiveSince = SystemClock.elapsedRealtime();
	}

	/**
	 * Checks if session ahs been expired now recalculates and increments session count prefference
	 */
	@Override
	public int incrementSessionCount() {
		// Example: the first call after launch sees inactiveSince -1 and counts. A mark at
		// 100000 ms and a call at 125000 ms give 25000 ms inactive, over 10000, so that counts
		// too.
		int count = DrumPadMachineApplication.getPrefs().getInt("prefs_session_count", 0);
		// The count comes from preferences, not from the sessionCount field, and an unexpired
		// session returns it unchanged without writing.
		if (isSessionExpired()) {
			count++;
			DrumPadMachineApplication.getPrefs().edit().putInt("prefs_session_count", count).apply();
			// The reload is handed to the app task runner only after the new count is saved.
			DrumPadMachineApplication.getInstance().getTaskRunner().execute(() -> reloadSession());
		}

		return count;
	}

	private void reloadSession() {
		loadPrefs();
	}

	/**
	 * Every call leaves inactiveSince at 0, so a second call without a new markSessionInactive
	 * returns false.
	 */
	private boolean isSessionExpired() {
		// The timestamp is read before branching, but only the last branch uses it.
		long now = SystemClock.elapsedRealtime();
		// Session wasn't started yet, schedule new session
		if (inactiveSince < 0) {
			DebugLog.verbose(TAG, "Session not initilized, starting one");
			// The first check of the process counts as a new session.
			inactiveSince = 0;
			return true;
		}

		if (inactiveSince == 0) {
			DebugLog.verbose(TAG, "Session still active");
			return false;
		}

		long inactiveDuration = now - inactiveSince;
		// Cleared before the comparison, so each mark is judged once whatever the outcome.
		inactiveSince = 0;
		DebugLog.verbose(TAG, String.format(Locale.US, "Session inactive %d ms", inactiveDuration));

		// The comparison is strict. For example, a 10000 ms gap returns false and 10001 ms returns
		// true.
		if (inactiveDuration > (10 * 1000)) {
			DebugLog.verbose(TAG, "Session overtime inactive period and mark as expired");
			return true;
		}

		DebugLog.verbose(TAG, "Session still active");
		return false;
	}

	@Override
	public void setStartInterstitialEnabled(boolean startInterstitialEnabled) {
		this.startInterstitialEnabled = startInterstitialEnabled;
		DebugLog.debug(PROMO_TAG, String.format("Suppressing library events: %s", startInterstitialEnabled));
	}

	@Override
	public boolean isStartInterstitialEnabled() {
		DebugLog.debug(PROMO_TAG, String.format("Suppressing library events: %s", startInterstitialEnabled));
		return startInterstitialEnabled;
	}

	@Override
	public void setBannerRequested(boolean requested) {
		this.bannerRequested = requested;
	}

	@Override
	public void saveAbTestValue(AbTestModule module, String value) {
		final String prefName = module.getPrefsKey();

		String previousValue = DrumPadMachineApplication.getPrefs().getString(prefName, "");
		// Saving the value already stored skips both the write and the preset reload.
		if (TextUtils.isEmpty(previousValue) || !previousValue.equals(value)) {
			DrumPadMachineApplication.getPrefs().edit().putString(prefName, value).apply();
			// A changed content group rebuilds the preset list from scratch.
			if ("ab_test_content".equals(module.getName())) {
				DrumPadMachineApplication.getInstance().getPresets().reset();
				DrumPadMachineApplication.getInstance().getPresets().loadPresets();
			}

			if ("ab_test_inter".equals(module.getName())) {
				TextUtils.isEmpty(previousValue);
			}
		}

		// Runs on every save of this module, even with an unchanged value, so abTestGroup and
		// subscribers are refreshed each time.
		if ("ab_subs_configuration".equals(module.getName())) {
			abTestGroup = module.resolveGroup(value);
			abTestSubject.onNext(value);
		}

		// Fires for every module and every save, changed or not.
		notifyChange("ISessionSettings.SETT_AB_TEST_GROUP_CHANGED");
	}

	@Override
	public Observable<String> observeAbTest() {
		return abTestSubject;
	}

	@Override
	public String getAbTestGroup() {
		// Empty or null triggers resolution from preferences, using the module's default group
		// when nothing is stored. The result is then cached in the field.
		if (TextUtils.isEmpty(abTestGroup)) {
			SubscriptionAbTestModule configs = new SubscriptionAbTestModule();
			abTestGroup = configs.resolveGroup(DrumPadMachineApplication.getPrefs().getString(configs.getPrefsKey(), configs.getDefaultGroup()));
		}
		return abTestGroup;
	}

	@Override
	public String getSubsConfiguration() {
		// Resolves on every call with no caching, unlike getAbTestGroup.
		return readPref(new ContentAbTestModule());
	}

	private String readPref(AbTestModule config) {
		return config.resolveGroup(DrumPadMachineApplication.getPrefs().getString(config.getPrefsKey(), config.getDefaultGroup()));
	}

	@Override
	public void setAppOpenPending(boolean pending) {
		this.appOpenPending = pending;
	}

	@Override
	public boolean isAppOpenPending() {
		return appOpenPending;
	}

	@Override
	public void setExitInterstitialPending(boolean pending) {
		this.exitInterstitialPending = pending;
	}

	@Override
	public boolean isExitInterstitialPending() {
		return this.exitInterstitialPending;
	}

	@Override
	public void setStar1Threshold(float star1Threshold) {
		this.star1Threshold = star1Threshold;
	}

	@Override
	public float getStar1Threshold() {
		return star1Threshold;
	}

	@Override
	public void setStar2Threshold(float star2Threshold) {
		this.star2Threshold = star2Threshold;
	}

	@Override
	public float getStar2Threshold() {
		return star2Threshold;
	}

	@Override
	public void setStar3Threshold(float star3Threshold) {
		this.star3Threshold = star3Threshold;
	}

	@Override
	public float getStar3Threshold() {
		return star3Threshold;
	}

	@Override
	public void setSessionTimeout(long timeout) {
		this.sessionTimeout = timeout;
	}

	@Override
	public long getSessionTimeout() {
		return sessionTimeout;
	}

	@Override
	public String getPlacement(String placementName) {
		return this.placements.get(placementName);
	}

	@Override
	public void putPlacement(String placementName, String placementId) {
		DebugLog.verbose(TAG, String.format("Placemnt '%s'=%s", placementName, placementId));
		this.placements.put(placementName, placementId);
	}

	@Override
	public void setLocalPushEnabled(boolean enabled) {
		// An event fires only when the flag changes.
		if (this.localPushEnabled != enabled) {
			this.localPushEnabled = enabled;
			notifyChange("ISessionSettings.SETT_LOCAL_PUSH_ENABLED");
		}
	}

	@Override
	public boolean isLocalPushEnabled() {
		return this.localPushEnabled;
	}

	@Override
	public void setBannerPlacements(List<String> placements) {
		// A null list just clears the placements. The event fires even when the contents did not
		// change.
		bannerPlacements.clear();
		if (placements != null) {
			bannerPlacements.addAll(placements);
		}

		notifyChange("ISessionSettings.SETT_BANNER_PLACEMENTS");
	}

	@Override
	public boolean hasBannerPlacement(String placement) {
		// An empty list or an empty or null name gives false; otherwise it scans for an exact,
		// case-sensitive match.
		if (bannerPlacements != null && bannerPlacements.size() != 0 && !TextUtils.isEmpty(placement)) {
			for (String name : bannerPlacements) {
				if (placement.equals(name)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public Observable<String> observeSessionEvents() {
		// Events can be emitted on any thread; observeOn moves delivery to the main thread.
		return this.sessionEvents.observeOn(AndroidSchedulers.mainThread());
	}

	@Override
	public void setUnreadCount(int count) {
		this.unreadCount = count;
	}

	@Override
	public int getUnreadCount() {
		return this.unreadCount;
	}

	@Override
	public boolean isPadsShownSuppressed() {
		DebugLog.debug(PROMO_TAG, String.format("Suppressing pads shown: %s", this.padsShownSuppressed));
		return padsShownSuppressed;
	}

	@Override
	public void setPadsOpened(boolean padsShownSuppressed) {
		this.padsShownSuppressed = padsShownSuppressed;
		DebugLog.debug(PROMO_TAG, String.format("Suppressing pads shown: %s", this.padsShownSuppressed));
	}

	@Override
	public boolean shouldOpenPads() {
		return shouldOpenPads;
	}

	@Override
	public void setShouldOpenPads(boolean shouldOpen) {
		this.shouldOpenPads = shouldOpen;
	}

	@Override
	public void clearSources() {
		this.placements.clear();
	}

	@Override
	public void setPendingPresetId(int presetId) {
		this.pendingPresetId = presetId;
	}

	@Override
	public int getPendingPresetId() {
		return pendingPresetId;
	}

	@Override
	public void setSlotB(int slotId) {
		this.slotB = slotId;
	}

	@Override
	public int getSlotB() {
		return slotB;
	}

	@Override
	public void resetPauseCount() {
		this.pauseCount = 0;
	}

	@Override
	public void incrementPauseCount() {
		this.pauseCount++;
	}

	@Override
	public void decrementPauseCount() {
		this.pauseCount--;
		// Uses <= so a decrement past zero also stops sounds. Each extra decrement stops them
		// again.
		if (pauseCount <= 0) {
			stopAllSounds();
		}
	}

	@Override
	public void addSoundListener(SoundPlayer listener) {
		// Null players are ignored on both add and remove.
		if (listener != null) {
			soundListeners.add(listener);
		}
	}

	@Override
	public void removeSoundListener(SoundPlayer listener) {
		if (listener != null) {
			soundListeners.remove(listener);
		}
	}

	@Override
	public void stopAllSounds() {
		// Iterates a snapshot of the set, so a player removed during the loop may still be
		// stopped.
		for (SoundPlayer player : soundListeners) {
			player.stop();
		}
	}

	@Override
	public void setSessionActive(boolean active) {
		this.sessionActive = active;
	}

	@Override
	public boolean isSessionActive() {
		return sessionActive;
	}

	@Override
	public void setInterstitialOnStartPending(boolean pending) {
		this.interstitialOnStartPending = pending;
	}

	@Override
	public boolean isInterstitialOnStartPending() {
		return this.interstitialOnStartPending;
	}


	private void notifyChange(String event) {
		// Emitted on the caller's thread; only observers who subscribed through
		// observeSessionEvents are switched to the main thread.
		sessionEvents.onNext(event);
		DebugLog.debug(TAG, String.format("Session parameter %s was updated", event));
	}
}
