/*
 * Keeps the SDK's remote configuration, its publication list and its controller, tag and player
 * HTML in PreferenceStore, downloads them with Volley when they are missing, and refreshes them on
 * countdown timers. A call to ensureConfigsLoaded starts one pass. In that pass the config request
 * runs first and the scripts request follows it, while the publications request runs at the same
 * time. Each branch records a state under JsEngine.lock and then calls verifyState, which answers
 * every waiting caller once all three states are known and then arms the refresh timers. When a
 * timer fires it calls requestConfig or requestPublications with no callback, and each response
 * handler saves its data and sets the timer again for the next TTL. Publication lookups by invh
 * read an in-memory list, which is rebuilt from storage after each download.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.core.analytics.AnalyticsManager;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.dmp.manager.DmpManager;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a single instance through getInstance. The three state fields and the waiting list are
 * read and written only while JsEngine.lock is held, because network and timer callbacks change
 * them.
 */
public class ConfigManager {

    /**
     * The field is static, so each new schedule cancels the one before it. The timer's onFinish
     * reads configContext instead of a captured context.
     */
    private static CountDownTimer configTimer;
    private static Context configContext;
    private static CountDownTimer pubsTimer;
    private static Context pubsContext;

    private static ConfigManager instance;
    /**
     * A state goes back to 0 only when a new pass starts. verifyState moves all three states to 3
     * together, and only when all three are 2.
     */
    private int configState; // 0: no state, 1: error, 2: OK, 3: done
    private int scriptsState; // 0: no state, 1: error, 2: OK, 3: done
    private int pubsState; // 0: no state, 1: error, 2: OK, 3: done
    /**
     * A non-empty list means a pass is running. The combined callback in ensureConfigsLoaded
     * empties the list before it answers.
     */
    private final ArrayList<Callback> waiting = new ArrayList<Callback>(); // the callers of the running pass

    /**
     * The context matters only on the first call, where the constructor loads the publications
     * cache from storage. Later calls ignore it.
     */
    public static ConfigManager getInstance(Context c) {
        if (instance == null) {
            instance = new ConfigManager(c);
        }
        return instance;
    }

    /**
     * An in-memory copy of the stored publication array, rebuilt by reloadPublicationsCache. The
     * invh lookups below read this list, not storage.
     */
    private ArrayList<JSONObject> cachedPublications;

    /**
     * Starts with every state at 0, so the first ensureConfigsLoaded call always begins a pass.
     */
    private ConfigManager(Context context) {
        configState = 0;
        pubsState = 0;
        scriptsState = 0;
        cachedPublications = new ArrayList<JSONObject>();
        reloadPublicationsCache(context);
    }

    /**
     * err is null on success. result carries the convoy version on the config path and is null on
     * the other paths.
     */
    public interface Callback {
        public void onResult(String err, String result);
    }

    public void ensureConfigsLoaded(final Context context, final Callback caller) {

        Logger.logVerbose("AdsSDK","dbg: ### make Sure Configs Are Loaded ###");

        // One pass at a time, started from no state: a call made while a pass runs waits for it,
        // and the pass's answer goes to all its callers.
        JsEngine.lock();
        waiting.add(caller);
        // The list size after adding tells whether this caller started the pass. A size of 1 means
        // this is the first caller; anything larger means a pass is already in flight and this
        // caller only waits.
        boolean running = waiting.size() > 1;
        if (!running) {
            // The states are reset only for a new pass. verifyState needs all three to be
            // non-zero, so it waits for this pass's own results and not for leftovers from an
            // earlier one.
            configState = 0;
            scriptsState = 0;
            pubsState = 0;
        }
        JsEngine.unlock();
        if (running) {
            return;
        }
        // Copies and clears the waiting list under the lock, then answers outside it. A caller
        // that starts a new pass from inside its callback therefore starts a fresh one instead of
        // joining the finished one.
        final Callback callback = new Callback() {
            @Override
            public void onResult(String err, String result) {
                JsEngine.lock();
                ArrayList<Callback> callers = new ArrayList<Callback>(waiting);
                waiting.clear();
                JsEngine.unlock();
                for (Callback c : callers) {
                    c.onResult(err, result);
                }
            }
        };

        // Config comes first because the scripts request needs the convoy version that the config
        // step returns.
        ensureConfigLoaded(context, new Callback() {
            @Override
            public void onResult(String err, String result) {
                JsEngine.lock();
                if (err != null) {
                    // A config error also marks scripts as failed, since scripts are not requested
                    // on that path. This way verifyState sees all three states set once
                    // publications answer.
                    configState = 1;
                    scriptsState = 1;
                    JsEngine.unlock();
                    verifyState(context, "errCongfig", callback);
                } else {
                    configState = 2;
                    JsEngine.unlock();
                    Logger.logVerbose("AdsSDK","dbg: ### Convoy Version: " + getInstance(context).getConvoyVersion(context));

                    // result here is the convoy version, either the stored one or the one just
                    // saved from the response.
                    ensureScripts(context, result, new Callback() {
                        @Override
                        public void onResult(String err, String result) {
                            JsEngine.lock();
                            if (err != null) {
                                scriptsState = 1;
                            } else {
                                scriptsState = 2;
                            }
                            JsEngine.unlock();
                            verifyState(context, "checkScripts", callback);
                        }
                    });

                }
            }
        });

        // Publications do not depend on the config, so this request starts right away and can
        // finish before or after the config branch.
        ensurePublications(context, new Callback() {
            @Override
            public void onResult(String err, String result) {
                JsEngine.lock();
                if (err != null) {
                    pubsState = 1;
                } else {
                    pubsState = 2;
                }
                JsEngine.unlock();
                verifyState(context, "checkedPubs", callback);
            }
        });
    }

    /**
     * Every branch calls this, but it acts only when all three states are non-zero and none is 3.
     * For example, config 2, scripts 2 and pubs 1 give the error "no config", while all three at 2
     * become 3 and give success. The 3 marks a finished pass, so later calls for that pass do
     * nothing.
     */
    private void verifyState(Context context, String from, Callback callback) {
        JsEngine.lock();
        boolean stop = false;
        boolean hasErr = false;
        if (configState != 0 && pubsState != 0 && scriptsState != 0) {
            if (configState != 3 && pubsState != 3 && scriptsState != 3) {

                if (configState == 1 || pubsState == 1 || scriptsState == 1) {
                    stop = true;
                    hasErr = true;
                }

                if (!stop) {
                    // we are good, so mark this state so we do not enter block again
                    configState = 3;
                    scriptsState = 3;
                    pubsState = 3;
                    stop = true;
                }

            }
        }

        // The lock is released before the callback runs, because the combined callback takes the
        // same lock again.
        JsEngine.unlock();

        if (stop) {
            if (hasErr) {
                callback.onResult("no config", null);
            } else {
                Logger.logDebug("AdsSDK","makeSure OK from " + from + ", C=" + configState + ", S=" + scriptsState + ", P=" + pubsState);
                callback.onResult(null, null);
            }
            // The refresh timers are armed after the answer, on both the error path and the
            // success path.
            scheduleRefreshTimers(context);
        }
    }

    /**
     * When both ssp_url and convoy_version are stored and non-empty, this succeeds with the stored
     * version and makes no network call. Otherwise it downloads the config. Because it passes a
     * non-null callback, saveConfigResponse does not fetch scripts itself.
     */
    private void ensureConfigLoaded(final Context context, final Callback callback) {
        String url = getSspUrl(context);
        String convoyVersion = getConvoyVersion(context);
        if (url != null && url.length() > 0 && convoyVersion != null && convoyVersion.length() > 0) {
            callback.onResult(null, convoyVersion);
        } else {
            requestConfig(context, new Callback() {
                @Override
                public void onResult(String s, String convoyVersion) {
                    callback.onResult(s, convoyVersion);
                }
            });
        }
    }

    /**
     * Any non-empty stored array counts as loaded, including one read from the bundled asset, so
     * no download is made then.
     */
    private void ensurePublications(final Context context, final Callback callback) {
        JSONArray pubs = getInstance(context).loadStoredPublications(context);
        if (pubs.length() > 0) {
            callback.onResult(null, null);
        } else {
            requestPublications(context, new Callback() {
                @Override
                public void onResult(String s, String convoyVersion) {
                    callback.onResult(s, null);
                }
            });
        }
    }

    /**
     * Any stored controller.html counts as present, whatever convoy version it came from.
     */
    private void ensureScripts(final Context context, String convoyVersion, final Callback callback) {
        String html = getControllerHtml(context);
        if (html.length() > 0) {
            callback.onResult(null, null);
        } else {
            requestScripts(context, convoyVersion, new Callback() {
                @Override
                public void onResult(String s, String convoyVersion) {
                    callback.onResult(s, null);
                }
            });
        }
    }

    /**
     * Each timer's delay is the time left until the last fetch plus its TTL. For example, with
     * last = 1,000,000, ttl = 3,600,000 and now = 2,000,000, exp is 4,600,000 and the delay is
     * 2,600,000 ms. When nothing was ever fetched, last is 0, so exp equals ttl, and the query
     * runs after 100 ms.
     */
    private void scheduleRefreshTimers(final Context context) {
        long now = System.currentTimeMillis();

        long last = PreferenceStore.getInstance(context).getLong("prefsLastTimeGotConfig", 0);
        long exp = getConfigTtl(context) + last;
        if (now > exp) {
            // expired already, re-check now
            scheduleConfigQuery(context, 100);
        } else {
            long delay = exp - now;
            scheduleConfigQuery(context, delay);
        }

        last = PreferenceStore.getInstance(context).getLong("prefsLastTimeGotPubs", 0);
        exp = getPublicationsTtl(context) + last;
        // The force flag is only read here; the publications timer consumes it when it fires.
        if (now > exp || PreferenceStore.getInstance(context).getBoolean("FORCE_UPDATE_PUBS", false)) {
            // expired already or forced, re-check now
            schedulePubsQuery(context, 100);
        } else {
            long delay = exp - now;
            schedulePubsQuery(context, delay);
        }
    }

    private void cancelConfigTimer() {
        if (configTimer != null) {
            configTimer.cancel();
            configTimer = null;
        }
    }

    /**
     * Replaces any pending config timer. Only onFinish does work. The tick interval is a twentieth
     * of the delay with a floor of 1 ms, so a delay of 100 gives a tick of 5 and a delay of 10
     * gives a tick of 1.
     */
    private void scheduleConfigQuery(Context context, long delay) {
        cancelConfigTimer();
        // onFinish reads this static field, so the context from the latest schedule is the one
        // used.
        configContext = context;
        Logger.logDebug("AdsSDK","dbg: ### Trigger next Config query for: " + delay);
        long tick = delay / 20;
        if (tick == 0) {
            tick = 1;
        }
        configTimer = new CountDownTimer(delay, tick) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {
                configTimer = null;
                // A null callback marks this as a timer refresh. saveConfigResponse may then fetch
                // scripts, and every response handler sets the timer again, which keeps the cycle
                // going.
                ConfigManager.getInstance(configContext).requestConfig(configContext, null);
            }
        };
        if (configTimer != null) {
            configTimer.start();
        }
    }

    private void cancelPubsTimer() {
        if (pubsTimer != null) {
            pubsTimer.cancel();
            pubsTimer = null;
        }
    }

    /**
     * Works like scheduleConfigQuery, but onFinish may skip the download. It reads the timestamps
     * through the captured context and sends the request through pubsContext.
     */
    private void schedulePubsQuery(final Context context, long delay) {
        cancelPubsTimer();
        pubsContext = context;
        Logger.logDebug("AdsSDK","dbg: ### Trigger next Publications query for: " + delay);
        long tick = delay / 20;
        if (tick == 0) {
            tick = 1;
        }
        pubsTimer = new CountDownTimer(delay, tick) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {
                pubsTimer = null;

                long localTS = PreferenceStore.getInstance(context).getLong("prefsLocalPubsTS", 0);
                long remoteTS = PreferenceStore.getInstance(context).getLong("PUBLICATIONS_TS", 0);
                // The publications are skipped when the timestamp from the last config response is
                // not newer than the one saved after the last successful download; a zero on
                // either side or a set force flag always forces the download.
                boolean forced = consumeForceUpdatePubs(context);
                // For example, local 500 and remote 500 skip the download and set the timer again
                // for one TTL. Remote 600 against local 500 makes the request.
                if (!forced && localTS != 0 && remoteTS != 0 && remoteTS <= localTS) {
                    Logger.logVerbose("AdsSDK","dbg: ### Publications timestamp is up to date, so re-trigerring ###");
                    schedulePubsQuery(context, getPublicationsTtl(context));
                    return;
                }

                ConfigManager.getInstance(pubsContext).requestPublications(pubsContext, null);
            }
        };
        if (pubsTimer != null) {
            pubsTimer.start();
        }
    }

    /**
     * Builds a signed GET that carries the current time in ms as ts. config_ts is sent only after
     * a response has stored a non-zero CONFIGURATION_TS. Every outcome sets the timer for the next
     * config TTL.
     */
    private void requestConfig(final Context context, final Callback callback) {

        final String key = String.valueOf(System.currentTimeMillis());
        final String app = context.getPackageName();

        String ks = signRequestKey(key, app);

        long cfgTs = PreferenceStore.getInstance(context).getLong("CONFIGURATION_TS", 0);

        String url = "https://sdk.ads.example/api/init" + "?ts=" + key;
        url += "&app_identifier=" + app;
        url += "&key=" + ks;
        if (cfgTs != 0) {
            url += "&config_ts=" + cfgTs;
        }
        url += "&platform=android";

        Logger.logDebug("AdsSDK","dbg: ### Config url: " + url);


        long now = System.currentTimeMillis();
        // The fetch time is recorded when the request is sent, not when it succeeds.
        // scheduleRefreshTimers therefore counts the TTL from the last attempt.
        PreferenceStore.getInstance(context).putLong("prefsLastTimeGotConfig", now);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A reply of "ok" in any letter case carries no new config. The stored
                        // values are kept and the stored convoy version is returned.
                        if (response != null && response.equalsIgnoreCase("ok")) {

                            scheduleConfigQuery(context, getConfigTtl(context));

                            if (callback != null) {
                                String convoyVersion = getConvoyVersion(context);
                                callback.onResult(null, convoyVersion);
                            }

                        } else {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only a timer query, which has no callback, lets
                                // saveConfigResponse request the scripts itself. A pass requests
                                // them through ensureScripts instead.
                                String convoyVersion = saveConfigResponse(context, jsonObject, callback == null);
                                scheduleConfigQuery(context, getConfigTtl(context));
                                if (callback != null) {
                                    callback.onResult(null, convoyVersion);
                                }
                            } catch (JSONException e) {
                                Logger.logError("AdsSDK","dbg: ### Config json err: " + e.getMessage());
                                scheduleConfigQuery(context, getConfigTtl(context));
                                if (callback != null) {
                                    if (e.toString() != null && e.toString().length() != 0) {
                                        // e.toString() decides which branch runs, but the message
                                        // passed on comes from e.getMessage().
                                        callback.onResult(e.getMessage(), null);
                                    } else {
                                        callback.onResult("unknown error", null);
                                    }
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logError("AdsSDK","dbg: ### Config err: " + error.toString());

                        // The timer is set again after a failure as well, so failed fetches are
                        // retried at the TTL interval.
                        scheduleConfigQuery(context, getConfigTtl(context));

                        if (callback != null) {
                            if (error != null && error.toString() != null && error.toString().length() != 0) {
                                callback.onResult(error.toString(), null);
                            } else {
                                callback.onResult("unknown error", null);
                            }
                        }
                    }
                }
        );

        VolleyManager.getInstance(context).addRequest(context, stringRequest);

    }

    /**
     * A signed GET for the publication array. Its success handler and its error handler both set
     * the publications timer for the next TTL.
     */
    private void requestPublications(final Context context, final Callback callback) {

        final String key = String.valueOf(System.currentTimeMillis());
        final String app = context.getPackageName();

        String ks = signRequestKey(key, app);

        String url = "https://sdk.ads.example/api/publications" + "?ts=" + key;
        url += "&platform=android";
        url += "&app_identifier=" + app;
        url += "&key=" + ks;

        Logger.logDebug("AdsSDK","dbg: ### Publications url: " + url);

        long now = System.currentTimeMillis();
        // As with the config, the fetch time is recorded when the request is sent, not when it
        // succeeds.
        PreferenceStore.getInstance(context).putLong("prefsLastTimeGotPubs", now);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // The list is saved first and the cache is reloaded from it next,
                                // so getPublication and the other lookups see the new list before
                                // any callback runs.
                                savePublications(context, response);
                                reloadPublicationsCache(context);
                                schedulePubsQuery(context, getPublicationsTtl(context));

                                // only after successful refresh of pubs we update the local TS
                                Logger.logVerbose("AdsSDK","dbg: ### Publications read OK, so updating local timestamp ###");
                                long remoteTS = PreferenceStore.getInstance(context).getLong("PUBLICATIONS_TS", 0);
                                // Copies PUBLICATIONS_TS from the last config response into the
                                // local timestamp. When the pubs timer fires, a download is
                                // skipped while the remote value is not newer than this one.
                                PreferenceStore.getInstance(context).putLong("prefsLocalPubsTS", remoteTS);

                                if (callback != null) {
                                    callback.onResult(null, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Logger.logError("AdsSDK","dbg: ### Publications err: " + e.toString());

                                schedulePubsQuery(context, getPublicationsTtl(context));

                                if (callback != null) {
                                    if (e!= null && e.toString() != null && e.toString().length() != 0) {
                                        callback.onResult(e.toString(), null);
                                    } else {
                                        callback.onResult("unknown error", null);
                                    }
                                }
                            }
                        }
                );

        VolleyManager.getInstance(context).addRequest(context, jsonArrayRequest);
    }

    /**
     * The convoy version is added to the URL as it is. A success saves the three HTML entries, and
     * a failure only reaches the callback.
     */
    private void requestScripts(final Context context, String convoyVersion, final Callback callback) {

        final String key = String.valueOf(System.currentTimeMillis());
        final String app = context.getPackageName();

        String ks = signRequestKey(key, app);

        String url = "https://sdk.ads.example/api/scripts" + "?ts=" + key;
        url += "&app_identifier=" + app;
        url += "&key=" + ks;
        url += "&convoy_version=" + convoyVersion;
        url += "&platform=android";

        Logger.logDebug("AdsSDK","dbg: ### Scripts url: " + url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                saveScripts(context, response);
                                if (callback != null) {
                                    callback.onResult(null, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Logger.logError("AdsSDK","dbg: ### Scripts err: " + e.toString());

                                if (callback != null) {
                                    if (e != null && e.toString() != null && e.toString().length() != 0) {
                                        callback.onResult(e.toString(), null);
                                    } else {
                                        callback.onResult("unknown error", null);
                                    }
                                }
                            }
                        }
                );

        VolleyManager.getInstance(context).addRequest(context, jsonObjectRequest);
    }

    /**
     * Signs the ts value followed by the package name with HMAC-SHA256 under a fixed secret. The
     * signature is Base64-encoded without line breaks and then URL-encoded, because Base64 output
     * can contain '+', '/' and '='. If any step throws, it returns null.
     */
    private String signRequestKey(String key, String app) {

        String requestKey = null;

        try {

            String payload  = key + app;

            String secret = "HMAC_SECRET_PLACEHOLDER";
            String algorithm = "HmacSHA256";

            Mac sha256_HMAC = Mac.getInstance(algorithm);
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), algorithm);
            sha256_HMAC.init(secret_key);
            // getBytes without an argument uses the platform default charset for both the key and
            // the payload.
            byte[] signature = sha256_HMAC.doFinal(payload.getBytes());
            String signatureEncoded = Base64.encodeToString(signature, Base64.NO_WRAP);

            signatureEncoded = URLEncoder.encode(signatureEncoded, "UTF-8");

            requestKey = signatureEncoded;

        } catch (Exception e) {
        }

        return requestKey;

    }

    /**
     * Stores each field of the config response under its own preference key and returns the stored
     * convoy version. When the response has no convoy_version, this is an empty string. Any
     * exception stops the saving at that point, but the scripts check below still runs.
     */
    private String saveConfigResponse(final Context context, JSONObject response, boolean fetchScripts) {
        Logger.logDebug("AdsSDK", "dbg: ### Config resp: " + response.toString());

        String convoyVersionPrev = getConvoyVersion(context);
        String convoyVersion = "";

        try {
            // optString gives an empty string for a missing key. For ssp_url and convoy_version,
            // an empty stored value makes ensureConfigLoaded treat the config as not loaded.
            String appIdentifier = response.optString(SdkUtils.resolveKey(response, "app_identifier"));
            if (appIdentifier != null) {
                PreferenceStore.getInstance(context).putString("app_identifier", appIdentifier);
            }

            String ssp = response.optString(SdkUtils.resolveKey(response, "ssp_url"));
            if (ssp != null) {
                PreferenceStore.getInstance(context).putString("ssp_url", ssp);
            }

            String dmp = response.optString(SdkUtils.resolveKey(response, "dmp_url"));
            if (dmp != null) {
                PreferenceStore.getInstance(context).putString("dmp_url", dmp);
            }

            String convoyUrl = response.optString(SdkUtils.resolveKey(response, "convoy_url"));
            if (convoyUrl != null) {
                PreferenceStore.getInstance(context).putString("convoy_url", convoyUrl);
            }

            convoyVersion = response.optString(SdkUtils.resolveKey(response, "convoy_version"));
            if (convoyVersion != null) {
                PreferenceStore.getInstance(context).putString("convoy_version", convoyVersion);
            }

            String reporting = response.optString(SdkUtils.resolveKey(response, "reporting_server_url"));
            if (reporting != null) {
                PreferenceStore.getInstance(context).putString("reporting_server_url", reporting);
            }

            // refreshRate is written only when the response has the key, so an older stored value
            // stays otherwise.
            if (response.has("refreshRate")) {
                int refresh = response.optInt(SdkUtils.resolveKey(response, "refreshRate"));
                PreferenceStore.getInstance(context).putInt("refreshRate", refresh);
            }

            // optLong gives 0 for a missing key, so a response without TTL stores 0.
            long ttl = response.optLong(SdkUtils.resolveKey(response, "TTL"));
            PreferenceStore.getInstance(context).putLong("ttl", ttl);

            long pubsTtl = response.optLong(SdkUtils.resolveKey(response, "PUBLICATIONS_TTL"));
            // When PUBLICATIONS_TTL is missing or not positive, the general TTL is used. For
            // example, a response with only TTL = 3,600,000 stores 3,600,000 as the publications
            // TTL.
            if (pubsTtl <= 0) {
                pubsTtl = ttl;
            }
            PreferenceStore.getInstance(context).putLong("PUBLICATIONS_TTL", pubsTtl);

            long scriptsTtl = response.optLong(SdkUtils.resolveKey(response, "SCRIPTS_TTL"));
            if (scriptsTtl <= 0) {
                scriptsTtl = ttl;
            }
            PreferenceStore.getInstance(context).putLong("SCRIPTS_TTL", scriptsTtl);

            long timeStamp = response.optLong(SdkUtils.resolveKey(response, "CONFIGURATION_TS"));
            PreferenceStore.getInstance(context).putLong("CONFIGURATION_TS", timeStamp);

            long pubsTimeStamp = response.optLong(SdkUtils.resolveKey(response, "PUBLICATIONS_TS"));
            PreferenceStore.getInstance(context).putLong("PUBLICATIONS_TS", pubsTimeStamp);

            boolean forceUpdate = response.optBoolean(SdkUtils.resolveKey(response, "FORCE_UPDATE"));
            PreferenceStore.getInstance(context).putBoolean("FORCE_UPDATE", forceUpdate);
            // One FORCE_UPDATE value is copied into three separate flags, and each is cleared by
            // its own consume method.
            PreferenceStore.getInstance(context).putBoolean("FORCE_UPDATE_PUBS", forceUpdate);
            PreferenceStore.getInstance(context).putBoolean("FORCE_UPDATE_SCRIPTS", forceUpdate);

            boolean kill = response.optBoolean(SdkUtils.resolveKey(response, "KILL"));
            PreferenceStore.getInstance(context).putBoolean("KILL", kill);

            boolean useDmp = response.optBoolean(SdkUtils.resolveKey(response, "USE_DMP"));
            PreferenceStore.getInstance(context).putBoolean("USE_DMP", useDmp);

            // Handle a change of the DMP state:
            // not used or unknown before and used now -> restart it
            // used before and not used now -> stop it
            int useDmpOrUnknown = PreferenceStore.getInstance(context).getInt("USE_DMP_OR_UNKNOWN", 0);
            PreferenceStore.getInstance(context).putInt("USE_DMP_OR_UNKNOWN", useDmp ? 2 : 1);
            if (useDmpOrUnknown == 0 || useDmpOrUnknown == 1) {
                if (useDmp) {
                    DmpManager.restart(context);
                    DmpManager.setEnabled(context, true);
                }
            } else if (useDmpOrUnknown == 2) {
                if (!useDmp) {
                    DmpManager.stop(context);
                }
            }

            // The full response text is handed to analytics as well.
            AnalyticsManager.getInstance().applyRemoteConfig(context, response.toString());

        } catch (Exception e) {
        }

        if (fetchScripts) {
            // only a query without a callback requests the scripts here
            String cachedHtml = getControllerHtml(context);
            // Scripts are fetched when none are cached, when the convoy version changed (compared
            // ignoring case), or when the force flag is set. Because the conditions short-circuit,
            // consumeForceUpdateScripts runs, and clears the flag, only when neither of the first
            // two conditions holds.
            if (cachedHtml.length() == 0 || !convoyVersionPrev.equalsIgnoreCase(convoyVersion)
                            || consumeForceUpdateScripts(context)) {

                requestScripts(context, convoyVersion, null);
            }
        }

        return convoyVersion;
    }

    /**
     * Stores the array exactly as received. loadStoredPublications parses it again later.
     */
    private void savePublications(final Context context, JSONArray response) {
        Logger.logDebug("AdsSDK","dbg: ### Publications resp: " + response.toString());
        try {
            PreferenceStore.getInstance(context).putString("publications_array", response.toString());
        } catch (Exception e) {
        }
    }

    /**
     * When the bundled publications.json asset can be read, it is used in place of the downloaded
     * array. If parsing fails, the result is an empty array, never null.
     */
    private JSONArray loadStoredPublications(Context context) {
        String cacheArray = PreferenceStore.getInstance(context).getString("publications_array", "[]");
        String prebuiltArray = SdkUtils.readAssetFile(context, "publications.json");
        String pubsJsonString = (prebuiltArray != null) ? prebuiltArray : cacheArray;
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(pubsJsonString);
        } catch (JSONException ex) {
            // JSON error
        }
        return jsonArray;
    }

    /**
     * Clears the list and then refills it. If an element is not an object, the loop stops, and
     * only the entries before that element are kept.
     */
    private void reloadPublicationsCache(final Context context) {
        JSONArray jsonArray = loadStoredPublications(context);
        cachedPublications.clear();
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                int n = jsonArray.length();
                for (int i = 0; i < n; ++i) {
                    JSONObject nextObj = jsonArray.getJSONObject(i);
                    cachedPublications.add(nextObj);
                }
            }
        } catch (JSONException ex) {
            // JSON error
        }
    }

    /**
     * The first publication whose invh matches the key, ignoring case, and that has a features
     * object decides the answer. A match without features lets the search go on. With no decision
     * the result is false.
     */
    public boolean isOpenInExternal(String key) {
        if (cachedPublications != null && cachedPublications.size() > 0) {
            for (JSONObject pub : cachedPublications) {
                if (pub == null) {
                    continue;
                }
                String invh = SdkUtils.getString(pub, "invh");
                if (invh != null && invh.equalsIgnoreCase(key)) {
                    JSONObject features = SdkUtils.getJsonObject(pub, "features");
                    if (features != null) {
                        return SdkUtils.getBoolean(features, "openInExternal");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the refreshRate of the first matching publication that has one, and -1 when none
     * matches.
     */
    public int getRefreshRate(String key) {
        if (cachedPublications != null && cachedPublications.size() > 0) {
            for (JSONObject pub : cachedPublications) {
                if (pub == null) {
                    continue;
                }
                String invh = SdkUtils.getString(pub, "invh");
                if (invh != null && invh.equalsIgnoreCase(key)) {
                    if (pub.has("refreshRate")) {
                        return SdkUtils.getInt(pub, "refreshRate");
                    }
                }
            }
        }
        return -1;
    }

    /**
     * One fixed key returns the built-in publication without looking at the cache. The key must
     * not be null, because equalsIgnoreCase is called on it.
     */
    public JSONObject getPublication(String key) {
        if (key.equalsIgnoreCase("fc57543a03d1a12362211f2a5771dbe6")) {
            return SdkUtils.getBuiltInPublication();
        }

        if (cachedPublications != null && cachedPublications.size() > 0) {
            for (JSONObject pub : cachedPublications) {
                if (pub == null) {
                    continue;
                }
                String invh = SdkUtils.getString(pub, "invh");
                if (invh != null && invh.equalsIgnoreCase(key)) {
                    return pub;
                }
            }
        }
        return null;
    }

    /**
     * A missing entry comes back from optString as an empty string and is stored that way. For
     * controller.html, that leaves ensureScripts seeing no scripts.
     */
    private void saveScripts(final Context context, JSONObject response) {
        try {
            String ctrl = response.optString(SdkUtils.resolveKey(response, "controller.html"));
            if (ctrl != null) {
                Logger.logDebug("AdsSDK","dbg: ### Scripts resp: Got controller OK");
                PreferenceStore.getInstance(context).putString("controller.html", ctrl);
            }
            String tag = response.optString(SdkUtils.resolveKey(response, "tag.html"));
            if (tag != null) {
                Logger.logDebug("AdsSDK","dbg: ### Scripts resp: Got tag.html OK");
                PreferenceStore.getInstance(context).putString("tag.html", tag);
            }
            String video = response.optString(SdkUtils.resolveKey(response, "player.html"));
            if (video != null) {
                Logger.logDebug("AdsSDK","dbg: ### Scripts resp: Got video.html OK");
                PreferenceStore.getInstance(context).putString("player.html", video);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string until the scripts are saved. ensureScripts and saveConfigResponse
     * use the empty case to decide on a download.
     */
    public String getControllerHtml(Context context) {
        return PreferenceStore.getInstance(context).getString("controller.html", "");
    }

    protected String getSspUrl(Context context) {
        return PreferenceStore.getInstance(context).getString("ssp_url", "");
    }

    public String getDmpUrl(Context context) {
        return PreferenceStore.getInstance(context).getString("dmp_url", "");
    }

    protected String getConvoyVersion(Context context) {
        return PreferenceStore.getInstance(context).getString("convoy_version", "");
    }

    /**
     * Defaults to 3,600,000 ms when no config has been stored. After a response, the value is
     * whatever TTL it stored, including 0.
     */
    protected long getConfigTtl(Context context) {
        long ttl = PreferenceStore.getInstance(context).getLong("ttl", 1000L*60L*60L); // def 1h
        return ttl;
    }

    protected long getPublicationsTtl(Context context) {
        long ttl = PreferenceStore.getInstance(context).getLong("PUBLICATIONS_TTL", 1000L*60L*60L); // def 1h
        return ttl;
    }

    /**
     * Defaults to 10 when no config response has stored refreshRate.
     */
    public int getRefreshRateSetting(Context context) {
        int refresh = PreferenceStore.getInstance(context).getInt("refreshRate", 10);

        return refresh;
    }

    /**
     * Reads the flag and resets it to false in one step. A true result is therefore seen by only
     * one caller.
     */
    protected boolean consumeForceUpdatePubs(Context context) {
        boolean forceUpdate = PreferenceStore.getInstance(context).getBoolean("FORCE_UPDATE_PUBS", false);
        PreferenceStore.getInstance(context).putBoolean("FORCE_UPDATE_PUBS", false);
        if (forceUpdate) {
            Logger.logVerbose("AdsSDK","dbg: ### FORCE_UPDATE_PUBS ###");
        }
        return forceUpdate;
    }

    /**
     * Works the same way as consumeForceUpdatePubs, for the flag that saveConfigResponse checks
     * before it requests scripts.
     */
    protected boolean consumeForceUpdateScripts(Context context) {
        boolean forceUpdate = PreferenceStore.getInstance(context).getBoolean("FORCE_UPDATE_SCRIPTS", false);
        PreferenceStore.getInstance(context).putBoolean("FORCE_UPDATE_SCRIPTS", false);
        if (forceUpdate) {
            Logger.logVerbose("AdsSDK","dbg: ### FORCE_UPDATE_SCRIPTS ###");
        }
        return forceUpdate;
    }

    /**
     * Returns 0 until the first config response, then 1 or 2 depending on USE_DMP.
     */
    public int getUseDmpState(Context context) {
        return PreferenceStore.getInstance(context).getInt("USE_DMP_OR_UNKNOWN", 0);
    }

    public boolean isUsingDmp(Context context) {
        return (getUseDmpState(context) == 2);
    }

}
