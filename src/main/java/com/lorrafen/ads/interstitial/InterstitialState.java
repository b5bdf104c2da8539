package com.lorrafen.ads.interstitial;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.analytics.event.AnalyticsEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the lifecycle of one interstitial in an AtomicInteger. transitionTo applies the ordering
 * rules below, and setState applies none of them.
 */
public abstract class InterstitialState {

    /**
     * transitionTo compares these values with < and >=, so their numeric order is part of the
     * rules. Renumbering changes which transitions are accepted.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_LOADED = 3;
    public static final int STATE_LOAD_FAILED = 4;
    public static final int STATE_SHOW_REQUESTED = 5;
    public static final int STATE_PLAYING = 6;
    public static final int STATE_PLAYBACK_ERROR = 7;
    public static final int STATE_CLICKED = 8;
    public static final int STATE_CLOSED = 9;

    private final int interstitialId;
    private final String logPrefix;

    protected final AtomicInteger state;

    /**
     * Placement from last call to {@link #show(String)}.
     */
    private String placement;

    /**
     * Constructor.
     *
     * @param interstitialId Unique ID of this interstitial ad.
     */
    public InterstitialState(int interstitialId) {
        this.interstitialId = interstitialId;
        this.state = new AtomicInteger(STATE_IDLE);
        // Built once, for example ID 7 gives "[7] ".
        this.logPrefix = "[" + this.interstitialId + "] ";
        // getPlacement returns "default" until show is first called.
        this.placement = "default";
    }

    /**
     * Gets unique ID of this interstitial ad.
     *
     * @return {@code int} interstitial ID.
     */
    public int getInterstitialId() {
        return interstitialId;
    }

    /**
     * Gets log prefix for this state.
     *
     * @return {@link String} prefix of the format "[ID] " where ID is unique ID of this interstitial ad.
     */
    protected String getLogPrefix() {
        return logPrefix;
    }

    /**
     * Transition to provided {@code state}.
     *
     * @param state New interstitial state.
     * @return {@code boolean} true if interstitial state changed or false in other cases.
     */
    public boolean transitionTo(int state) {
        int currentState = this.state.get();
        // A repeated transition to the current state is refused, so its analytics event is not
        // sent twice.
        if (currentState == state) {
            return false;
        }
        // INITIALIZED can only be entered from IDLE.
        if (state == STATE_INITIALIZED && currentState != STATE_IDLE) {
            return false;
        }

        // LOADING is entered only from INITIALIZED, LOAD_FAILED, PLAYBACK_ERROR or CLOSED, as
        // listed in canLoad.
        if (state == STATE_LOADING && !canLoad()) {
            return false;
        }

        // Once at PLAYING or beyond (6..9), PLAYING cannot be re-entered. For example, CLICKED (8)
        // to PLAYING is refused.
        if (state == STATE_PLAYING && currentState >= STATE_PLAYING) {
            return false;
        }

        // Only 6..8 pass, and 8 was already refused as equal, so CLICKED follows only PLAYING or
        // PLAYBACK_ERROR.
        if (state == STATE_CLICKED && (currentState < STATE_PLAYING || currentState >= STATE_CLOSED)) {
            return false;
        }

        // CLOSED requires that a show was requested first, so the current state must be 5..8.
        if (state == STATE_CLOSED && currentState < STATE_SHOW_REQUESTED) {
            return false;
        }

        // LOADED, LOAD_FAILED, SHOW_REQUESTED, PLAYBACK_ERROR and IDLE have no guard beyond the
        // equality check.
        setState(state);
        return true;
    }

    /**
     * Pushes a new state.
     *
     * @param state {@code int} state value.
     */
    public void setState(int state) {
        AdsLog.logInfo(LogCategory.INTER, getLogPrefix() + "State update: " + stateName(this.state.get()) + "->" + stateName(state));
        // The state is stored before dispatching, so event handlers that read it see the new
        // value.
        this.state.set(state);
        dispatchStateChange(state);
    }

    /**
     * @return {@code true} if interstitial is loaded and ready to be shown.
     */
    public boolean isLoaded() {
        return state.get() == STATE_LOADED;
    }

    /**
     * @return {@code true} if interstitial can start to load.
     */
    public boolean canLoad() {
        int currentState = this.state.get();
        return currentState == STATE_INITIALIZED ||
                currentState == STATE_LOAD_FAILED ||
                currentState == STATE_PLAYBACK_ERROR ||
                currentState == STATE_CLOSED;
    }

    /**
     * @return {@code true} if show was requested but playback has not started yet.
     */
    public boolean isShowRequested() {
        return state.get() == STATE_SHOW_REQUESTED;
    }

    /**
     * @return {@code true} if interstitial show is requested, playing or clicked.
     */
    public boolean isInProgress() {
        int currentState = state.get();
        return currentState == STATE_SHOW_REQUESTED ||
                currentState == STATE_PLAYING ||
                currentState == STATE_CLICKED;
    }

    /**
     * Dispatches required events on state changes.
     *
     * @param state {@code int} new state value.
     */
    private void dispatchStateChange(int state) {
        // Only LOADING, LOADED, PLAYING and CLICKED send events; other states change silently.
        switch (state) {
            case STATE_LOADING: {
                getEvent().onRequest();
                break;
            }
            case STATE_LOADED: {
                getEvent().onLoaded();
                break;
            }
            case STATE_PLAYING: {
                getEvent().sendEvent();
                break;
            }
            case STATE_CLICKED: {
                getEvent().onClick();
                break;
            }
        }
    }

    /**
     * Prepare this interstitial to be shown by underlying network adapter.
     *
     * @param eventName analytics event name, may be null.
     * @return true if interstitial state changed or false in other cases.
     */
    @CallSuper
    public boolean cache(@Nullable String eventName) {
        // The base class only logs and returns false; overriding classes must call super.
        AdsLog.logInfo(LogCategory.INTER, getLogPrefix() + "Cache");
        return false;
    }

    /**
     * Show this interstitial instantly.
     *
     * @param placement Interstitial placement for analytics and configuration.
     * @return {@code false} if interstitial cannot be shown or {@code true} if it will be shown.
     */
    public boolean show(String placement) {
        AdsLog.logInfo(LogCategory.INTER, getLogPrefix() + "Show");
        // The placement is kept even when the show is refused.
        this.placement = placement;
        return false;
    }

    /**
     * @return Interstitial analytics event.
     */
    @NonNull
    public final AnalyticsEvent getAnalyticsEvent() {
        // Every read goes through resetSessionCounters, including each getShowingAdEvent call.
        return getEvent().resetSessionCounters();
    }

    /**
     * Gets placement from the last call to {@link #show(String)}.
     *
     * @return {@link String} placement.
     */
    public final String getPlacement() {
        return placement;
    }

    /**
     * @return Interstitial analytics event tracker.
     */
    @NonNull
    protected abstract InterstitialAnalyticsEvent getEvent();

    /**
     * Gets friendly name for the provided {@code state}.
     *
     * @return {@code String} friendly name.
     */
    private String stateName(int state) {
        String stateName;
        switch (state) {
            case STATE_IDLE: {
                stateName = "STATE_IDLE";
                break;
            }
            case STATE_INITIALIZED: {
                stateName = "STATE_INITIALIZED";
                break;
            }
            case STATE_LOADING: {
                stateName = "STATE_LOADING";
                break;
            }
            case STATE_LOADED: {
                stateName = "STATE_LOADED";
                break;
            }
            case STATE_LOAD_FAILED: {
                stateName = "STATE_LOAD_FAILED";
                break;
            }
            case STATE_SHOW_REQUESTED: {
                stateName = "STATE_SHOW_REQUESTED";
                break;
            }
            case STATE_PLAYING: {
                stateName = "STATE_PLAYING";
                break;
            }
            case STATE_PLAYBACK_ERROR: {
                stateName = "STATE_PLAYBACK_ERROR";
                break;
            }
            case STATE_CLICKED: {
                stateName = "STATE_CLICKED";
                break;
            }
            case STATE_CLOSED: {
                stateName = "STATE_CLOSED";
                break;
            }
            // Any value outside 0..9 is logged as UNKNOWN.
            default: {
                stateName = "UNKNOWN";
                break;
            }
        }
        return stateName;
    }
}
