package com.braretec.lib.firmware;

/**
 * The device was not found or is not what an operation needs.
 */
public class DeviceFirmwareException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message; no cause is kept.
	 */
	public DeviceFirmwareException(String message) {
		super(message);
	}
}
