package com.lorrafen.config.adapters;

import java.lang.reflect.ParameterizedType;

public class ConfigExtendedAdapter<T> extends ConfigAdapter<T> {

    /**
     * Takes clazz from the type argument a subclass gives, as in
     * {@code new ConfigExtendedAdapter<Params>() {}}.
     */
    @SuppressWarnings("unchecked")
    protected ConfigExtendedAdapter() {
        super(null);
        clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
