/*
 * Static file helpers: writing an HTTP response body to a path, turning a name into a single-line
 * Base64 file name, and checking for or deleting files. Results come back as RxJava types.
 * saveResponseToFile reports every failure by returning a Single that never emits, and deleteFile
 * completes whether or not it removed anything.
 */
package com.lorrafen.crosspromo.util;

import android.text.TextUtils;
import android.util.Base64;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Utilities for common routines with files
 */

public final class FileUtils {

    /**
     * Save response to file
     *
     * @param response        response with file
     * @param targetFileName file name where to save
     * @return {@link v} with target file name if saved
     */
    public static Single<String> saveResponseToFile(final Response response, final String targetFileName) {
        // A null, non-2xx or body-less response, or an empty target name, returns Single.never().
        // A subscriber then receives neither a value nor an error.
        if (response == null || !response.isSuccessful()) {
            CrossPromoLogger.logConfig("FileUtils. Response is null. Ignore save file");
            return Single.never();
        }

        if (TextUtils.isEmpty(targetFileName)) {
            CrossPromoLogger.logConfig("FileUtils. Target filename is null. Ignore save file");
            return Single.never();
        }

        if (response.body() == null) {
            return Single.never();
        }

        FileOutputStream fileOutputStream = null;

        try {
            //Create directories if necessary
            final File file = new File(targetFileName);
            // Missing parent directories are created before writing. A path with no parent makes
            // getParentFile return null, and that case ends in the catch below.
            final File fileDirectory = file.getParentFile();

            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }

            //Write to file
            fileOutputStream = new FileOutputStream(new File(targetFileName));
            // The whole body is read into memory with bytes() and written in a single call.
            fileOutputStream.write(response.body().bytes());
            CrossPromoLogger.logConfig("FileUtils. File " + response.request().url() + " saved");
            return Single.just(targetFileName);
        } catch (Exception e) {
            CrossPromoLogger.logSevere("Failed to save file: " + e.getLocalizedMessage());
            return Single.never();
        } finally {
            // Runs on success and on failure, and closes the stream only if it was opened.
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Encode file name as Base64
     */
    public static String encodeFileName(final String fileName) {
        try {
            if (TextUtils.isEmpty(fileName)) {
                return "";
            }
            // Base64.DEFAULT splits its output into lines and ends it with a newline. Removing
            // these gives a one-line name.
            String md5 = Base64.encodeToString(fileName.getBytes("UTF-8"), Base64.DEFAULT)
                    .replaceAll("\\n", "");
            // The suffix is added whenever ".html" appears anywhere in the input, so "a.html?x=1"
            // gets it as well.
            if (fileName.contains(".html")) {
                md5 += ".html";
            }
            return md5;
        } catch (Exception e) {
            // A null or empty name, or any encoding failure, gives an empty string.
            return "";
        }
    }

    /**
     * @param fileName file path
     * @return whether specified file exists or not
     */
    public static boolean fileExists(final String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Delete file if it exist
     *
     * @param fileName file path
     */
    public static Completable deleteFile(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return Completable.complete();
        }

        // Nothing touches the disk until a subscriber arrives. A missing file is filtered out, and
        // the boolean from delete is discarded, so the Completable completes in every case.
        return Single.just(fileName)
                .map(File::new)
                .filter(File::exists)
                .map(File::delete)
                .ignoreElement();
    }

    public static void closeQuietly(OutputStream output) {
        try {
            // A null stream is ignored, and an IOException from close is swallowed.
            if (output == null) {
                return;
            }
            output.close();
        } catch (IOException ignored) {
        }
    }
}
