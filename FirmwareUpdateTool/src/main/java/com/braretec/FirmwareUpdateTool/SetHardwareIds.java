/*
 * Command-line tool that writes a device's hardware name and/or hardware revision through its
 * bootloader. main parses the options with Apache Commons CLI and handles help and version first.
 * It then requires --type, opens a connection through CLI, picks a CC253X or MKU bootloader,
 * initializes it with the firmware and bootloader baud rates and sends the requested values.
 * Errors are printed and end the process with exit status 1, except a failed disconnect, which is
 * only reported.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.lib.bootloader.CC253XBootloader;
import com.braretec.lib.bootloader.MKUBootloader;
import com.braretec.lib.bootloader.UnifiedBootloader;
import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.connection.ICommConnection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class SetHardwareIds {

	private static final String INVOCATION_SYNTAX = "java -cp FirmwareUpdateTool.jar:lib/* com.braretec.FirmwareUpdateTool.SetHardwareIds";

	private static final int DEFAULT_FW_BAUDRATE = 115200;
	private static final int DEFAULT_BTL_BAUDRATE = 115200;

	/**
	 * Read only to print the project version for --version.
	 */
	private static FirmwareUpdateToolProperties properties = new FirmwareUpdateToolProperties();

	/**
	 * Prints help and then always terminates the JVM, so callers never continue past it; success
	 * selects exit status 0, otherwise 1.
	 */
	private static void usage(Options options, boolean success) {
		HelpFormatter formatter = new HelpFormatter();
		// Sorts help entries by the position of their short name in keys, so bb (index 3) is
		// listed before n (index 4); a short name missing from the list gets indexOf -1 and sorts
		// ahead of all listed ones.
		formatter.setOptionComparator(new Comparator<Option>() {
		    private final List<String> keys = Arrays.asList("h", "v", "T", "bb", "n", "r", "sd", "ud", "ed");
		    @Override
		    public int compare(Option o1, Option o2) {
		        return keys.indexOf(o1.getOpt()) - keys.indexOf(o2.getOpt());
		    }
		});
		formatter.printHelp(INVOCATION_SYNTAX + " [options...]", options);
		System.exit(success ? 0 : 1);
	}

	/**
	 * Help was requested explicitly, so the exit status is 0.
	 */
	private static void usage(Options options) {
		usage(options, true);
	}

	public static void main(String[] args) {
		Options options = new Options();
		CommandLineParser parser = new DefaultParser();
		CommandLine cmdline;
		ICommConnection connection = null;
		UnifiedBootloader bootloader = null;
		int btlBaudrate = DEFAULT_BTL_BAUDRATE;

		options.addOption("h", "help", false, "Display this help.");
		options.addOption("v", "version", false, "Show application version and quit.");
		options.addOption(Option.builder("T").longOpt("type")
			.hasArg().argName("type")
			.desc("Bootloader type: CC253X or MKU (unified bootloaders)")
			.build());
		options.addOption(Option.builder("bb").longOpt("btl-baudrate")
			.hasArg().argName("rate")
			.desc("Specify bootloader baudrate (default: " + DEFAULT_BTL_BAUDRATE + "). May be necessary since"
				+ " bootloader baudrate guessing is not guaranteed to work.")
			.build());
		options.addOption(Option.builder("n").longOpt("hw-name")
			.hasArg().argName("name")
			.desc("Set the device's hardware name. (max. 16 characters, no padding)")
			.build());
		options.addOption(Option.builder("r").longOpt("hw-revision")
			.hasArg().argName("HHLL")
			.desc("Set the device's hardware revision. (4 decimal digits)")
			.build());
		// Options in a Commons CLI OptionGroup are mutually exclusive, so giving more than one of
		// these connection options makes parse throw.
		options.addOptionGroup(CLI.getConnectionOptions());


		// parse CLI
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println("Command line parsing error: " + e.getMessage());
			usage(options, false);
			return;
		}

		// help?
		if (cmdline.hasOption('h')) 
			usage(options);

		// Checked after help, so -h -v prints only the help, because usage has already exited.
		if (cmdline.hasOption('v')) {
			System.out.println("FirmwareUpdateTool v" + properties.getProjectVersion());
			return;
		}

		// --type is required, but checked only after help and version
		if (!cmdline.hasOption('T')) {
			System.err.println("Command line parsing error: Missing required option: T");
			// usage exits with status 1, so the code below can rely on T being present.
			usage(options, false);
		}

		// open connection
		try {
			connection = CLI.getConnection(cmdline);
		} catch (CommConnectionException e) {
			System.err.println("Connection error: " + e.getErrorDescription());
			System.exit(1);
		} catch (CLIException e) {
			// A CLIException without choices is an option error; one with choices is treated as a
			// listing request, and its entries are printed one per line with exit status 0.
			if(e.getChoices() == null) {
				System.err.println("Command line parsing error: " + e.getMessage());
				System.exit(1);
			}
			for(String choice : e.getChoices()) {
				System.out.println(choice);
			}
			System.exit(0);
		}

		// sanity checks
		if(!cmdline.hasOption('n') && !cmdline.hasOption('r')) {
		    // Runs only after the connection has been opened; at least one of name or revision
		    // must be given.
		    System.err.println("Specifiy --hw-name and/or --hw-revision!");
		    System.exit(1);
		}

		// Type names are matched exactly and case-sensitively, so "mku" falls into default.
		switch (cmdline.getOptionValue('T')) {
			case "CC253X":
				bootloader = new CC253XBootloader(connection);
			    break;
			case "MKU":
				bootloader = new MKUBootloader(connection);
			    break;
			default:
				System.err.println("Invalid --type specified: " + cmdline.getOptionValue('T'));
				System.exit(1);
				break;
		}

		try {
			// A non-numeric --btl-baudrate is reported as an error before the device is touched.
			if (cmdline.hasOption("bb"))
				btlBaudrate = Integer.parseInt(cmdline.getOptionValue("bb"));

			// The firmware-side rate is fixed at 115200; only the bootloader rate can be changed,
			// through --btl-baudrate.
			bootloader.initialize(DEFAULT_FW_BAUDRATE, btlBaudrate);

			// The name is written before the revision, so an exception while writing the name
			// skips the revision.
			if (cmdline.hasOption('n'))
				bootloader.setHardwareName(cmdline.getOptionValue('n'));
			if (cmdline.hasOption('r'))
				bootloader.setHardwareRevision(cmdline.getOptionValue('r'));
		} catch (CommConnectionException e) {
			System.err.println("Connection error: " + e.getErrorDescription());
			System.exit(1);
		} catch (Exception e) {
			// Catches the remaining exceptions, including NumberFormatException from
			// --btl-baudrate, and prints only the message.
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		} finally {
			try {
				// Reached only when the try block completes, because each catch calls System.exit,
				// which halts the JVM before finally runs. A disconnect failure goes to standard
				// output and leaves the exit status at 0.
				connection.disconnect();
			} catch (CommConnectionException e) {
				System.out.println("Error disconnect device: " + e.getMessage());
			}
		}
	}
}
