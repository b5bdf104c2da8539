/*
 * Holds the two providers given to create and resolves them only when get() runs, so the context
 * and settings are read each time a repository is built, not when the factory is made.
 */
package com.belveren.drum.pad.machine.beat.billing2;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.session.SessionSettings;

import javax.inject.Provider;

/**
 * Dagger-style factory of BillingRepositoryImpl: each get() makes a new repository from the
 * current context and session settings; the component keeps one.
 */
public final class DependencyFactory implements Provider<BillingRepositoryImpl> {
    private final Provider<Context> contextProvider;
    private final Provider<SessionSettings> settingsProvider;

    public DependencyFactory(Provider<Context> contextProvider, Provider<SessionSettings> settingsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public BillingRepositoryImpl get() {
        // Both providers are queried on every call, and whatever they return goes straight to the
        // constructor with no check.
        return new BillingRepositoryImpl(contextProvider.get(), settingsProvider.get());
    }

    /**
     * Static entry point used in place of the constructor; it adds no behaviour of its own.
     */
    public static Provider<BillingRepositoryImpl> create(Provider<Context> contextProvider,
                                                         Provider<SessionSettings> settingsProvider) {
        return new DependencyFactory(contextProvider, settingsProvider);
    }
}
