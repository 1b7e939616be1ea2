/*
 * Read-only viewer that loads a whole stream into a monospaced, non-wrapping text area with a
 * preferred size of 700 by 600 pixels. The stream is closed before the rest of the window is
 * built, and OK closes the window. Read errors are swallowed, so the view shows whatever was read
 * before a failure.
 */
package com.braretec.javafx.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TextFileViewBox extends Dialog {
	private TextArea text;
	
	/**
	 * Reads the whole stream in the constructor and closes it.
	 */
	public TextFileViewBox(String title, InputStream stream, Stage owner) {
		super(title, owner);
		setResizable(true);
		text = new TextArea();
		text.setEditable(false);
		text.setWrapText(false);
		text.setStyle("-fx-font-family: Monospaced");
		text.setPrefWidth(700);
		text.setPrefHeight(600);
		fillTextArea(stream);
		
		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		okButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				close();
			}
		});

		HBox buttons = new HBox(5, okButton);
		buttons.setAlignment(Pos.CENTER);
		
		VBox vbox = new VBox(5, text, buttons);
		vbox.setPadding(new Insets(5));

		VBox.setVgrow(text, Priority.ALWAYS);
		VBox.setVgrow(buttons, Priority.NEVER);
				
		setScene(new Scene(vbox));
	}
	
	public TextFileViewBox(String title, File file, Stage owner) throws FileNotFoundException {
		// The stream is opened while the arguments are evaluated, so a missing file throws
		// FileNotFoundException before any dialog setup runs.
		this(title, new FileInputStream(file), owner);
	}
	
	private void fillTextArea(InputStream stream) {
		char buffer[] = new char[1024];
		// Closing the reader at the end of this block also closes the underlying stream.
		try (InputStreamReader reader = new InputStreamReader(stream)) {
			if (stream.markSupported())
				stream.reset();
			int len;
			// read returns -1 at end of stream; the reader decodes with the platform charset and
			// keeps a multibyte character whole across chunks.
			while ((len = reader.read(buffer)) >= 0)
				text.appendText(new String(buffer, 0, len));
		} catch (IOException ex) {
			//! ignore
		}
		// Appending leaves the caret at the end, so moving it home shows the text from the top.
		text.home();
	}
}
