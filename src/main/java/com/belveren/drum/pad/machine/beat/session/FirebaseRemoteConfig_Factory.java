package com.belveren.drum.pad.machine.beat.session;

import android.content.Context;

import javax.inject.Provider;

public final class FirebaseRemoteConfig_Factory implements dagger.a.b_2 {
  private final Provider<Context> arg0Provider;

  public FirebaseRemoteConfig_Factory(Provider<Context> arg0Provider) {  
    this.arg0Provider = arg0Provider;
  }

  @Override
  public Object get() {  
    // Builds a new instance on every call; nothing is cached, so each call yields a separate
    // FirebaseRemoteConfig.
    return newInstance();
  }

  public FirebaseRemoteConfig newInstance() {  
    return new FirebaseRemoteConfig(arg0Provider.get());
  }

  public static dagger.a.b_2<FirebaseRemoteConfig> create(Provider<Context> arg0Provider) {  
    return new FirebaseRemoteConfig_Factory(arg0Provider);
  }
}
