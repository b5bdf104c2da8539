/*
 * Opens one loopback server socket on first demand and hands out addresses into it. Each accepted
 * connection gets its own thread, which reads the request line and maps the url to a cache file by
 * hash and length. That thread then replays the cached file, or streams the network reply while
 * copying it into a temporary .part file that is renamed into place only after the full copy. The
 * singleton's dir and server are shared by all callers, and start is synchronized so concurrent
 * getProxyUrl calls open only one socket.
 */
package com.bravotra.android.core.javascriptengine.cache;

import android.content.Context;
import android.net.Uri;

import com.bravotra.android.core.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Ad videos through a local HTTP proxy with a file cache: the player asks the proxy
 * (http://127.0.0.1:PORT/<encoded url>), which answers from the cached copy, or streams the video
 * from the network to the player while it writes the copy into the app's cache folder.
 */
public class VideoCacheProxy {
    private static VideoCacheProxy instance;
    private final File dir;
    private ServerSocket server;

    private VideoCacheProxy(Context context) {
        // The folder is created by serve before the first download, not here.
        dir = new File(context.getCacheDir(), "video-cache");
    }

    public static synchronized VideoCacheProxy getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCacheProxy(context);
        }
        return instance;
    }

    /**
     * The address the player should load: the cached file itself when it is complete and file
     * addresses are allowed, else the proxy's address for the url (the url itself if the proxy
     * cannot start).
     */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = fileFor(url);
        // Only a completed download exists under this name, because data still arriving lives in a
        // separate .part file.
        if (allowCachedFileUri && file.exists()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://127.0.0.1:" + start() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            Logger.logError("BravotraSDK", "video proxy: " + e);
            return url;
        }
    }

    private File fileFor(String url) {
        // The name is the hex hashCode plus the length, e.g. hash 0x1f and length 20 give "1f_20";
        // urls sharing both map to the same file.
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    private synchronized int start() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; the backlog is 8 and the socket is bound
            // to the loopback address only.
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket client = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }, "BravotraVideoProxyClient").start();
                        } catch (Exception e) {
                            // accept throws once the socket fails or is closed, which ends the
                            // accept loop and its thread.
                            return;
                        }
                    }
                }
            }, "BravotraVideoProxy");
            // As a daemon, the accept thread does not keep the process's JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
        return server.getLocalPort();
    }

    /** Answers "GET /<encoded url> HTTP/1.x" with the whole video. */
    private void serve(Socket client) {
        try {
            InputStream request = client.getInputStream();
            StringBuilder line = new StringBuilder();
            // Reads byte by byte up to the first newline; the headers after the request line are
            // never read.
            for (int c; (c = request.read()) != -1 && c != '\n'; ) {
                line.append((char) c);
            }
            String[] parts = line.toString().trim().split(" ");
            // parts[1] is the path; dropping its leading slash and decoding gives the original
            // url. A malformed line throws here and ends in the catch, which closes the socket.
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            OutputStream out = client.getOutputStream();
            File file = fileFor(url);
            if (file.exists()) {
                // The cached file's size is known, so Content-Length is sent. The network branch
                // sends none and relies on Connection: close to mark the end.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes());
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    copy(fileIn, out, null);
                } finally {
                    fileIn.close();
                }
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    InputStream in = conn.getInputStream();
                    String type = conn.getContentType();
                    // The status sent is always 200 and only Content-Type is passed on. Headers go
                    // out only after getInputStream succeeded, so a failed fetch reaches the catch
                    // with nothing written.
                    out.write(("HTTP/1.1 200 OK\r\n" + (type != null ? "Content-Type: " + type + "\r\n" : "")
                            + "Connection: close\r\n\r\n").getBytes());
                    dir.mkdirs();
                    // A uniquely named temporary file keeps concurrent requests for one url from
                    // mixing bytes in the final file.
                    File part = File.createTempFile(file.getName(), ".part", dir);
                    FileOutputStream copyOut = new FileOutputStream(part);
                    try {
                        copy(in, out, copyOut);
                        copyOut.close();
                        // Reached only if the whole stream was copied. If the player disconnects
                        // mid-stream, out.write throws, the rename is skipped and the finally
                        // deletes the partial file.
                        part.renameTo(file);
                    } finally {
                        copyOut.close();
                        part.delete();
                    }
                } finally {
                    conn.disconnect();
                }
            }
            out.flush();
        } catch (Exception e) {
            Logger.logError("BravotraSDK", "video proxy: " + e);
        } finally {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, OutputStream copy) throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            if (copy != null) {
                copy.write(buf, 0, n);
            }
        }
        // Only the input is closed here; the callers close out and the copy stream.
        in.close();
    }
}
