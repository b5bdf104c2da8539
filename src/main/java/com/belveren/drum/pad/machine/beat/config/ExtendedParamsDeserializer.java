/*
 * Adapts ExtendedParams through the ConfigAdapter base class, registering "extended_params" as its
 * key in the constructor.
 */
package com.belveren.drum.pad.machine.beat.config;

import com.lorrafen.config.adapters.ConfigAdapter;

public class ExtendedParamsDeserializer extends ConfigAdapter<ExtendedParams> {

    public ExtendedParamsDeserializer(Class<ExtendedParams> clazz) {
        super(clazz);

        addKey("extended_params");
    }
}
