/*
 * Yes/No question dialog. Yes is the default button (Enter) and is tagged YES, and No is the
 * cancel button (Escape) and is tagged NO.
 */
package com.braretec.javafx.control;

import javafx.scene.control.Button;
import javafx.stage.Stage;

public class QuestionBox extends DialogBox {
	
	public QuestionBox(String title, String message, Stage owner) {
		super(title, message, owner);

		try {
			setType(DialogBox.Type.INFORMATION);
		} catch (Exception ex) {
			//! ignore
		}

		Button yesButton = new DialogButton("Yes", DialogBox.ResponseType.YES);
		yesButton.setDefaultButton(true);
		
		Button noButton = new DialogButton("No", DialogBox.ResponseType.NO);
		noButton.setCancelButton(true);
		
		// Set to NO, the same response the cancel button carries.
		defaultResponse = DialogBox.ResponseType.NO;
		
		buttons.getChildren().addAll(yesButton, noButton);
	}
}
