/*
 * Keeps the tool's settings as a properties file named FirmwareUpdateTool.cfg in the folder given
 * by the setting.root system property, so that property must be set before construction. The
 * constructor loads the file and save writes it back. getWorkingDir falls back to the user's home
 * folder when no folder is stored or the stored one no longer exists.
 */
package com.braretec.FirmwareUpdateTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class Config extends Properties {
    /** Serial ID */
    private static final long serialVersionUID = -5879858203786301655L;

    private final File configFile;

    public Config() {
        configFile = new File(System.getProperty("setting.root"), "FirmwareUpdateTool.cfg");
        // A missing or unreadable file leaves the defaults.
        try (FileInputStream in = new FileInputStream(configFile)) {
            load(in);
        } catch (IOException e) {
        }
    }

    public void save() throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(configFile);
            store(out, "Firmware Update Tool Config File");
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public void setWorkingDir(File dir) {
        setProperty("working-dir", dir.toString());
    }

    public File getWorkingDir() {
        File dir = new File(getProperty("working-dir", System.getProperty("user.home")));
        if (!dir.exists()) {
            dir = new File(System.getProperty("user.home"));
        }
        return dir;
    }
}
