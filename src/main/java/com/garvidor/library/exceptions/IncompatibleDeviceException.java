package com.garvidor.library.exceptions;

/**
 * Raised when the device does not support the requested cryptographic features.
 */
public class IncompatibleDeviceException extends CryptoException {
	private static final long serialVersionUID = 5270815413714114654L;

	public IncompatibleDeviceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Supplies a fixed message; catching CryptoException also catches this subclass.
	 */
	public IncompatibleDeviceException(Throwable cause) {
		super("The device is not compatible with the requested cryptographic features.", cause);
	}

}
