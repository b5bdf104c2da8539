/*
 * Schedules the pushes that LocalPusheReceiver later delivers, using AlarmManager broadcasts keyed
 * by push type. scheduleLocalPushes sets seven pushes with types 4 to 10, spaced by the remote
 * config value push_local_offset. scheduleBeatschoolPush sets one push with type 2. Both first
 * move times that land in sleep hours, then record their start time in SharedPreferences.
 * restoreSchedules rebuilds alarms from those keys. PushHelper.showBeatSchoolPush clears the beat
 * school time once that push fires.
 */
package com.belveren.drum.pad.machine.beat.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.Calendar;
import java.util.Locale;

public class PushScheduler {
    private static final String TAG = PushHelper.getPushTag(PushScheduler.class);

    /**
     * The rebuild reads preferences and remote config, so it runs on the task runner rather than
     * the caller's thread.
     */
    static void restoreInBackground() {
        DrumPadMachineApplication.getInstance().getTaskRunner().execute(() -> restoreSchedules());
    }

    private static void restoreSchedules() {
        SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
        // Reuses the stored start time, so the same seven times are rebuilt and any already in the
        // past are dropped by scheduleWeekly.
        if (prefs.contains("prefs_local_push_time")) {
            long startTime = prefs.getLong("prefs_local_push_time", System.currentTimeMillis());
            DebugLog.debug(TAG, String.format("Restore local push at time %s", AppUtils.formatTimestamp(startTime)));


            scheduleWeekly(startTime);
        } else {
            DebugLog.debug(TAG, "Exceeded maximum number of impressions for local push, rejected local pushes");
        }

        // All three keys must be present. The time key is removed once the push has fired, so a
        // delivered beat school push is not restored.
        if (prefs.contains("prefs_beatschool_push_time") &&
            prefs.contains("prefs_beatschool_current_lesson") &&
            prefs.contains("prefs_beatschool_current_preset")) {
            DebugLog.debug(TAG, "Reinit beatschool pushes");
            long startTime = prefs.getLong("prefs_beatschool_push_time", System.currentTimeMillis());
            scheduleAlarm(2, startTime);
        } else {
            DebugLog.debug(TAG, "No beatschool pushes to restore");
        }
    }

    /**
     * Nothing is scheduled or saved while local pushes are disabled in settings.
     */
    public static void scheduleLocalPushes() {
        if (!DrumPadMachineApplication.getInstance().getSettings().isLocalPushEnabled()) {
            DebugLog.debug(TAG, "Local pushes is disabled, skip schedule for LocalPush");
            return;
        }
        DebugLog.debug(TAG, "Local pushes schedule requested at current time");

        long currentTime = System.currentTimeMillis();
        currentTime = adjustForSleepHours(currentTime);

        scheduleWeekly(currentTime);

        // Saves the adjusted start, not the raw current time, so restored alarms match these.
        DrumPadMachineApplication.getPrefs().edit().putLong("prefs_local_push_time", currentTime).apply();
    }

    /**
     * Adding the offset to epoch milliseconds treats push_local_offset as milliseconds.
     */
    private static void scheduleWeekly(long currentTime) {
        long localPushOffset = DrumPadMachineApplication.getInstance()
            .getRemoteConfig()
            .getLong("push_local_offset");

        for (int i=1;i<=7;i++) {
            // Push i fires offset × i(i+1)/2 after the start. With an offset of 1000 ms the delays
            // are 1000, 3000, 6000 … up to 28000 ms, so each gap grows by one offset.
            long start = currentTime + PushHelper.sumScaled(i, localPushOffset);

            if (start < System.currentTimeMillis()) {
                DebugLog.debug(TAG, String.format(Locale.US,"Local push %d, time scheduled at %s is in th past, skip it", i, AppUtils.formatTimestamp(currentTime)));
                continue;
            }

            DebugLog.debug(TAG, String.format(Locale.US,"Local push %d, scheduled at %s", i, AppUtils.formatTimestamp(start)));

            // Each push gets its own type 4 to 10, and so its own request code. The seven alarms
            // coexist, and scheduling again replaces them instead of adding more.
            int pushType = 3 +i;

            scheduleAlarm(pushType, start);
        }
    }

    /**
     * Only the hour is checked. A shifted time keeps its original seconds and milliseconds.
     */
    private static long adjustForSleepHours(long inital) {
        Calendar localPushDate = Calendar.getInstance();
        localPushDate.setTimeInMillis(inital);
        int hour = localPushDate.get(Calendar.HOUR_OF_DAY);

        DebugLog.debug(TAG, String.format("Calculated local push hour is %s", hour));

        // Pushes between 22:00 and 09:59 are moved. Even early-morning times go to the next
        // calendar day: 02:00 Tuesday becomes 18:35 Wednesday, and 23:10 Monday becomes 18:35
        // Tuesday.
        if (hour < 10 || hour >= 22) {
            DebugLog.debug(TAG, String.format("Calculated local push hour=%s is set to sleep time, correction needed", hour));

            // move the push to 18:35 of the next day
            localPushDate.add(Calendar.DAY_OF_MONTH, 1);

            localPushDate.set(Calendar.HOUR_OF_DAY, 18);
            localPushDate.set(Calendar.MINUTE, 35);

            inital = localPushDate.getTimeInMillis();

            DebugLog.debug(TAG, String.format("New time after correction %s", AppUtils.formatTimestamp(inital)));
        }

        return inital;
    }

    private static PendingIntent buildPendingIntent(int pushAction) {
        DrumPadMachineApplication context = DrumPadMachineApplication.getInstance();

        Intent alarmIntent = new Intent(context, LocalPusheReceiver.class);
        alarmIntent.putExtra("PushHelper.extraPushType", pushAction);
        // Types 4 to 10 all map to "action_open_library". They still differ by the request code
        // below.
        alarmIntent.setAction(getActionForType(pushAction));

        // A PendingIntent is matched on request code and action. Reusing a type therefore returns
        // the same intent with updated extras, and the alarm set later replaces the earlier one.
        return PendingIntent.getBroadcast(context, pushAction, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules an alarm that delivers the push broadcast to LocalPusheReceiver.
     */
    private static void scheduleAlarm(int pushAction, long start) {
        AlarmManager alarmMgr =    (AlarmManager)DrumPadMachineApplication.getInstance().getSystemService(Context.ALARM_SERVICE);

        if (alarmMgr != null) {
            DebugLog.debug(TAG, String.format("Start scheduling push with id=%s at %s", pushAction, AppUtils.formatTimestamp(start)));
            // RTC is not a wakeup alarm: a sleeping device gets it when it next wakes. Since
            // KitKat, set() may also deliver it inexactly.
            alarmMgr.set(AlarmManager.RTC, start, buildPendingIntent(pushAction));
        } else {
            DebugLog.error(TAG, "Can't find AlarmManager. WTF?!?!");
        }
    }


    public static void scheduleBeatschoolPush(int presetId, int lessonId) {
        if (!DrumPadMachineApplication.getInstance().getSettings().isLocalPushEnabled()) {
            DebugLog.debug(TAG, "Local pushes is disabled, skip schedule for BeatschoolPush");
            return;
        }
        SharedPreferences prefs = DrumPadMachineApplication.getPrefs();

        long beatschoolOffset = DrumPadMachineApplication.getInstance()
            .getRemoteConfig()
            .getLong("push_bs_offset");
        // push_bs_offset is added to epoch milliseconds, then the result is moved out of sleep
        // hours.
        long pushTime = System.currentTimeMillis() + beatschoolOffset;

        DebugLog.debug(TAG, String.format("Schedule beat school alert for presetId=%s & lessonId=%s at %s",
            presetId, lessonId, AppUtils.formatTimestamp(pushTime)));

        pushTime = adjustForSleepHours(pushTime);

        // Stored before the alarm is set, so restoreSchedules and showBeatSchoolPush can find the
        // lesson later.
        prefs.edit()
            .putInt("prefs_beatschool_current_preset", presetId)
            .putInt("prefs_beatschool_current_lesson", lessonId)
            .putLong("prefs_beatschool_push_time", pushTime)
            .apply();

        // Only one beat school push exists, because type 2 always reuses the same PendingIntent. A
        // new call replaces the previous alarm and its stored lesson.
        scheduleAlarm(2, pushTime);
    }

    /**
     * Any type other than 1 or 2 falls through to the library action.
     */
    private static String getActionForType(int pushType) {
        switch (pushType){
            case 2:
                return "action_open_beatschool";
            case 1:
                return "action_open_preset";
        }
        return "action_open_library";
    }
}
