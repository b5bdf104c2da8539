package com.lorrafen.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class IdleMessagePoster {

    private IdleMessagePoster() {
    }

    /**
     * Posts an empty message to the looper, so a looper waiting for its next message wakes up and
     * runs its idle handlers (for example after a dialog was dismissed).
     */
    public static void postIdlePing(Looper looper) {
        if (looper == null) {
            return;
        }
        final Handler handler = new Handler(looper);
        handler.sendMessage(Message.obtain(handler));
    }
}
