package com.braretec.javafx.control;

import com.braretec.javafx.image.FreedesktopImageFactory;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * \cond INTERNAL
 * A parent for information, warning, error and question boxes.
 */
public abstract class DialogBox extends Dialog {
	
	protected ImageView icon = new ImageView();
	protected HBox buttons;
	protected ResponseType response;

	/**
	 * The response types that can be used with each.
	 */
	public enum ResponseType { OK, YES, NO };

	protected ResponseType defaultResponse = null;

	/**
	 * The types of dialogs that can be used with each.
	 */
	public enum Type { INFORMATION, WARNING, ERROR };

	protected class DialogButton extends Button {

		public DialogButton(String name, final ResponseType response) {
			super(name);
			
			setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					// Recorded before closing so showDialogBox returns the pressed button.
					DialogBox.this.response = response;
					close();
				}
			});
		}

	} 

	/**
	 * Create dialog
	 * @param title Title text of the dialog
	 * @param owner Stage the corresponding parent window
	 * @param message the message to be displayed
	 */
	public DialogBox(String title, String message, Stage owner) {
		super(title, owner);

		Text text = new Text(message);
		text.setWrappingWidth(250);
		
		HBox msg = new HBox(5, icon, text);
		msg.setAlignment(Pos.CENTER);
		buttons = new HBox(5);
		buttons.setAlignment(Pos.CENTER);
		VBox vbox = new VBox(5, msg, buttons);
        vbox.setPadding(new Insets(5));
				
		setScene(new Scene(vbox));
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent e) {
				// Closing via the window frame uses defaultResponse; if that is null too, the
				// close is consumed and the window stays open, forcing a button press.
				if (response == null)
					response = defaultResponse;
				if (response == null)
					e.consume();
			}
		});
	}

	/**
	 * Set the type of the dialog
	 * @param type the Type of the dialog
	 * @throws Exception 
	 */
	public void setType(Type type) throws Exception {
		String name;
		switch (type) {
		case INFORMATION:
			name = "dialog-information";
			break;
		case WARNING:
			name = "dialog-warning";
			break;
		case ERROR:
			name = "dialog-error";
			break;
        default:
            // Reachable only if Type gains a constant not handled here.
            throw new Exception("Invalid dialog type specified!");
		}
		
    	Image img = FreedesktopImageFactory.getImage(FreedesktopImageFactory.Context.STATUS, name);
		if (img == null)
			throw new Exception("Freedesktop.org icon status/"+name+" not found!");
		icon.setImage(img);
	}

	/**
	 * Run dialog window
	 * @return the pressed button
	 */
	public ResponseType showDialogBox() {
		// Reset so a response from an earlier showing is not returned again.
		response = null;
		showDialog();
		return response;
	}

}
