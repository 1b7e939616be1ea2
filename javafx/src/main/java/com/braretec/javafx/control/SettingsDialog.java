/*
 * Base for settings windows. Subclasses place their controls in body, which sits between a heading
 * with a separator and the OK/Cancel row. Both buttons record the outcome in okClicked before
 * closing. showSettingsDialog clears the flag, shows the window and returns the flag, so true
 * means the user confirmed with OK.
 */
package com.braretec.javafx.control;

import com.braretec.javafx.image.FreedesktopImageFactory;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public abstract class SettingsDialog extends Dialog {
	/**
	 * Shared by the button handlers, the close-request handler and showSettingsDialog; it is set
	 * to true only by the OK handler.
	 */
	protected boolean okClicked;
	protected Button okButton;
	/**
	 * Empty container for subclasses to fill with their setting controls.
	 */
	protected AnchorPane body = new AnchorPane();
	
	public SettingsDialog(String title, String headingText, Stage owner) {
		super(title, owner);
		
		Label heading = new Label(headingText);
		Separator separator1 = new Separator();
		Separator separator2 = new Separator();

		// The underscore makes O the mnemonic letter, and the cancel button likewise uses C.
		okButton = new Button("_OK");
		okButton.setMnemonicParsing(true);
		okButton.setDefaultButton(true);
		okButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				okClicked = true;
				close();
			}
		});
		
		Image icon = FreedesktopImageFactory.getImage(FreedesktopImageFactory.Context.ACTIONS, "process-stop", 16);
		Button cancelButton = new Button("_Cancel", new ImageView(icon));
		cancelButton.setMnemonicParsing(true);
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				okClicked = false;
				close();
			}
		});
		
		HBox hbox = new HBox(5, okButton, cancelButton);
		
		VBox vbox = new VBox(5, heading, separator1, body, separator2, hbox);
		vbox.setPadding(new Insets(5));
		
		setScene(new Scene(vbox));
		
		// A close request comes from the window's own close control, not from close() in the
		// button handlers. This treats closing the window as Cancel without undoing an OK.
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				okClicked = false;
			}
		});
	}
	
	public boolean showSettingsDialog() {
		// Reset first so an OK from an earlier showing does not carry over into this result.
		okClicked = false;
		showDialog();
		return okClicked;
	}
}
