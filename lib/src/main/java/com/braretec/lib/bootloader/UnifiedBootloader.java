package com.braretec.lib.bootloader;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;
import com.braretec.lib.firmware.DeviceInfo;

/**
 * The unified bootloader of a device, of any type.
 */
public class UnifiedBootloader extends DeviceFirmware {
	/** Milliseconds to wait for a device to be reset by hand */
	private static final int RESET_TIMEOUT = 60000;
	/**
	 * Milliseconds to pause between P polls. Each poll also waits up to ANSWER_TIMEOUT for an
	 * answer.
	 */
	private static final int RESET_POLL_INTERVAL = 250;

	private final String type;

	public UnifiedBootloader(ICommConnection connection) {
		this(connection, null);
	}

	/**
	 * @param type the bootloader type required, or null for any
	 */
	protected UnifiedBootloader(ICommConnection connection, String type) {
		super(connection);
		this.type = type;
	}

	/**
	 * Connect, start the bootloader if the device runs its firmware, and check the bootloader.
	 * @param firmwareBaudrate the rate to find the device at first
	 * @param bootloaderBaudrate the rate the bootloader talks at
	 */
	public void initialize(int firmwareBaudrate, int bootloaderBaudrate) throws CommConnectionException, DeviceFirmwareException {
		// The device is first looked for at the firmware rate only.
		guessBaudrate(new int[] { firmwareBaudrate });
		// B is sent at the firmware rate, and only to a device that runs its firmware. A device
		// already in its bootloader skips it.
		if (getInfo().state == DeviceInfo.State.FIRMWARE)
			command("B");
		// The rate is switched after B because the bootloader talks at its own rate.
		connection.setBaudrate(bootloaderBaudrate);
		checkType(command("P"));
	}

	/**
	 * Connect and wait for the bootloader to answer after the device has been reset by hand.
	 * @param bootloaderBaudrate the rate the bootloader talks at
	 */
	public void initializeAfterReset(int bootloaderBaudrate) throws CommConnectionException, DeviceFirmwareException, InterruptedException {
		connection.connect();
		connection.setBaudrate(bootloaderBaudrate);
		long deadline = System.currentTimeMillis() + RESET_TIMEOUT;
		// The deadline is checked only before each poll, so the wait can run past 60 s by up to
		// one answer timeout plus one poll interval.
		while (System.currentTimeMillis() < deadline) {
			connection.sendLine("P");
			String answer = connection.receiveLine(ANSWER_TIMEOUT);
			// Any other line, or no line, is ignored and P is sent again.
			if (answer != null && answer.startsWith("P ")) {
				checkType(answer);
				return;
			}
			Thread.sleep(RESET_POLL_INTERVAL);
		}
		throw new DeviceFirmwareException("The bootloader did not answer within " + RESET_TIMEOUT / 1000 + " seconds of waiting for the device's reset.");
	}

	private void checkType(String answer) throws DeviceFirmwareException {
		// The type is the text after the first space: "P MKU" gives "MKU". Without a space,
		// indexOf returns -1 and the whole answer is taken.
		String answered = answer.substring(answer.indexOf(' ') + 1);
		if (type != null && !type.equals(answered))
			throw new DeviceFirmwareException("The device's bootloader is of type " + answered + ", not " + type + ".");
	}

	/**
	 * @param name the hardware name, at most 16 characters
	 */
	public void setHardwareName(String name) throws CommConnectionException {
		// The limit counts characters, not bytes.
		if (name.length() > 16)
			throw new IllegalArgumentException("The hardware name must have at most 16 characters.");
		command("HN " + name);
	}

	/**
	 * @param revision the hardware revision, 4 decimal digits (HHLL)
	 */
	public void setHardwareRevision(String revision) throws CommConnectionException {
		// matches tests the whole string, so exactly 4 ASCII digits are needed, e.g. "0102".
		if (!revision.matches("[0-9]{4}"))
			throw new IllegalArgumentException("The hardware revision must be 4 decimal digits.");
		command("HR " + revision);
	}
}
