/*
 * Tests METJFlash with the demo image against a scripted bootloader. It covers retrying a refused
 * metlet, leaving out optional metlets, stopping from the UserInterface, baudrates set before
 * load, and reading a release archive. The demo image gives eight metlets, or seven when optional
 * ones are skipped.
 */
package com.braretec.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braretec.lib.METJFlash.METJFlash;
import com.braretec.lib.METJFlash.METJFlashException;
import com.braretec.lib.METJFlash.ReleaseArchive;
import com.braretec.lib.METJFlash.UserInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class METJFlashTest {
	private static final File DEMO = new File("../stubs/demo.metj");

	/** Records the events; asks to stop at metlet stopAt. */
	private static class Events implements UserInterface {
		final List<String> events = new ArrayList<>();
		/**
		 * 0 never stops anything, since metlets are counted from 1.
		 */
		int stopAt = 0;

		public void initializingBootloader() { events.add("initializing"); }
		public void initializedBootloader() { events.add("initialized"); }
		public boolean sendingMetlet(int current, int max) { events.add(current + "/" + max); return current == stopAt; }
		public void retryingMetlet() { events.add("retrying"); }
		public void flushingRecvBuffer() { events.add("flushing"); }
		public void flushedRecvBuffer() { events.add("flushed"); }
	}

	/** A bootloader that answers a metlet as metlets tells, or OK where that gives null. */
	private static ScriptedConnection bootloader(Function<String, List<String>> metlets) {
		return new ScriptedConnection(line -> {
			if (line.equals("I"))
				return List.of("I BOOTLOADER;;;DEMO;0100;1");
			if (line.equals("P"))
				return List.of("P MKU");
			List<String> answers = metlets.apply(line);
			return answers != null ? answers : List.of("OK");
		});
	}

	private static METJFlash demo(ScriptedConnection connection) throws METJFlashException {
		METJFlash flash = new METJFlash();
		flash.load(DEMO);
		flash.setConnection(connection);
		return flash;
	}

	@Test
	void wrongAnswerIsRetriedAfterFlushingAndFailsAfterTheLastTry() throws Exception {
		// A one-element array lets the lambda count the E commands.
		int[] erases = { 0 };
		// Only the first E is refused, and a second, late line follows that refusal.
		ScriptedConnection flaky = bootloader(line -> line.equals("E") && erases[0]++ == 0 ? List.of("ERR busy", "late OK") : null);
		METJFlash flash = demo(flaky);
		flash.setResponseFlushTime(50);
		Events ui = new Events();
		flash.flash(ui);
		// Events 0 and 1 are the bootloader events and 2 to 4 are metlets 1 to 3. So index 5 is
		// metlet 4, the E.
		assertEquals(List.of("4/8", "retrying", "flushing", "flushed", "5/8"), ui.events.subList(5, 10));
		assertEquals(2, Collections.frequency(flaky.sent, "E"));

		ScriptedConnection refusing = bootloader(line -> line.equals("E") ? List.of("ERR busy") : null);
		METJFlashException e = assertThrows(METJFlashException.class, () -> demo(refusing).flash(new Events()));
		assertEquals("Metlet 4 (E) failed: the device answered 'ERR busy' instead of 'OK'.", e.getMessage());
		// Three sends of E mean the first try plus two retries before the exception.
		assertEquals(3, Collections.frequency(refusing.sent, "E"));
	}

	@Test
	void optionalMetletsAreLeftOutAndTrueStopsFlashing() throws Exception {
		ScriptedConnection device = bootloader(line -> null);
		METJFlash flash = demo(device);
		flash.setSkipOptionalMetlets(true);
		Events ui = new Events();
		flash.flash(ui);
		assertEquals(List.of("initializing", "initialized", "1/7", "2/7", "3/7", "4/7", "5/7", "6/7", "7/7"), ui.events);
		assertEquals(List.of("N DEMO", "R 0100", "E"), device.sent.subList(3, 6));

		ScriptedConnection stopped = bootloader(line -> null);
		ui = new Events();
		ui.stopAt = 3;
		demo(stopped).flash(ui);
		// sendingMetlet returns true for metlet 3, and the log ends after metlet 2, so the metlet
		// whose callback asked to stop is not sent.
		assertEquals(List.of("I", "I", "P", "N DEMO", "R 0100"), stopped.sent);
	}

	@Test
	void baudrateOverridesSurviveLoading() throws Exception {
		ScriptedConnection device = bootloader(line -> null);
		METJFlash flash = new METJFlash();
		flash.setBootloaderBaudrate(57600);
		flash.setFirmwareBaudrate(38400);
		flash.load(DEMO);
		flash.setConnection(device);
		flash.flash(new Events());
		// This fits initialize(38400, 57600): guessBaudrate is answered at once at 38400, then the
		// link switches to 57600. Both values set before load therefore reached the link.
		assertEquals(List.of(38400, 57600), device.baudrates);
	}

	@Test
	void releaseArchiveNeedsAMetjFile(@TempDir Path dir) throws Exception {
		File release = zip(dir.resolve("release.zip"), "demo.metj", "changes.txt");
		try (ReleaseArchive archive = new ReleaseArchive(release)) {
			assertEquals(new String(Files.readAllBytes(DEMO.toPath())), new String(archive.getMetj().readAllBytes()));
			// The zip helper stores each non-METJ entry's own name as its content, so the change
			// log reads changes.txt.
			assertEquals("changes.txt", new String(archive.getChangeLog().readAllBytes()));
		}
		File noMetj = zip(dir.resolve("broken.zip"), "changes.txt");
		ZipException e = assertThrows(ZipException.class, () -> new ReleaseArchive(noMetj));
		assertEquals("The release archive holds no METJ firmware image (*.metj).", e.getMessage());
	}

	/** A zip holding the demo image as each *.metj name, and its own name as each other file. */
	private static File zip(Path path, String... names) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path.toFile()))) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.endsWith(".metj") ? Files.readAllBytes(DEMO.toPath()) : name.getBytes());
			}
		}
		return path.toFile();
	}
}
