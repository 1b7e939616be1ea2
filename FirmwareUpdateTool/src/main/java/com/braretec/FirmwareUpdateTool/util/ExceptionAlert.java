package com.braretec.FirmwareUpdateTool.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * An error alert that shows an exception's stack trace in its expandable part.
 */
public class ExceptionAlert extends Alert {

	/**
	 * Only the expandable area is filled; header and content text keep the Alert defaults.
	 */
	public ExceptionAlert(Throwable exception) {
		super(AlertType.ERROR);
		StringWriter trace = new StringWriter();
		exception.printStackTrace(new PrintWriter(trace));
		TextArea text = new TextArea(trace.toString());
		// Read-only, but the trace can still be selected and copied.
		text.setEditable(false);
		getDialogPane().setExpandableContent(text);
	}
}
