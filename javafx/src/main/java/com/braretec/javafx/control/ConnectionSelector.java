package com.braretec.javafx.control;

import com.braretec.lib.connection.ICommConnection;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.GridPane;

public class ConnectionSelector extends GridPane {
	
	// \cond INTERNAL
	
	private ConnectionSelectorController controller;

	public ConnectionSelector() {
		
		// The FXML is resolved relative to this class's package; load failures are swallowed,
		// leaving the controller's fields unset.
		URL fxml = getClass().getResource("ConnectionSelector.fxml");
		controller = new ConnectionSelectorController();
		
		try {
			FXMLLoader loader = new FXMLLoader(fxml);
			// The selector itself is the FXML root, so the grid defined there becomes this pane.
			loader.setRoot(this);
			loader.setController(controller);
			loader.load();		
		} catch (Exception e) {}
		
		// Set after loading so the controller fires its action events on this pane, where
		// setOnAction handlers are registered.
		controller.eventTarget = this;
	}
	
	// \endcond
	
	/**
	 * (De)select the baudrate selector portion.
	 * @warning The default is true.
	 * @param baudrateSelection The baudrate selection state desired.
	 */
	public void setBaudrateSelection(boolean baudrateSelection) {
		controller.setBaudrateSelection(baudrateSelection);
	}
	
	/**
	 * Get the the status of the baudrate selector portion.
	 * @warning The default is true.
	 * @return The baudrate selection state desired.
	 */
	public boolean getBaudrateSelection() {
		return controller.getBaudrateSelection();
	}

	/**
	 * Set the {@link ICommConnection} selection.
	 * @param conn ICommConnection The desired settings.
	 */
	public void setConnection(ICommConnection conn) {
	controller.setConnection(conn);
}

	/**
	 * Get the selected communication connection which represents the {@link ICommConnection} settings.
	 * @return ICommConnection The selected settings of null if failed.
	 */
	public ICommConnection getConnection() {
    	return controller.getConnection();
    }

	/**
	 * Register whenever the selected device has been changed.
	 * @param value The handler method
	 */
	public void setOnAction(EventHandler<ActionEvent> value) {
    	// Handlers are added, not replaced, so repeated calls accumulate listeners.
    	addEventHandler(ActionEvent.ACTION, value);
    }

}
