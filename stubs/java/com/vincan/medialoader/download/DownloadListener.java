/*
 * Stand-in for the MediaLoader library's download listener (com.vincan:medialoader), which no
 * registry here serves. Only the members the project calls.
 */
package com.vincan.medialoader.download;

import java.io.File;

public interface DownloadListener {

    void onProgress(String url, File file, int progress);

    void onError(String url, Throwable e);
}
