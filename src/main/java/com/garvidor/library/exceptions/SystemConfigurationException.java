package com.garvidor.library.exceptions;

/**
 * A device setting (notifications, battery optimisation, overlay, background data) keeps the
 * library from working as configured.
 */
public class SystemConfigurationException extends GarvidorException {

    public SystemConfigurationException(int reasonCode, String message) {
        super(reasonCode, message);
    }
}
