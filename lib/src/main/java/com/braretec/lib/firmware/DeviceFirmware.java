package com.braretec.lib.firmware;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device reached through a connection, running its firmware or its bootloader.
 */
public class DeviceFirmware {
	private static final Logger logger = LoggerFactory.getLogger(DeviceFirmware.class);

	/** Tried after the hints */
	private static final int[] STANDARD_BAUDRATES = { 115200, 57600, 38400, 19200, 9600 };
	protected static final int ANSWER_TIMEOUT = 500;

	protected final ICommConnection connection;

	public DeviceFirmware(ICommConnection connection) {
		this.connection = connection;
	}

	/**
	 * Connect and find the baudrate at which the device answers.
	 */
	public void guessBaudrate() throws CommConnectionException, DeviceFirmwareException {
		guessBaudrate(new int[0]);
	}

	/**
	 * Connect and find the baudrate at which the device answers.
	 * @param hints baudrates to try before the standard ones
	 */
	public void guessBaudrate(int[] hints) throws CommConnectionException, DeviceFirmwareException {
		// The link is opened once; only the baudrate changes between tries.
		connection.connect();
		// Hints come first, non-positive rates are dropped, and duplicates keep their first place.
		// Hints {9600, 230400} give 9600, 230400, 115200, 57600, 38400, 19200.
		int[] baudrates = IntStream.concat(Arrays.stream(hints), Arrays.stream(STANDARD_BAUDRATES)).filter(rate -> rate > 0).distinct().toArray();
		for (int baudrate : baudrates) {
			connection.setBaudrate(baudrate);
			connection.sendLine("I");
			String answer = connection.receiveLine(ANSWER_TIMEOUT);
			// Any "I " answer counts, whether from firmware or bootloader.
			if (answer != null && answer.startsWith("I ")) {
				logger.debug("device answers at {}", baudrate);
				// The connection is left at the baudrate that answered.
				return;
			}
		}
		throw new DeviceFirmwareException("The device did not answer at any of the baudrates " + Arrays.toString(baudrates) + ".");
	}

	/**
	 * Ask the device what it is.
	 * @return the device's information or null if its answer is none
	 */
	public DeviceInfo getInfo() throws CommConnectionException {
		// command throws on silence or ERR, so null below means only a malformed answer.
		String answer = command("I");
		if (!answer.startsWith("I "))
			return null;
		// A limit of -1 keeps trailing empty fields, so an unset serial number still gives six
		// fields. "I BOOTLOADER;;;DEMO;0100;1" gives BOOTLOADER, "", "", DEMO, 0100, 1.
		String[] fields = answer.substring(2).split(";", -1);
		if (fields.length != 6)
			return null;
		for (int i = 0; i < fields.length; i++)
			if (fields[i].isEmpty())
				fields[i] = null;
		DeviceInfo info = new DeviceInfo();
		// valueOf throws for a state other than FIRMWARE or BOOTLOADER, and for an empty state
		// field, now null.
		info.state = DeviceInfo.State.valueOf(fields[0]);
		info.firmwareName = fields[1];
		info.firmwareRevision = fields[2];
		info.hardwareName = fields[3];
		info.hardwareRevision = fields[4];
		info.serialNumber = fields[5];
		return info;
	}

	/**
	 * Send a command and take its answer.
	 * @return the answer, never an error
	 * @throws CommConnectionException when the device gives no answer or refuses the command
	 */
	protected String command(String line) throws CommConnectionException {
		connection.sendLine(line);
		// One line is read per command; null means none came within 500 ms.
		String answer = connection.receiveLine(ANSWER_TIMEOUT);
		if (answer == null)
			throw new CommConnectionException("The device did not answer the command '" + line + "'.", "");
		// Any answer beginning with ERR is a refusal and is passed on as the exception's second
		// argument.
		if (answer.startsWith("ERR"))
			throw new CommConnectionException("The device refused the command '" + line + "'.", answer);
		return answer;
	}
}
