package com.bravotra.android.core.network;

import java.util.List;
import java.util.Map;

public interface ResponseCallback {
    /** Any HTTP answer, whatever its status code; content is the body text. */
    void onResponse(int responseCode, Object content, Map<String, List<String>> headerFields);

    /** No HTTP answer (no connection, timeout, ...). */
    void onError(Exception exception);
}
