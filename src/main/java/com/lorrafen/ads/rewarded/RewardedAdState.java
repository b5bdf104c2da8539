package com.lorrafen.ads.rewarded;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.analytics.event.AnalyticsEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks the state of a single rewarded ad.
 */
public abstract class RewardedAdState {
    // Informational states
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    // Loading and cache related states
    public static final int STATE_LOADING = 2;
    public static final int STATE_LOADED = 3;
    public static final int STATE_LOAD_FAILED = 4;
    // Showing flow and state
    protected static final int STATE_SHOW_REQUESTED = 5;
    protected static final int STATE_PLAYING = 6;
    protected static final int STATE_PLAYBACK_ERROR = 7;
    protected static final int STATE_CLICKED = 8;
    protected static final int STATE_COMPLETE = 9;
    private static final int STATE_CLOSED = 10;
    protected final int adId;
    protected final AtomicInteger state;
    private final String logPrefix;
    private String placement;

    /**
     * Starts in STATE_IDLE. Placement is "default" until showAd sets it. For adId 7 the log prefix
     * is "[7] ".
     */
    public RewardedAdState(int adId) {
        this.adId = adId;
        state = new AtomicInteger(STATE_IDLE);

        logPrefix = "[" + this.adId + "] ";
        placement = "default";
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    /**
     * Ask current state to change to new state.
     *
     * @param newState - see states in this class
     * @return {@code true} if the new state was applied, {@code false} if it is not applicable now
     */
    public boolean requestState(int newState) {
        // State is read once and written later in applyState, so the check and the write are two
        // separate steps.
        int currentState = state.get();

        //Same state can't be asked
        if (currentState == newState) return false;

        //Initialization applicable only from idle state
        if (newState == STATE_INITIALIZED && currentState != STATE_IDLE) {
            return false;
        }

        //Loading applicable only from initialized, load failed, playback error or closed state
        if (newState == STATE_LOADING && !canLoad()) {
            return false;
        }

        //Playing applicable only before playing has started
        if (newState == STATE_PLAYING && currentState >= STATE_PLAYING) {
            return false;
        }

        //Click applicable only if playing, clicked or complete
        if (newState == STATE_CLICKED && (currentState < STATE_PLAYING || currentState > STATE_COMPLETE
                || currentState == STATE_PLAYBACK_ERROR)) {
            return false;
        }

        //Complete applicable only if playing or clicked
        if (newState == STATE_COMPLETE && (currentState < STATE_PLAYING || currentState >= STATE_COMPLETE
                || currentState == STATE_PLAYBACK_ERROR)) {
            return false;
        }

        //Close applicable only once show was requested
        if (newState == STATE_CLOSED && currentState < STATE_SHOW_REQUESTED) {
            return false;
        }

        applyState(newState);
        return true;
    }

    /**
     * Applies the state with no transition checks; requestState is the checked path. It logs
     * old->new before setting, then notifies analytics.
     */
    public void applyState(int newState) {
        AdsLog.logInfo(LogCategory.REWARDED, getLogPrefix() + "State update: " + stateName(state.get()) + "->" + stateName(newState));
        state.set(newState);
        dispatchState(newState);
    }

    /**
     * @return {@code true} if ad is loaded and ready to show to user
     * {@code false} - otherwise
     */
    public boolean isLoaded() {
        return state.get() == STATE_LOADED;
    }

    /**
     * @return {@code true} if ad can potentially be loaded now
     * {@code false} - otherwise
     */
    public boolean canLoad() {
        final int currentState = state.get();
        return currentState == STATE_INITIALIZED || currentState == STATE_LOAD_FAILED
                || currentState == STATE_PLAYBACK_ERROR || currentState == STATE_CLOSED;
    }

    /**
     * Shortcut to check if ad is currently loading
     *
     * @return true if ad is in loading state
     */
    boolean isLoading() {
        return state.get() == STATE_LOADING;
    }

    /**
     * @return true if show state requested, but ad is not yet showing
     */
    public boolean isShowRequested() {
        return state.get() == STATE_SHOW_REQUESTED;
    }

    /**
     * @return true if ad show was requested or ad is being shown
     */
    public boolean isShowing() {
        // PLAYBACK_ERROR and CLOSED do not count as showing.
        final int currentStatus = state.get();
        return currentStatus == STATE_SHOW_REQUESTED || currentStatus == STATE_PLAYING
                || currentStatus == STATE_CLICKED || currentStatus == STATE_COMPLETE;
    }

    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_INITIALIZED:
                return "STATE_INITIALIZED";
            case STATE_LOADING:
                return "STATE_LOADING";
            case STATE_LOADED:
                return "STATE_LOADED";
            case STATE_LOAD_FAILED:
                return "STATE_LOAD_FAILED";
            case STATE_SHOW_REQUESTED:
                return "STATE_SHOW_REQUESTED";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_PLAYBACK_ERROR:
                return "STATE_PLAYBACK_ERROR";
            case STATE_CLICKED:
                return "STATE_CLICKED";
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            case STATE_CLOSED:
                return "STATE_CLOSED";
            // Values outside 0..10 are logged as UNKNOWN.
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Dispatch new state to analytics
     *
     * @param newState new state
     */
    private void dispatchState(int newState) {
        // Only these five states reach analytics. Other states change nothing but the log.
        switch (newState) {
            case STATE_LOADING:
                getAnalytics().onRequest();
                break;
            case STATE_LOADED:
                getAnalytics().onLoaded();
                break;
            case STATE_PLAYING:
                getAnalytics().sendCacheEvent();
                break;
            case STATE_CLICKED:
                getAnalytics().onClick();
                break;
            case STATE_COMPLETE:
                getAnalytics().resetSessionCounters();
                break;
        }
    }

    protected abstract RewardedAnalytics getAnalytics();

    public boolean cacheAd(String placement) {
        AdsLog.logInfo(LogCategory.REWARDED, getLogPrefix() + "Cache");
        return false;
    }

    /**
     * The placement is stored before returning, so getPlacement reports the last requested
     * placement.
     */
    public boolean showAd(String placement) {
        AdsLog.logInfo(LogCategory.REWARDED, getLogPrefix() + "Show");
        this.placement = placement;
        return false;
    }

    public final AnalyticsEvent getAnalyticsEvent() {
        return getAnalytics().buildEvent();
    }

    public final String getPlacement() {
        return placement;
    }
}
