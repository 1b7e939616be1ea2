package com.braretec.lib.connection;

/**
 * A failure of a link or a refusal of the device.
 * The message is the raw payload: the device's answer or the I/O error's message.
 */
public class CommConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorDescription;

	/**
	 * The description comes first, but it is the payload that becomes getMessage().
	 */
	public CommConnectionException(String errorDescription, String payload) {
		super(payload);
		this.errorDescription = errorDescription;
	}

	/**
	 * @return the human readable description of the error
	 */
	public String getErrorDescription() {
		return errorDescription;
	}
}
