/*
 * Carries the line link over an FTDI USB device, found by serial number, through the JD2XX
 * wrapper. The framing given to the constructor is applied when the device opens. The baudrate can
 * change at any time: while the device is closed it is only remembered, and it takes effect on the
 * next open. Reads and writes use the device opened last, so they need a prior open.
 */
package com.braretec.lib.connection;

import java.io.IOException;
import java.util.List;

import jd2xx.JD2XX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A link to an FTDI USB device through the D2XX driver.
 */
public class UsbConnection extends CommConnection {
	private static final Logger logger = LoggerFactory.getLogger(UsbConnection.class);

	private final String serialNumber;
	private int baudrate;
	private final int dataBits;
	private final int stopBits;
	private final int parity;
	/**
	 * Null while closed, which is how setBaudrate tells whether the device must be changed now.
	 */
	private JD2XX jd2xx;

	/**
	 * The framing is given in the D2XX codes, see {@link Rs232Connection}.
	 * @param serialNumber the serial number of the FTDI device
	 */
	public UsbConnection(String serialNumber, int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.serialNumber = serialNumber;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public UsbConnection(JD2XX.DeviceInfo device, int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this(device.serial, baudrate, dataBits, stopBits, parity, flowControl);
	}

	/**
	 * @return the FTDI devices attached
	 */
	public static List<JD2XX.DeviceInfo> getUSBDevices() throws CommConnectionException {
		// A fresh, unopened JD2XX handle is used only for listing.
		return new JD2XX().listDevices();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getBaudrate() {
		return baudrate;
	}

	@Override
	public void setBaudrate(int baudrate) throws CommConnectionException {
		this.baudrate = baudrate;
		logger.debug("USB {}: baudrate {}", serialNumber, baudrate);
		if (jd2xx == null)
			return;
		try {
			jd2xx.setBaudRate(baudrate);
		} catch (IOException e) {
			throw new CommConnectionException("Unable to set the baudrate of " + this, e.getMessage());
		}
	}

	@Override
	protected void open() throws IOException {
		JD2XX device = new JD2XX();
		device.openBySerialNumber(serialNumber);
		device.setBaudRate(baudrate);
		device.setDataCharacteristics(dataBits, stopBits, parity);
		jd2xx = device;
	}

	@Override
	protected void close() throws IOException {
		// The field is cleared before close, so even after a failing close setBaudrate never
		// touches the closed device.
		JD2XX device = jd2xx;
		jd2xx = null;
		device.close();
	}

	@Override
	protected int read(byte[] buffer, int timeout) throws IOException {
		// The read timeout follows the time receiveLine has left, so no single read outlasts the
		// line's deadline.
		jd2xx.setTimeouts(timeout, 0);
		return jd2xx.read(buffer);
	}

	@Override
	protected void write(byte[] data) throws IOException {
		// A short write is an error, since the device would get only part of the line.
		if (jd2xx.write(data) != data.length)
			throw new IOException("Write error");
	}

	@Override
	public String toString() {
		return "USB device " + serialNumber;
	}
}
