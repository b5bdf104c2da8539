/*
 * Detects screenshots and reports them through AdEvents.sendScreenshotTaken. The singleton
 * registers a MediaStore images observer while the app is in the foreground and drops it in the
 * background, following the lifecycle visibility stream. Change callbacks arrive on a dedicated
 * HandlerThread; each changed image is queried and reported only if its path lies in a screenshots
 * folder and its name starts with "screenshot", while without storage read permission every
 * matching change is reported with a null screenshot.
 */
package com.lorrafen.ads.analytics;

import static com.lorrafen.ads.LogCategory.APP;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore.Images.Media;

import androidx.core.app.ActivityCompat;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.lifecycle.LifecycleManager;

public class ScreenshotObserver {

    /**
     * volatile lets the double-checked lock in init see a fully built instance.
     */
    private static volatile ScreenshotObserver instance;
    private Application application;

    /**
     * registering and registered together stop a second registration while one is active or in
     * progress.
     */
    private MediaObserver observer;
    private boolean registering;
    private boolean registered;

    private ContentResolver resolver;

    /**
     * Only the first call creates the observer; later calls, even with another context, do
     * nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (ScreenshotObserver.class) {
                if (instance == null) {
                    instance = new ScreenshotObserver(context);
                }
            }
        }
    }

    private ScreenshotObserver(Context context) {
        // Holds the application context for the permission checks rather than the caller's
        // context.
        this.application = (Application) context.getApplicationContext();

        // Observer callbacks run on this thread's looper instead of the main thread.
        HandlerThread handlerThread = new HandlerThread("EBScreenshotObserver");
        handlerThread.start();

        observer = new MediaObserver(new Handler(handlerThread.getLooper()));
        resolver = context.getContentResolver();

        // Foreground registers and background unregisters; other states are ignored.
        LifecycleManager
                .observeCurrentVisibility()
                .doOnNext(this::onLifecycle)
                .subscribe();
    }

    private void onLifecycle(int state) throws Exception {
        switch (state) {
            case LifecycleManager.APP_FOREGROUND:
                register();
                break;

            case LifecycleManager.APP_BACKGROUND:
                unregister();
                break;
        }
    }

    private void register() {
        if (!canRegister()) {
            return;
        }

        registering = true;
        try {
            // notifyForDescendants true makes changes to individual image URIs under the
            // collection arrive as well.
            resolver.registerContentObserver(Media.EXTERNAL_CONTENT_URI, true, observer);
            AdsLog.logInfo(APP, "Screenshots observer registered");

            registering = false;
            registered = true;
        } catch (Exception e) {
            registering = false;
            registered = false;

            e.printStackTrace();
        }
    }

    private void unregister() {
        // Clears the flag even without a resolver, so a later register is not blocked.
        if (resolver == null) {
            registered = false;
            return;
        }

        resolver.unregisterContentObserver(observer);
        AdsLog.logInfo(APP, "Screenshots observer unregistered");

        registered = false;
    }

    private boolean canRegister() {
        return !registered && !registering;
    }

    /**
     * screenshot is null when storage permission is missing.
     */
    private void onScreenshot(Screenshot screenshot) {
        AdsLog.logInfo(APP, "New screenshot");
        AdEvents.sendScreenshotTaken(screenshot);
    }

    /**
     * Holds the MediaStore id, display name and file path of a matched image.
     */
    public class Screenshot {
        private long mediaId;
        private String displayName;
        private String path;

        Screenshot(long mediaId, String displayName, String path) {
            this.mediaId = mediaId;
            this.displayName = displayName;
            this.path = path;
        }
    }

    private class MediaObserver extends ContentObserver {

        /**
         * Columns readScreenshot reads; DATA is the file path tested for the folder.
         */
        private final String[] projection = new String[]{
                Media._ID,
                Media.DISPLAY_NAME,
                Media.DATA
        };

        private final String externalUri = Media.EXTERNAL_CONTENT_URI.toString();
        private final String namePrefix = "screenshot";
        private final String folderPrefix = "screenshots/";

        MediaObserver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the HandlerThread for each change under the images collection; URIs not starting
         * with the external images URI are dropped first.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            if (!matchesUri(uri)) {
                return;
            }

            if (hasStoragePermission()) {
                processUri(uri);
            } else {
                onScreenshot(null);
            }
        }

        private boolean matchesUri(Uri uri) {
            return uri.toString().startsWith(externalUri);
        }

        /**
         * Queries just the changed row; the cursor is closed in finally whether reading succeeds,
         * finds no row or throws.
         */
        private void processUri(Uri uri) {
            Cursor cursor = null;

            try {
                cursor = resolver.query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    Screenshot screenshot = readScreenshot(cursor);

                    if (screenshot != null) {
                        onScreenshot(screenshot);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Both checks are case-insensitive, e.g. path
         * /storage/emulated/0/Pictures/Screenshots/Screenshot_01.png with name Screenshot_01.png
         * passes, while IMG_01.jpg in a camera folder does not. A null name or path throws here
         * and processUri's catch drops the row.
         */
        private Screenshot readScreenshot(Cursor cursor) {
            final long mediaId = cursor.getLong(cursor.getColumnIndex(Media._ID));
            final String name = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
            final String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

            if (isInScreenshotFolder(path) && isScreenshotName(name)) {
                return new Screenshot(mediaId, name, path);
            } else {
                return null;
            }
        }

        /**
         * Checked on every change, so granting or revoking permission takes effect without
         * re-registering.
         */
        private boolean hasStoragePermission() {
            return ActivityCompat.checkSelfPermission(application, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private boolean isScreenshotName(String name) {
            return name.toLowerCase().startsWith(namePrefix);
        }

        private boolean isInScreenshotFolder(String folderPath) {
            return folderPath.toLowerCase().contains(folderPrefix);
        }
    }
}
