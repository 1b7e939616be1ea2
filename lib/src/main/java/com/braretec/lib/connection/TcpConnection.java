/*
 * Carries the line link over a TCP socket that is opened with a five second connect timeout;
 * setBaudrate does nothing here.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A link over TCP/IP; baudrates do not apply.
 */
public class TcpConnection extends CommConnection {
	private static final int CONNECT_TIMEOUT = 5000;

	private final String ipAddress;
	private final int port;
	private Socket socket;

	public TcpConnection(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void setBaudrate(int baudrate) {
	}

	@Override
	protected void open() throws IOException {
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			// The socket is closed when connecting fails, so no half-open socket is left behind.
			socket.close();
			throw e;
		}
	}

	@Override
	protected void close() throws IOException {
		socket.close();
	}

	@Override
	protected int read(byte[] buffer, int timeout) throws IOException {
		// Each read gets the time receiveLine has left. A timeout becomes 0 bytes, so receiveLine
		// checks its deadline instead of failing.
		socket.setSoTimeout(timeout);
		try {
			int count = socket.getInputStream().read(buffer);
			// A negative count means the device ended the stream, which unlike a timeout is an
			// error.
			if (count < 0)
				throw new IOException("Connection closed by the device");
			return count;
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}

	@Override
	protected void write(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
	}

	@Override
	public String toString() {
		return ipAddress + ":" + port;
	}
}
