package io.files;

/**
 * A crypted project file could not be read.
 */
public class RvCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public RvCryptoException(String message) {
		super(message);
	}
}
