package com.braretec.lib.METJFlash;

/**
 * Receives the events of a flash process.
 */
public interface UserInterface {

	/**
	 * Called before the bootloader is started. initializedBootloader is called once it has
	 * answered.
	 */
	void initializingBootloader();

	void initializedBootloader();

	/**
	 * @param current the number of the metlet about to be sent, from 1
	 * @param max the number of metlets to send
	 * @return true to stop flashing now
	 */
	boolean sendingMetlet(int current, int max);

	/**
	 * Called after a failed try that will be repeated, before the input is flushed.
	 */
	void retryingMetlet();

	void flushingRecvBuffer();

	void flushedRecvBuffer();
}
