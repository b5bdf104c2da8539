package com.belveren.drum.pad.machine.beat.loader;

import io.reactivex.m;
import io.reactivex.p;

/**
 * Common contract for a data source. Each implementation offers the same result through both
 * asSingle and asMaybe.
 */
public interface Loader<T> {

    p<T> asSingle();

    m<T> asMaybe();
}
