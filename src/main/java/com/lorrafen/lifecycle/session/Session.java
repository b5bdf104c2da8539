package com.lorrafen.lifecycle.session;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * One app session with its number (counted over all launches) and its state. The state moves
 * STARTED (101) → CLOSED (102) when the app goes to the background → RESUMED (103) when it returns
 * before the session timeout, and ends with FINISHED (104) when the next session replaces it.
 */
public class Session {

    public static final int STARTED = 101;
    public static final int CLOSED = 102;
    public static final int RESUMED = 103;
    public static final int FINISHED = 104;

    private final int sessionNumber;
    private final BehaviorSubject<Integer> states;

    Session(int sessionNumber, int state) {
        this.sessionNumber = sessionNumber;
        this.states = BehaviorSubject.createDefault(state);
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public int getState() {
        return states.getValue();
    }

    /**
     * The current state first, then every change; completes after FINISHED.
     */
    public Observable<Integer> observeState() {
        return states;
    }

    /**
     * True while the app is in the foreground within this session.
     */
    public boolean isActive() {
        final int state = getState();
        return state == STARTED || state == RESUMED;
    }

    void setState(int state) {
        states.onNext(state);
        if (state == FINISHED) {
            states.onComplete();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Session{number=" + sessionNumber + ", state=" + getState() + '}';
    }
}
