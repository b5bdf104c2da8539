package com.lorrafen.config.adapters;

public class ConfigExtendedAdapter<T> extends ConfigAdapter<T> {

    /**
     * Gives the base adapter a null clazz.
     */
    protected ConfigExtendedAdapter() {
        super(null);
    }
}
