package com.braretec.lib;

import com.braretec.lib.connection.ICommConnection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

/**
 * A link to a device played by a function: each line sent gives the lines it answers, or none.
 */
class ScriptedConnection implements ICommConnection {
	final List<String> sent = new ArrayList<>();
	final List<Integer> baudrates = new ArrayList<>();
	private final Deque<String> received = new ArrayDeque<>();
	private final Function<String, List<String>> device;

	ScriptedConnection(Function<String, List<String>> device) {
		this.device = device;
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void setBaudrate(int baudrate) {
		baudrates.add(baudrate);
	}

	@Override
	public void sendLine(String line) {
		sent.add(line);
		// Answers are queued when the line is sent. Several answers to one line are read in order,
		// one per receiveLine, and unread ones stay for later reads.
		received.addAll(device.apply(line));
	}

	@Override
	public String receiveLine(int timeout) {
		// The timeout is ignored: an empty queue gives null at once, as a device silent for the
		// whole timeout would.
		return received.poll();
	}
}
