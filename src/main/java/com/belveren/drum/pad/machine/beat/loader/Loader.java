/*
 * Exposes one loaded value both as an Observable and a Maybe.
 */
package com.belveren.drum.pad.machine.beat.loader;

import io.reactivex.Maybe;
import io.reactivex.Observable;

public interface Loader<T> {

    Observable<T> asSingle();

    Maybe<T> asMaybe();
}
