package com.lorrafen.crosspromo.validator;

/**
 * Interface for all validators
 */
public interface Validator<T> {

    /**
     * Validate object
     *
     * @param object object to validate
     * @return is object valid or not
     */
    boolean validate(T object);

}
