package com.lorrafen.lifecycle.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.lifecycle.logging.LifecycleLog;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Turns app foreground and background changes into sessions. A return to the foreground more than
 * SESSION_TIMEOUT_MS after going to the background, or the first one in a process, starts a new
 * session; an earlier return resumes the current one. Session numbers are kept in prefs, so they
 * go on counting across launches.
 */
public class SessionTracker {

    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    private static final String PREFS_NAME = "com.lorrafen.lifecycle.SESSIONS";
    private static final String SESSION_NUMBER_KEY = "session_number";

    private final SharedPreferences prefs;
    private final BehaviorSubject<Session> sessions;
    /**
     * elapsedRealtime of the last move to the background; -1 until a session has started in this
     * process.
     */
    private long backgroundSince = -1;

    public SessionTracker(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Until the app comes to the foreground the last known session stands finished: observers
        // that start before it see no close of a session they never saw open.
        sessions = BehaviorSubject.createDefault(
                new Session(prefs.getInt(SESSION_NUMBER_KEY, 0), Session.FINISHED));
    }

    /**
     * The current session first, then each new one.
     */
    public Observable<Session> observeSessions() {
        return sessions;
    }

    public Session getSession() {
        return sessions.getValue();
    }

    public boolean isActive() {
        return getSession().isActive();
    }

    /**
     * @param appState LifecycleManager.APP_FOREGROUND or APP_BACKGROUND
     */
    public synchronized void onAppStateChanged(int appState) {
        final Session session = getSession();
        final long now = SystemClock.elapsedRealtime();
        if (appState == LifecycleManager.APP_BACKGROUND) {
            if (session.isActive()) {
                backgroundSince = now;
                session.setState(Session.CLOSED);
            }
        } else if (appState == LifecycleManager.APP_FOREGROUND && !session.isActive()) {
            if (backgroundSince < 0 || now - backgroundSince > SESSION_TIMEOUT_MS) {
                final int number = session.getSessionNumber() + 1;
                prefs.edit().putInt(SESSION_NUMBER_KEY, number).apply();
                session.setState(Session.FINISHED);
                final Session next = new Session(number, Session.STARTED);
                LifecycleLog.log("New session %d", number);
                sessions.onNext(next);
            } else {
                session.setState(Session.RESUMED);
            }
        }
    }
}
