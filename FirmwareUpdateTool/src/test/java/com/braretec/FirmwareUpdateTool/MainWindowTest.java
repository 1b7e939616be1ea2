/*
 * Opens the tool's main window on the FX thread for each test and drives it by node ids. It
 * presses buttons through later and answers the dialogs they open by title, using FxDriver. The
 * controller is taken from the stage's close handler, so its private loadMETJFile can be called in
 * place of the file chooser. Each test connects over Ethernet to a fresh Device, and a static
 * temporary folder is set as setting.root before the FX platform starts.
 */
package com.braretec.FirmwareUpdateTool;

import static com.braretec.javafx.FxDriver.answer;
import static com.braretec.javafx.FxDriver.fx;
import static com.braretec.javafx.FxDriver.later;
import static com.braretec.javafx.FxDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braretec.javafx.FxDriver;
import com.braretec.lib.bootloader.MKUBootloader;
import com.braretec.lib.connection.EthernetDevice;
import com.braretec.lib.connection.TcpConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Device;

/**
 * The window's jobs, driven by calls on the FX thread against the stand-in device; needs a display.
 */
class MainWindowTest {
	private static final File DEMO = new File("../stubs/demo.metj");

	/**
	 * Static, as startFx sets it once for the whole class.
	 */
	@TempDir
	static Path settings;
	private Device device;
	private Stage stage;
	private MainWindowController controller;

	@BeforeAll
	static void startFx() {
		// Set before any window is built in openWindow.
		System.setProperty("setting.root", settings.toString());
		FxDriver.startup();
	}

	@BeforeEach
	void openWindow() throws Exception {
		device = new Device(0, "MKU", false, List.of());
		stage = fx(() -> {
			Stage window = new Stage();
			new FirmwareUpdateTool().start(window);
			return window;
		});
		// the close handler is the controller's
		Field outer = stage.getOnCloseRequest().getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		controller = (MainWindowController) outer.get(stage.getOnCloseRequest());
	}

	@AfterEach
	void closeWindow() throws Exception {
		fx(() -> {
			stage.close();
			return null;
		});
		// The device is closed only after the window is gone.
		device.close();
	}

	/** Fire a button without waiting, for it may open a modal dialog. */
	private void press(String id) {
		later(() -> {
			((ButtonBase) node(id)).fire();
			return null;
		});
	}

	private Node node(String id) {
		// Returns null for an id not in the stage's scene.
		return stage.getScene().lookup("#" + id);
	}

	private String text(String id) throws Exception {
		return fx(() -> ((Label) node(id)).getText());
	}

	private void connectEthernet(int port) throws Exception {
		press("ethRadio");
		// The info pane turns enabled once Ethernet is chosen; only then are address and port set.
		waitFor(() -> !node("deviceInfoPane").isDisabled());
		fx(() -> {
			EthernetDevice ip = new EthernetDevice();
			ip.setIPAddress("127.0.0.1");
			((ComboBox<EthernetDevice>) node("ethIPCombo")).setValue(ip);
			((TextField) node("ethPortField")).setText(Integer.toString(port));
			return null;
		});
	}

	/** Load a file as the file chooser's choice does. */
	private CompletableFuture<Object> load(File file) throws Exception {
		// Runs through later, as a failing load opens a modal error dialog. The future holds
		// loadMETJFile's return: true on success, false after such an error.
		Method load = MainWindowController.class.getDeclaredMethod("loadMETJFile", File.class);
		load.setAccessible(true);
		return later(() -> load.invoke(controller, file));
	}

	@Test
	void queriesTheDevice() throws Exception {
		assertEquals("Firmware Update Tool", stage.getTitle());
		assertEquals(1, stage.getIcons().size());
		assertTrue(text("projectInfoLabel").startsWith("Version 1.0.0\n"));
		// At the start only the connection pane is enabled.
		assertTrue(node("deviceInfoPane").isDisabled() && node("flashPane").isDisabled() && !node("connectionPane").isDisabled());

		connectEthernet(device.getPort());
		press("deviceQueryBtn");
		waitFor(() -> "DEMO0001".equals(((Label) node("deviceSerialNb")).getText()));
		// Revision 0100 is shown as 01.00.
		assertEquals("01.00", text("deviceFwRev"));
		assertEquals("Demo", text("deviceFwName"));

		fx(() -> {
			((TextField) node("ethPortField")).setText("0");
			return null;
		});
		press("deviceQueryBtn");
		answer("Validity error...", "OK");
		waitFor(() -> Window.getWindows().size() == 1);
		fx(() -> {
			((TextField) node("ethPortField")).setText(Integer.toString(device.getPort()));
			return null;
		});

		// With the device closed, a Communication Error dialog names the address.
		device.close();
		press("deviceQueryBtn");
		assertTrue(answer("Communication Error...", "OK").startsWith("Unable to connect to 127.0.0.1:"));
	}

	@Test
	void loadsAndFlashesFirmware(@TempDir Path dir) throws Exception {
		connectEthernet(device.getPort());
		File noMetj = dir.resolve("broken.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noMetj))) {
			zip.putNextEntry(new ZipEntry("changes.txt"));
		}
		CompletableFuture<Object> loading = load(noMetj);
		assertEquals("The release archive holds no METJ firmware image (*.metj).", answer("Error reading release archive...", "OK"));
		// The future completes, with false, only after the error dialog is answered.
		assertEquals(false, loading.get());

		// A release archive holding the image and a changes.txt, after which the changelog button
		// is enabled.
		File release = dir.resolve("release.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(release))) {
			zip.putNextEntry(new ZipEntry("demo.metj"));
			zip.write(Files.readAllBytes(DEMO.toPath()));
			zip.putNextEntry(new ZipEntry("changes.txt"));
		}
		assertEquals(true, load(release).get());
		assertEquals("01.02", text("firmwareFwRev"));
		assertFalse(node("firmwareSelectionChangelogBtn").isDisabled() || node("flashPane").isDisabled());

		press("flashStartBtn");
		assertEquals("The device has been flashed successfully.", answer("Device flashed successfully...", "OK"));
		// After flashing, the device's firmware name reads Unknown and the start button is back.
		waitFor(() -> "Unknown".equals(((Label) node("deviceFwName")).getText()) && node("flashStartBtn").isVisible());

		// A direct bootloader link renames the hardware OTHER, so the image's first metlet, N
		// DEMO, gets an error answer.
		TcpConnection link = new TcpConnection("127.0.0.1", device.getPort());
		MKUBootloader bootloader = new MKUBootloader(link);
		bootloader.initialize(115200, 115200);
		bootloader.setHardwareName("OTHER");
		link.disconnect();
		press("flashStartBtn");
		assertTrue(answer("Flash Failure...", "OK").startsWith("Metlet 1 (N DEMO) failed: the device answered 'ERR hardware name is OTHER'"));
	}

	@Test
	void cancelsFlashing() throws Exception {
		connectEthernet(device.getPort());
		assertEquals(true, load(DEMO).get());
		// Releasing F9 on the root switches to initializing after a manual reset, as the dialog
		// confirms.
		Platform.runLater(() -> stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F9, false, false, false, false)));
		assertEquals("The bootloader is now initialized after a manual device reset.", answer("Bootloader initialization setting...", "OK"));

		// With no reset, the flash stays at Initializing bootloader, where it is cancelled.
		press("flashStartBtn");
		waitFor(() -> "Initializing bootloader...".equals(((Label) node("flashLabel")).getText()));
		press("flashCancelBtn");
		answer("Cancelling the flash process...", "Yes");
		waitFor(() -> node("flashStartBtn").isVisible() && !node("connectionPane").isDisabled());
		// The cancel question has closed, leaving only the main window.
		assertEquals(1, fx(() -> Window.getWindows().size()));

		press("flashStartBtn");
		waitFor(() -> "Initializing bootloader...".equals(((Label) node("flashLabel")).getText()));
		// A close request during a flash asks the same question, and Yes closes the stage.
		Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		answer("Cancelling the flash process...", "Yes");
		waitFor(() -> !stage.isShowing());
	}
}
