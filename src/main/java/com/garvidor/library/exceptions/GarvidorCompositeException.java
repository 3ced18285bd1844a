package com.garvidor.library.exceptions;

import java.util.List;

/**
 * A wrapper exception for a list of {@link Throwable} errors.
 */
public class GarvidorCompositeException extends Exception {

    private static final long serialVersionUID = 8574463240939330276L;

    private List<Throwable> errors;

    /**
     * The list is stored by reference, not copied, so later changes by the caller show through
     * getErrors.
     */
    public GarvidorCompositeException(List<Throwable> throwableList) {
        this.errors = throwableList;
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
