package com.braretec.lib.connection;

/**
 * A device found on the network.
 */
public class EthernetDevice {
	/**
	 * Both fields start as null, and nothing checks the address format.
	 */
	private String ipAddress;
	private String deviceName;

	public String getIPAddress() {
		return ipAddress;
	}

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the name the device gave, or null if it gave none
	 */
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
