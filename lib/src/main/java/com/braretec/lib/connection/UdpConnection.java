package com.braretec.lib.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds devices on the network by UDP datagrams sent to the address in the system property
 * <code>braretec.discovery.address</code> (default: the broadcast address).
 */
public class UdpConnection {
	private static final int BRARETEC_PORT = 30303;
	private static final byte[] BRARETEC_QUERY = "BRARETEC?".getBytes(StandardCharsets.US_ASCII);
	private static final String BRARETEC_ANSWER = "BRARETEC ";
	private static final int LANTRONIX_PORT = 30718;
	private static final byte[] LANTRONIX_QUERY = { 0, 0, 0, (byte) 0xF6 };
	private static final byte[] LANTRONIX_ANSWER = { 0, 0, 0, (byte) 0xF7 };

	/**
	 * @param timeout milliseconds to wait for answers
	 * @return the brareTec devices that answered, with their names
	 */
	public static List<EthernetDevice> getBraretecEthernetDevices(int timeout) throws IOException {
		List<EthernetDevice> devices = new LinkedList<>();
		for (DatagramPacket answer : query(BRARETEC_QUERY, BRARETEC_PORT, timeout)) {
			// Only getLength bytes are decoded, because the receive buffer holds 512.
			String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
			if (text.startsWith(BRARETEC_ANSWER))
				devices.add(device(answer, text.substring(BRARETEC_ANSWER.length()).trim()));
		}
		return devices;
	}

	/**
	 * @param timeout milliseconds to wait for answers
	 * @return the Lantronix modules that answered; they give no name
	 */
	public static List<EthernetDevice> getLantronixEthernetDevices(int timeout) throws IOException {
		List<EthernetDevice> devices = new LinkedList<>();
		for (DatagramPacket answer : query(LANTRONIX_QUERY, LANTRONIX_PORT, timeout))
			if (answer.getLength() >= 4 && Arrays.equals(Arrays.copyOf(answer.getData(), 4), LANTRONIX_ANSWER))
				devices.add(device(answer, null));
		return devices;
	}

	private static EthernetDevice device(DatagramPacket answer, String name) {
		EthernetDevice device = new EthernetDevice();
		device.setIPAddress(answer.getAddress().getHostAddress());
		device.setDeviceName(name);
		return device;
	}

	/**
	 * Send the query and collect every answer that comes within the timeout.
	 */
	private static List<DatagramPacket> query(byte[] query, int port, int timeout) throws IOException {
		List<DatagramPacket> answers = new LinkedList<>();
		// The property is read on every query, so a change takes effect at the next discovery.
		InetAddress address = InetAddress.getByName(System.getProperty("braretec.discovery.address", "255.255.255.255"));
		try (DatagramSocket socket = new DatagramSocket()) {
			// Needed to send to a broadcast address such as the default 255.255.255.255.
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(query, query.length, address, port));
			long deadline = System.currentTimeMillis() + timeout;
			int left;
			// The time left is recomputed after each answer, so collecting ends at the deadline
			// rather than one timeout after the last answer. With a timeout of 0 or less the query
			// is sent but nothing is collected.
			while ((left = (int) (deadline - System.currentTimeMillis())) > 0) {
				// Each answer gets its own buffer because the packets are kept in the list.
				// Reusing one buffer would overwrite earlier answers. Longer datagrams are cut to
				// 512 bytes.
				DatagramPacket answer = new DatagramPacket(new byte[512], 512);
				socket.setSoTimeout(left);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				answers.add(answer);
			}
		}
		return answers;
	}
}
