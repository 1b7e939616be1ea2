package com.braretec.lib.firmware;

/**
 * What a device tells of itself; a field is null when the device has it not set.
 */
public class DeviceInfo {

	/** What runs on the device. */
	public enum State { FIRMWARE, BOOTLOADER }

	public State state;
	public String firmwareName;
	public String firmwareRevision;
	public String hardwareName;
	public String hardwareRevision;
	public String serialNumber;
}
