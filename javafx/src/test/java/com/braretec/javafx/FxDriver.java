package com.braretec.javafx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives windows by calls on the FX thread, for tests; needs a display.
 */
public class FxDriver {

	/**
	 * Without this, closing the last window between tests would shut the FX toolkit down, and
	 * Platform.startup throws once it has been started.
	 */
	public static void startup() {
		Platform.setImplicitExit(false);
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// started by an earlier test
		}
	}

	/** Run on the FX thread without waiting, for the call may open a modal dialog. */
	public static <T> CompletableFuture<T> later(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	/**
	 * Blocks the test thread for up to 10 seconds. A call that opens a modal dialog does not
	 * return until the dialog closes, so use later for those.
	 */
	public static <T> T fx(Callable<T> call) throws Exception {
		return later(call).get(10, TimeUnit.SECONDS);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 100 && !fx(condition); i++)
			Thread.sleep(100);
		assertTrue(fx(condition));
	}

	public static Stage window(String title) throws Exception {
		waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
		// If several stages share the title, the first in window order is returned.
		return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
	}

	/** Press the button of this text (mnemonic marks left out) without waiting. */
	public static void press(Node root, String button) {
		later(() -> {
			// Every node with the button style class must be Labeled and a ButtonBase. Every
			// button that matches is fired, not just the first.
			for (Node node : root.lookupAll(".button"))
				if (button.equals(((Labeled) node).getText().replace("_", "")))
					((ButtonBase) node).fire();
			return null;
		});
	}

	/** Wait for the dialog of this title and press its button. @return an alert's text */
	public static String answer(String title, String button) throws Exception {
		Node root = window(title).getScene().getRoot();
		press(root, button);
		return root instanceof DialogPane ? ((DialogPane) root).getContentText() : null;
	}
}
