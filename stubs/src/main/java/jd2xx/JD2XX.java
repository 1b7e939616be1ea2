package jd2xx;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Java wrapper of the FTDI D2XX USB driver, which no registry serves.
 * The devices are those that the system property <code>jd2xx.devices</code> names
 * (<code>SERIAL=PATH[,SERIAL=PATH...]</code>, the description being the PATH); each one's I/O
 * goes to that serial port path through jSerialComm.
 */
public class JD2XX {

	/** A device as the driver lists it. */
	public static class DeviceInfo {
		public String serial;
		public String description;
	}

	private SerialPort port;

	/**
	 * @return the devices attached
	 */
	public List<DeviceInfo> listDevices() {
		List<DeviceInfo> devices = new ArrayList<>();
		for (String entry : System.getProperty("jd2xx.devices", "").split(",")) {
			String[] serialPath = entry.split("=", 2);
			if (serialPath.length < 2)
				continue;
			DeviceInfo device = new DeviceInfo();
			device.serial = serialPath[0].trim();
			device.description = serialPath[1].trim();
			devices.add(device);
		}
		return devices;
	}

	public void openBySerialNumber(String serial) throws IOException {
		for (DeviceInfo device : listDevices())
			if (device.serial.equals(serial)) {
				port = SerialPort.getCommPort(device.description);
				if (!port.openPort())
					throw new IOException("Unable to open device " + serial + " (error " + port.getLastErrorCode() + ")");
				return;
			}
		throw new IOException("Device " + serial + " not found");
	}

	public void setBaudRate(int baudrate) throws IOException {
		if (!port.setBaudRate(baudrate))
			throw new IOException("Unable to set the baudrate");
	}

	/**
	 * @param stopBits 0 = one, 1 = one and a half, 2 = two stop bits
	 * @param parity 0 = none, 1 = odd, 2 = even, 3 = mark, 4 = space
	 */
	public void setDataCharacteristics(int dataBits, int stopBits, int parity) throws IOException {
		if (!port.setComPortParameters(port.getBaudRate(), dataBits, stopBits + 1, parity))
			throw new IOException("Unable to set the data characteristics");
	}

	/**
	 * @param read milliseconds a read waits for its first byte
	 * @param write milliseconds a write may take, 0 for no limit
	 */
	public void setTimeouts(int read, int write) throws IOException {
		if (!port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, read, write))
			throw new IOException("Unable to set the timeouts");
	}

	/**
	 * @return the number of bytes read, 0 when none came within the read timeout
	 */
	public int read(byte[] bytes) throws IOException {
		int count = port.readBytes(bytes, bytes.length);
		if (count < 0)
			throw new IOException("Read error " + port.getLastErrorCode());
		return count;
	}

	public int write(byte[] bytes) throws IOException {
		int count = port.writeBytes(bytes, bytes.length);
		if (count < 0)
			throw new IOException("Write error " + port.getLastErrorCode());
		return count;
	}

	public void close() throws IOException {
		if (!port.closePort())
			throw new IOException("Unable to close the device");
	}
}
