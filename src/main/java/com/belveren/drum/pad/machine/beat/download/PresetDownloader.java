/*
 * Downloads a preset archive over HTTP, saves it as preset.zip in a target folder, unpacks it with
 * ZipExtractor and reports the outcome through DownloadListener.onFinished. download enqueues the
 * request; on a successful response an AsyncTask saves the body, extracts it, records the result
 * through the application's preset store and deletes the folder on failure. Cancellation is a
 * volatile flag checked between steps and inside the copy loop, and it is forwarded to the
 * extractor once one exists. Start, completion and failure events are sent to analytics with times
 * measured from startTime, so download must run before any event is logged.
 */
package com.belveren.drum.pad.machine.beat.download;

import android.net.Uri;
import android.os.AsyncTask;

import com.melvatia.log.AppLogger;
import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.archive.ZipExtractor;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PresetDownloader {

    private static final String TAG = PresetDownloader.class.getSimpleName();

    /**
     * Set when download begins; elapsedSeconds measures every analytics time from here.
     */
    private long startTime;
    /**
     * Held in a field only so cancel can stop an extraction already in progress.
     */
    private ZipExtractor extractor;
    /**
     * Set by cancel from the caller's thread and read on the network callback and AsyncTask
     * threads.
     */
    private volatile boolean cancelled;
    private String presetId;

    /**
     * The onFinished status values used here are 0 for success, 1 for cancelled, 3 for HTTP or
     * connection failure, and 4 for a storage or extraction failure, plus any other value saveBody
     * returns, such as 2. onProgress receives tenths of a percent, and onExtracted receives the
     * extractor's file count.
     */
    public interface DownloadListener {
        void onProgress(int percent);

        void onExtracted(int percent);

        void onFinished(int status);
    }

    public void download(String packId, final String presetId, final String targetFolder, final DownloadListener listener) {
        // This is a process-wide system property, so it affects every connection made through
        // HttpURLConnection, not only this request.
        System.setProperty("http.keepAlive", "false");
        startTime = System.currentTimeMillis();
        this.presetId = presetId;
        // Resets the flag so that an instance cancelled earlier can download again.
        cancelled = false;
        Uri uri = Uri.parse("https://presets-cdn.example/shared/files/dpm/presets/id/" + presetId + ".zip");

        // The Retrofit base URL keeps only the scheme and host; the path is passed to downloadFile
        // as a relative @Url.
        DownloadService downloadService = new Retrofit.Builder()
                .baseUrl(uri.getScheme() + "://" + uri.getAuthority())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .build()
                .create(DownloadService.class);

        final Call<ResponseBody> request = downloadService.downloadFile(uri.getPath());
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    logEvent(true);
                    AppLogger.INSTANCE.debug(TAG, "Got the body for the file");
                    // A cancel that arrives before the body is read skips saving and extraction
                    // and does not delete the folder.
                    if (cancelled) {
                        listener.onFinished(1);
                        return;
                    }
                    // Saving and unzipping are blocking I/O, so they run on a background task and
                    // not on the Retrofit callback thread.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            // If either id fails to parse, the values fall back to 0 and 1. A
                            // parse failure in presetId also leaves packIdInt at 1, because the
                            // second parse is never reached.
                            int presetIdInt = 0;
                            int packIdInt = 1;
                            try {
                                presetIdInt = Integer.valueOf(presetId);
                                packIdInt = Integer.valueOf(packId);
                            } catch (Exception ignored) {
                            }

                            int downloadStatus = saveBody(response.body(), targetFolder, listener);
                            boolean hasExtracted = false;
                            // Even on failure the preset state is updated with hasExtracted false,
                            // before the folder is deleted.
                            if (cancelled || downloadStatus != 0) {
                                logFailure();

                                DrumPadMachineApplication.getInstance().getPresets().updatePresetState(presetIdInt, hasExtracted, packIdInt);
                                deleteDirectory(targetFolder);
                                // Cancellation takes precedence, so a cancelled download reports 1
                                // even if saveBody returned another code.
                                listener.onFinished(cancelled ? 1 : downloadStatus);
                            } else {
                                logEvent(false);
                                if (!cancelled) {
                                    extractor = new ZipExtractor(listener);
                                    // targetFolder + "/preset.zip" is the same file saveBody
                                    // wrote, and the extractor deletes it when it finishes.
                                    hasExtracted = extractor.extract(targetFolder, "/preset.zip");
                                }
                                if (hasExtracted) {
                                    DrumPadMachineApplication.getInstance().getPresets().updatePresetState(presetIdInt, hasExtracted, packIdInt);
                                    listener.onFinished(0);
                                } else {
                                    deleteDirectory(targetFolder);
                                    DrumPadMachineApplication.getInstance().getPresets().updatePresetState(presetIdInt, hasExtracted, packIdInt);
                                    // An extraction failure reports 4 unless the user cancelled.
                                    // Because a cancelled extract still returns true, a cancel
                                    // during unzipping is reported as 0 by the branch above.
                                    listener.onFinished(cancelled ? 1 : 4);
                                }
                            }

                            return null;
                        }
                    }.execute();

                } else {
                    logFailure();
                    String msg = String.format(Locale.US, "Http code: %d", response.code());
                    Crashlytics.logException(new IOException(msg));
                    AppLogger.INSTANCE.debug(TAG, "Connection failed: " + msg);
                    Crashlytics.log("Can't download pack, connection failed: " + msg);
                    deleteDirectory(targetFolder);
                    // A non-2xx HTTP code maps to 3, or to 1 if cancelled, after the folder is
                    // removed.
                    listener.onFinished(cancelled ? 1 : 3);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                logFailure();
                AppLogger.INSTANCE.logThrowable(TAG, String.format("Exception during dowloading: %s", t.getMessage()), t);
                Crashlytics.logException(t);

                // This path alone checks listener for null and reports 3 even when cancelled.
                if (listener != null) {
                    listener.onFinished(3);
                }
            }
        });
    }

    /**
     * @param body     {@link ResponseBody} which will be saved
     * @param listener {@link DownloadListener} for monitoring download progress
     * @return 0 if file was successfully downloaded or one of codes below:<br/>
     * 1 - download was cancelled<br/>
     * 2 - unknown error<br/>
     * 3 - connection error<br/>
     * 4 - problem with storing the downloaded file
     */
    private int saveBody(ResponseBody body, String targetFolder, DownloadListener listener) {
        File folder = new File(targetFolder);
        // mkdir creates only the last folder level, and a failure here surfaces later as a
        // FileNotFoundException that returns 4.
        folder.mkdir();

        File outputFile = new File(targetFolder + "/preset.zip");
        InputStream input = null;
        OutputStream output = null;
        try {
            // An unknown (-1) or zero length becomes 1 to avoid dividing by zero. The progress
            // value then grows with the byte count rather than staying between 0 and 1000.
            long total = body.contentLength() > 0 ? body.contentLength() : 1;
            AppLogger.INSTANCE.debug(TAG, "File Size=" + total);

            input = new BufferedInputStream(body.byteStream());
            output = new FileOutputStream(outputFile);

            byte[] data = new byte[4096];
            int count;
            int progress = 0;

            // The flag is checked before each read, so a cancel leaves a partial file and makes
            // the method return 1.
            while (!cancelled && (count = input.read(data)) != -1) {
                try {
                    // Write errors are caught here so they map to 4 (storage) instead of 3, the
                    // code a read error from the network gets below.
                    output.write(data, 0, count);
                } catch (IOException e) {
                    logDownloadError(e);
                    return 4;
                }
                progress += count;
                // For example, 500,000 of 2,000,000 bytes gives 0.25, which is reported as 250.
                float percentage = (float) progress / total;
                try {
                    listener.onProgress((int) (percentage * 1000));
                    AppLogger.INSTANCE.verbose(TAG, "Progress: " + progress + "/" + total + " >>>> " + percentage);
                } catch (Exception ignored) {
                    // a failing progress callback does not abort the download
                }
            }
            try {
                output.flush();
            } catch (IOException e) {
                logDownloadError(e);
                return 4;
            }
            AppLogger.INSTANCE.debug(TAG, cancelled ? "Download cancelled" : "File saved successfully!");
            return cancelled ? 1 : 0;
        } catch (FileNotFoundException e) {
            logDownloadError(e);
            return 4;
        } catch (IOException e) {
            logDownloadError(e);
            return 3;
        } catch (Exception e) {
            logDownloadError(e);
            return 2;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    private void logDownloadError(Exception e) {
        Crashlytics.logException(e);
        AppLogger.INSTANCE.logThrowable(TAG, String.format("Failed download the file! due reason: %s", e.toString()), e);
    }

    /**
     * cleanDirectory empties the folder so that delete, which removes only empty directories, can
     * succeed. Any exception, such as one for a missing folder, is logged and yields false.
     */
    private boolean deleteDirectory(String targetFolder) {
        try {
            File directory = new File(targetFolder);
            FileUtils.cleanDirectory(directory);
            boolean result = directory.delete();
            AppLogger.INSTANCE.debug(TAG, String.format("Directory '%s' %s ", targetFolder, result ? "was deleted" : "was not deleted"));
            return result;
        } catch (Exception e) {
            AppLogger.INSTANCE.logThrowable(TAG, String.format("Can't delete directory '%s' due reason: %s", targetFolder, e.toString()), e);
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * The extractor is told first. Before extraction starts, only the flag matters, and the
     * AsyncTask checks it before creating the extractor.
     */
    public void cancel() {
        if (extractor != null) {
            extractor.cancel();
        }
        cancelled = true;
    }

    private void logFailure() {
        // Failure times are rounded with a step of 0.5 and sent under time_05s.
        double seconds = AppUtils.roundToStep(elapsedSeconds(), 0.5);
        String time05s = formatSeconds(seconds);
        AppLogger.INSTANCE.debug(TAG, String.format("%s: %s", "preset_download_failed", time05s));

        HashMap<String, String> ps = new HashMap<>();
        addEventParams(ps);
        ps.put("time_05s", time05s);

        sendEvent("preset_download_failed", ps);
    }

    /**
     * The started event sends the unrounded time under time_01s, while the completed event rounds
     * to a 0.5 step and uses time_05s.
     */
    private void logEvent(boolean started) {
        String eventName = started ? "preset_download_started" : "preset_download_completed";
        double seconds = elapsedSeconds();
        String time = formatSeconds(started ? seconds : AppUtils.roundToStep(seconds, 0.5));
        String key = started ? "time_01s" : "time_05s";
        AppLogger.INSTANCE.debug(TAG, String.format("%s: %s", eventName, time));

        HashMap<String, String> ps = new HashMap<>();
        addEventParams(ps);
        ps.put(key, time);

        sendEvent(eventName, ps);
    }

    /**
     * These shared parameters go on every event: the preset id from the last download call, the
     * host name and the downloads placement from settings.
     */
    private void addEventParams(HashMap<String, String> ps) {
        ps.put("preset id", presetId);
        ps.put("cdn_name", "presets-cdn.example");
        ps.put("placement", DrumPadMachineApplication.getInstance().getSettings().getPlacement("downloads"));
    }

    private double elapsedSeconds() {
        long end = System.currentTimeMillis();
        long totalTime = end - startTime;
        // Dividing by 1000.0 keeps fractions, so 2,350 ms becomes 2.35.
        return totalTime / 1000.0;
    }

    private String formatSeconds(double raw) {
        // Locale.US fixes the decimal point, so 2.35 prints as "2.4" or "2.3" depending on
        // rounding, never with a comma.
        return String.format(Locale.US, "%.1f", raw);
    }

    /**
     * Converts the map into the EventParam array that AnalyticsTracker expects. A null map sends
     * the event with no parameters.
     */
    private void sendEvent(String eventName, Map<String, String> params) {
        List<AnalyticsTracker.EventParam> ps = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                ps.add(AnalyticsTracker.EventParam.of(entry.getKey(), entry.getValue()));
            }
        }
        AnalyticsTracker.EventParam[] ps2 = new AnalyticsTracker.EventParam[ps.size()];
        ps.toArray(ps2);
        AnalyticsTracker.trackEventWithParams(eventName, ps2);
    }
}
