package com.braretec.javafx.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * \cond INTERNAL
 * A parent for all dialog boxes.
 */
abstract class Dialog extends Stage {

	/**
	 * Create dialog
	 * @param title Title text of the dialog
	 * @param owner Stage the corresponding parent window
	 */
	public Dialog(String title, Stage owner) {
		
		setTitle(title);
		initStyle(StageStyle.UTILITY);
		// Blocks input to all application windows until the dialog closes.
		initModality(Modality.APPLICATION_MODAL);
		setResizable(false);
		// use the owner's stylesheets to style the app consistently:
		if (owner != null) {
			initOwner(owner);
			ChangeListener<Scene> listener = new ChangeListener<Scene>() {
				@Override
				public void changed(ObservableValue observable, Scene oldVal, Scene newVal) {
					// Each new scene gets a copy of the owner's current stylesheets; later owner
					// changes are not followed.
					newVal.getStylesheets().setAll(owner.getScene().getStylesheets());
				}
			};
			sceneProperty().addListener(listener);
		}
	}

	/**
	 * Run dialog window
	 */
	public void showDialog() {
		// Sized and centred before every showing, because content may have changed since the last
		// one.
		sizeToScene();
		centerOnScreen();
		showAndWait();
	}

}
