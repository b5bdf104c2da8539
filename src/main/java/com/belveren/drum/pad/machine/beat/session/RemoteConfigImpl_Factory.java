package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;

import javax.inject.Provider;

public final class RemoteConfigImpl_Factory implements dagger.internal.Factory {
  private final Provider<Context> arg0Provider;

  public RemoteConfigImpl_Factory(Provider<Context> arg0Provider) {  
    this.arg0Provider = arg0Provider;
  }

  @Override
  public Object get() {  
    // Builds a new instance on every call; nothing is cached, so each call yields a separate
    // RemoteConfigImpl.
    return newInstance();
  }

  public RemoteConfigImpl newInstance() {  
    return new RemoteConfigImpl(arg0Provider.get());
  }

  public static dagger.internal.Factory<RemoteConfigImpl> create(Provider<Context> arg0Provider) {  
    return new RemoteConfigImpl_Factory(arg0Provider);
  }
}
