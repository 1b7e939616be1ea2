/*
 * Controller behind the FXML connection selector: three radio choices (serial, Ethernet, USB) each
 * unlock their own block of grid rows and fill that block with ports or devices queried on
 * selection. Each radio handler queues an action event on eventTarget, so listeners such as the
 * dialog's OK button re-read getConnection after the handler has finished. getConnection builds a
 * connection from whichever radio is selected and returns null when none is selected or the
 * Ethernet input fails validation. The Ethernet search runs on a daemon thread, and its result is
 * applied on the FX thread by the cleanup handler.
 */
package com.braretec.javafx.control;

import com.braretec.javafx.image.FreedesktopImageFactory;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.EthernetDevice;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UdpConnection;
import com.braretec.lib.connection.UsbConnection;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import jd2xx.JD2XX.DeviceInfo;

// \cond INTERNAL
class ConnectionSelectorController implements Initializable {
	
    /**
     * Node that receives the action events; the owning selector assigns it after FXML loading, and
     * it must be set before any queued fireActionEvent runnable runs.
     */
    EventTarget eventTarget;
    /**
     * When false, the serial and USB areas unlock only their first row, so the rate combo stays
     * disabled; serial then enables row 0 instead of rows 0–1.
     */
    private boolean baudrateSelection = true;

    @FXML
	private GridPane gridPane;

    @FXML
    private RadioButton serialRadio;
    @FXML
    private ComboBox serialPortCombo;
    @FXML
    private ComboBox serialRateCombo;

    @FXML
    private RadioButton ethRadio;
    @FXML
    private ComboBox ethIPCombo;
    @FXML
    private Button ethFindBtn;
    @FXML
    private TextField ethPortField;

    @FXML
    private RadioButton usbRadio;
    @FXML
    private ComboBox usbDeviceCombo;
    @FXML
    private ComboBox usbRateCombo;
    
    /**
     * Shared by both rate combos; getConnection turns the selected string back into an int with
     * Integer.parseInt.
     */
    private static final String[] baudRates = {"300", "600", "1200", "2400", "4800", "9600", "14400", "19200",
    		"38400", "57600", "115200", "230400", "460800", "1024000"};
    
	/**
	 * Runs off the FX thread and queries two device families with the argument 500 each,
	 * concatenating the filtered results of the first with all of the second.
	 */
	private class EthFindTask extends Task<List<EthernetDevice>> {
		@Override
		public List<EthernetDevice> call() throws Exception {
			List<EthernetDevice> devices = new LinkedList<EthernetDevice>();
			for (EthernetDevice dev : UdpConnection.getBraretecEthernetDevices(500))
				// skip devices that report themselves as the TUC bootloader
				if (!dev.getDeviceName().equals("TUC Bootloader"))
					devices.add(dev);
			devices.addAll(UdpConnection.getLantronixEthernetDevices(500));
			return devices;
		}
	};
	
	/**
	 * Registered for both success and failure and run on the FX thread; it clears the old list in
	 * both cases and always restores the default cursor set by ethFindAction.
	 */
	private class EthFindTaskCleanupHandler implements EventHandler<WorkerStateEvent> {
		@Override
		public void handle(WorkerStateEvent e) {
			List<EthernetDevice> comboList = ethIPCombo.getItems();
			EventType<?> type = e.getEventType();
			comboList.clear();
			
			if (type.equals(WorkerStateEvent.WORKER_STATE_SUCCEEDED)) {
				comboList.addAll((List<EthernetDevice>)e.getSource().getValue());
				// The port field is reset to 10001 on every successful search, even when no device
				// was found.
				ethPortField.setText("10001");
				if (comboList.isEmpty())
					ErrorMessageBox("Error finding devices...", "No devices have been found.");
				else {
					ethIPCombo.requestFocus();
					// Opening the popup is queued so it happens after the focus request above has
					// been handled.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							ethIPCombo.show();
						}
					});
				}
			} else if (type.equals(WorkerStateEvent.WORKER_STATE_FAILED)) {
				Throwable ex = e.getSource().getException();
				ExceptionBox box = new ExceptionBox("Error...", ex, getStage());
		        box.showDialog();
			}
			setCursor(Cursor.DEFAULT);
		}
	};
	    
    // \endcond
	
    private Stage getStage() {
    	// Requires gridPane to sit in a scene whose window is a Stage.
    	return (Stage)gridPane.getScene().getWindow();
    }
    
	private void setCursor(Cursor cursor) {
		gridPane.getScene().setCursor(cursor);
	}
	
	private void ErrorMessageBox(String title, String message) {
    	MessageBox box = new MessageBox(title, message, getStage());
		// If setType throws, for example when the icon is not found, the box is still shown
		// without an icon.
		try { box.setType(DialogBox.Type.ERROR); }
    	catch(Exception e) {}
    	box.showDialog();
	}
	
    @Override
    public void initialize(URL url, ResourceBundle rsrcs) {

    	// search button
    	Image icon = FreedesktopImageFactory.getImage(FreedesktopImageFactory.Context.ACTIONS, "system-search", 16);
    	ethFindBtn.setGraphic(new ImageView(icon));
    	
    	// Baud rate combos
    	serialRateCombo.getItems().addAll(baudRates);
    	serialRateCombo.setValue("115200");
    	usbRateCombo.getItems().addAll(baudRates);
    	usbRateCombo.setValue("115200");
		
    	// Ethernet devices combo
    	ObservableList<EthernetDevice> ethComboList = FXCollections.observableArrayList();
    	ethIPCombo.setItems(ethComboList);
    	// Shows "address (name)" or the address alone when the name is null or empty; fromString
    	// strips everything from the first " (" to the last ")", so "X (Y)" becomes a device with
    	// address "X".
    	ethIPCombo.setConverter(new StringConverter<EthernetDevice>() {
    		@Override
    		public String toString(EthernetDevice dev) {
    			if (dev == null)
    				return null;
    			String name = dev.getDeviceName();
    			return name != null && !name.isEmpty() ? dev.getIPAddress()+" ("+name+")" : dev.getIPAddress();
    		}
			@Override
			public EthernetDevice fromString(String str) {
				EthernetDevice dev = new EthernetDevice();
				str = str.replaceAll(" \\(.*\\)", "");
				dev.setIPAddress(str);
				return dev;
			}
    	});
    	// Commits typed text to the combo value when the editor loses focus, so a hand-typed
    	// address reaches getConnection without pressing Enter; the parenthesized name is stripped
    	// the same way as in fromString.
    	ethIPCombo.getEditor().focusedProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue obs, Object wasFocused, Object isNowFocused) {
				if (!((Boolean)isNowFocused)) {
					EthernetDevice dev = new EthernetDevice();
	    			String str = ethIPCombo.getEditor().getText();
	    			str = str.replaceAll(" \\(.*\\)", "");
	    			dev.setIPAddress(str);
	    			ethIPCombo.setValue(dev);
				}
			}
    	});
    	
    	// USB selection
    	ObservableList<DeviceInfo> usbComboList = FXCollections.observableArrayList();
    	usbDeviceCombo.setItems(usbComboList);
    	// One-way converter: fromString yields null, so only listed devices can be chosen.
    	usbDeviceCombo.setConverter(new StringConverter<DeviceInfo>() {
    		@Override
    		public String toString(DeviceInfo dev) {
    			return null != dev ? dev.description+" ("+dev.serial+")" : "";
    		}
			@Override
			public DeviceInfo fromString(String str) {
				return null;
			}
    	});
    	
    	// Start with every setting disabled and no radio selected, so getConnection returns null
    	// until the user picks one.
    	disableAllSettings();
    }
    
    private void fireActionEvent() {
		// fire the action event on the FX thread after the current handler has finished
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Event.fireEvent(eventTarget, new ActionEvent(eventTarget, eventTarget));
			}
		});
	}
    
	/**
	 * Changes every child whose cell lies in columns [from_col, from_col+cols) and rows [from_row,
	 * from_row+rows); for example (1, 2, 3, 2) covers columns 1–3 and rows 2–3.
	 */
	private void setDisableArea(int from_col, int from_row, int cols, int rows, boolean disabled) {
		for (Node node : gridPane.getChildren())
			if (GridPane.getColumnIndex(node) >= from_col && GridPane.getColumnIndex(node) < from_col+cols &&
				GridPane.getRowIndex(node) >= from_row && GridPane.getRowIndex(node) < from_row+rows)
				node.setDisable(disabled);
	}
	
	private void disableAllSettings() {
		// Columns 1–3, rows 0–5; column 0 is never touched here.
		setDisableArea(1, 0, 3, 6, true);
		serialRadio.setSelected(false);
		ethRadio.setSelected(false);
		usbRadio.setSelected(false);
	}

	@FXML
	private void selectSerialAction(ActionEvent event) {
		String[] ports;
		fireActionEvent();
		disableAllSettings();
		
		try { ports = Rs232Connection.getSerialPorts(); }
		catch (CommConnectionException e) {
			ExceptionBox box = new ExceptionBox("Error querying serial ports...", e, getStage());
			box.showDialog();
			return;
		}
		
		// Replace the items before the empty check so stale ports vanish even when none are found.
		serialPortCombo.getItems().setAll(ports);
		if (ports.length == 0) {
			ErrorMessageBox("Error querying serial ports...", "No devices have been found.");
			return;
		}
		serialPortCombo.setValue(ports[0]);
		// Serial settings occupy rows 0–1, the second row being the rate.
		setDisableArea(1, 0, 3, baudrateSelection ? 2 : 1, false);
		serialRadio.setSelected(true);
	}
	
	@FXML
	private void selectEthAction(ActionEvent event) {
		fireActionEvent();
		disableAllSettings();
		// Ethernet settings occupy rows 2–3 and have no rate, so baudrateSelection does not apply.
		setDisableArea(1, 2, 3, 2, false);
		ethRadio.setSelected(true);
	}
	
	@FXML
	private void selectUSBAction(ActionEvent event) {
		List<DeviceInfo> devices;
		fireActionEvent();
		disableAllSettings();
		
		try { devices = UsbConnection.getUSBDevices(); }
		catch (CommConnectionException e) {
			ExceptionBox box = new ExceptionBox("Error querying USB devices...", e, getStage());
			box.showDialog();
			return;
		}
		
		List<DeviceInfo> comboList = usbDeviceCombo.getItems();
		comboList.clear();
		for (DeviceInfo dev : devices)
			// skip devices without a description
			if (!dev.description.isEmpty())
				comboList.add(dev);
		
		if (comboList.isEmpty()) {
			ErrorMessageBox("Error querying USB devices...", "No devices have been found.");
			return;
		}
		usbDeviceCombo.setValue(comboList.get(0));
		// USB settings occupy rows 4–5.
		setDisableArea(1, 4, 3, baudrateSelection ? 2 : 1, false);
		usbRadio.setSelected(true);
	}
	
	@FXML
	private void ethFindAction(ActionEvent event) {
		setCursor(Cursor.WAIT);
		ethFindTask = new EthFindTask();
		EventHandler<WorkerStateEvent> cleanupHnd = new EthFindTaskCleanupHandler();
		ethFindTask.setOnSucceeded(cleanupHnd);
		ethFindTask.setOnFailed(cleanupHnd);
		Thread thread = new Thread(ethFindTask);
		// Daemon, so an unfinished search does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * The search last started; each cleanup handler reads the result or exception of its own task.
	 */
	private Task<List<EthernetDevice>> ethFindTask;

	private boolean validateHost(String host) {
		// A literal address parses without a lookup, while a host name may need a name lookup on
		// the calling thread.
		try { InetAddress.getByName(host); }
		catch (UnknownHostException e) { return false; }
		return true;
	}
	
	private boolean validatePort(String port) {
		int port_int;
		try { port_int = Integer.parseInt(port); }
		catch (NumberFormatException e) { return false; }
		// Accepts 1 to 65535; "0", "65536" and non-numeric text give false.
		return port_int >= 1 && port_int <= 65535;
	}
	
    // package access methods
    
    /** \cond INTERNAL */

	void setBaudrateSelection(boolean baudrateSelection) {
		this.baudrateSelection = baudrateSelection;
	}
	
	boolean getBaudrateSelection() {
		return baudrateSelection;
	}
	
	/**
	 * Returns null when no radio is selected or, after showing an error box, when Ethernet
	 * validation fails.
	 */
	ICommConnection getConnection() {
    	ICommConnection ret = null;
    	if (serialRadio.isSelected()) {
    		String port = (String)serialPortCombo.getValue();
    		int rate = Integer.parseInt((String)serialRateCombo.getValue());
    		ret = new Rs232Connection(port, rate, 8, 2, 0, 0);
    	} else if (ethRadio.isSelected()) {
    		EthernetDevice dev = (EthernetDevice)ethIPCombo.getValue();
    		String ip = dev == null ? "0.0.0.0" : dev.getIPAddress();
    		if (!validateHost(ip) || !validatePort(ethPortField.getText())) {
        		ErrorMessageBox("Validity error...", "Invalid IP or port specified.");
    			return null;
    		}
    		// Parsing here cannot throw because validatePort has just accepted the same text.
    		int port = Integer.parseInt(ethPortField.getText());
    		ret = new TcpConnection(ip, port);
    	} else if (usbRadio.isSelected()) {
    		DeviceInfo dev = (DeviceInfo)usbDeviceCombo.getValue();
    		int rate = Integer.parseInt((String)usbRateCombo.getValue());
    		ret = new UsbConnection(
    				dev,
    				rate, 8, 2, 0, 0);
    	}
    	return ret;
    }
    
    /**
     * Each branch fires its radio first, which runs the matching select handler: lists are
     * re-queried and the area enabled before the stored values are applied; other connection types
     * leave the selector unchanged.
     */
    void setConnection(ICommConnection connection) {
		if (connection instanceof Rs232Connection) {
			Rs232Connection conn = (Rs232Connection)connection;
			serialRadio.fire();
			serialPortCombo.setValue(conn.getPortName());
			serialRateCombo.setValue(Integer.toString(conn.getBaudrate()));
		} else if (connection instanceof TcpConnection) {
			TcpConnection conn = (TcpConnection)connection;
			ethRadio.fire();
			EthernetDevice dev = new EthernetDevice();
			dev.setIPAddress(conn.getIPAddress());
			ethIPCombo.setValue(dev);
			ethPortField.setText(Integer.toString(conn.getPort()));
		} else if (connection instanceof UsbConnection) {
			UsbConnection conn = (UsbConnection)connection;
			usbRadio.fire();
			List<DeviceInfo> comboList = usbDeviceCombo.getItems();
			// The stored device is chosen only if its serial matches one in the freshly queried
			// list; otherwise the first listed device selected by selectUSBAction stays.
			for (DeviceInfo dev : comboList)
				if (dev.serial.equals(conn.getSerialNumber())) {
					usbDeviceCombo.setValue(dev);
					break;
				}
			usbRateCombo.setValue(Integer.toString(conn.getBaudrate()));
		}
    }

    /** \endcond */
	    
}
