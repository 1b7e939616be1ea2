/*
 * Opens each dialog through later, so its modal call runs on the FX thread while the test thread
 * finds the dialog by title, fills it and presses a button. The dialog's return value then
 * completes the future that result reads. One owner stage, shown once for the class, owns every
 * dialog.
 */
package com.braretec.javafx.control;

import static com.braretec.javafx.FxDriver.answer;
import static com.braretec.javafx.FxDriver.fx;
import static com.braretec.javafx.FxDriver.later;
import static com.braretec.javafx.FxDriver.press;
import static com.braretec.javafx.FxDriver.waitFor;
import static com.braretec.javafx.FxDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braretec.javafx.FxDriver;
import com.braretec.lib.connection.EthernetDevice;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.TcpConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogsTest {
	private static Stage owner;

	@BeforeAll
	static void showOwner() throws Exception {
		FxDriver.startup();
		owner = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Label("owner")));
			stage.show();
			return stage;
		});
	}

	private static <T> T result(CompletableFuture<T> dialog) throws Exception {
		// Fails with a timeout if the dialog still has not returned after 10 seconds.
		return dialog.get(10, TimeUnit.SECONDS);
	}

	/** Open a connection dialog, choose Ethernet with this port and press the button. */
	private static CompletableFuture<ICommConnection> connect(String port, String button) throws Exception {
		// later rather than fx, since the call does not return until the dialog closes.
		CompletableFuture<ICommConnection> chosen = later(() -> new ConnectionDialog(null, owner).showConnectionDialog());
		Node dialog = window("Connect Device...").getScene().getRoot();
		fx(() -> {
			((RadioButton) dialog.lookup("#ethRadio")).fire();
			EthernetDevice ip = new EthernetDevice();
			ip.setIPAddress("127.0.0.1");
			((ComboBox<EthernetDevice>) dialog.lookup("#ethIPCombo")).setValue(ip);
			((TextField) dialog.lookup("#ethPortField")).setText(port);
			return null;
		});
		// ButtonBase.fire does nothing on a disabled button, so the press waits until no button is
		// disabled.
		waitFor(() -> dialog.lookupAll(".button").stream().noneMatch(Node::isDisabled));
		press(dialog, button);
		return chosen;
	}

	@Test
	void dialogsReturnWhatWasChosen() throws Exception {
		// OK returns a TcpConnection with the entered address and port.
		TcpConnection connection = (TcpConnection) result(connect("10002", "OK"));
		assertEquals("127.0.0.1", connection.getIPAddress());
		assertEquals(10002, connection.getPort());
		assertNull(result(connect("10002", "Cancel")));
		// 70000 is past the largest TCP port, 65535, so a Validity error comes up and the dialog
		// returns null.
		CompletableFuture<ICommConnection> invalid = connect("70000", "OK");
		answer("Validity error...", "OK");
		assertNull(result(invalid));

		CompletableFuture<String> entered = later(() -> new EntryDialog("Entry...", "name", "", owner).showEntryDialog());
		Node entry = window("Entry...").getScene().getRoot();
		fx(() -> {
			((TextField) entry.lookup(".text-field")).setText("typed");
			return null;
		});
		press(entry, "OK");
		assertEquals("typed", result(entered));
		// Cancel returns null even when the entry began with text.
		CompletableFuture<String> cancelled = later(() -> new EntryDialog("Entry...", "name", "old", owner).showEntryDialog());
		answer("Entry...", "Cancel");
		assertNull(result(cancelled));

		CompletableFuture<DialogBox.ResponseType> yes = later(() -> new QuestionBox("Question...", "Yes?", owner).showDialogBox());
		answer("Question...", "Yes");
		assertEquals(DialogBox.ResponseType.YES, result(yes));
		CompletableFuture<DialogBox.ResponseType> closed = later(() -> new QuestionBox("Question...", "Yes?", owner).showDialogBox());
		Stage question = window("Question...");
		// A close request on the window counts as NO.
		later(() -> {
			question.fireEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		assertEquals(DialogBox.ResponseType.NO, result(closed));
	}

	@Test
	void textFileViewBoxShowsMultibyteCharactersAcrossChunks(@TempDir Path folder) throws Exception {
		// in the platform charset, which the box reads: in UTF-8 the first umlaut straddles the chunks
		String content = new String(("a".repeat(1023) + "\u00e4\u00f6\u00fc\n").getBytes());
		File file = Files.write(folder.resolve("changes.txt"), content.getBytes()).toFile();
		// The box is built but never shown; its text area is read on the FX thread.
		assertEquals(content, fx(() -> ((TextArea) new TextFileViewBox("Text...", file, owner).getScene().getRoot().lookup(".text-area")).getText()));
	}
}
