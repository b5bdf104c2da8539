/*
 * Supplies the app-wide objects the component cannot build by constructor alone: the application
 * context, a Gson, a Retrofit client and its DownloadService. Four bind methods also hand an
 * implementation back as its interface. No method caches, so each call to provideGson or
 * provideRetrofit builds a new object; sharing comes only from the DoubleCheck wrappers in
 * AppComponentImpl.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.analytics.TaskExecutor;
import com.belveren.drum.pad.machine.beat.analytics.TaskRunner;
import com.belveren.drum.pad.machine.beat.download.DownloadService;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepository;
import com.belveren.drum.pad.machine.beat.billing2.BillingRepositoryImpl;
import com.belveren.drum.pad.machine.beat.session.RemoteConfig;
import com.belveren.drum.pad.machine.beat.session.RemoteConfigImpl;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.session.SessionSettingsImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.inject.Singleton;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppModule {

    public AppModule(){}

    public Context provideContext(){
        return DrumPadMachineApplication.getInstance();
    }

    public Gson provideGson(){
        return new GsonBuilder().create();
    }

    /**
     * Reads the base URL from a string resource through context, so context must not be null. The
     * client converts bodies with GsonConverterFactory's own default Gson, not the one from
     * provideGson.
     */
    public Retrofit provideRetrofit(final Context context){
                return new Retrofit.Builder()
                        .baseUrl(context.getString(R.string.EB_BASE_URL))
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
    }

    /**
     * Retrofit builds a DownloadService implementation backed by the given client's base URL and
     * converter.
     */
    public DownloadService provideApiService(final Retrofit retrofit){
        return retrofit.create(DownloadService.class);
    }

    /**
     * Returns its argument unchanged, exposing the implementation as its interface; the same holds
     * for the three bind methods below.
     */
    @Singleton
    public RemoteConfig bindImageLoader(RemoteConfigImpl impl) {
        return impl;
    }

    @Singleton
    public SessionSettings bindConnectivityHelper(SessionSettingsImpl impl) {
        return impl;
    }

    @Singleton
    public BillingRepository bindSettingsRepository(BillingRepositoryImpl impl) {
        return impl;
    }

    @Singleton
    public TaskRunner bindFileHelper(TaskExecutor impl) {
        return impl;
    }
}
