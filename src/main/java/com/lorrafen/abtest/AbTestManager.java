package com.lorrafen.abtest;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorrafen.abtest.config.AbTest;
import com.lorrafen.abtest.config.AbTestConfig;
import com.lorrafen.abtest.config.AbTestConfigDeserializerV1;
import com.lorrafen.abtest.config.ServerEvent;
import com.lorrafen.abtest.logging.AbTestLogger;
import com.lorrafen.abtest.mapper.AbTestGroupMapper;
import com.lorrafen.abtest.storage.AbTestStorage;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.config.ConfigManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.web.NetworkClient;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Manages AB tests groups.
 */
public final class AbTestManager {

    /**
     * volatile is required for the double-checked locking in getInstance(Context).
     */
    private static volatile AbTestManager instance;

    private final AbTestStorage storage;
    private final AbTestSender sender;
    private final AbTestSender.ApplySuccessListener applySuccessListener;

    //groups applied to user in all sessions
    private final Map<String, String> storedGroups = new ArrayMap<>();
    //groups wants to be applied
    private final Map<String, String> pendingGroups = new ArrayMap<>();
    //current groups state
    private final Map<String, String> groups = new ArrayMap<>();
    //server events waiting for analytic module
    private final List<ServerEvent> analyticsEvents = new ArrayList<>();
    //mark if analytics events may be sent
    private boolean analyticsPending = false;

    private final AbTestGroupMapper groupParser = new AbTestGroupMapper();

    /**
     * Return AbTestManager instance. Init module first with {@link AbTestManager#getInstance(Context)}
     *
     * @return AbTestManager instance.
     */
    public static AbTestManager getInstance() {
        // Throws NullPointerException until getInstance(Context) has run once.
        return Objects.requireNonNull(instance);
    }

    /**
     * Return AbTestManager instance
     *
     * @param context Application context
     * @return AbTestManager instance
     */
    public static AbTestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AbTestManager.class) {
                if (instance == null) {
                    Objects.requireNonNull(context);
                    instance = new AbTestManager(context);
                }
            }
        }
        return instance;
    }

    private AbTestManager(@NonNull Context context) {
        storage = new AbTestStorage(context, groupParser);

        // collect groups applied earlier
        storedGroups.putAll(storage.getAppliedGroups());

        // A missing key marks the first run: current groups start as the previously applied groups
        // and are persisted at once.
        if (!storage.hasKey("current_ab_groups")) {
            //First init
            groups.putAll(storedGroups);
            storage.saveCurrentGroups(groups);
        } else {
            //Load from storage
            groups.putAll(storage.getCurrentGroups());
        }

        // collect groups wants be applied earlier
        pendingGroups.putAll(storage.getDivergentGroups());

        NetworkClient networkClient = NetworkClient.getInstance(context);
        sender = new AbTestSender(context, networkClient);
        applySuccessListener = config -> applyRemoteConfig(config);

        ConfigManager.requireInstance()
                .registerConfigAdapter(AbTestConfig.class, new AbTestConfigDeserializerV1())
                .filter(AbTestManager::hasGroups)
                .doOnNext(this::onConfigLoaded)
                .subscribe();


        LifecycleManager.observeCurrentSessions()
                .filter(AbTestManager::isSessionStart)
                .doOnNext(this::onSessionStarted)
                .subscribe();

        AbTestLogger.logConfig("AbTest module is initialized");
    }

    /**
     * Save config received after apply request
     *
     * @param config Config received from ab_apply
     */
    private void applyRemoteConfig(String config) {
        // Divergent groups count as delivered once ab_apply succeeds, so they leave memory and
        // storage before the returned config is saved.
        clearPending();
        ConfigManager.requireInstance().saveConfig(config);
        AbTestLogger.logConfig("ab_apply request success");
    }

    private static boolean hasGroups(AbTestConfig config) throws Exception {
        // True only when the config holds at least one test.
        return !config.getAbTests().isEmpty();
    }

    private static boolean isSessionStart(Session sessionsData) throws Exception {
        return sessionsData.getState() == Session.STARTED;
    }

    private void onSessionStarted(Session sessionsData) throws Exception {
        flushPending();
    }

    /**
     * Apply test id group.
     * Applies only for first time and only one group per test.
     *
     * @param testName  Test id
     * @param groupName Group id
     */
    public void applyGroup(@NonNull String testName, @NonNull String groupName) {
        AbTestLogger.logConfig("Applying ab group testName = %s, groupName = %s", testName, groupName);
        // The first group applied to a test wins, and later calls for that test change nothing.
        // Both maps are saved so the choice survives a restart and the next config load.
        if (!groups.containsKey(testName)) {
            groups.put(testName, groupName);
            storage.saveCurrentGroups(groups);

            storedGroups.put(testName, groupName);
            storage.saveAppliedGroups(storedGroups);
        }
    }

    /**
     * Observe AB group by test id.
     *
     * @param testName Test id
     * @return Observable with group id
     */
    public Observable<String> observeGroup(@NonNull String testName) {
        return observeGroups()
                .filter((Map<String, String> groupMap) -> groupMap.get(testName) != null)
                .map((Map<String, String> groupMap) -> groupMap.get(testName))
                .distinctUntilChanged();
    }

    /**
     * Observe current AB groups.
     *
     * @return Map with test ids and groups
     */
    @NonNull
    public Observable<Map<String, String>> observeGroups() {
        return storage.observeCurrentGroups()
                .subscribeOn(Schedulers.computation())
                .filter(s -> !TextUtils.isEmpty(s))
                .map(this::parseGroups);
    }

    private Map parseGroups(String s) throws Exception {
        Map<String, String> groupsMap = new ArrayMap<>();
        try {
            // Malformed JSON gives an empty map; any other exception still propagates.
            groupsMap = groupParser.parseGroups(s);
        } catch (JsonSyntaxException ignore) {

        }
        return groupsMap;
    }

    private synchronized void onConfigLoaded(@NonNull AbTestConfig config) {
        // Current groups are rebuilt from the config alone, so a test the config no longer lists
        // leaves the current groups.
        groups.clear();
        // Only this config's events are kept, so events from an earlier config are never sent from
        // here.
        analyticsEvents.clear();

        AbTestLogger.logConfig("AbTest config loaded: %s", config);
        for (Map.Entry<String, AbTest> item : config.getAbTests().entrySet()) {
            final String testName = item.getKey();
            final AbTest test = item.getValue();
            // A never-applied test takes the server group. An applied test keeps its local group,
            // and if that differs from the server's it is queued for ab_apply.
            if (!storedGroups.containsKey(testName)) {
                //Apply new group and send analytics
                groups.put(testName, test.getGroup());
                analyticsEvents.addAll(test.getServerEvents());
            } else {
                //Check diverged groups
                final String appliedGroup = storedGroups.get(testName);
                assert appliedGroup != null;
                groups.put(testName, appliedGroup);
                if (appliedGroup.equals(test.getGroup())) {
                    //Send analytics
                    analyticsEvents.addAll(test.getServerEvents());
                } else {
                    //Add to consistency check
                    pendingGroups.put(testName, appliedGroup);
                }
            }
        }

        // stored groups are merged into current groups, remove them
        if (!storedGroups.isEmpty()) {
            // Once this is cleared, a later config load takes the server group for every test
            // unless applyGroup has run again.
            storedGroups.clear();
            storage.clearAppliedGroups();
        }

        if (!pendingGroups.isEmpty()) {
            // save consistency check for sending in next session
            storage.saveDivergentGroups(pendingGroups);
            // try send pending groups now
            sender.sendGroups(pendingGroups, applySuccessListener);
        }

        storage.saveCurrentGroups(groups);
        sendAnalytics();
    }

    private synchronized void clearPending() {
        pendingGroups.clear();
        storage.clearDivergentGroups();
    }

    private void sendAnalytics() {
        // Events wait until a session start sets analyticsPending. After one send they wait for
        // the next session start. With no events the flag stays set, so the next config sends at
        // once.
        if (analyticsPending && !analyticsEvents.isEmpty()) {
            // Send delayed analytic events
            for (ServerEvent event : analyticsEvents) {
                event.toAnalyticsEvent()
                        .send(AnalyticsHub.getInstance());
            }
            analyticsPending = false;
        }
    }

    private synchronized void flushPending() {
        if (!pendingGroups.isEmpty()) {
            sender.sendGroups(pendingGroups, applySuccessListener);
        }
        analyticsPending = true;
        sendAnalytics();
    }
}
