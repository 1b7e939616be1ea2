/*
 * Starts the JavaFX window. It sets a MainWindowController on the loader before load() so the FXML
 * binds to that instance, adds the icon and title, and hands the window's close request to the
 * same controller.
 */
package com.braretec.FirmwareUpdateTool;

import java.net.URL;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class FirmwareUpdateTool extends Application {	
	@Override
	public void start(Stage stage) throws Exception {
		URL fxml = getClass().getResource("MainWindow.fxml");
		FXMLLoader loader = new FXMLLoader(fxml);
		MainWindowController controller = new MainWindowController();
		loader.setController(controller);
		Scene scene = new Scene(loader.<Parent>load());
		Image icon = new Image(getClass().getResourceAsStream("braretec-icon.png"));
		stage.getIcons().setAll(icon);		
		stage.setTitle("Firmware Update Tool");
		stage.setScene(scene);
		stage.setOnCloseRequest(controller.getOnCloseRequest());
		stage.show();
	}

}
