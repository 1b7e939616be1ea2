package com.braretec.lib.bootloader;

import com.braretec.lib.connection.ICommConnection;

/**
 * The unified bootloader of MKU type.
 */
public class MKUBootloader extends UnifiedBootloader {

	/**
	 * Initialization fails unless the bootloader reports the type MKU.
	 */
	public MKUBootloader(ICommConnection connection) {
		super(connection, "MKU");
	}
}
