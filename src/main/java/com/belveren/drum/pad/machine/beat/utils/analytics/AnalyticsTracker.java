/*
 * Sends analytics events and registers subscription purchases with the billing server. Each event
 * goes first to the registered listeners and is then built and sent through AnalyticsHub, with
 * send failures reported to Crashlytics. The consent variant waits for a non-zero GDPR state
 * before it adds consent fields. A new purchase is recorded once per key in shared preferences,
 * reported to Facebook and analytics, and inserted into the database. Then every unprocessed
 * database purchase is queued on a single background thread, which registers it with the server
 * and marks it processed on success.
 */
package com.belveren.drum.pad.machine.beat.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.consent.utils.ConsentStatusNames;
import com.facebook.CallbackManager;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.model.flags.FlagHolder;
import com.belveren.drum.pad.machine.beat.storage.dto.PurchasesDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.listeners.AdjustListener;
import com.belveren.drum.pad.machine.beat.utils.analytics.listeners.EventListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Tracks analytics events.
 */

public class AnalyticsTracker {
    private static final String tag = AnalyticsTracker.class.getSimpleName();

    /**
     * Receives purchase data in logPurchase through onActivityResult and is created once, when the
     * class loads.
     */
    private static CallbackManager facebookLogger = CallbackManager.Factory.create();
    /**
     * One worker thread runs purchase syncs one after another, so a purchase queued twice is
     * re-read only after the earlier sync has had its chance to mark it processed.
     */
    private static ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * The copy-on-write list lets notifyListeners iterate while other threads add listeners,
     * without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<EventListener> eventListeners = new CopyOnWriteArrayList<>();

    static {
        // The Adjust listener is registered when the class first loads, so it is in place before
        // any event is tracked.
        eventListeners.add(new AdjustListener());
    }

    /**
     * Helper class for API which accepts parameter in key-value format
     */
    public static class EventParam {
        String key;
        String value;

        public static EventParam of(String key, String value) {
            EventParam param = new EventParam();
            param.key = key;
            param.value = value;
            return param;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Notifies listeners and tracks event to Adjust
     *
     * @param action - event name
     * @param params - parameters
     */
    public static void trackEvent(String action, Map<String, String> params) {
        // Listeners are notified before the hub send and receive the caller's map as it is, which
        // may be null.
        notifyListeners(action, params);

        DebugLog.debug(tag, String.format("Passing event to Adjust '%s' and params: %s",
                action, params == null ? "null" : params.toString()));

        try {
            // Events on this path are tagged with the adjust provider, while trackEventWithParams
            // sets no provider.
            final AnalyticsEvent.Builder builder = AnalyticsEvent.create(action)
                    .setProvider("adjust");
            if (params != null) {
                builder.putAll(params);
            }
            final AnalyticsEvent analyticsEvent = builder.build();
            analyticsEvent.send(AnalyticsHub.getInstance());
        } catch (Exception e) {
            // Any failure while building or sending is reported to Crashlytics and not thrown to
            // the caller.
            Crashlytics.logException(e);
        }
    }

    /**
     * Add consent params for each report event.
     *
     * @param action Event action name
     * @param params Event params
     */
    public static void trackEventWithConsent(String action, EventParam... params) {

        final HashMap<String, String> map = new HashMap<>();

        // When a key repeats, the later param overwrites the earlier one in the map.
        if (params != null && params.length > 0) {
            for (EventParam param : params) {
                map.put(param.getKey(), param.getValue());
            }
        }

        final ConsentManager consentManager = ConsentManager.getInstance();
        // The event is sent asynchronously once the first non-zero GDPR state is emitted, and
        // nothing is tracked before then. State 1 sets applies to "1" and any other non-zero state
        // sets it to "0". The applies, lat and consent_ads_state keys overwrite caller params of
        // the same name.
        consentManager.observeGdprState()
                .filter(integer -> integer != 0)
                .firstElement()
                .subscribe(state -> {
                    map.put("applies", state == 1 ? "1" : "0");
                    map.put("lat", consentManager.getLimitAdTracking().get() ? "1" : "0");
                    map.put("consent_ads_state", ConsentStatusNames.getConsentStatusName(consentManager.getConsentAdsState().get()));

                    trackEvent(action, map);
                });
    }

    /**
     * Tracks event with parameters to AnalyticsHub.
     *
     * @param name of event.
     * @param params of event
     */
    public static void trackEventWithParams(String name, EventParam... params) {
        final HashMap<String, String> map = new HashMap<>();

        // A null varargs array yields an empty map, so listeners and the hub always get a non-null
        // map.
        if (params != null) {
            for (EventParam param : params) {
                map.put(param.key, param.value);
            }
        }
        notifyListeners(name, map);

        DebugLog.debug(tag, String.format("Passing event '%s' and params: %s",
                name, map.toString()));

        try {
            AnalyticsEvent.create(name).putAll(map).build().send(AnalyticsHub.getInstance());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private static void notifyListeners(String eventName, Map<String, String> params) {
        // Events with a null or empty name reach no listener, yet both callers still send them to
        // the hub.
        if (!TextUtils.isEmpty(eventName)) {
            for (EventListener eventListener : eventListeners) {
                try {
                    // Each listener's exception is swallowed, so one failing listener cannot stop
                    // the others or the send that follows.
                    eventListener.onEvent(eventName, params);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Looking for unprocessed purchases and send it to server.
     */
    public static void syncPurchases(){
        DebugLog.debug(tag, "Sync purchases invoked");
        // Each list emitted by the unprocessed-purchases query goes to syncUnprocessedPurchases,
        // which queues every entry.
        DrumPadMachineApplication.getInstance().getDatabase().purchases()
                .getUnprocessedPurchases()
                .subscribe(AnalyticsTracker::syncUnprocessedPurchases);
    }

    private static void syncUnprocessedPurchases(List<PurchasesDTO> purchases) throws Exception {
        if(purchases != null && purchases.size() > 0){
            DebugLog.debug(tag, String.format(
                    "Extracting %s unsyncked purchases. Try to sync it", purchases.size()));
            for (PurchasesDTO purchase : purchases) {
                scheduleSync(purchase);
            }
        }else{
            DebugLog.debug(tag, "Extracting 0 unsyncked purchases. Skip syncronization.");
        }
    }

    private static void scheduleSync(PurchasesDTO purchase) {
        // If the executor rejects the task, the error is only logged and the purchase stays
        // unprocessed for a later sync.
        try {
            (syncExecutor).execute( () -> syncPurchase(purchase));
        } catch (Exception e) {
            DebugLog.debug(tag, String.format(
                    "Can't start sync runnable due reason: %s", e.getMessage()));
        }
    }

    private static void syncPurchase(PurchasesDTO purchase) {
        try {
            DebugLog.debug(tag, String.format(
                    "Starting sync thread for purchase with id=%s", purchase.getId()));
            // The row is read again because the queued object may be stale. A missing row, or one
            // already marked processed (for example by an earlier queued copy), is skipped.
            PurchasesDTO actualVersion = DrumPadMachineApplication.getInstance().getDatabase().purchases()
                    .queryPurchase(purchase.getId());
            if(actualVersion == null || actualVersion.isProcessed()){
                DebugLog.debug(tag, String.format(
                        "Info for purchase with id=%s is missing or purchase already synced, skip registration",
                        purchase.getId()));
                return;
            }

            // Registration still goes ahead with a null advertising id when the lookup fails.
            String gaid = null;
            try{
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(DrumPadMachineApplication.getInstance());
                gaid = adInfo.getId();
            }catch (Exception e){
                DebugLog.error(tag, String.format("Can't extract Google advrt id due reason: %s", e.getMessage()));
            }


            // execute() blocks the executor thread until the server answers, and an IOException
            // from it is caught and logged below.
            Response<FlagHolder> response = DrumPadMachineApplication.getInstance().getBilling()
                    .registerPurchase("inapp", gaid,
                          DrumPadMachineApplication.getPushToken(),
                          actualVersion.getJsonData(), actualVersion.getSignature()).execute();
            DebugLog.debug(tag, String.format("Register response is received with STATUS=%s",
                    response.code()));
            if (response.isSuccessful() && response.body() != null) {
                DebugLog.debug(tag, String.format("Response is: %s", response.body().toString()));
                // The purchase is marked processed only when the server answers with a body whose
                // enabled flag is true. Any other outcome leaves it unprocessed, so the next
                // syncPurchases call queues it again.
                if(response.body().getEnabled()){
                    DebugLog.debug(tag, "Server successful validate and save purchase info, mark it as synced locally");
                    // The flag is set on the originally queued object, and that object, not the
                    // re-read copy, is written back.
                    purchase.setProcessed(true);
                    long updatedCount = DrumPadMachineApplication.getInstance().getDatabase().purchases()
                            .update(purchase);
                    if (updatedCount > 0) {
                        DebugLog.debug(tag, String.format(
                                "In database updated %s records", updatedCount));
                    }else{
                        DebugLog.debug(tag, "In database updated 0 records");
                    }
                }
            }
        } catch (IOException e) {
            DebugLog.error(tag, String.format(
                    "Can't register purchase in server, due reason: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Tracks purchase event once per order id, stores the purchase in database and starts sync.
     */
    public static void logPurchase(Purchase purchase) {
        if (purchase == null) return;

        DebugLog.debug(tag, String.format("Log purchase with info JSON={%s}", purchase.getOriginalJson()));
        SharedPreferences prefs = DrumPadMachineApplication
                .getInstance().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // For trial subscriptions the key omits the last two characters of the order id
        final String key = buildPurchaseKey(purchase);
        DebugLog.debug(tag, String.format("Key for purchase='%s'", key));
        // The key, written below, makes the tracking, the Facebook report and the database insert
        // happen at most once per key, even if the same purchase arrives again.
        if (!prefs.contains(key)) {
            Map<String, String> params = new HashMap<>();
            params.put("response", "success");
            params.put("placement", DrumPadMachineApplication.getInstance().getSettings().getPlacement("subs"));

            // The two weekly trial SKUs, matched case-sensitively here, give "trial"; every other
            // SKU is reported as "year".
            final String subType = ("com.belveren.drum.pad.machine.beat.1week.7dt.1".equals(purchase.getSku())
                    || "com.belveren.drum.pad.machine.beat.1week.7dt.2".equals(purchase.getSku())) ?
                    "trial" : "year";
            params.put("sub_type", subType);
            trackEvent("sub_result", params);
            DebugLog.debug(tag, String.format("New purchase with orderId=%s, start event log",
                    purchase.getOrderId()));
            // The key is stored before the Facebook and database steps, so if those steps fail the
            // purchase is still treated as already logged.
            prefs.edit().putBoolean(key, true).apply();

            //Send Purchase info to Facebook
            Intent purchaseData = new Intent();
            String strJson = purchase.getOriginalJson();
            // If the JSON lacks developerPayload, an empty one is inserted before the last closing
            // brace: {"orderId":"A"} becomes {"orderId":"A","developerPayload":""}.
            if(!TextUtils.isEmpty(strJson) && !strJson.contains("developerPayload")){
                int indexPaylodPosition = strJson.lastIndexOf('}');
                if(indexPaylodPosition >0)
                    strJson = strJson.substring(0, indexPaylodPosition) + ",\"developerPayload\":\"\"}";
            }
            purchaseData.putExtra("INAPP_PURCHASE_DATA", strJson);
            // The Intent goes to the Facebook CallbackManager as a successful activity result
            // carrying the purchase JSON.
            facebookLogger.onActivityResult(1, Activity.RESULT_OK, purchaseData);
            boolean isTrial = "com.belveren.drum.pad.machine.beat.1week.7dt.1".equals(purchase.getSku())
                    || "com.belveren.drum.pad.machine.beat.1week.7dt.2".equals(purchase.getSku());
            // Called without params, so an empty parameter map is sent.
            trackEventWithParams(isTrial ? "sub_week_trial" : "sub_annual");

            //Build purchase and pass it into database
            PurchasesDTO purchaseDTO = PurchasesDTO.fromPurchase(purchase);
            long id = DrumPadMachineApplication.getInstance().getDatabase()
                    .purchases()
                    .insert(purchaseDTO);
            // A non-negative insert id starts a sync of all unprocessed purchases, not only this
            // one; a negative id just logs the failure.
            if(id >=0){
                DebugLog.debug(tag, String.format(
                        "In database inserted 1 record for purchase with id = %s", purchase.getOrderId()));
                //start sync process
                syncPurchases();
            }else {
                DebugLog.debug(tag, String.format(
                        "Can't store in database purchase with id = %s", purchase.getOrderId()));
            }
        } else {
            DebugLog.debug(tag, String.format("Already sent event for purchase with orderId=%s, skip step",
                    purchase.getOrderId()));
        }
    }

    /**
     * Trial SKUs here match case-insensitively and also need an order id longer than two
     * characters: order id ABCD12 on a trial SKU gives INAPP_PURCHASE_DATA.ABCD. Every other case
     * uses the full id, and a null id becomes the text null through string concatenation.
     */
    private static String buildPurchaseKey(Purchase purchase){
        if(("com.belveren.drum.pad.machine.beat.1week.7dt.1".equalsIgnoreCase(purchase.getSku())
                || "com.belveren.drum.pad.machine.beat.1week.7dt.2".equalsIgnoreCase(purchase.getSku()))
                && !TextUtils.isEmpty(purchase.getOrderId())
                && purchase.getOrderId().length() > 2){
            return "INAPP_PURCHASE_DATA." +
                    purchase.getOrderId().substring(0,purchase.getOrderId().length() - 2);
        }
        return "INAPP_PURCHASE_DATA." + purchase.getOrderId();
    }
}
