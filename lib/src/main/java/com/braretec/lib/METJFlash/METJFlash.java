/*
 * Reads a METJ image into a list of metlets and its header fields, then flashes it. flash
 * connects, starts the device's bootloader and sends each kept metlet until its expected answer
 * comes back. A load must succeed before flash, since flash walks the loaded list; the connection
 * and any overrides must also be set first. The signature is a SHA-256 over the send lines only,
 * so expected answers and header fields are not covered by it. Progress, retries and cancelling
 * all pass through the UserInterface given to flash.
 */
package com.braretec.lib.METJFlash;

import com.braretec.lib.bootloader.UnifiedBootloader;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.DeviceFirmwareException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;

/**
 * Flashes a METJ firmware image: a JSON file of metlets, each a line to send and the answer it needs.
 */
public class METJFlash {
	/**
	 * Milliseconds to wait for each answer.
	 */
	private static final int ANSWER_TIMEOUT = 3000;
	/**
	 * Sends per metlet, the first included.
	 */
	private static final int MAX_TRIES = 3;

	/** One line of the image and the answer it needs */
	private static class Metlet {
		final String send;
		final String expect;
		final boolean optional;

		/**
		 * getString throws NullPointerException for a missing key and ClassCastException for a
		 * non-string, both turned into the invalid-image error by load; a missing or non-boolean
		 * optional counts as false.
		 */
		Metlet(JsonObject json) {
			send = json.getString("send");
			expect = json.getString("expect");
			optional = json.getBoolean("optional", false);
		}
	}

	/**
	 * Fixed at construction and read by every load.
	 */
	private final boolean verifySignature;
	private boolean initializeAfterReset = false;
	private boolean skipOptionalMetlets = false;
	/** Overrides of the image's baudrates, 0 for none */
	private int bootloaderBaudrate = 0;
	private int firmwareBaudrate = 0;
	/**
	 * 0 means nothing is discarded between tries.
	 */
	private int responseFlushTime = 0;
	private ICommConnection connection;

	/**
	 * null while nothing is loaded; set only after a load has passed every check.
	 */
	private List<Metlet> metlets = null;
	/**
	 * load writes these before the signature check, so after a refused load they may hold that
	 * image's values; isLoaded tells whether an image is ready.
	 */
	private String firmwareName;
	private String firmwareRevision;
	private String hardwareName;
	private String hardwareRevision;
	private int imageBootloaderBaudrate;
	private int imageFirmwareBaudrate;

	public METJFlash() {
		this(true);
	}

	/**
	 * @param verifySignature whether a loaded image's signature must be right
	 */
	public METJFlash(boolean verifySignature) {
		this.verifySignature = verifySignature;
	}

	public boolean getVerifySignature() {
		return verifySignature;
	}

	/**
	 * @param initializeAfterReset wait for the device to be reset by hand instead of starting its bootloader
	 */
	public void setInitializeAfterReset(boolean initializeAfterReset) {
		this.initializeAfterReset = initializeAfterReset;
	}

	public boolean getInitializeAfterReset() {
		return initializeAfterReset;
	}

	public void setSkipOptionalMetlets(boolean skipOptionalMetlets) {
		this.skipOptionalMetlets = skipOptionalMetlets;
	}

	public boolean getSkipOptionalMetlets() {
		return skipOptionalMetlets;
	}

	/**
	 * Use this bootloader baudrate instead of the image's.
	 */
	public void setBootloaderBaudrate(int baudrate) {
		bootloaderBaudrate = baudrate;
	}

	/**
	 * Use this firmware baudrate instead of the image's.
	 */
	public void setFirmwareBaudrate(int baudrate) {
		firmwareBaudrate = baudrate;
	}

	/**
	 * @param responseFlushTime milliseconds of input to discard before a metlet is sent again
	 */
	public void setResponseFlushTime(int responseFlushTime) {
		this.responseFlushTime = responseFlushTime;
	}

	public void setConnection(ICommConnection connection) {
		this.connection = connection;
	}

	public ICommConnection getConnection() {
		return connection;
	}

	public void load(File file) throws METJFlashException {
		try (InputStream stream = new FileInputStream(file)) {
			load(stream);
		} catch (IOException e) {
			// Covers a missing or unreadable file; the stream is closed either way.
			throw new METJFlashException("Unable to read " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Read an image, checking its signature unless told not to.
	 */
	public void load(InputStream stream) throws METJFlashException {
		// Unloading first means a failed load leaves nothing loaded.
		unload();
		List<Metlet> list = new ArrayList<>();
		String signature;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		try {
			JsonObject json = Json.createReader(stream).readObject();
			for (JsonObject entry : json.getJsonArray("metlets").getValuesAs(JsonObject.class)) {
				Metlet metlet = new Metlet(entry);
				list.add(metlet);
				// Each send line plus a newline, in US-ASCII and file order, optional ones
				// included: send lines "N DEMO" and "W 0102" hash as "N DEMO\nW 0102\n".
				digest.update((metlet.send + "\n").getBytes(StandardCharsets.US_ASCII));
			}
			firmwareName = json.getString("firmware-name");
			firmwareRevision = json.getString("firmware-revision");
			hardwareName = json.getString("hardware-name");
			hardwareRevision = json.getString("hardware-revision");
			imageBootloaderBaudrate = json.getInt("bootloader-baudrate");
			imageFirmwareBaudrate = json.getInt("firmware-baudrate");
			signature = json.getString("signature");
		} catch (JsonException | ClassCastException | NullPointerException e) {
			throw new METJFlashException("The file is not a valid METJ firmware image.");
		}
		// HexFormat.of() writes lowercase hex and equals is case sensitive, so only a 64-character
		// lowercase signature can match.
		if (verifySignature && !HexFormat.of().formatHex(digest.digest()).equals(signature))
			throw new METJFlashException("The signature of the METJ firmware image is wrong: the image has been changed.");
		metlets = list;
	}

	public void unload() {
		metlets = null;
	}

	public boolean isLoaded() {
		return metlets != null;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public String getHardwareName() {
		return hardwareName;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	private int getBootloaderBaudrate() {
		// A set rate above 0 wins; otherwise the image's rate is used, so a set 57600 replaces the
		// image's bootloader rate.
		return bootloaderBaudrate > 0 ? bootloaderBaudrate : imageBootloaderBaudrate;
	}

	private int getFirmwareBaudrate() {
		return firmwareBaudrate > 0 ? firmwareBaudrate : imageFirmwareBaudrate;
	}

	/**
	 * Start the device's bootloader and send the loaded image's metlets.
	 */
	public void flash(UserInterface ui) throws METJFlashException, CommConnectionException, DeviceFirmwareException, InterruptedException {
		connection.connect();
		ui.initializingBootloader();
		UnifiedBootloader bootloader = new UnifiedBootloader(connection);
		// The reset path needs only the bootloader rate; the other path gets the firmware rate
		// first and the bootloader rate second.
		if (initializeAfterReset)
			bootloader.initializeAfterReset(getBootloaderBaudrate());
		else
			bootloader.initialize(getFirmwareBaudrate(), getBootloaderBaudrate());
		ui.initializedBootloader();

		List<Metlet> sent = new ArrayList<>();
		// Numbers and totals count only kept metlets, so with optional ones skipped, metlet 3 in a
		// message may be a later line of the image.
		for (Metlet metlet : metlets)
			if (!(metlet.optional && skipOptionalMetlets))
				sent.add(metlet);
		for (int i = 0; i < sent.size(); i++) {
			// A true answer cancels: flash returns normally without sending the rest, and the
			// connection stays open.
			if (ui.sendingMetlet(i + 1, sent.size()))
				return;
			send(sent.get(i), i + 1, ui);
		}
	}

	/**
	 * Send a metlet until the device gives the answer needed, flushing the input between tries.
	 */
	private void send(Metlet metlet, int number, UserInterface ui) throws METJFlashException, CommConnectionException {
		String answer;
		for (int tries = 1; ; tries++) {
			connection.sendLine(metlet.send);
			// Waits up to 3000 ms; a null answer means none came and reads as "nothing" in the
			// error.
			answer = connection.receiveLine(ANSWER_TIMEOUT);
			if (metlet.expect.equals(answer))
				return;
			// After the third wrong answer the loop stops, so the error quotes the last one.
			if (tries == MAX_TRIES)
				break;
			ui.retryingMetlet();
			ui.flushingRecvBuffer();
			// Reads and drops lines until responseFlushTime has passed, each read bounded by the
			// time left; with 0 the loop does not run.
			long deadline = System.currentTimeMillis() + responseFlushTime;
			int left;
			while ((left = (int) (deadline - System.currentTimeMillis())) > 0)
				connection.receiveLine(left);
			ui.flushedRecvBuffer();
		}
		throw new METJFlashException("Metlet " + number + " (" + metlet.send + ") failed: the device answered "
				+ (answer == null ? "nothing" : "'" + answer + "'") + " instead of '" + metlet.expect + "'.");
	}
}
