package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a brareTec device with its firmware and its bootloader, and for the MPS slaves
 * behind it. It serves the line protocol on a TCP port of 127.0.0.1, answers both discovery
 * datagrams on 127.0.0.1, and a line <code>reset</code> on its standard input puts it into its
 * bootloader, as a power cycle would.
 * <p>
 * <code>java stubs.Device [--port N] [--type MKU|CC253X] [--blank] [EID...]</code>: --blank starts
 * it in its bootloader with no firmware; each EID is an MPS slave.
 */
public class Device implements Closeable {
	private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
	private static final String NAME = "Demo Device";
	private static final byte[] BRARETEC_QUERY = "BRARETEC?".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] LANTRONIX_QUERY = { 0, 0, 0, (byte) 0xF6 };
	private static final byte[] LANTRONIX_ANSWER = { 0, 0, 0, (byte) 0xF7 };

	/** The state of one simulated device: the master or a slave. */
	static class Unit {
		volatile boolean bootloader;
		final String bootloaderType;
		final String serialNumber;
		String hardwareName = "DEMO";
		String hardwareRevision = "0100";
		String firmwareName = "Demo";
		String firmwareRevision = "0100";
		int imageSize = 0;

		Unit(String bootloaderType, String serialNumber, boolean blank) {
			this.bootloaderType = bootloaderType;
			this.serialNumber = serialNumber;
			if (blank) {
				bootloader = true;
				firmwareName = firmwareRevision = null;
			}
		}

		private static String text(String value) {
			return value == null ? "" : value;
		}

		synchronized String answer(String line) {
			String[] commandArgument = line.split(" ", 2);
			String argument = commandArgument.length > 1 ? commandArgument[1] : "";
			switch (commandArgument[0]) {
			case "I":
				return "I " + (bootloader ? "BOOTLOADER;;" : "FIRMWARE;" + text(firmwareName) + ";" + text(firmwareRevision))
						+ ";" + text(hardwareName) + ";" + text(hardwareRevision) + ";" + serialNumber;
			case "B":
				bootloader = true;
				return "OK";
			}
			if (!bootloader)
				return "ERR unknown command in firmware: " + line;
			switch (commandArgument[0]) {
			case "P":
				return "P " + bootloaderType;
			case "HN":
				hardwareName = argument;
				return "OK";
			case "HR":
				hardwareRevision = argument;
				return "OK";
			case "N":
				return argument.equals(hardwareName) ? "OK" : "ERR hardware name is " + hardwareName;
			case "R":
				return hardwareRevision.compareTo(argument) >= 0 ? "OK" : "ERR hardware revision is " + hardwareRevision;
			case "F":
				return argument.equals(firmwareName) ? "OK" : "ERR firmware is " + (firmwareName == null ? "not installed" : firmwareName);
			case "E":
				firmwareName = firmwareRevision = null;
				imageSize = 0;
				return "OK";
			case "W":
				if (!argument.matches("([0-9a-fA-F]{2})+"))
					return "ERR bad data";
				imageSize += argument.length() / 2;
				return "OK";
			case "V":
				String[] nameRevision = argument.split(";", 2);
				if (nameRevision.length < 2)
					return "ERR bad version";
				firmwareName = nameRevision[0];
				firmwareRevision = nameRevision[1];
				return "OK";
			case "X":
				bootloader = false;
				return "OK";
			}
			return "ERR unknown command in bootloader: " + line;
		}
	}

	private final Unit master;
	private final Map<String, Unit> slaves = new HashMap<>();
	private final ServerSocket server;
	private final DatagramSocket braretecDiscovery;
	private final DatagramSocket lantronixDiscovery;
	private final List<Thread> discoveries;

	public Device(int port, String bootloaderType, boolean blank, List<String> slaveEIDs) throws IOException {
		master = new Unit(bootloaderType, "DEMO0001", blank);
		for (String eid : slaveEIDs)
			slaves.put(eid, new Unit(bootloaderType, "SLAVE" + eid, blank));
		server = new ServerSocket(port, 50, LOCALHOST);
		braretecDiscovery = new DatagramSocket(new InetSocketAddress(LOCALHOST, 30303));
		lantronixDiscovery = new DatagramSocket(new InetSocketAddress(LOCALHOST, 30718));
		new Thread(this::accept, "device").start();
		discoveries = List.of(start(() -> discovery(braretecDiscovery)), start(() -> discovery(lantronixDiscovery)));
	}

	private static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Put the master into its bootloader, as a power cycle does.
	 */
	public void reset() {
		master.bootloader = true;
	}

	/**
	 * Stop serving; the discovery ports are free when this returns.
	 */
	@Override
	public void close() throws IOException {
		server.close();
		braretecDiscovery.close();
		lantronixDiscovery.close();
		for (Thread discovery : discoveries)
			try {
				discovery.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = server.accept();
				start(() -> serve(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Answer one link's lines; after <code>T EID</code> they go to that slave.
	 */
	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			Unit unit = master;
			String line;
			while ((line = in.readLine()) != null) {
				String answer;
				if (unit == master && !master.bootloader && line.startsWith("T ")) {
					Unit slave = slaves.get(line.substring(2).trim());
					answer = slave == null ? "ERR unknown EID " + line.substring(2).trim() : "OK";
					if (slave != null)
						unit = slave;
				} else {
					answer = unit.answer(line.trim());
				}
				out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private void discovery(DatagramSocket socket) {
		byte[] buffer = new byte[512];
		while (true) {
			DatagramPacket query = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(query);
				byte[] data = Arrays.copyOf(buffer, query.getLength());
				byte[] answer = null;
				if (Arrays.equals(data, BRARETEC_QUERY))
					answer = ("BRARETEC " + NAME).getBytes(StandardCharsets.US_ASCII);
				else if (Arrays.equals(data, LANTRONIX_QUERY))
					answer = LANTRONIX_ANSWER;
				if (answer != null)
					socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 10001;
		String type = "MKU";
		boolean blank = false;
		List<String> slaveEIDs = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--type"))
				type = args[++i];
			else if (args[i].equals("--blank"))
				blank = true;
			else
				slaveEIDs.add(args[i]);
		}
		Device device = new Device(port, type, blank, slaveEIDs);
		System.out.println("Device on 127.0.0.1:" + device.getPort() + ", bootloader " + type + ", MPS slaves " + slaveEIDs
				+ ". Type 'reset' to reset it.");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null)
			if (line.trim().equals("reset")) {
				device.reset();
				System.out.println("Device reset: the bootloader runs.");
			}
	}
}
