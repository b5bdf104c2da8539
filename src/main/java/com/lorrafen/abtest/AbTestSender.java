package com.lorrafen.abtest;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorrafen.abtest.logging.AbTestLogger;
import com.lorrafen.config.request.ConfigStringRequest;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.web.BaseRequest;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

class AbTestSender extends BaseRequest {

    private final OkHttpClient httpClient;
    private final DeviceInfoSerializer deviceInfoSerializer;

    public interface ApplySuccessListener {
        void onAbApplySuccess(String config);
    }

    AbTestSender(@NonNull Context context, @NonNull NetworkClient networkClient) {
        super(context, networkClient);
        httpClient = networkClient.getClient();
        deviceInfoSerializer = new DeviceInfoSerializer(new DeviceInfo(context));
    }

    void sendGroups(@NonNull Map<String, String> stringMap,
                    @NonNull ApplySuccessListener listener) {
        // Keys get an "ab_" prefix, so test "color" with group "b" is sent as "ab_color"="b".
        // Because the entries are copied, later changes to the caller's map do not alter the
        // request.
        Map<String, String> groups = new ArrayMap<>();

        for (Map.Entry<String, String> item : stringMap.entrySet()) {
            String groupKey = item.getKey();
            String groupId = item.getValue();
            groups.put("ab_" + groupKey, groupId);
        }

        // The request is sent only after identification completes.
        IdentityManager.getInstance()
                .requestIds()
                .doOnComplete(AbTestSender::logIdentified)
                .andThen(buildRequest(groups, listener))
                .subscribe(() -> { },
                        error -> AbTestLogger.logConfig("AbGroup request failed: %s", error));
    }

    private static void logIdentified() throws Exception {
        AbTestLogger.logConfig("Identification. One of required IDs received");
    }

    private Completable buildRequest(Map<String, String> groups, ApplySuccessListener listener) {
        return checkConnection()
                .observeOn(Schedulers.io())
                .flatMap((Boolean connected) -> logIfOffline(connected))
                .map(params -> mergeMaps(groups, params))
                .flatMap(params -> postGroups(params))
                .doOnSuccess(listener::onAbApplySuccess)
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int delay) {
                        // The delay is logged as a number of seconds.
                        AbTestLogger.logConfig("AbGroup request: Retry in %d(s)", delay);
                    }
                })
                .ignoreElement();
    }

    /**
     * Ignores connected and only builds the base parameters of the ab_apply request.
     */
    private SingleSource<HashMap<String, String>> logIfOffline(Boolean connected) throws Exception {
        return createParams("ab_apply");
    }

    private static HashMap mergeMaps(Map groups, HashMap params) throws Exception {
        // Groups are put last, so an "ab_" key overwrites a base parameter of the same name;
        // params is changed in place.
        params.putAll(groups);
        return params;
    }

    private SingleSource<String> postGroups(HashMap params) throws Exception {
        // A new request object is created for every attempt.
        return new ConfigStringRequest(context, httpClient, deviceInfoSerializer).fetchString(params);
    }
}
