package com.braretec.lib.connection;

/**
 * A line based link to a device: every command and every answer is one ASCII line.
 */
public interface ICommConnection {

	/**
	 * Open the link; does nothing when it is open already.
	 */
	void connect() throws CommConnectionException;

	/**
	 * Close the link; does nothing when it is closed already.
	 */
	void disconnect() throws CommConnectionException;

	/**
	 * Set the link's baudrate; links without one ignore it.
	 */
	void setBaudrate(int baudrate) throws CommConnectionException;

	/**
	 * Send one line; the line end is added here.
	 */
	void sendLine(String line) throws CommConnectionException;

	/**
	 * Receive one line without its line end.
	 * @param timeout milliseconds to wait for it
	 * @return the line or null if none came in time
	 */
	String receiveLine(int timeout) throws CommConnectionException;
}
