package com.lorrafen.process;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class CmdlineProcessName implements ProcessNameStrategy {

    @Override
    public String getProcessName(Context context, int pid) throws Exception {
        // Opening throws if /proc/<pid>/cmdline is missing or unreadable, and that exception
        // reaches the caller.
        BufferedReader cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline")));
        String processName;
        try {
            StringBuilder sb = new StringBuilder();
            int c;
            // cmdline is NUL-separated, the process name ends at the first NUL
            while ((c = cmdlineReader.read()) > 0) {
                sb.append((char) c);
            }
            // An empty file gives an empty string, not null.
            processName = sb.toString();
        } catch (Throwable t) {
            // The reader is closed on failure too, and a close error never hides the original
            // throwable.
            try {
                cmdlineReader.close();
            } catch (Throwable ignore) {
            }
            throw t;
        }
        cmdlineReader.close();
        return processName;
    }

    @Override
    public String getName() {
        return "cmd";
    }

}
