package com.lorrafen.process;

import android.content.Context;

import java.lang.reflect.Method;

class SystemProcessName implements ProcessNameStrategy {

    @Override
    public String getProcessName(Context context, int pid) throws Exception {
        // The process name the system gave this process; like ApplicationProcessName it ignores pid.
        Method currentProcessName = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName");
        return (String) currentProcessName.invoke(null);
    }

    @Override
    public String getName() {
        return "system";
    }

}
