/*
 * A GarvidorException for configuration problems with two named reason codes. Its constructors
 * forward to the base class, and the getReasonCode override only calls super.
 */
package com.garvidor.library.exceptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An exception related to library configuration
 */
public class LibraryConfigurationException extends GarvidorException {
    private static final long serialVersionUID = -4017149539050219937L;

    /**
     * INVALID_CONFIGURATION has the value 1, as do LibraryStateException.INVALID_STATE and
     * GarvidorApiException.API_ERROR_UNKNOWN, so compare codes only after checking the exception
     * class.
     */
    public static final int INVALID_USER_CREDENTIALS = 4043;
    public static final int INVALID_CONFIGURATION = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LibraryConfigurationErrorCodes {
    }

    /**
     * No constructor checks that the code is one of these two constants; any int is stored.
     */
    public LibraryConfigurationException(int reasonCode, String message) {
        super(reasonCode, message);
    }

    public LibraryConfigurationException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }

    public LibraryConfigurationException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }

    public LibraryConfigurationException(int reasonCode) {
        super(reasonCode);
    }

    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        // Prints the message and the code but not the cause. The cause-only constructor leaves the
        // message as the cause's toString.
        return "LibraryConfigurationException{" +
                "message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }
}
