package com.braretec.javafx.control;

import com.braretec.lib.connection.ICommConnection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * <code>ConnectionDialog</code> is a modal dialog supplying a {@link ConnectionSelector} as well as ok and cancel buttons.
 */
public class ConnectionDialog extends SettingsDialog {
	
	// \cond INTERNAL
	
	private ConnectionSelector selector = new ConnectionSelector();

	public ConnectionDialog(String title, ICommConnection conn, Stage owner) {
		super(title, "Select Interface", owner);
		
		AnchorPane.setTopAnchor(selector, 0.0);
		AnchorPane.setBottomAnchor(selector, 0.0);
		AnchorPane.setLeftAnchor(selector, 0.0);
		AnchorPane.setRightAnchor(selector, 0.0);
		body.getChildren().add(selector);
		
		// OK starts disabled and is only enabled once the selector yields a non-null connection,
		// so a dialog with nothing chosen cannot be confirmed.
		okButton.setDisable(true);
	        
		selector.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				okButton.setDisable(selector.getConnection() == null);
			}
		});
		
		// Applying the previous connection fires the radio buttons, whose action events run later
		// and re-evaluate the OK button through the handler above.
		if (conn != null)
			selector.setConnection(conn);
	}
	
	// \endcond
	
	/**
	 * Create a modal dialog to ask for a {@link ICommConnection} IP address and port.
	 * @param conn ICommConnection previous device value or null
	 * @param owner Stage the corresponding parent window
	 */
	public ConnectionDialog(ICommConnection conn, Stage owner) {
		this("Connect Device...", conn, owner);
	}

	/**
	 * Perform dialog and return the {@link ICommConnection}.
	 * @return ICommConnection The selected connection value or null if the dialog has been canceled.
	 */
	public ICommConnection showConnectionDialog() {
		// A confirmed dialog can still return null when the current Ethernet host or port fails
		// validation.
		return showSettingsDialog() ? selector.getConnection() : null;
	}

}
