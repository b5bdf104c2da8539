package com.lorrafen.process;

import android.app.Application;
import android.content.Context;

class ApplicationProcessName implements ProcessNameStrategy {

    @Override
    public String getProcessName(Context context, int pid) {
        // Ignores context and pid and always reports the calling process's own name.
        return Application.getProcessName();
    }

    @Override
    public String getName() {
        return "app";
    }

}
