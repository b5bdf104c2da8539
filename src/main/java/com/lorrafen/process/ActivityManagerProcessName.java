package com.lorrafen.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

class ActivityManagerProcessName implements ProcessNameStrategy {

    @Override
    public String getProcessName(Context context, int pid) {
        // getSystemService can return null; a null result here means the name is unknown, not an
        // error.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        String processName = null;
        // The first entry with a matching pid wins; null is returned when none matches.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (pid == process.pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    @Override
    public String getName() {
        return "activity";
    }

}
