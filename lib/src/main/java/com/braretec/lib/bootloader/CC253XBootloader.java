package com.braretec.lib.bootloader;

import com.braretec.lib.connection.ICommConnection;

/**
 * The unified bootloader of CC253X type.
 */
public class CC253XBootloader extends UnifiedBootloader {

	/**
	 * Initialization fails unless the bootloader reports the type CC253X.
	 */
	public CC253XBootloader(ICommConnection connection) {
		super(connection, "CC253X");
	}
}
