/*
 * A GarvidorException for invalid library state, with a single named code. It adds no fields; its
 * constructors and getReasonCode only forward to the base class, and toString adds the class name.
 */
package com.garvidor.library.exceptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An exception related to library state.
 */
public class LibraryStateException extends GarvidorException {
    private static final long serialVersionUID = -1954055239415603150L;

    /**
     * Only the exception class tells this apart from other codes equal to 1, such as
     * API_ERROR_UNKNOWN.
     */
    public static final int INVALID_STATE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LibraryStateErrorCodes {

    }

    /**
     * The constructors accept any int; nothing limits the code to INVALID_STATE.
     */
    public LibraryStateException(int reasonCode, String message) {
        super(reasonCode, message);
    }

    public LibraryStateException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }

    public LibraryStateException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }

    public LibraryStateException(int reasonCode) {
        super(reasonCode);
    }

    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        return "LibraryStateException{" +
                "message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }
}
