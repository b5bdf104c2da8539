package com.lorrafen.process;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class ProcessNameStrategies {

    public static List<ProcessNameStrategy> getStrategies() {
        List<ProcessNameStrategy> list = new ArrayList<>();
        // The order of the list is the order of preference. Application.getProcessName exists only
        // from API 28 (P), so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(new ApplicationProcessName());
        }
        list.add(new SystemProcessName());
        list.add(new CmdlineProcessName());
        list.add(new ActivityManagerProcessName());
        return list;
    }

}
