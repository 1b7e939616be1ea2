package com.braretec.javafx.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Show a dialog for entering a text.
 */
public class EntryDialog extends Dialog {
	
	String response;

	/**
	 * Create an entry dialog box.
	 * @param title the title of the dialog
	 * @param prompt the prompt text used in the text field
	 * @param value the value to initialize the field with
	 * @param owner Stage the corresponding parent window
	 */
	public EntryDialog(String title, String prompt, String value, Stage owner) {
		super(title, owner);
		final TextField field = new TextField(value);
		field.setPromptText(prompt);
		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		okButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				response = field.getText();
				close();
			}
		});
		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				response = null;
				close();
			}
		});
		HBox buttons = new HBox(5, okButton, cancelButton);
		buttons.setAlignment(Pos.CENTER);
		VBox vbox = new VBox(5, field, buttons);
		vbox.setPadding(new Insets(5));
		
		setScene(new Scene(vbox));
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent e) {
				// Closing via the window frame counts as cancel.
				response = null;
			}
		});
	}
	
	/**
	 * Run the dialog box.
	 * @return the text entered or null if the box is closed.
	 */
	public String showEntryDialog() {
		// Reset so a text from an earlier showing is not returned after a cancel.
		response = null;
		showDialog();
		return response;
	}

}
