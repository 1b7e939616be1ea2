/*
 * Wraps one FileChooser so that successive open and save dialogs remember the last pick. Each call
 * first falls back to the user's home folder when no usable start folder is set, then stores the
 * chosen file's name and folder for the next call.
 */
package com.braretec.javafx.control;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SmartFileChooser {
	private FileChooser dialog = new FileChooser();
	
	public FileChooser getFileChooser() {
		return dialog;
	}
	
	private void prolog() {
		File dir = dialog.getInitialDirectory();
		// Covers both the first call and a remembered folder that has since been deleted.
		if (dir == null || !dir.exists()) {
			File homePath = new File(System.getProperty("user.home"));
			dialog.setInitialDirectory(homePath);
		}
	}

	public File showOpenDialog(Window ownerWindow) {
		prolog();
		File file = dialog.showOpenDialog(ownerWindow);
		epilog(file);
		return file;
	}

	public File showSaveDialog(Window ownerWindow) {
		prolog();
		File file = dialog.showSaveDialog(ownerWindow);
		epilog(file);
		return file;
	}

	private void epilog(File file) {
		// Null means the dialog was cancelled, and the previous settings stay as they were.
		if (file == null)
			return;
		dialog.setInitialFileName(file.getName());
		dialog.setInitialDirectory(file.getParentFile());
	}
}
