/*
 * Drives the firmware update window: the user picks a connection, can query the attached device,
 * picks a METJ image or zip release archive, and then flashes it to the device. Device queries and
 * flashing run on daemon threads as JavaFX Tasks, and their cleanup handlers run back on the FX
 * thread to show results, reset the UI and re-enable panes. The controller state (deviceInfo,
 * currentMETJFile, flashThread, closeStageRequested) is shared between these handlers and the FX
 * event methods. Panes are enabled step by step: a valid connection unlocks device info and
 * firmware selection, and a loaded image unlocks flashing. Cancelling, by button or by closing the
 * window, interrupts the flash thread, and the flash task turns that into an InterruptedException.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.FirmwareUpdateTool.util.ExceptionAlert;
import com.braretec.javafx.control.ConnectionSelector;
import com.braretec.javafx.control.DialogBox;
import com.braretec.javafx.control.QuestionBox;
import com.braretec.javafx.control.TextFileViewBox;
import com.braretec.javafx.image.FreedesktopImageFactory;
import com.braretec.lib.METJFlash.METJFlash;
import com.braretec.lib.METJFlash.METJFlashException;
import com.braretec.lib.METJFlash.ReleaseArchive;
import com.braretec.lib.METJFlash.UserInterface;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.firmware.DeviceFirmware;
import com.braretec.lib.firmware.DeviceFirmwareException;
import com.braretec.lib.firmware.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.zip.ZipException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 *
 */
class MainWindowController implements Initializable
{
    private Logger logger = LoggerFactory.getLogger( MainWindowController.class );
    
    
    /**
     * Injected by the FXMLLoader from the matching fx:id; each TitledPane is enabled, disabled or
     * expanded as a whole to guide the user through connect, select and flash.
     */
    @FXML
    private TitledPane          connectionPane;
    
    @FXML
    private ConnectionSelector  connectionSelector;
    
    @FXML
    private TitledPane          deviceInfoPane;
    
    @FXML
    private Label               deviceFwName;
    
    @FXML
    private Label               deviceFwRev;
    
    @FXML
    private Label               deviceHwName;
    
    @FXML
    private Label               deviceHwRev;
    
    @FXML
    private Label               deviceSerialNb;
    
    
    @FXML
    private TitledPane          firmwareSelectionPane;
    
    @FXML
    private TextField           firmwareSelectionField;
    
    @FXML
    private Button              firmwareSelectionBtn;
    
    @FXML
    private Button              firmwareSelectionChangelogBtn;
    
    
    @FXML
    private TitledPane          firmwareInfoPane;

    @FXML
    private Label               firmwareFwName;
    
    @FXML
    private Label               firmwareFwRev;
    
    @FXML
    private Label               firmwareHwName;
    
    @FXML
    private Label               firmwareHwRev;

    @FXML
    private TitledPane          flashPane;
    
    @FXML
    private ProgressBar         flashBar;
    
    @FXML
    private Label               flashLabel;
    
    @FXML
    private Button              flashStartBtn;
    
    @FXML
    private Button              flashCancelBtn;
    
    @FXML
    private Label               projectInfoLabel;
    
    @FXML
    private ImageView           logoView;
    
    
    private FirmwareUpdateToolProperties    properties = new FirmwareUpdateToolProperties();
    
    /**
     * Holds the last firmware directory, so the file chooser reopens there; it is saved right
     * after each selection.
     */
    private Config config = new Config();
    
    /**
     * Null means the device has not been queried, or its data is stale after a connection change
     * or a flash; updateDeviceInfoPane then shows "Unknown".
     */
    private DeviceInfo  deviceInfo = null;

    /**
     * Only set when the loaded file was a zip release archive; the change log button is disabled
     * whenever this is null.
     */
    private TextFileViewBox viewChangeLogBox = null;
    
    /**
     * Set only by handleFlashStartAction; the close handler uses isAlive() on it to decide whether
     * closing must be blocked.
     */
    private Thread      flashThread;
    
    /**
     * One METJFlash instance holds the loaded image for the controller's whole life; loadMETJFile
     * unloads and reloads it, and FlashTask writes it to the device.
     */
    private METJFlash   flash = new METJFlash();
    
    /**
     * Set only after a successful load, so a non-null value means flash holds this file; it is
     * used to enable the flash pane and to reload before flashing.
     */
    private File                currentMETJFile = null;
    
    /**
     * Toggled with F10 or MUTE; checked by playFlashSound before any audio is opened.
     */
    private boolean playSounds = true;
    
    /**
     * Set when the user confirms cancelling from the window close request, so the failure handler
     * closes the stage once the flash thread stops.
     */
    private boolean closeStageRequested = false;
    
    /*
     * flashTask
     */
    private class FlashTask extends Task<Void> implements UserInterface
    {
        // Taken on the FX thread, where an invalid choice shows its validity error and gives null.
        private final ICommConnection connection = connectionSelector.getConnection();

        /**
         * Runs on the flash thread; passes itself to flash.flash so the UserInterface callbacks
         * below turn into progress and message updates, which Task forwards to the bound bar and
         * label on the FX thread.
         */
        @Override
        public Void call() throws Exception
        {
            flash.setConnection( connection );
            
            try
            {
                // A cancel can arrive after the last metlet check, so the interrupt flag is tested
                // again here and turned into an InterruptedException, making the task fail rather
                // than succeed.
                flash.flash( this );
                
                if ( Thread.currentThread().isInterrupted() )
                    throw new InterruptedException();
            }
            finally
            {
                // Clears the interrupt flag, which has already been turned into an exception
                // above, before disconnecting; the disconnect runs whether flashing succeeded or
                // threw.
                Thread.interrupted();
                flash.getConnection().disconnect();
            }
            
            // Sets the bar to full and clears the label only on success; on failure the cleanup
            // handler resets both.
            updateProgress( 1, 1 );
            updateMessage( "" );
            return null;
        }
        
        @Override
        public void initializingBootloader()
        {
            // A work done value of -1 makes Task report progress -1, which the bound ProgressBar
            // shows as indeterminate while the bootloader starts.
            updateProgress( -1, 1 );
            updateMessage( "Initializing bootloader..." );
        }
        
        @Override
        public void initializedBootloader()
        {
        }
        
        @Override
        public boolean sendingMetlet( int current, int max )
        {
            // Progress counts the metlets already sent, so the current one is not yet done: metlet
            // 3 of 10 gives (3 - 1.0) / 10 = 0.2, and metlet 1 gives 0.
            updateProgress( (current - 1.0) / max, 1.0 );
            updateMessage( "Sending metlet " + current + " of " + max + "..." );
            // Returns whether this thread has been interrupted by handleFlashCancelAction or the
            // close handler, so a pending cancel is reported on each metlet.
            return Thread.currentThread().isInterrupted();
        }
        
        @Override
        public void retryingMetlet()
        {
            updateMessage( "Retrying metlet..." );
        }
        
        @Override
        public void flushingRecvBuffer()
        {
            // -1 again gives an indeterminate bar while the buffer is flushed; the max of 0 does
            // not matter because the work done is negative.
            updateProgress( -1, 0 );
            updateMessage( "Flushing receive buffer..." );
        }
        
        @Override
        public void flushedRecvBuffer()
        {
        }
    }
    
    private class FlashTaskCleanupHandler implements EventHandler<WorkerStateEvent>
    {
        @Override
        public void handle( WorkerStateEvent e )
        {
            // Runs on the FX thread for both succeeded and failed events, since
            // handleFlashStartAction registers this one handler for both.
            final Worker flashTask = (Worker) e.getSource();
            EventType<?> type = e.getEventType();
            
            if ( type.equals( WorkerStateEvent.WORKER_STATE_SUCCEEDED ) )
            {
                playFlashSound();

                infoMessageBox( 
                        "Device flashed successfully...", 
                        "The device has been flashed successfully."
                );
            } 
            else if ( type.equals( WorkerStateEvent.WORKER_STATE_FAILED ) )
            {
                final Throwable ex = flashTask.getException();
                // Appended to every flash failure message except a user cancel, because the device
                // firmware may already be partly overwritten.
                final String warn = "The device may now be in a state without a working firmware.\nIt is recommended to power-cycle the device before attempting to reflash it.";

                // A cancel surfaces as InterruptedException from FlashTask.call; no error is
                // shown, and the window closes only if the cancel came from a close request.
                if ( ex instanceof InterruptedException )
                {
                    if ( closeStageRequested )
                        getStage().close();
                } 
                else if ( ex instanceof METJFlashException )
                    errorMessageBox(
                        "Flash Failure...",
                        ex.getMessage() + "\n\n" + warn
                    );
                else if ( ex instanceof CommConnectionException )
                {
                    final CommConnectionException ce = (CommConnectionException) ex;
                    
                    // The error description is the main text; the exception message is added as a
                    // payload line only if it is non-empty, and the power-cycle warning always
                    // ends the message.
                    String msg = ce.getErrorDescription();
                    
                    final String payload = ce.getMessage();
                    if ( payload != null && !payload.isEmpty() )
                        msg += "\nError Payload: " + payload;
                    
                    msg += "\n\n" + warn;
                    errorMessageBox( "Communication Error...", msg );
                }
                else
                {
                    // Unknown exceptions get the full exception dialog first, then a short dialog
                    // with the power-cycle warning.
                    exceptionBox( "Error...", ex );
                    errorMessageBox( "Flash Failure...", warn );
                }
            }
            
            // After any flash attempt the device may run different firmware, so the old query
            // result is dropped and the pane shows "Unknown" until the device is queried again.
            deviceInfo = null;
            updateDeviceInfoPane();
            
            // The bar and label are still bound to the task's properties; they must be unbound
            // first, because setting a bound property throws.
            flashBar.progressProperty().unbind();
            flashBar.setProgress(0);
            
            flashLabel.textProperty().unbind();
            flashLabel.setText("");
            
            // Restores the state from before handleFlashStartAction: start shown, cancel hidden,
            // connection and firmware selection usable again.
            flashStartBtn.setVisible( true );
            flashCancelBtn.setVisible( false );
            
            connectionPane.setDisable( false );
            firmwareSelectionPane.setDisable( false );
        }
    }
    
    /*
     * deviceQueryTask
     */
    private class DeviceQueryTask extends Task<DeviceInfo>
    {
        // Taken on the FX thread, where an invalid choice shows its validity error and gives null.
        private final ICommConnection connection = connectionSelector.getConnection();

        @Override
        public DeviceInfo call() throws Exception
        {
            // Runs on a worker thread so the FX thread is not blocked while the baud rate is
            // probed and the device info is read.
            final DeviceFirmware fw = new DeviceFirmware( connection );
            
            try
            {
                fw.guessBaudrate();
                return fw.getInfo();
            }
            finally
            {
                // The finally block clears any interrupt flag and always disconnects, so the
                // connection is released whether the query returned or threw.
                Thread.interrupted();
                connection.disconnect();
            }
        }
    }
    
    private class DeviceQueryTaskCleanupHandler implements EventHandler<WorkerStateEvent>
    {
        @Override
        public void handle( WorkerStateEvent e )
        {
            // The cast is unchecked, but the handler is only registered on DeviceQueryTask, whose
            // value type is DeviceInfo.
            final Task<DeviceInfo> deviceQueryTask = (Task<DeviceInfo>) e.getSource();
            EventType<?> type = e.getEventType();
            
            if ( type.equals( WorkerStateEvent.WORKER_STATE_SUCCEEDED ) )
            {
                // Stored even when null, so the pane shows "Unknown" and the user gets an error
                // instead of a compatibility check.
                deviceInfo = deviceQueryTask.getValue();
                updateDeviceInfoPane();
                
                if ( deviceInfo == null )
                    errorMessageBox( "Error...", "Unable to query device info." );
                else
                    checkDeviceMETJCompatibility();
            } 
            else if ( type.equals( WorkerStateEvent.WORKER_STATE_FAILED ) )
            {
                final Throwable ex = deviceQueryTask.getException();
                
                // Same message layout as a flash communication error, without the power-cycle
                // warning because nothing was written to the device.
                if ( ex instanceof CommConnectionException )
                {
                    final CommConnectionException ce = (CommConnectionException) ex;
                    
                    String msg = ce.getErrorDescription();
                    
                    final String payload = ce.getMessage();
                    if ( payload != null && !payload.isEmpty() )
                        msg += "\nError Payload: " + payload;
                    
                    errorMessageBox( "Communication Error...", msg );
                }
                else if ( ex instanceof DeviceFirmwareException )
                    errorMessageBox( "Device Detection Error...", ex.getMessage() );
                else
                    exceptionBox( "Error...", ex );
            }
            
            // Undoes the wait cursor set in handleDeviceQueryAction; it runs for success and
            // failure alike.
            connectionPane.getScene().setCursor( Cursor.DEFAULT );
        }
    }
    
    /**
     *
     * @return the event handler
     */
    EventHandler<WindowEvent> getOnCloseRequest()
    {
        // While a flash thread is alive, the close request is always consumed, so the window stays
        // open; if the user confirms, the interrupt ends the flash and FlashTaskCleanupHandler
        // closes the stage because closeStageRequested is set.
        return new EventHandler<WindowEvent>() {
            @Override
            public void handle( WindowEvent e )
            {
                if ( (flashThread != null) && flashThread.isAlive() )
                {
                    e.consume();

                    if ( askToCancelFlashProcess() )
                    {
                        closeStageRequested = true;
                        flashThread.interrupt();
                    }
                }
            }
        };
    }
    
    /**
     *
     * @return the stage from the connection pane
     */
    private Stage getStage()
    {
        // Depends on connectionPane already being in a scene shown in a Stage, so it can only be
        // used after the window is shown.
        return (Stage) connectionPane.getScene().getWindow();
    }
    
    /**
     *
     * @param title
     * @param message
     * @param alertType
     */
    private void messageBox(String title, String message, Alert.AlertType alertType )
    {
        // Modal and owned by the main stage; showAndWait blocks the calling FX handler until the
        // user dismisses the alert.
        final Alert alert = new Alert( alertType );
        alert.initOwner( getStage() );
        alert.setResizable( true );
        alert.setTitle( title );
        alert.setHeaderText( null );
        alert.setContentText( message );
        alert.showAndWait();
    }
    
    /**
     *
     * @param title
     * @param ex
     */
    private void exceptionBox(String title, Throwable ex )
    {
        // The alert takes the main window's width so the exception details get room; its content
        // text is the exception message, which may be null.
        final Alert alert = new ExceptionAlert( ex );
        alert.initOwner( getStage() );
        alert.setWidth( getStage().getWidth() );
        alert.setTitle( title );
        alert.setHeaderText( null );
        alert.setContentText( ex.getMessage() );
        alert.showAndWait();
    }

    /**
     *
     * @param title
     * @param message
     */
    private void infoMessageBox(String title, String message)
    {
        messageBox( title, message, Alert.AlertType.INFORMATION );
    }
    
    /**
     *
     * @param title
     * @param message
     */
    private void warnMessageBox(String title, String message)
    {
        messageBox( title, message, Alert.AlertType.WARNING );
    }
    
    /**
     *
     * @param title
     * @param message
     */
    private void errorMessageBox(String title, String message)
    {
        messageBox( title, message, Alert.AlertType.ERROR );
    }
    
    /**
     *
     * @param label
     * @param text
     * @param isItalic
     */
    private void infoFieldSetText(Label label, String text, boolean isItalic )
    {        
        // Italic marks placeholder text such as "Unknown" or "Uninitialized", normal marks real
        // device or image data.
        label.setStyle( "-fx-font-style: " + ( isItalic ? "italic" : "normal" ) );
        label.setText( text );   
    }
    
    /**
     *
     * @param revision
     * @return the converted revision
     */
    private static String convertRevision( String revision )
    {
        // Only four-character revisions are split into two-character pairs joined by a dot; for
        // example "0102" gives "01.02", while "1.2" or "012" is returned unchanged.
        if ( revision.length() != 4 )
            return revision;
        
        StringJoiner joiner = new StringJoiner( "." );
        
        for ( int i = 0; i < 4; i += 2 )
            joiner.add( revision.substring( i, i + 2 ) );
        
        return joiner.toString();
    }
    
    /**
     * updates device info pane
     */
    private void updateDeviceInfoPane()
    {
        // Null deviceInfo means no query result, so every field shows "Unknown"; below, each field
        // that is null in a result shows "Uninitialized" instead.
        if ( deviceInfo == null )
        {
            infoFieldSetText( deviceFwName,     "Unknown", true );
            infoFieldSetText( deviceFwRev,      "Unknown", true );
            infoFieldSetText( deviceHwName,     "Unknown", true );
            infoFieldSetText( deviceHwRev,      "Unknown", true );
            infoFieldSetText( deviceSerialNb,   "Unknown", true );
            return;
        }
        
        if ( deviceInfo.firmwareName == null )
            infoFieldSetText( deviceFwName, "Uninitialized", true );
        else
            infoFieldSetText( deviceFwName, deviceInfo.firmwareName, false );
        
        if ( deviceInfo.firmwareRevision == null )
            infoFieldSetText( deviceFwRev, "Uninitialized", true );
        else
            infoFieldSetText( deviceFwRev, convertRevision( deviceInfo.firmwareRevision ), false );
        
        if ( deviceInfo.hardwareName == null )
            infoFieldSetText( deviceHwName, "Uninitialized", true );
        else
            infoFieldSetText( deviceHwName, deviceInfo.hardwareName, false );
        
        if ( deviceInfo.hardwareRevision == null )
            infoFieldSetText( deviceHwRev, "Uninitialized", true );
        else
            infoFieldSetText( deviceHwRev, convertRevision( deviceInfo.hardwareRevision ), false );
        
        
        if ( deviceInfo.serialNumber == null )
            infoFieldSetText( deviceSerialNb, "Uninitialized or unknown", true );
        else
            infoFieldSetText( deviceSerialNb, deviceInfo.serialNumber, false );
    }
    
    /**
     * updates firmware info pane
     */
    private void updateFirmwareInfoPane()
    {
        // Without a loaded image all fields show "Unknown"; otherwise the revisions are formatted
        // with convertRevision.
        if ( !flash.isLoaded() )
        {
            infoFieldSetText( firmwareFwName, "Unknown", true );
            infoFieldSetText( firmwareFwRev,  "Unknown", true );
            infoFieldSetText( firmwareHwName, "Unknown", true );
            infoFieldSetText( firmwareHwRev,  "Unknown", true );
            return;
        }
        
        infoFieldSetText( firmwareFwName,   flash.getFirmwareName(),                           false );
        infoFieldSetText( firmwareFwRev,    convertRevision( flash.getFirmwareRevision() ),       false );
        infoFieldSetText( firmwareHwName,   flash.getHardwareName(),                           false );
        // The image's hardware revision is shown as a minimum, with " or later" added, for example
        // "01.02 or later".
        infoFieldSetText( firmwareHwRev,    convertRevision( flash.getHardwareRevision() )+ " or later", false );
    }
    
    /**
     * Plays a sound
     */
    private void playFlashSound()
    {
        if(!playSounds)return;
        
        try
        {
            // The sound is loaded from flash.wav next to this class on the classpath; any failure,
            // such as no audio device, is only logged at trace level so a finished flash is still
            // reported.
            final AudioInputStream stream = AudioSystem.getAudioInputStream( getClass().getResource( "flash.wav" ) );
            final AudioFormat format = stream.getFormat();
            final DataLine.Info info = new DataLine.Info( Clip.class, format );
            final Clip clip = (Clip) AudioSystem.getLine( info );
            
            clip.open(stream);
            clip.start();
        }
        catch (Exception e)
        {
            logger.trace("error play audio - {}", e.toString());
        }
    }
    
    private class ConnectionSelectedHandler implements EventHandler<ActionEvent>
    {
        @Override
        public void handle( ActionEvent e )
        {
            // A null connection means the selector's choice is invalid, so every later step is
            // locked; a valid one unlocks device info and firmware selection, and unlocks flashing
            // only if an image is already loaded.
            if ( connectionSelector.getConnection() == null )
            {
                deviceInfoPane.setDisable( true );
                firmwareSelectionPane.setDisable( true );
                flashPane.setDisable( true );
            }
            else
            {
                deviceInfoPane.setDisable( false );
                firmwareSelectionPane.setDisable( false );
                firmwareSelectionPane.setExpanded( true );
                flashPane.setDisable( currentMETJFile == null );
            }
            
            // A new connection may reach a different device, so any earlier query result is
            // dropped.
            deviceInfo = null;
            updateDeviceInfoPane();
        } 
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize( URL url, ResourceBundle rsrcs )
    {
        // The baud rate is not picked in the selector; DeviceQueryTask calls guessBaudrate
        // instead.
        connectionSelector.setBaudrateSelection(false);
        connectionSelector.setOnAction( new ConnectionSelectedHandler() );
        
        Image icon = FreedesktopImageFactory.getImage( FreedesktopImageFactory.Context.ACTIONS, "document-open", 22 );
        firmwareSelectionBtn.setGraphic( new ImageView( icon ) );
        
        icon = FreedesktopImageFactory.getImage( FreedesktopImageFactory.Context.APPLICATIONS, "accessories-text-editor", 22);
        firmwareSelectionChangelogBtn.setGraphic( new ImageView( icon ) );
        
        icon = new Image( getClass().getResource("flash.png").toString() );
        flashStartBtn.setGraphic( new ImageView( icon ) );

        icon = FreedesktopImageFactory.getImage( FreedesktopImageFactory.Context.ACTIONS, "process-stop", 32 );
        flashCancelBtn.setGraphic( new ImageView( icon ) );
        
        projectInfoLabel.setText( "Version " + properties.getProjectVersion() + "\n© " + properties.getProjectCopyright() );
        
        final Image logo = new Image( getClass().getResource("braretec-logo.png").toString() );
        // The logo is shown at three quarters of its natural width, so a 200 pixel wide image is
        // shown 150 pixels wide.
        logoView.setFitWidth( logo.getWidth() * 0.75 );
        logoView.setImage( logo );
        
        // Only the connection step starts expanded; the later panes are expanded as the user
        // reaches them.
        firmwareSelectionPane.setExpanded( false );
        flashPane.setExpanded( false );
        
        ChangeListener<Boolean> resizeListener = new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue observable, Boolean oldValue, Boolean newValue)
            {
                // resize stage after layout changes:
                Platform.runLater(new Runnable(){
                    @Override
                    public void run()
                    {
                        getStage().sizeToScene();
                    }
                });
            }
        };
        
        connectionPane.expandedProperty().addListener( resizeListener );
        firmwareSelectionPane.expandedProperty().addListener( resizeListener );
        flashPane.expandedProperty().addListener( resizeListener );
    }
    
    @FXML
    private void handleParentKeyReleased( KeyEvent e )
    {
        // F8 and F9 toggle METJFlash options that have no controls in the window; each toggle
        // shows a dialog with the new setting.
        switch ( e.getCode() )
        {
            case F8:
                flash.setSkipOptionalMetlets( ! flash.getSkipOptionalMetlets() );
                infoMessageBox( 
                        "Skipping optional metlets...", 
                        "Optional metlets are now " + ( flash.getSkipOptionalMetlets() ? "skipped" : "processed" ) + " during flashing." 
                );
                break;
                
            case F9:
                flash.setInitializeAfterReset( ! flash.getInitializeAfterReset() );
                infoMessageBox( 
                        "Bootloader initialization setting...", 
                        "The bootloader is now initialized " + ( flash.getInitializeAfterReset() ? "after a manual device reset." : "normally." ) 
                );
                break;
            case F10:
            // F10 and MUTE share one case, so either key toggles the sound.
            case MUTE:
                playSounds = !playSounds; 
                infoMessageBox( 
                        "Sound playback...", 
                        "Sound playback is now " + ( playSounds ? "enabled." : "disabled." ) 
                );
                
            break;
        }
    }

    private void checkDeviceMETJCompatibility()
    {
        // Runs after a device query and after an image load, and only checks once both a query
        // result and an image are present.
        if ( (deviceInfo == null) || ! flash.isLoaded() )
            return;
        
        // A device without a hardware name or revision cannot be compared, so the user is warned
        // instead.
        if ( (deviceInfo.hardwareName == null) || (deviceInfo.hardwareRevision == null) )
        {
            warnMessageBox(
                "Hardware probably not set up correctly...",
                "The selected device may not be set up properly for flashing to work.\nA definite test will be performed when beginning to flash the firmware image but before overwriting it.\nIf this check fails, please contact brareTec."
            );
            return;
        }
        
        final String devHwRev = deviceInfo.hardwareRevision;
        final String fwHwRev = flash.getHardwareRevision();
        
        // Warns if the hardware names differ or if the first two characters of the revisions
        // differ: device "0103" with image "0100" passes because both start with "01", while
        // "0201" with "0100" warns. The warning does not stop flashing.
        if ( ! deviceInfo.hardwareName.equals( flash.getHardwareName() )         ||
             ! devHwRev.substring( 0, 2 ).equals( fwHwRev.substring( 0, 2 ) )    )
            warnMessageBox(
                "Possibly incompatible hardware...",
                "The selected device may not be compatible with the selected METJ firmware image.\nA definite test will be performed when beginning to flash the firmware image but before overwriting it."
            );
    }
    
    @FXML
    private void handleDeviceQueryAction( ActionEvent event )
    {
        // The task takes its connection when it is created, so it is created first and nothing
        // changes in the UI when the connection is null.
        final DeviceQueryTask deviceQueryTask = new DeviceQueryTask();
        if ( deviceQueryTask.connection == null )
            return;

        connectionPane.getScene().setCursor( Cursor.WAIT );
        
        EventHandler<WorkerStateEvent> cleanupHnd = new DeviceQueryTaskCleanupHandler();
        deviceQueryTask.setOnSucceeded( cleanupHnd );
        deviceQueryTask.setOnFailed(    cleanupHnd );
        
        final Thread deviceQueryThread = new Thread( deviceQueryTask );
        // The thread is a daemon, so it does not keep the JVM alive if the window closes during a
        // query.
        deviceQueryThread.setDaemon( true );
        deviceQueryThread.start();
    }
    
    private boolean loadMETJFile( File file )
    {
        ReleaseArchive archive = null;
        InputStream metjStream = null;
        InputStream changeLogStream = null;
        
        // All firmware state is reset before loading, so on any early return the UI shows no
        // image, flashing is disabled and currentMETJFile is null.
        flash.unload();
        currentMETJFile = null;
        firmwareSelectionField.setText( "" );
        firmwareSelectionChangelogBtn.setDisable( true );
        firmwareInfoPane.setDisable( true );
        updateFirmwareInfoPane();
        flashPane.setDisable( true );
        
        // The type is chosen by extension, ignoring case: a name ending in ".zip" or ".ZIP" is
        // opened as a release archive with a change log, anything else as a plain METJ image.
        if ( file.getName().toLowerCase().endsWith( ".zip" ) )
        {
            try
            {
                archive = new ReleaseArchive( file );

                metjStream = archive.getMetj();
                changeLogStream = archive.getChangeLog();

            }
            catch ( ZipException e )
            {
                // ZipException is a subclass of IOException and must be caught first; a malformed
                // archive gets a short message, while other I/O errors get the full exception
                // dialog.
                errorMessageBox( "Error reading release archive...", e.getMessage() );

                return false;
            }
            catch ( IOException e )
            {
                exceptionBox( "Error reading release archive...", e );

                return false;
            }
            
            // Built while the change log stream is still open; the finally block below closes that
            // stream afterwards.
            viewChangeLogBox = new TextFileViewBox( "View Change Log...", changeLogStream, getStage() );
        }
        else
        {
            try
            {
                metjStream = new FileInputStream( file );
            }
            catch ( FileNotFoundException e )
            {
                exceptionBox( "Error opening METJ file...", e );
                return false;
            }
            
            viewChangeLogBox = null;
        }
        
        try
        {
            // On a load failure too, the finally block closes the opened streams and archive.
            flash.load( metjStream );
        }
        catch ( METJFlashException e )
        {
            errorMessageBox( "Error loading METJ file...", e.getMessage() );
            
            return false;
        }
        finally
        {
        try {
        	if ( null != changeLogStream )
        		changeLogStream.close();
        	if ( null != metjStream )
        		metjStream.close();
        	if ( null != archive )
        		archive.close();
        } catch (IOException e)
        {
        	// Close failures are only printed and do not change the result of the load.
        	System.out.println("Failed to close a stream");
            e.printStackTrace();
        }
        }
        
        firmwareSelectionField.setText( file.toString() );
        // Moves the caret to the end so the file name, not the start of a long path, is visible.
        firmwareSelectionField.end();
        
        firmwareSelectionChangelogBtn.setDisable( viewChangeLogBox == null );
        firmwareInfoPane.setDisable( false );
        updateFirmwareInfoPane();
        // Checks the new image against the last query result, if there is one.
        checkDeviceMETJCompatibility();
        flashPane.setDisable( false );
        flashPane.setExpanded( true );
        
        // Set last, so currentMETJFile names a file only after it has fully loaded.
        currentMETJFile = file;
        
        return true;
    }
    
    @FXML
    private void handleFirmwareSelectionAction( ActionEvent event )
    {
        final FileChooser dialog = new FileChooser();
        
        final File initialDir = config.getWorkingDir();
        dialog.setInitialDirectory( initialDir );
        
        dialog.setTitle( "Select Firmware File..." );
        
        dialog.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter( "METJ Firmware (*.metj; *.zip)", "*.metj", "*.zip" ),
                new FileChooser.ExtensionFilter( "METJ Firmware Image (*.metj)", "*.metj" ),
                new FileChooser.ExtensionFilter( "METJ Firmware Release Archive (*.zip)", "*.zip" ),
                new FileChooser.ExtensionFilter( "All Files", "*.*" )
        );
        
        // showOpenDialog blocks until the user picks a file and returns null if the dialog is
        // cancelled.
        final File metjFile = dialog.showOpenDialog( getStage() );
        
        if ( metjFile == null )
            return;
        
        // The directory is saved even if loading fails later; a failed save is shown but does not
        // stop the load.
        config.setWorkingDir( metjFile.getParentFile() );
        
        try
        {
            config.save();
        }
        catch ( Exception e )
        {
            exceptionBox( "Error saving config file...", e );
        }
        
        loadMETJFile( metjFile );
    }

    @FXML
    private void handleViewChangelogAction( ActionEvent event )
    {
        // Only reachable when the button is enabled, which loadMETJFile allows only when
        // viewChangeLogBox is non-null.
        viewChangeLogBox.showDialog();
    }

    @FXML
    private void handleFlashStartAction( ActionEvent event )
    {
        // The current file is read from disk again, so flashing uses its content as it is now; if
        // that fails, the error is already shown and nothing starts.
        if ( ! loadMETJFile( currentMETJFile ) )
            return;

        final FlashTask flashTask = new FlashTask();
        // As with the device query, a null connection stops here before any UI state changes.
        if ( flashTask.connection == null )
            return;

        EventHandler<WorkerStateEvent> cleanupHnd = new FlashTaskCleanupHandler();
        flashTask.setOnSucceeded( cleanupHnd );
        flashTask.setOnFailed(    cleanupHnd );
        // The bindings forward the task's progress and messages to the bar and label;
        // FlashTaskCleanupHandler undoes them when the task ends.
        flashBar.progressProperty().bind( flashTask.progressProperty() );
        flashLabel.textProperty().bind( flashTask.messageProperty() );
        flashStartBtn.setVisible( false );
        flashCancelBtn.setVisible( true );
        // The connection and firmware selection are locked while flashing so neither can change
        // under the running task; the cleanup handler unlocks them.
        connectionPane.setDisable( true );
        firmwareSelectionPane.setDisable( true );
        
        // Kept in a field so the cancel button and the window close handler can interrupt this
        // thread.
        flashThread = new Thread( flashTask );
        flashThread.setDaemon( true );
        flashThread.start();
    }
    
    /**
     *
     * @return true if the user chose to cancel the flash process, false if not
     */
    private boolean askToCancelFlashProcess()
    {
        QuestionBox  box = new QuestionBox(
                "Cancelling the flash process...",
                "Cancelling the flash process might leave the device in a state without a working firmware.\nAlso it is recommended to power-cycle the device after cancelling the firmware update before attempting to reflash it.\nDo you really want to abort flashing the device?",
                getStage()
            );
        
        try
        {
            // If the warning style cannot be set, the failure is only logged at trace level and
            // the question is still asked.
            box.setType( DialogBox.Type.WARNING );
        }
        catch ( Exception e )
        {
            logger.trace("Error set box type to warning - {}", e.toString());
        }
        
        // Only an explicit YES answer counts as cancelling; any other response keeps flashing.
        return box.showDialogBox() == DialogBox.ResponseType.YES;
    }
    
    @FXML
    private void handleFlashCancelAction( ActionEvent event )
    {
        // The interrupt is noticed by FlashTask at the next metlet callback or after flash.flash
        // returns, so a step already under way runs to its end first.
        if ( askToCancelFlashProcess() )
            flashThread.interrupt();
    }
}
