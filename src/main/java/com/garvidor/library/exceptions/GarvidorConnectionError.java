/*
 * A GarvidorException for connection-state failures, with named reason codes 3, 4 and 6 to 9. Its
 * four constructors pass straight to the base class, and toString labels the code as status.
 */
package com.garvidor.library.exceptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An exception related to the connection state.
 */
public class GarvidorConnectionError extends GarvidorException {
    private static final long serialVersionUID = -2359396573859931710L;

    /**
     * 5 is not among these codes. The constructors check nothing, so any int can still be passed.
     */
    public static final int BACKEND_NOT_AVAILABLE = 3;
    public static final int INTERNET_NOT_AVAILABLE = 4;
    public static final int SERVICE_STOPPED = 6;
    public static final int SERVICE_STOPPED_AS_REQUESTED = 7;
    public static final int CONNECTION_PARAMETERS_LOAD_FAILED = 8;
    public static final int CONNECTION_TIMEOUT = 9;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionErrorCodes {

    }

    public GarvidorConnectionError(int reasonCode, String message) {
        super(reasonCode, message);
    }

    public GarvidorConnectionError(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }

    public GarvidorConnectionError(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }

    public GarvidorConnectionError(int reasonCode) {
        super(reasonCode);
    }

    @Override
    public int getReasonCode() {
        return super.getReasonCode();
    }

    @Override
    public String toString() {
        // Labels the reason code "status", while the sibling exception classes print "reason
        // code".
        return "GarvidorConnectionError{" +
                "message='" + getMessage() + '\'' +
                ", status='" + getReasonCode() + '\'' +
                '}';
    }
}
