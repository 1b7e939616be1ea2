/*
 * Informational dialog with a single OK button that is the default, so Enter activates it, and is
 * tagged with the OK response. A failing setType is ignored, so the box still opens.
 */
package com.braretec.javafx.control;

import javafx.scene.control.Button;
import javafx.stage.Stage;

public class MessageBox extends DialogBox {
	
	public MessageBox(String title, String message, Stage owner) {
		super(title, message, owner);

		try {
			setType(DialogBox.Type.INFORMATION);
		} catch (Exception ex) {
			//! ignore
		}

		Button okButton = new DialogButton("OK", DialogBox.ResponseType.OK);
		okButton.setDefaultButton(true);
		
		buttons.getChildren().add(okButton);
	}
}
