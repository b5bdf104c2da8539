package com.bravotra.android.core.javascriptengine.cache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Video files of ads kept in the app's cache folder. A video is downloaded in the background the
 * first time its address is asked for; once the whole file is there, the local file is handed out
 * instead of the network address.
 */
public class VideoCacheProxy {
    private static VideoCacheProxy instance;
    private final File dir;
    private final Set<String> loading = new HashSet<>();

    private VideoCacheProxy(Context context) {
        dir = new File(context.getCacheDir(), "video-cache");
    }

    public static synchronized VideoCacheProxy getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCacheProxy(context);
        }
        return instance;
    }

    /**
     * The file:// address of the cached copy when it is complete and cached files may be used,
     * else the url itself (a download is started if none is running).
     */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = fileFor(url);
        if (file.exists()) {
            return allowCachedFileUri ? Uri.fromFile(file).toString() : url;
        }
        download(url, file);
        return url;
    }

    private File fileFor(String url) {
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    private void download(final String url, final File file) {
        synchronized (loading) {
            if (!loading.add(url)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(file.getPath() + ".part");
                try {
                    dir.mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(part);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    part.renameTo(file);
                } catch (Exception e) {
                    part.delete();
                } finally {
                    synchronized (loading) {
                        loading.remove(url);
                    }
                }
            }
        }, "BravotraVideoCache").start();
    }
}
