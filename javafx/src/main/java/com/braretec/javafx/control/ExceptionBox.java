/*
 * Builds a resizable window that reports a throwable: an icon beside a column with the throwable's
 * toString text, a collapsed pane holding its numbered stack trace, and an OK button that closes
 * the window. The message area takes the spare height, so the trace stays out of the way until the
 * user expands it.
 */
package com.braretec.javafx.control;

import com.braretec.javafx.image.FreedesktopImageFactory;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ExceptionBox extends Dialog {
	
	public ExceptionBox(String title, Throwable exception, Stage owner) {
		super(title, owner);

		setResizable(true);
		
		Image img = FreedesktopImageFactory.getImage(FreedesktopImageFactory.Context.EMOTES, "face-devilish");

		ImageView icon = new ImageView(img);
		
		TextArea text = new TextArea(exception.toString());
		text.setEditable(false);
		text.setWrapText(true);
		
		TextArea stack = new TextArea(getStackTrace(exception));
		stack.setEditable(false);
		stack.setWrapText(true);
		
		TitledPane stackPane = new TitledPane("Stack Backtrace", stack);
		stackPane.setExpanded(false);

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
		
		VBox vbox = new VBox(5, text, stackPane, buttons);
		vbox.setPadding(new Insets(5));

		// VBox gives extra height to ALWAYS nodes before SOMETIMES ones, so the message area grows
		// first and the button row keeps its preferred height.
		VBox.setVgrow(text, Priority.ALWAYS);
		VBox.setVgrow(stackPane, Priority.SOMETIMES);
		VBox.setVgrow(buttons, Priority.NEVER);
		
		HBox hbox = new HBox(5, icon, vbox);
		hbox.setAlignment(Pos.CENTER);
		
		setScene(new Scene(hbox));
	}
	
	//! get a Java stack (backtrace) dump
	private String getStackTrace(Throwable exception) {
		// Each frame becomes "#" plus its index left-justified in two columns, then a space and
		// the frame text. For example, frame 3 starts with "#3  " and frame 12 with "#12 ". An
		// empty trace yields an empty string.
		StackTraceElement[] stack = exception.getStackTrace();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < stack.length; i++)
			builder.append(String.format("#%-2d %s\n", i, stack[i].toString()));
		return builder.toString();
	}
}
