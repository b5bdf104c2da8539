/*
 * Dagger factory for SessionSettingsImpl. Each get or newInstance call builds a fresh instance
 * from the Context its provider supplies at that moment, and the factory keeps no instance of its
 * own.
 */
package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;

import javax.inject.Provider;

public final class SessionSettingsImpl_Factory implements dagger.internal.Factory {
  private final Provider<Context> arg0Provider;

  public SessionSettingsImpl_Factory(Provider<Context> arg0Provider) {  
    this.arg0Provider = arg0Provider;
  }

  @Override
  public Object get() {  
    // The raw Factory type makes get return Object.
    return newInstance();
  }

  public SessionSettingsImpl newInstance() {  
    // The provider is queried again on every call.
    return new SessionSettingsImpl(arg0Provider.get());
  }

  public static dagger.internal.Factory<SessionSettingsImpl> create(Provider<Context> arg0Provider) {  
    return new SessionSettingsImpl_Factory(arg0Provider);
  }
}
