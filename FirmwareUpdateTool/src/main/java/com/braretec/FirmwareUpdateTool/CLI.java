/*
 * Parses the command line with Apache Commons CLI and then does one of three things: prints help
 * or the version, reads device information, or flashes a single METJ file. main picks a plaintext
 * or JSON user interface first, so later results, errors and device lists all go through it.
 * getConnection turns the single device option into a serial, USB or TCP connection, optionally
 * wrapped in an MPS tunnel. The flash run configures METJFlash from the flags, loads the file,
 * hands it the connection and lets it report progress to the interface. Exceptions caught after
 * that choice are reported through the interface, which is closed before exit status 1.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.lib.METJFlash.METJFlash;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;
import com.braretec.lib.connection.MpsTunnelConnection;
import com.braretec.lib.connection.Rs232Connection;
import com.braretec.lib.connection.TcpConnection;
import com.braretec.lib.connection.UsbConnection;
import com.braretec.lib.firmware.DeviceFirmware;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import jd2xx.JD2XX;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CLI.
 */
public class CLI {
    /**
     * Used only to log failed disconnects at debug level, so a disconnect error never replaces the
     * outcome already reported.
     */
    private static Logger logger = LoggerFactory.getLogger(CLI.class);

    /** The Constant DEFAULT_PORT. */
    private final static int DEFAULT_PORT = 10001;

    /** The Constant INVOCATION_SYNTAX. */
    private final static String INVOCATION_SYNTAX = "java -jar FirmwareUpdateTool.jar";

    /** The properties. */
    private static FirmwareUpdateToolProperties properties = new FirmwareUpdateToolProperties();

    /**
     * Prints the usage.
     *
     * @param options the options
     * @param success the success
     */
    private static void usage(Options options, boolean success) {
        // Never returns: System.exit ends the process with 0 for a requested help page and 1 after
        // a command-line error.
        HelpFormatter formatter = new HelpFormatter();
        formatter.setOptionComparator(new Comparator<Option>() {
            // Help lists options in this order instead of HelpFormatter's alphabetical default.
            // Each short key added in main appears here; a key missing from this list would get
            // index -1 and sort ahead of the rest.
            private final List<String> keys = Arrays.asList("h", "J", "v", "K", "R", "S", "bb", "fb", "sd", "ud", "ed", "mps", "rft", "i");

            @Override
            public int compare(Option o1, Option o2) {
                // For example, "h" (index 0) against "i" (index 13) gives -13, so help is listed
                // first.
                return keys.indexOf(o1.getOpt()) - keys.indexOf(o2.getOpt());
            }
        });
        formatter.printHelp(INVOCATION_SYNTAX + " [options...] <metj filename>", options);
        System.exit(success ? 0 : 1);
    }

    /**
     * Prints the usage.
     *
     * @param options the options
     */
    private static void usage(Options options) {
        usage(options, true);
    }

    /**
     * Gets the connection options.
     *
     * @return the connection options
     */
    static OptionGroup getConnectionOptions() {
        // In an OptionGroup at most one of these three may be given, so naming two makes parse
        // throw a ParseException before any connection is built.
        OptionGroup options = new OptionGroup();
        options.addOption(Option.builder("sd").longOpt("serial-device").hasArg().argName("device").desc("Specify RS232 device (COM port or tty-device). Use --serial-device=list to show all available devices.").build());
        options.addOption(Option.builder("ud").longOpt("usb-device").hasArg().argName("serial").desc("Specify FTDI USB device by its serial number. Use --usb-device=list to show all available devices.").build());
        options.addOption(Option.builder("ed").longOpt("ethernet-device").hasArg().argName("IP[:Port]").desc("Specify ethernet (TCP/IP) device. The default TCP port is " + DEFAULT_PORT).build());
        return options;
    }

    /**
     * Gets the connection.
     *
     * @param cmdline the cmdline
     * @return the connection
     * @throws CommConnectionException the comm connection exception
     * @throws CLIException the CLI exception
     */
    static ICommConnection getConnection(CommandLine cmdline) throws CommConnectionException, CLIException {
        ICommConnection connection;

        // The value "list" builds no connection. The exception carries the available ports, and
        // main prints them as choices and exits with status 0.
        if (cmdline.hasOption("sd")) { // RS232
            String port = cmdline.getOptionValue("sd");
            if (port.equals("list")) {
                List<String> choices = Arrays.asList(Rs232Connection.getSerialPorts());
                throw new CLIException("List requested", choices);
            }

            connection = new Rs232Connection(port, 115200, 8, 2, 0, 0);
        } else if (cmdline.hasOption("ud")) { // USB
            String serial = cmdline.getOptionValue("ud");
            if (serial.equals("list")) {
                List<String> choices = new LinkedList<>();
                for (JD2XX.DeviceInfo device : UsbConnection.getUSBDevices()) {
                    choices.add(device.serial);
                }
                throw new CLIException("List requested", choices);
            }

            connection = new UsbConnection(serial, 115200, 8, 2, 0, 0);
        } else if (cmdline.hasOption("ed")) { // Ethernet
            // Limit 2 keeps everything after the first colon as the port: "dev:2000" gives host
            // "dev" and port 2000, while "dev" alone uses DEFAULT_PORT 10001. A non-numeric port
            // throws NumberFormatException, which main reports with exit status 1.
            String[] ipPort = cmdline.getOptionValue("ed").split(":", 2);
            int port = ipPort.length > 1 ? Integer.parseInt(ipPort[1]) : DEFAULT_PORT;
            connection = new TcpConnection(ipPort[0], port);
        } else {
            // Reached when none of sd, ud or ed was given. The exception has no choices, so main
            // treats it as an error.
            throw new CLIException("Missing device");
        }

        // The tunnel wraps whichever connection was chosen above. With --mps-tunnel but no value,
        // commons-cli returns null for the optional argument, so a null EID is passed.
        if (cmdline.hasOption("mps")) {
            String slaveEID = cmdline.getOptionValue("mps");
            connection = new MpsTunnelConnection(connection, slaveEID);
        }

        return connection;
    }

    /**
     * Runs the command line interface.
     *
     * @param args the arguments
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void main(String[] args) throws IOException {
        Options options = new Options();
        CommandLineParser parser = new DefaultParser();
        CommandLine cmdline;
        ICommConnection connection = null;

        options.addOption("h", "help", false, "Display this help.");
        options.addOption("J", "json-output", false, "Use machine-readable JSON output.");
        options.addOption("v", "version", false, "Show application version and quit.");

        options.addOption("K", "no-verify", false, "Do NOT verify metj file's signature.");
        options.addOption("R", "initialize-after-reset", false, "Initialize bootloader after manual device reset.");
        options.addOption("S", "skip-optional-metlets", false, "Skip optional metlets (e.g. firmware name check on ATMEL).");
        options.addOption(Option.builder("bb").longOpt("btl-baudrate").hasArg().argName("rate").desc("Overwrite bootloader baudrate given in METJ file. Necessary when flashing on a bootloader with a different bootloader baudrate since guessing is not guaranteed.").build());
        options.addOption(Option.builder("fb").longOpt("fw-baudrate").hasArg().argName("rate").desc("Overwrite firmware baudrate given in METJ file. Used as a hint when guessing baudrates.").build());
        options.addOptionGroup(getConnectionOptions());
        // Because the argument is optional, a token that follows -mps and does not start with a
        // dash is taken as the EID, so the METJ file name should not come straight after it.
        options.addOption(Option.builder("mps").longOpt("mps-tunnel").hasArg().optionalArg(true).argName("[EID]").desc("Establish connection to a slave device behind a MPS Master. If the EID is omitted, the slave link must be manually initiated first.").build());
        options.addOption(Option.builder("rft").longOpt("response-flush-time").hasArg().argName("ms").desc("Bootloader response flush time in milliseconds (default: 0). This is especially useful with --mps-tunnel and older MPS firmwares.").build());
        options.addOption("i", "device-info", false, "Show firmare/hardware information for the selected device and quit.");

        try {
            cmdline = parser.parse(options, args);
        } catch (ParseException e) {
            System.err.println("Command line parsing error: " + e.getMessage());
            usage(options, false);
            return;
        }

        // Help is handled before a user interface exists, so it prints plain text even when -J is
        // also given.
        if (cmdline.hasOption("h")) {
            usage(options);
            return;
        }

        CommandLineUserInterface ui;
        if (cmdline.hasOption("J")) {
            ui = new JsonUserInterface();
        } else {
            ui = new PlaintextUserInterface();
        }

        // The version comes from the bundled properties and needs no device, so this returns
        // before any connection is made.
        if (cmdline.hasOption("v")) {
            ui.programVersion(properties.getProjectVersion());
            ui.close();
            return;
        }

        try {
            connection = getConnection(cmdline);
        } catch (CLIException e) {
            // Null choices mark a real error (exit 1); a non-null list answers a "list" request
            // and is printed as the result (exit 0). ui.close() comes before each exit so the JSON
            // interface can end its array.
            if (e.getChoices() == null) {
                ui.error(e);
                ui.close();
                System.exit(1);
            } else {
                ui.choices(e.getChoices());
                ui.close();
                System.exit(0);
            }
        } catch (Exception e) {
            ui.error(e);
            ui.close();
            System.exit(1);
        }

        // Information mode connects, calls guessBaudrate with an empty array, prints what it reads
        // and returns without using the METJ file argument.
        if (cmdline.hasOption("i")) {
            DeviceFirmware fw = new DeviceFirmware(connection);
            try {
                connection.connect();
                ui.queryingDeviceInfo();
                fw.guessBaudrate(new int[0]);
                ui.queriedDeviceInfo(fw.getInfo());
            } catch (Exception e) {
                ui.error(e);
                ui.close();
                System.exit(1);
            } finally {
                // When the catch above calls System.exit, the JVM halts and this finally block
                // does not run; disconnect is reached only on success.
                try {
                    connection.disconnect();
                } catch (CommConnectionException e) {
                    logger.debug("disconnect error - {}", e.getErrorDescription());
                }
            }

            ui.close();
            return;
        }

        // Only positional arguments count here. Zero or two files both end in usage with exit
        // status 1.
        String[] files = cmdline.getArgs();
        if (files.length != 1) {
            System.err.println("Command line parsing error: You must specify exactly one metj firmware image");
            usage(options, false);
            return;
        }

        // Prepare flash process
        METJFlash flash = new METJFlash(!cmdline.hasOption("K"));
        flash.setInitializeAfterReset(cmdline.hasOption("R"));
        flash.setSkipOptionalMetlets(cmdline.hasOption("S"));

        // Output helpful warnings
        if (ui instanceof PlaintextUserInterface) {
            // These notes are printed only for the plaintext interface, because in JSON mode
            // standard output must hold nothing but the JSON array.
            if (!flash.getVerifySignature()) {
                System.err.println("Warning: Metj file signature will NOT be verified.");
            }

            if (flash.getInitializeAfterReset()) {
                System.out.println("Note: Bootloader initialization and flashing waits for the device to be restarted or reset.");
                System.out.println("You will usually have to do this by power-cycling the device.");
            }
        }

        try {
            if (cmdline.hasOption("bb")) {
                // A non-numeric value is reported through the UI, before the device is touched.
                int baudrate = Integer.parseInt(cmdline.getOptionValue("bb"));
                flash.setBootloaderBaudrate(baudrate);
            }

            if (cmdline.hasOption("fb")) {
                int baudrate = Integer.parseInt(cmdline.getOptionValue("fb"));
                flash.setFirmwareBaudrate(baudrate);
            }

            if (cmdline.hasOption("rft")) {
                flash.setResponseFlushTime(Integer.parseInt(cmdline.getOptionValue("rft")));
            }

            // The file is loaded before the connection is attached and flash() runs, so a load
            // failure ends in the catch below before flashing starts.
            flash.load(new File(files[0]));
            flash.setConnection(connection);
            flash.flash(ui);
        } catch (Exception e) {
            ui.error(e);
            ui.close();
            System.exit(1);
        } finally {
            try {
                connection.disconnect();
            } catch (CommConnectionException e) {
                logger.debug("disconnect error - {}", e.getErrorDescription());
            }
        }

        // Closed last so the JSON interface ends its array after the final progress event.
        ui.close();
    }
}
