package com.lorrafen.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorrafen.lifecycle.activity.ActivityTracker;
import com.lorrafen.lifecycle.logging.LifecycleLog;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionTracker;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Process-wide view of the app's lifecycle: activity and fragment events, app visibility and
 * sessions (see {@link Session} for the session codes). Set going once by the SDK start-up.
 */
public class LifecycleManager {

    // Activity events, as the first value of the (code, activity) pairs
    public static final int ACTIVITY_CREATED = 100;
    public static final int ACTIVITY_STARTED = 101;
    public static final int ACTIVITY_RESUMED = 102;
    public static final int ACTIVITY_PAUSED = 200;
    public static final int ACTIVITY_STOPPED = 201;
    public static final int ACTIVITY_DESTROYED = 202;

    // Fragment events, as the first value of the (code, fragment) pairs
    public static final int FRAGMENT_CREATED = 103;
    public static final int FRAGMENT_STARTED = 104;
    public static final int FRAGMENT_RESUMED = 105;
    public static final int FRAGMENT_PAUSED = 203;
    public static final int FRAGMENT_STOPPED = 204;
    public static final int FRAGMENT_DESTROYED = 205;

    // App visibility
    public static final int APP_BACKGROUND = 100;
    public static final int APP_FOREGROUND = 101;

    private static volatile LifecycleManager instance;

    private final ActivityTracker activityTracker = new ActivityTracker();
    private final SessionTracker sessionTracker;
    private final BehaviorSubject<Integer> appStates = BehaviorSubject.createDefault(APP_BACKGROUND);
    private int startedActivities;

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (LifecycleManager.class) {
                if (instance == null) {
                    instance = new LifecycleManager((Application) context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Throws NullPointerException until initialize has been called once.
     */
    public static LifecycleManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("LifecycleManager is not initialized");
        }
        return instance;
    }

    private LifecycleManager(Application application) {
        sessionTracker = new SessionTracker(application);
        application.registerActivityLifecycleCallbacks(activityTracker);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                onStarted();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                onStopped(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
        LifecycleLog.log("Lifecycle module is initialized");
    }

    private synchronized void onStarted() {
        startedActivities++;
        setAppState(APP_FOREGROUND);
    }

    /**
     * A stop during a configuration change is followed by the new instance's start, so it does
     * not send the app to the background.
     */
    private synchronized void onStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            setAppState(APP_BACKGROUND);
        }
    }

    private void setAppState(int state) {
        if (appStates.getValue() != state) {
            LifecycleLog.log("App state %d", state);
            appStates.onNext(state);
            sessionTracker.onAppStateChanged(state);
        }
    }

    /**
     * The current session first, then each new session (created in state Session.STARTED).
     */
    public static Observable<Session> observeCurrentSessions() {
        return getInstance().sessionTracker.observeSessions();
    }

    public static SessionTracker getSessionTracker() {
        return getInstance().sessionTracker;
    }

    /**
     * APP_BACKGROUND (100) or APP_FOREGROUND (101): the current value first, then each change.
     */
    public static Observable<Integer> observeCurrentVisibility() {
        return getInstance().appStates;
    }

    public static ActivityTracker getActivityTracker() {
        return getInstance().activityTracker;
    }

    /**
     * Every activity event from now on as (ACTIVITY_* code, activity).
     */
    public static Observable<Pair<Integer, Activity>> observeActivities() {
        return getActivityTracker().asObservable();
    }

    /**
     * The current activity first when its last code is one of the given ACTIVITY_* codes, then
     * activities as they reach one of them.
     */
    public static Observable<Activity> observeActivities(int... states) {
        return observeActivities()
                .filter(event -> contains(states, event.first))
                .map(event -> event.second)
                .startWith(Maybe.fromCallable(() -> getActivityTracker().findActivity(states)).toObservable());
    }

    /**
     * Fragment events of the activity's fragments (nested ones included) as (FRAGMENT_* code,
     * fragment), for as long as the subscription lasts.
     */
    public static Observable<Pair<Integer, Fragment>> observeCurrentFragments(FragmentActivity activity) {
        return Observable.create(emitter -> {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final FragmentManager.FragmentLifecycleCallbacks callbacks = new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle savedInstanceState) {
                    emitter.onNext(new Pair<>(FRAGMENT_CREATED, f));
                }

                @Override
                public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    emitter.onNext(new Pair<>(FRAGMENT_STARTED, f));
                }

                @Override
                public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    emitter.onNext(new Pair<>(FRAGMENT_RESUMED, f));
                }

                @Override
                public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    emitter.onNext(new Pair<>(FRAGMENT_PAUSED, f));
                }

                @Override
                public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    emitter.onNext(new Pair<>(FRAGMENT_STOPPED, f));
                }

                @Override
                public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                    emitter.onNext(new Pair<>(FRAGMENT_DESTROYED, f));
                }
            };
            fragmentManager.registerFragmentLifecycleCallbacks(callbacks, true);
            emitter.setCancellable(() -> fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks));
        });
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
