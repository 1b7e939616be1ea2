package com.braretec.lib.METJFlash;

/**
 * A METJ file that can not be used, or a metlet that the device did not accept.
 */
public class METJFlashException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is chained.
	 */
	public METJFlashException(String message) {
		super(message);
	}
}
