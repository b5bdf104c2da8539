/*
 * Builds and posts the local and beat school notifications that LocalPusheReceiver triggers.
 * showPush skips premium users and sends work to the application's task runner. There a preset
 * icon is loaded with a blocking Glide call, and a callback posts the notification only when a
 * bitmap arrived. Local pushes use notification id 3 and beat school pushes id 2, so a new push of
 * either kind replaces the shown one of the same kind. sumScaled is shared with PushScheduler,
 * which uses it to space the weekly pushes.
 */
package com.belveren.drum.pad.machine.beat.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.SplashActivity;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import java.util.concurrent.TimeUnit;

public class PushHelper {
    /**
     * Called synchronously on the loading thread with the loaded bitmap, or with null on any
     * failure.
     */
    private interface PreviewCallback {
        void onComplete(Bitmap bitmap);
    }

    private static final String TAG = getPushTag(PushHelper.class);

    public static String getPushTag(Class clazz) {
        return "PUSH_" + clazz.getSimpleName();
    }

    public static String getPushTag(String clazz) {
        return "PUSH_" + clazz;
    }

    /**
     * Runs on the receiver's thread and only queues the work, because the preview load below
     * blocks for up to 30 seconds.
     */
    static void showPush(int type) {
        if (DrumPadMachineApplication.getPrefs().getBoolean("prefs.premium_user", false)) {
            DebugLog.debug(TAG, "Premium user detected, skip showing local pushes");
            return;
        }

        // Type 2 is the beat school push; every other type is treated as a weekly local push.
        if (type != 2) {
            DebugLog.debug(TAG, "Local push shown requested");

            DrumPadMachineApplication.getInstance().getTaskRunner().execute(() -> showDelayedLocalPush(type));
        } else {
            DebugLog.debug(TAG, "Beatschool push shown requested");
            DrumPadMachineApplication.getInstance().getTaskRunner().execute(() -> showBeatSchoolPush());
        }
    }

    /**
     * A type below 4 gives a negative action; Java's % then yields 0, -1 or -2, and -1 and -2 fall
     * into the third text branch.
     */
    private static void showDelayedLocalPush(int type) {
        // alarm types 4..10 map to day indexes 0..6
        showLocalPush(type - 3 - 1);
    }

    /**
     * Shows one of three rotating local push texts with the preview of a random preset.
     */
    private static void showLocalPush(int action) {
        DebugLog.debug(TAG, "Try to shown local push");

        Context context = DrumPadMachineApplication.getInstance();

        // Day indexes 0 to 6 cycle through the texts as 0,1,2,0,1,2,0.
        int localIndex = action % 3;

        DebugLog.debug(TAG, String.format("Local push cycle index set to %s", localIndex));

        String title;
        String body;
        if (localIndex == 0) {
            title = getLocalizedString(R.string.bs_local_1_title);
            body = context.getString(R.string.bs_local_1_message);
        } else if (localIndex == 1) {
            title = getLocalizedString(R.string.bs_local_2_title);
            body = getLocalizedString(R.string.bs_local_2_message);
        } else {
            title = getLocalizedString(R.string.bs_local_3_title);
            body = getLocalizedString(R.string.bs_local_3_message);
        }

        String finalTitle = title;
        String finalBody = body;
        PresetsDataSource presetsDataSource = DrumPadMachineApplication.getInstance().getPresets();
        // Failures while picking the preset or starting the preview load are logged and no push is
        // shown.
        try {
           PresetInfoDTO randomPreset = presetsDataSource.getRandomPreset();
           if (randomPreset == null) {
               DebugLog.error(TAG, "Random preset is null, cant show local push");
               return;
           }

           DebugLog.debug(TAG, String.format("Random presetId is %s", randomPreset.getId()));
           // loadPresetPreview returns only after the callback has run, on this same background
           // thread.
           loadPresetPreview(randomPreset, bitmap -> showLocalNotification(context, localIndex, action, finalTitle, finalBody, bitmap));
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't show local push due reason: %s", e.getMessage()), e);
        }
    }

    /**
     * Without a bitmap nothing is posted and no analytics event is sent.
     */
    private static void showLocalNotification(Context context, int localIndex, int action, String finalTitle, String finalBody, Bitmap bitmap) {
        if (bitmap != null) {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction("action_open_library");

            intent.putExtra("SplashActivity.extra_from_push", true);
            intent.putExtra("SplashActivity.action", "action_open_library");


            // Texts are reported 1-based: 1 to 3.
            String textIdx = ""+(localIndex+1);
            // sumScaled(n, 1) is 1+2+…+n, the number of push_local_offset units scheduleWeekly
            // added for this push. Action 0 gives "1", action 2 gives "6", action 6 gives "28".
            String dayIdx = ""+sumScaled(action+1, 1L);

            intent.putExtra("SplashActivity.extra_local_push_text", textIdx);
            intent.putExtra("SplashActivity.extra_local_push_day", dayIdx);

            postNotification(3, finalTitle, finalBody, bitmap, intent);

            AnalyticsTracker.trackEventWithParams("local_push_received",
                AnalyticsTracker.EventParam.of("day", dayIdx),
                AnalyticsTracker.EventParam.of("text", textIdx));
        }
    }

    /**
     * Errors never propagate to the caller: a timeout, interruption or load failure reaches the
     * callback as null.
     */
    private static void loadPresetPreview(PresetInfoDTO preset, PreviewCallback callback) {
        try {
            DrumPadMachineApplication context = DrumPadMachineApplication.getInstance();

            DebugLog.debug(TAG, String.format("Try load preview for preset with id=%s from %s",
                preset.getId(), preset.getIcon()));

            // Integer.MIN_VALUE is Glide's size-original marker, so the icon is decoded at its
            // full size.
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            // get() blocks this thread for at most 30 seconds and throws on timeout. Glide does
            // not allow this call on the main thread.
            Bitmap bitmap = Glide
                .with(context)
                .asBitmap()
                .load(Uri.parse(preset.getIcon()))
                .apply(requestOptions)
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .get(30L, TimeUnit.SECONDS);


            if (bitmap != null) {
                DebugLog.debug(TAG, String.format("Loading preview for preset with id=%s from %s is complete",
                    preset.getId(), preset.getIcon()));
            } else {
                DebugLog.error(TAG, String.format("Loading preview for preset with id=%s from %s failed: bitmap empty",
                    preset.getId(), preset.getIcon()));
            }

            callback.onComplete(bitmap);
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Loading preview for preset with id=%s from %s failed due reason: %s",
                preset.getId(), preset.getIcon(), e.getMessage()), e);
            callback.onComplete(null);
        }
    }

    /**
     * Needs both the preset id and the lesson id stored by PushScheduler.scheduleBeatschoolPush.
     */
    private static void showBeatSchoolPush() {
        SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
        DrumPadMachineApplication context = DrumPadMachineApplication.getInstance();

        // Removing the time first means restoreSchedules, which needs all three keys, will not
        // schedule this push again. The removal happens even if the lookup below fails.
        prefs.edit().remove("prefs_beatschool_push_time").apply();

        // The defaults -2 and -1 are what gets looked up when the keys are absent.
        int presetId = prefs.getInt("prefs_beatschool_current_preset", -2);
        int lessonId = prefs.getInt("prefs_beatschool_current_lesson", -1);

        // An unknown preset or lesson ends the method silently, with no notification.
        PresetInfoDTO bsPreset = context.getPresets().getPreset(presetId);
        if (bsPreset == null) {
            return;
        }

        BeatSchoolDTO bsLesson = null;
        // Linear search by id; the first matching lesson wins.
        for (BeatSchoolDTO dto: bsPreset.getBeatSchoolLessons()){
            if (dto.getId() == lessonId) {
                bsLesson = dto;
                break;
            }
        }

        if (bsLesson == null) {
            return;
        }

        final BeatSchoolDTO finalLesson = bsLesson;
        loadPresetPreview(bsPreset, bitmap -> showBeatSchoolNotification(context, presetId, lessonId, finalLesson, bitmap));
    }

    private static void showBeatSchoolNotification(DrumPadMachineApplication context, int presetId, int lessonId, BeatSchoolDTO finalLesson, Bitmap bitmap) {
        if (bitmap != null) {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction("action_open_beatschool");

            intent.putExtra("SplashActivity.extra_from_push", true);
            intent.putExtra("SplashActivity.action", "action_open_beatschool");
            // SplashActivity receives these ids to open the matching lesson.
            intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
            intent.putExtra("SplashActivity.extra_lesson_id", lessonId);

            String title = context.getString(R.string.app_name_dpm);
            String body = getLocalizedString(R.string.bs_notify_message);

            postNotification(2, title, body, bitmap, intent);
        }
    }

    /**
     * The context comes from the application instance, so this works from any thread.
     */
    private static void postNotification(int notifyId, String title, String body, Bitmap bitmap, Intent intent) {
        Context context = DrumPadMachineApplication.getInstance();

        String channelId = "com.belveren.drum.pad.machine.beat";
        String channelName = context.getString(R.string.app_name_dpm);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            DebugLog.error(TAG, "Can't connect to NotificationManager, skip shown push");
            return;
        }

        // Channels exist only from Android O. Creating a channel with an existing id does not make
        // a second channel, so calling this on every post is harmless.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(body);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        // Devices older than Lollipop get the launcher icon instead of push_icon.
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.push_icon : R.mipmap.ic_launcher)
            .setLargeIcon(bitmap)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setStyle(bigTextStyle)
            .setLights(Color.BLUE, 1000, 3000)
            .setAutoCancel(true);

        if (intent != null) {
            // The request code equals notifyId, so local and beat school intents are kept apart.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        // Posting with an id already showing replaces that notification.
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * No caller in this class passes format args, so the plain resource string is returned.
     */
    private static String getLocalizedString(int resKey, Object... args) {
        return DrumPadMachineApplication.getInstance().getString(resKey, args);
    }

    /**
     * Returns multiplier × (1+2+…+toNumber). For example, sumScaled(3, 5) = 5+10+15 = 30. A
     * toNumber of zero or less gives 0.
     */
    public static long sumScaled(int toNumber, long multiplier){
        long result = 0L;
        for (long i=1; i<=toNumber; i++) {
            result = result+i*multiplier;
        }
        return result;
    }
}
