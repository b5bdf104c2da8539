/*
 * Receives the current session each time the session changes.
 */
package com.lorrafen.crosspromo;

import com.lorrafen.lifecycle.session.Session;

public interface SessionListener {

    void onSessionChanged(Session sessionInfo);

}
