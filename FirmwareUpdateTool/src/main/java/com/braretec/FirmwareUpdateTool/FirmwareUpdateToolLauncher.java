/*
 * Entry point that first chooses the settings folder, then configures log4j from it, then runs the
 * command line if any argument is given and the JavaFX window otherwise. The folder is the working
 * directory when it already holds log4j.properties or FirmwareUpdateTool.cfg. Otherwise it is
 * brareTec/FirmwareUpdateTool under AppData/Local on Windows when that folder exists, or a hidden
 * folder of that name under home, created if needed. Either file missing there is copied from the
 * /config/ resources.
 */
package com.braretec.FirmwareUpdateTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;

import org.apache.log4j.PropertyConfigurator;

public class FirmwareUpdateToolLauncher {

	/* Configuration folder */
	private static File SETTING_ROOT;
	private static final String LOG4J = "log4j.properties";
	private static final String CONFIG_FILE = "FirmwareUpdateTool.cfg";

	public static void main(String[] args) {
		prepareConfigurationFolder();
		loadLog4j();

		if (args.length > 0) {
			try {
				CLI.main(args);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Application.launch(FirmwareUpdateTool.class, args);
		}
	}

	private static void loadLog4j() {
		File logConfig = new File(SETTING_ROOT, LOG4J);
		PropertyConfigurator.configure(logConfig.getAbsolutePath());
	}

	private static void prepareConfigurationFolder() {
		if (new File(LOG4J).exists() || new File(CONFIG_FILE).exists()) {
			SETTING_ROOT = new File(".");
		} else {
			File home = new File(System.getProperty("user.home"));
			String os = System.getProperty("os.name").toLowerCase();
			String folderName = "brareTec/FirmwareUpdateTool";

			if (os.indexOf("win") >= 0) {
				File local = new File(home, "Appdata/Local");
				if (local.exists()) 
					SETTING_ROOT = new File(local, folderName);
				else
					SETTING_ROOT = new File(home, "." + folderName);
			} else if (os.indexOf("mac") >= 0) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0) {
				SETTING_ROOT = new File(home, "." + folderName);
			} else {
				SETTING_ROOT = new File(home, "." + folderName);
			}
			if (!SETTING_ROOT.exists()) {
				SETTING_ROOT.mkdirs();
			}
		}
		// Published before loadLog4j runs and before any Config is built, because Config finds its
		// file through this property.
		System.setProperty("setting.root", SETTING_ROOT.getAbsolutePath());

		List<String> filesToCheck = new ArrayList<String>();
		filesToCheck.add(LOG4J);
		filesToCheck.add(CONFIG_FILE);

		for (String name : filesToCheck) {
			File file = new File(SETTING_ROOT, name);
			if (!file.exists()) {
				try {
					Files.copy(FirmwareUpdateToolLauncher.class.getResourceAsStream("/config/" + name), file.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getSettingRoot() {
		return SETTING_ROOT.getAbsolutePath();
	}
}
