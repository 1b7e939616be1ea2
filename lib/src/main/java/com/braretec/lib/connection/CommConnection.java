/*
 * Turns a subclass's raw byte reads and writes into ASCII lines: sendLine appends a newline, and
 * receiveLine buffers incoming text until a whole line is there. connect and disconnect call open
 * and close only when the state changes. connect also empties the line buffer, so text left from
 * an earlier session is never returned.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Line framing and connection state shared by the links that move bytes themselves.
 */
abstract class CommConnection implements ICommConnection {
	/**
	 * Reused by every read, so one read takes at most 256 bytes.
	 */
	private final byte[] buffer = new byte[256];
	/** Received text not yet returned as a line */
	private final StringBuilder received = new StringBuilder();
	private boolean connected = false;

	protected abstract void open() throws IOException;

	protected abstract void close() throws IOException;

	/**
	 * @return the number of bytes read, 0 when none came within the timeout
	 */
	protected abstract int read(byte[] buffer, int timeout) throws IOException;

	protected abstract void write(byte[] data) throws IOException;

	@Override
	public void connect() throws CommConnectionException {
		if (connected)
			return;
		try {
			open();
		} catch (IOException e) {
			throw new CommConnectionException("Unable to connect to " + this, e.getMessage());
		}
		received.setLength(0);
		connected = true;
	}

	@Override
	public void disconnect() throws CommConnectionException {
		if (!connected)
			return;
		// The flag is cleared before close, so a failing close still counts the link as closed and
		// a later connect reopens it.
		connected = false;
		try {
			close();
		} catch (IOException e) {
			throw new CommConnectionException("Unable to disconnect from " + this, e.getMessage());
		}
	}

	@Override
	public void sendLine(String line) throws CommConnectionException {
		try {
			write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new CommConnectionException("Unable to send to " + this, e.getMessage());
		}
	}

	@Override
	public String receiveLine(int timeout) throws CommConnectionException {
		long deadline = System.currentTimeMillis() + timeout;
		try {
			int end;
			while ((end = received.indexOf("\n")) < 0) {
				// The time left is recomputed on each pass, so several reads share one timeout.
				// For example, with 500 ms and reads of 200 and 300 ms that bring no newline, the
				// result is null.
				int left = (int) (deadline - System.currentTimeMillis());
				if (left <= 0)
					return null;
				int count = read(buffer, left);
				received.append(new String(buffer, 0, count, StandardCharsets.US_ASCII));
			}
			// Only the first line is taken and carriage returns are dropped. So "OK\r\nP MKU\n"
			// gives OK now and keeps P MKU for the next call.
			String line = received.substring(0, end).replace("\r", "");
			received.delete(0, end + 1);
			return line;
		} catch (IOException e) {
			throw new CommConnectionException("Unable to receive from " + this, e.getMessage());
		}
	}
}
