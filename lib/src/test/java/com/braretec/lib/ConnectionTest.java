/*
 * Tests the connection layer in three ways: baudrate guessing against a silent scripted link, a
 * tunnel request the MPS master refuses, and both UDP discoveries. The last two run against one
 * stub device that all tests share.
 */
package com.braretec.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.EthernetDevice;
import com.braretec.lib.connection.MpsTunnelConnection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UdpConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Device;

class ConnectionTest {
	private static Device device;

	@BeforeAll
	static void startDevice() throws Exception {
		device = new Device(0, "MKU", false, List.of("5"));
	}

	@AfterAll
	static void stopDevice() throws Exception {
		device.close();
	}

	@Test
	void guessingFailsWhenNoBaudrateIsAnswered() {
		// The scripted link answers no line, so every baudrate times out.
		ScriptedConnection silent = new ScriptedConnection(line -> List.of());
		DeviceFirmwareException e = assertThrows(DeviceFirmwareException.class, () -> new DeviceFirmware(silent).guessBaudrate(new int[] { 9600, 230400 }));
		// The hints come first and the standard list follows with duplicates dropped. That gives
		// 9600, 230400, 115200, 57600, 38400, 19200; the standard 9600 is left out because it was
		// already tried.
		assertEquals(List.of(9600, 230400, 115200, 57600, 38400, 19200), silent.baudrates);
		assertEquals(6, silent.sent.size());
		assertEquals("The device did not answer at any of the baudrates [9600, 230400, 115200, 57600, 38400, 19200].", e.getMessage());
	}

	@Test
	void tunnelToUnknownSlaveIsRefused() {
		MpsTunnelConnection tunnel = new MpsTunnelConnection(new TcpConnection("127.0.0.1", device.getPort()), "9");
		CommConnectionException e = assertThrows(CommConnectionException.class, tunnel::connect);
		// MpsTunnelConnection.connect passes the master's raw answer through as the exception's
		// message.
		assertEquals("ERR unknown EID 9", e.getMessage());
	}

	@Test
	void bothDiscoveriesFindTheDevice() throws Exception {
		List<EthernetDevice> braretec = UdpConnection.getBraretecEthernetDevices(500);
		assertEquals(1, braretec.size());
		assertEquals("127.0.0.1", braretec.get(0).getIPAddress());
		assertEquals("Demo Device", braretec.get(0).getDeviceName());
		List<EthernetDevice> lantronix = UdpConnection.getLantronixEthernetDevices(500);
		assertEquals(1, lantronix.size());
		assertEquals("127.0.0.1", lantronix.get(0).getIPAddress());
		// Lantronix answers carry no name, so the device name stays null.
		assertNull(lantronix.get(0).getDeviceName());
	}
}
