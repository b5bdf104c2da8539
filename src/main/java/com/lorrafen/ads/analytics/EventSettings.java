/*
 * Keeps a per-event enabled flag in a named preferences file, keyed by the event's enum name; a
 * null event is ignored on write and reads as disabled, and an unset flag reads false.
 */
package com.lorrafen.ads.analytics;

import android.content.Context;

import com.lorrafen.prefs.BasePrefs;

class EventSettings extends BasePrefs {

    EventSettings(Context context) {
        super(context);
    }

    public void setEventEnabled(AdEvent event) {
        if (event == null) {
            return;
        }

        putBoolean(event.name(), true);
    }

    public boolean isEventEnabled(AdEvent event) {
        return event != null && getBoolean(event.name(), false);
    }

    @Override
    protected String prefsName() {
        return "com.lorrafen.ads.EVENTS_SETTINGS";
    }
}
