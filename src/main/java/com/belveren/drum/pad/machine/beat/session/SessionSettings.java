/*
 * Declares the session state the app shares through one object: network, premium and
 * session-active flags, session and pause counters, ad placements and interstitial flags, A/B test
 * values, rating thresholds and a few pending ids. Callers change state through setters and read
 * it back through getters. Changes also reach subscribers through two Observable streams: one
 * carries setting-change event names and one carries subscription configuration values.
 */
package com.belveren.drum.pad.machine.beat.session;

import io.reactivex.Observable;

import com.belveren.drum.pad.machine.beat.soundengine.soundmanager.SoundPlayer;
import com.belveren.drum.pad.machine.beat.utils.abtest.AbTestModule;

import java.util.List;

public interface SessionSettings {
	public void setNetworkOnline(boolean isOnline);

	public boolean isNetworkOnline();

	public void setSessionCount(int count);

	/**
	 * In SessionSettingsImpl this returns the persisted count and raises it only when the session
	 * is judged expired, so a call does not always increment.
	 */
	public int incrementSessionCount();

	public int getSessionCount();

	/**
	 * Schedules local pushes and records the moment the session went inactive
	 */
	public void markSessionInactive();

	public void setPremium(boolean isPremium);

	public boolean isPremium();

	public void addSoundListener(SoundPlayer listener);

	/**
	 * The pause counter pairs increments with decrements; in SessionSettingsImpl a decrement that
	 * brings it to zero or below stops every registered SoundPlayer.
	 */
	public void resetPauseCount();
	public void incrementPauseCount();
	public void decrementPauseCount();
	public void removeSoundListener(SoundPlayer listener);
	public void stopAllSounds();

	public boolean isPadsShownSuppressed();
	/**
	 * The argument becomes the value isPadsShownSuppressed returns.
	 */
	public void setPadsOpened(boolean supressed);

	/**
	 * True until pads were opened once by the start screen in this process.
	 */
	public boolean shouldOpenPads();

	public void setShouldOpenPads(boolean shouldOpen);

	/**
	 * Forgets every placement put so far.
	 */
	public void clearSources();
	/**
	 * In SessionSettingsImpl both accessors also log the flag under a promotion tag.
	 */
	public void setStartInterstitialEnabled(boolean enabled);
	public boolean isStartInterstitialEnabled();
	public void setBannerRequested(boolean requested);
	public void saveAbTestValue(AbTestModule module, String value);
	public String getAbTestGroup();
	public String getSubsConfiguration();
	/**
	 * Emits the values saved for the subscription-configuration module, and replays the latest one
	 * to each new subscriber.
	 */
	public Observable<String> observeAbTest();
	public void setAppOpenPending(boolean pending);
	public boolean isAppOpenPending();
	public void setExitInterstitialPending(boolean pending);
	public boolean isExitInterstitialPending();
	public void setStar1Threshold(float threshold);
	public float getStar1Threshold();
	public void setStar2Threshold(float threshold);
	public float getStar2Threshold();
	public void setStar3Threshold(float threshold);
	public float getStar3Threshold();
	public void setSessionActive(boolean active);
	public boolean isSessionActive();

	public void setInterstitialOnStartPending(boolean pending);
	public boolean isInterstitialOnStartPending();

	public void setSessionTimeout(long timeout);
	public long getSessionTimeout();
	/**
	 * A repeated key overwrites its id, getPlacement answers null for an unknown key, and
	 * clearSources empties the whole map.
	 */
	public void putPlacement(String key, String placementId);
	public String getPlacement(String key);
	public void setLocalPushEnabled(boolean enabled);
	public boolean isLocalPushEnabled();
	public void setBannerPlacements(List<String> placements);
	public boolean hasBannerPlacement(String placement);
	/**
	 * Emits a setting-change event name, delivered on the Android main thread.
	 */
	public Observable<String> observeSessionEvents();

	public void setUnreadCount(int count);
	public int getUnreadCount();

	/**
	 * Both the pending preset id and slotB read -1 until their setter runs.
	 */
	public void setPendingPresetId(int presetId);
	public int getPendingPresetId();

	public void setSlotB(int slotId);
	public int getSlotB();
}
