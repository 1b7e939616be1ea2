/*
 * Brings up the FX toolkit without an Application subclass, then, on the FX thread, shows an owner
 * stage styled with the library's preferred skin when there is one. From that stage it opens the
 * connection, entry, question, message, exception, text file and file chooser dialogs in that
 * order. Platform.exit ends the run after the last dialog.
 */
import com.braretec.javafx.control.ConnectionDialog;
import com.braretec.javafx.control.EntryDialog;
import com.braretec.javafx.control.ExceptionBox;
import com.braretec.javafx.control.MessageBox;
import com.braretec.javafx.control.QuestionBox;
import com.braretec.javafx.control.SmartFileChooser;
import com.braretec.javafx.control.TextFileViewBox;
import com.braretec.javafx.skins.Skins;

import java.io.File;
import java.io.FileNotFoundException;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Opens the dialogs of the library one after another, each owned by a small stage, and prints what
 * they return. Run from the repository root after the build:
 * <code>java -cp "FirmwareUpdateTool/target/lib/*" javafx/example/DialogsExample.java [text file]</code>
 */
public class DialogsExample {

	public static void main(String[] args) {
		// Relative to the working directory, so the default is the repository root's README.md.
		File textFile = new File(args.length > 0 ? args[0] : "README.md");
		// startup needs a runnable, here an empty one; it is called only once.
		Platform.startup(() -> {
		});
		Platform.runLater(() -> {
			Stage owner = new Stage();
			owner.setTitle("Dialogs Example");
			Scene scene = new Scene(new Label("The owner of the dialogs"), 300, 100);
			String css = Skins.getPreferredCSS();
			// With no preferred stylesheet the scene keeps JavaFX's default look.
			if (css != null)
				scene.getStylesheets().add(css);
			owner.setScene(scene);
			owner.show();

			System.out.println("Connection: " + new ConnectionDialog(null, owner).showConnectionDialog());
			System.out.println("Entry: " + new EntryDialog("Entry...", "Your name", "", owner).showEntryDialog());
			System.out.println("Question: " + new QuestionBox("Question...", "Do you like these dialogs?", owner).showDialogBox());
			new MessageBox("Message...", "This is a message.", owner).showDialog();
			new ExceptionBox("Exception...", new IllegalStateException("This is an exception."), owner).showDialog();
			try {
				new TextFileViewBox("Text file...", textFile, owner).showDialog();
			} catch (FileNotFoundException e) {
				System.out.println("No text file: " + e.getMessage());
			}
			SmartFileChooser chooser = new SmartFileChooser();
			// The same chooser instance is opened twice.
			System.out.println("File: " + chooser.showOpenDialog(owner));
			System.out.println("File: " + chooser.showOpenDialog(owner));
			Platform.exit();
		});
	}
}
