/*
 * Runs the launcher's and SetHardwareIds' command line jobs as child JVMs on this JVM's class
 * path, and checks their exit codes, standard output and standard error. Each test gets a fresh
 * Device and a temporary home folder. Where a serial or USB link is needed, a socat pty forwards
 * to the device's TCP port. start launches one child with its output written to the files out and
 * err under home, and finish waits for it and reads them back, so children run one after another.
 * Many tests then call info to read the device back and show what a job changed or left alone.
 */
package com.braretec.FirmwareUpdateTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Device;

/**
 * The command line jobs, each run as the user runs it: a child JVM of the launcher (or of
 * SetHardwareIds) with its own home folder, against the stand-in device.
 */
class CommandLineTest {
	/**
	 * Absolute, so the argument handed to a child names the image in the sibling stubs folder.
	 */
	private static final String DEMO = new File("../stubs/demo.metj").getAbsolutePath();
	/**
	 * The serial number a child sees as its one USB device, through the jd2xx.devices property set
	 * in start; the USB listing must print exactly this.
	 */
	private static final String USB_SERIAL = "FT000001";

	/**
	 * A new folder per test: children take it as user.home, so the tool's log lands under it, next
	 * to the out and err files.
	 */
	@TempDir
	Path home;
	private Device device;
	/**
	 * The "host:port" form that -ed takes.
	 */
	private String ed;
	private final List<Process> socats = new ArrayList<>();

	/**
	 * json parses standard output as one JSON array, the form -J prints, and throws on any other
	 * output.
	 */
	record Run(int exit, String out, String err) {
		JsonArray json() {
			return Json.createReader(new StringReader(out)).readArray();
		}
	}

	@BeforeEach
	void startDevice() throws Exception {
		// The list entry "5" is the value the tests pass with -mps 5, whose info reads SLAVE5.
		device = new Device(0, "MKU", false, List.of("5"));
		ed = "127.0.0.1:" + device.getPort();
	}

	@AfterEach
	void stopDevice() throws Exception {
		device.close();
		for (Process socat : socats)
			socat.destroy();
	}

	private Process start(String main, String usbPath, String... args) throws Exception {
		// The same java binary and class path as this JVM. jd2xx.devices maps USB_SERIAL to
		// usbPath: /dev/null when no USB link is needed, a pty when it must reach the device.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djd2xx.devices=" + USB_SERIAL + "=" + usbPath, main));
		command.addAll(List.of(args));
		// Each run overwrites out and err, so finish must read them before the next start.
		return new ProcessBuilder(command).redirectOutput(home.resolve("out").toFile()).redirectError(home.resolve("err").toFile()).start();
	}

	private Run finish(Process process) throws Exception {
		// Fails the test if the child runs past 60 seconds; only then are the exit code and files
		// read.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Run(process.exitValue(), Files.readString(home.resolve("out")), Files.readString(home.resolve("err")));
	}

	private Run cli(String... args) throws Exception {
		return finish(start(FirmwareUpdateToolLauncher.class.getName(), "/dev/null", args));
	}

	private Run setHardwareIds(String... args) throws Exception {
		return finish(start(SetHardwareIds.class.getName(), "/dev/null", args));
	}

	/** A pty linked to the device by socat, under /dev where port listings look. */
	private String pty() throws Exception {
		// Unique per JVM and per call: with pid 4242 the first call gives /dev/ttyFUT42420 and the
		// second /dev/ttyFUT42421.
		String link = "/dev/ttyFUT" + ProcessHandle.current().pid() + socats.size();
		// A raw pty with echo off, so the tool reads just what the device sends over TCP.
		socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + device.getPort()).start());
		// Waits at most 50 × 100 ms = 5 s for the link. The path is returned either way, so a link
		// that never appears only shows up later as a failing job.
		for (int i = 0; i < 50 && !new File(link).exists(); i++)
			Thread.sleep(100);
		return link;
	}

	private JsonObject info(String... connection) throws Exception {
		List<String> args = new ArrayList<>(List.of("-J", "-i"));
		args.addAll(List.of(connection));
		Run run = cli(args.toArray(new String[0]));
		assertEquals(0, run.exit(), run.err());
		// The second element of the -J output carries the "info" object; a non-zero exit fails
		// with the child's stderr as the message.
		return run.json().getJsonObject(1).getJsonObject("info");
	}

	@Test
	void helpVersionAndUnknownOption() throws Exception {
		Run help = cli("--help");
		assertEquals(0, help.exit());
		assertTrue(help.out().startsWith("usage: java -jar FirmwareUpdateTool.jar [options...] <metj filename>"));
		assertEquals("FirmwareUpdateTool v1.0.0\n", cli("--version").out());
		assertEquals("1.0.0", cli("-J", "--version").json().getJsonObject(0).getString("version"));
		// An unknown option exits 1 with the error on stderr and the usage on stdout.
		Run unknown = cli("--bogus");
		assertEquals(1, unknown.exit());
		assertTrue(unknown.err().startsWith("Command line parsing error: Unrecognized option: --bogus"));
		assertTrue(unknown.out().startsWith("usage:"));
	}

	@Test
	void listsSerialPortsAndUsbDevices() throws Exception {
		// The pty must exist before the listing, so its link path can show among the serial ports.
		String pty = pty();
		assertTrue(cli("--serial-device=list").out().lines().anyMatch(pty::equals));
		assertTrue(cli("-J", "-sd", "list").json().getJsonObject(0).getJsonArray("choices").getValuesAs(javax.json.JsonString.class)
				.stream().anyMatch(choice -> choice.getString().equals(pty)));
		// The pty serves as the USB path; the listing prints the mapped serial, not the path.
		Run usb = finish(start(FirmwareUpdateToolLauncher.class.getName(), pty, "--usb-device=list"));
		assertEquals(USB_SERIAL + "\n", usb.out());
		assertEquals(USB_SERIAL, finish(start(FirmwareUpdateToolLauncher.class.getName(), pty, "-J", "-ud", "list")).json().getJsonObject(0).getJsonArray("choices").getString(0));
	}

	@Test
	void deviceInfoOverEveryLink() throws Exception {
		Run plain = cli("-i", "-ed", ed);
		assertEquals(0, plain.exit());
		assertEquals("Querying device information... OK!\nFirmware Name: Demo\nFirmware Revision: 0100\nHardware Name: DEMO\n"
				+ "Hardware Revision: 0100\nSerial Number: DEMO0001\n", plain.out());
		assertEquals("DEMO0001", info("-sd", pty()).getString("serial-number"));
		Run usb = finish(start(FirmwareUpdateToolLauncher.class.getName(), pty(), "-i", "-ud", USB_SERIAL));
		assertTrue(usb.out().contains("Serial Number: DEMO0001"), usb.err());
		// With -mps 5 the answer comes from the slave rather than the device itself.
		JsonObject slave = info("-ed", ed, "-mps", "5");
		assertEquals("FIRMWARE", slave.getString("state"));
		assertEquals("SLAVE5", slave.getString("serial-number"));
	}

	@Test
	void deviceInfoErrors() throws Exception {
		Run missing = cli("-i");
		assertEquals(1, missing.exit());
		assertEquals("Error: Missing device\n", missing.err());
		// Once closed, the device's port refuses connections.
		device.close();
		Run refused = cli("-i", "-ed", ed);
		assertEquals(1, refused.exit());
		assertEquals("Connection error: Unable to connect to " + ed + "\n", refused.err());
	}

	@Test
	void flashesOverEthernetAndShowsTheNewFirmware() throws Exception {
		Run flash = cli("-ed", ed, DEMO);
		assertEquals(0, flash.exit(), flash.err());
		assertEquals("Initializing bootloader... OK!\nSending metlets...........\nFirmware flashed successfully!\n", flash.out());
		// The device reported 0100 before; after the flash it reports the image's revision 0102.
		assertEquals("0102", info("-ed", ed).getString("firmware-revision"));
	}

	@Test
	void flashesOverSerialUsbAndMpsWithJsonEvents() throws Exception {
		// -bb and -fb override the image's bootloader and firmware baudrates, and -rft sets the
		// flush time in milliseconds.
		Run serial = cli("-bb", "57600", "-fb", "38400", "-rft", "100", "-sd", pty(), DEMO);
		assertEquals(0, serial.exit(), serial.err());
		String log = Files.readString(home.resolve(".brareTec/FirmwareUpdateTool/FirmwareUpdateTool.log"));
		// The firmware rate 38400 must be logged before the bootloader rate 57600, the order in
		// which METJFlash.flash passes them to initialize.
		assertTrue(log.indexOf("baudrate 38400") < log.indexOf("baudrate 57600"), log);
		assertEquals(0, finish(start(FirmwareUpdateToolLauncher.class.getName(), pty(), "-ud", USB_SERIAL, DEMO)).exit());
		JsonArray events = cli("-J", "-ed", ed, "-mps", "5", DEMO).json();
		assertEquals("initializing-bootloader", events.getJsonObject(0).getString("state"));
		// The tenth event carries current 8.
		assertEquals(8, events.getJsonObject(9).getInt("current"));
		assertEquals("0102", info("-ed", ed, "-mps", "5").getString("firmware-revision"));
	}

	@Test
	void changedOrForeignFilesAreRefusedBeforeTheDeviceIsTouched() throws Exception {
		Path changed = home.resolve("changed.metj");
		// The altered text lies in a hashed send line, so the stored signature no longer matches.
		Files.writeString(changed, Files.readString(Path.of(DEMO)).replace("W 0102", "W 0103"));
		Run refused = cli("-ed", ed, changed.toString());
		assertEquals(1, refused.exit());
		assertEquals("Error: The signature of the METJ firmware image is wrong: the image has been changed.\n", refused.err());
		Run foreign = cli("-ed", ed, new File("pom.xml").getAbsolutePath());
		assertEquals("Error: The file is not a valid METJ firmware image.\n", foreign.err());
		assertEquals("", foreign.out());
		// Neither refused file reached the device.
		assertEquals("0100", info("-ed", ed).getString("firmware-revision"));
		// -K skips the check: the changed image flashes, with only a warning on stderr.
		Run unverified = cli("-K", "-ed", ed, changed.toString());
		assertEquals(0, unverified.exit());
		assertEquals("Warning: Metj file signature will NOT be verified.\n", unverified.err());
	}

	@Test
	void deviceWithoutFirmwareNeedsSkippingTheOptionalCheck() throws Exception {
		device.close();
		// Built with true, this device answers metlet 3 with 'firmware is not installed'.
		device = new Device(0, "MKU", true, List.of());
		ed = "127.0.0.1:" + device.getPort();
		Run checked = cli("-ed", ed, DEMO);
		assertEquals(1, checked.exit());
		assertEquals("Error: Metlet 3 (F Demo) failed: the device answered 'ERR firmware is not installed' instead of 'OK'.\n", checked.err());
		// -S skips optional metlets, and the same image then flashes and leaves firmware named
		// Demo.
		Run skipped = cli("-S", "-ed", ed, DEMO);
		assertEquals(0, skipped.exit(), skipped.err());
		assertEquals("Demo", info("-ed", ed).getString("firmware-name"));
	}

	@Test
	void initializesAfterTheDeviceIsReset() throws Exception {
		// -R makes the tool wait for a manual reset; start rather than cli lets the test act while
		// it waits.
		Process flash = start(FirmwareUpdateToolLauncher.class.getName(), "/dev/null", "-R", "-ed", ed, DEMO);
		Path out = home.resolve("out");
		// Polls the out file for up to 100 × 100 ms = 10 s until the prompt appears.
		for (int i = 0; i < 100 && !Files.readString(out).endsWith("Initializing bootloader..."); i++)
			Thread.sleep(100);
		// The extra half second and isAlive show the tool still waiting instead of going on
		// without the reset.
		Thread.sleep(500);
		assertTrue(flash.isAlive());
		device.reset();
		Run run = finish(flash);
		assertEquals(0, run.exit(), run.err());
		assertTrue(run.out().endsWith("Initializing bootloader... OK!\nSending metlets...........\nFirmware flashed successfully!\n"));
	}

	@Test
	void setsHardwareIds() throws Exception {
		Run help = setHardwareIds("--help");
		assertEquals(0, help.exit(), help.err());
		assertTrue(help.out().startsWith("usage: java -cp FirmwareUpdateTool.jar:lib/*"));
		assertEquals("FirmwareUpdateTool v1.0.0\n", setHardwareIds("--version").out());
		// -T is required; leaving it out is a parsing error with exit 1.
		Run untyped = setHardwareIds("-ed", ed, "-n", "X");
		assertEquals(1, untyped.exit());
		assertEquals("Command line parsing error: Missing required option: T\n", untyped.err());
		Run set = setHardwareIds("-T", "MKU", "-ed", ed, "-n", "NAME", "-r", "0102");
		assertEquals(0, set.exit(), set.err());
		JsonObject info = info("-ed", ed);
		assertEquals("NAME", info.getString("hardware-name"));
		assertEquals("0102", info.getString("hardware-revision"));
		Run mismatch = setHardwareIds("-T", "CC253X", "-ed", ed, "-n", "X");
		assertEquals(1, mismatch.exit());
		assertEquals("Error: The device's bootloader is of type MKU, not CC253X.\n", mismatch.err());
		Run nothing = setHardwareIds("-T", "MKU", "-ed", ed);
		assertEquals(1, nothing.exit());
		assertEquals("Specifiy --hw-name and/or --hw-revision!\n", nothing.err());
		// Type names are case sensitive: mku is not MKU.
		Run invalid = setHardwareIds("-T", "mku", "-ed", ed, "-n", "X");
		assertEquals(1, invalid.exit());
		assertEquals("Invalid --type specified: mku\n", invalid.err());
		// None of the refused runs changed the name set earlier.
		assertEquals("NAME", info("-ed", ed).getString("hardware-name"));
	}
}
