/*
 * Abstract checked-exception base that stores an int reason code alongside the usual message and
 * cause. Each constructor that takes a reason code stores it. Each deprecated constructor without
 * one calls super and then throws NotImplementedError, so only the coded forms can build an
 * instance.
 */
package com.garvidor.library.exceptions;

import kotlin.NotImplementedError;

/**
 * The base class of the library's checked exceptions carrying a reason code.
 */
public abstract class GarvidorException extends Exception {

    private static final long serialVersionUID = 8429955377313541906L;

    /**
     * Set by every constructor that completes. There is no setter, so the code is fixed once the
     * exception is built.
     */
    private int reason;

    public GarvidorException(int reasonCode, String message, Throwable cause) {
        super(message, cause);
        this.reason = reasonCode;
    }

    @Deprecated
    public GarvidorException(String message, Throwable cause) {
        super(message, cause);
        throw new NotImplementedError();
    }

    public GarvidorException(int reasonCode, String message) {
        super(message);
        this.reason = reasonCode;
    }

    @Deprecated
    public GarvidorException(String message) {
        super(message);
        throw new NotImplementedError();
    }

    public GarvidorException(int reasonCode, Throwable cause) {
        super(cause);
        this.reason = reasonCode;
    }

    @Deprecated
    public GarvidorException(Throwable cause) {
        super(cause);
        throw new NotImplementedError();
    }

    /**
     * Sets no message or cause, so getMessage returns null and toString shows message='null'.
     */
    public GarvidorException(int reasonCode) {
        this.reason = reasonCode;
    }

    @Deprecated
    public GarvidorException() {
        throw new NotImplementedError();
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public int getReasonCode() {
         return reason;
    }

    @Override
    public String toString() {
        return "GarvidorException{" +
                "message='" + getMessage() + '\'' +
                ", reason code='" + getReasonCode() + '\'' +
                '}';
    }
}
