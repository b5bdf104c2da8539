/*
 * Wraps a possibly null value; isEmpty reports whether it is null.
 */
package com.lorrafen.rx;

public class Optional<M> {
    private final M value;

    public Optional(M value) {
        this.value = value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public M getValue() {
        return value;
    }
}
