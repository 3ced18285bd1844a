package com.garvidor.library.exceptions;

/**
 * An exception related to cryptographic operations.
 */
public class CryptoException extends RuntimeException {
	private static final long serialVersionUID = -796055692539868452L;

	/**
	 * Unchecked, unlike GarvidorException, so callers are not forced to catch it.
	 */
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
