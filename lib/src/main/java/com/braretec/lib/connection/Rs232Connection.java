package com.braretec.lib.connection;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A link over a serial port (COM port or tty device).
 */
public class Rs232Connection extends CommConnection {
	private static final Logger logger = LoggerFactory.getLogger(Rs232Connection.class);

	private final String portName;
	private int baudrate;
	private final int dataBits;
	private final int stopBits;
	private final int parity;
	private SerialPort port;

	/**
	 * The framing is given in the FTDI D2XX codes that {@link UsbConnection} takes too.
	 * @param portName the port, e.g. COM3 or /dev/ttyS0
	 * @param baudrate the baudrate
	 * @param dataBits data bits, e.g. 8
	 * @param stopBits 0 = one, 1 = one and a half, 2 = two stop bits
	 * @param parity 0 = none, 1 = odd, 2 = even, 3 = mark, 4 = space
	 * @param flowControl 0 = none; there is no other
	 */
	public Rs232Connection(String portName, int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.portName = portName;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/**
	 * @return the system's serial ports
	 */
	public static String[] getSerialPorts() throws CommConnectionException {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++)
			names[i] = ports[i].getSystemPortPath();
		return names;
	}

	public String getPortName() {
		return portName;
	}

	public int getBaudrate() {
		return baudrate;
	}

	@Override
	public void setBaudrate(int baudrate) throws CommConnectionException {
		this.baudrate = baudrate;
		logger.debug("{}: baudrate {}", portName, baudrate);
		// Before open, only the stored rate changes, and open applies it. Once open, the port's
		// rate is changed at once.
		if (port != null && !port.setBaudRate(baudrate))
			throw new CommConnectionException("Unable to set the baudrate of " + this, "error " + port.getLastErrorCode());
	}

	@Override
	protected void open() throws IOException {
		SerialPort serialPort;
		try {
			serialPort = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new IOException(e.getMessage());
		}
		// jSerialComm numbers stop bits 1 to 3 where the D2XX codes use 0 to 2, hence the + 1. Its
		// parity codes 0 to 4 match the D2XX codes and pass unchanged.
		serialPort.setComPortParameters(baudrate, dataBits, stopBits + 1, parity);
		// These read timeouts are replaced on every read.
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1, 0);
		if (!serialPort.openPort())
			throw new IOException("Unable to open " + portName + " (error " + serialPort.getLastErrorCode() + ")");
		// Assigned only after openPort succeeds, so a failed open leaves port null.
		port = serialPort;
	}

	@Override
	protected void close() throws IOException {
		SerialPort serialPort = port;
		// Cleared before closePort, so even a failed close leaves no port behind.
		port = null;
		if (!serialPort.closePort())
			throw new IOException("Unable to close " + portName);
	}

	@Override
	protected int read(byte[] buffer, int timeout) throws IOException {
		// A semi-blocking read returns as soon as any bytes arrive, or 0 after timeout ms. A write
		// timeout of 0 waits without limit.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, timeout, 0);
		int count = port.readBytes(buffer, buffer.length);
		// jSerialComm reports a read error with a negative count.
		if (count < 0)
			throw new IOException("Read error " + port.getLastErrorCode());
		return count;
	}

	@Override
	protected void write(byte[] data) throws IOException {
		// A partial write counts as a failure.
		if (port.writeBytes(data, data.length) != data.length)
			throw new IOException("Write error " + port.getLastErrorCode());
	}

	@Override
	public String toString() {
		return portName;
	}
}
