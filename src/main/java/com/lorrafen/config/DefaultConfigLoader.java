/*
 * Finds a bundled asset named after the app key, with "_tablet" appended on tablets, and turns it
 * into the default config. The constructor only checks that the asset is listed and logs when it
 * is missing, also to Crashlytics when an instance exists. loadDefaultConfig reads the asset into
 * one string, decodes it from hex pairs into characters, Base64-decodes that, builds a String from
 * the bytes and saves it through ConfigPrefs. Every failure, including a missing asset, is logged
 * and the Completable still completes.
 */
package com.lorrafen.config;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import com.lorrafen.config.log.ConfigLogger;
import com.lorrafen.web.ApiUrls;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Util class for load default configuration
 * from application assets
 */
class DefaultConfigLoader {
    /**
     * Path relative to the assets folder, fixed at construction.
     */
    private final String assetPath;
    private final Context context;
    private final ConfigPrefs configPrefs;

    DefaultConfigLoader(Context context, ConfigPrefs configPrefs) {
        this.context = context;
        this.configPrefs = configPrefs;

        String assetName = ApiUrls.getAppKey(this.context);
        if (isTablet(this.context)) {
            assetName += "_tablet";
        }
        assetPath = assetName;

        checkDefaultConfig();
    }

    /**
     * Check text config asset in assets folder
     */
    private void checkDefaultConfig() {
        try {
            if (!assetExists(assetPath)) {
                logConfigError("Default config is missing");
            }
        } catch (Exception e) {
            logConfigError("Default config check error");
        }
    }

    private static void logConfigError(String message) {
        ConfigLogger.logError(message);
        if (Crashlytics.getInstance() != null) {
            Crashlytics.log(Log.ERROR, "ConfigModule", message);
        }
    }

    Completable loadDefaultConfig() {
        ConfigLogger.logDebug("Default config read from " + assetPath);
        // filter followed by toSingle turns a missing asset into a NoSuchElementException, which
        // doOnError logs and onErrorComplete swallows. String::new decodes the bytes with the
        // platform default charset.
        return Single.just(assetPath)
                .filter(path -> assetExists(path))
                .toSingle()
                .map(path -> readConfigText(path))
                .map(rawConfig -> decodeHex(rawConfig))
                .map(hexDecoded -> decodeBase64(hexDecoded))
                .map(String::new)
                .doOnSuccess(config -> saveDefaultConfig(config))
                .doOnError(DefaultConfigLoader::logMissingDefault)
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * Ignores its argument and reads assetPath, the same value the chain started from.
     */
    private String readConfigText(String path) throws Exception {
        return readAssetFile();
    }

    private static byte[] decodeBase64(String hexDecoded) throws Exception {
        return Base64.decode(hexDecoded, Base64.DEFAULT);
    }

    private void saveDefaultConfig(String decodedConfig) throws Exception {
        ConfigLogger.logDebug("Default config ensured");
        configPrefs.saveConfig(decodedConfig);
    }

    private static void logMissingDefault(Throwable throwable) throws Exception {
        ConfigLogger.logDebug("Error DefaultConfig is missing");
    }

    /**
     * Reads two hex digits per character, so "4142" becomes "AB". An odd length makes substring
     * throw and a non-hex pair makes parseInt throw; both end in the loader's swallowed error.
     */
    private String decodeHex(String assetRawText) {
        StringBuilder decodedText = new StringBuilder();
        for (int i = 0; i < assetRawText.length(); i += 2) {
            String str = assetRawText.substring(i, i + 2);
            decodedText.append((char) (Integer.parseInt(str, 16)));
        }
        return decodedText.toString();
    }

    /**
     * Check if asset with passed path exists
     *
     * @param path path to asset
     * @return true if asset with passed path exists, and false otherwise
     */
    private boolean assetExists(String path) throws IOException {
        File file = new File(path);
        String fileName = file.getName();
        // A path without a folder lists the assets root, and names are compared exactly.
        String folderName = file.getParent() == null ? "" : file.getParent();

        String[] assets = context.getAssets().list(folderName);
        if (assets != null) {
            for (String asset : assets) {
                if (asset.equals(fileName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * readLine drops line terminators, so content split over several lines is joined with no
     * separator, keeping hex pairs contiguous.
     */
    private String readAssetFile() throws IOException {
        BufferedReader reader = null;
        try {
            InputStream inputStream = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder fileBuilder = new StringBuilder();
            String lineData;
            while ((lineData = reader.readLine()) != null) {
                fileBuilder.append(lineData);
            }
            return fileBuilder.toString();
        } finally {
            // Closing the reader also closes the asset stream; close errors are ignored, so they
            // cannot replace the result or the original exception.
            closeQuietly(reader);
        }
    }

    private static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean isTablet(Context context) {
        return context.getResources().getBoolean(AppResources.Ids.is_tablet);
    }
}
