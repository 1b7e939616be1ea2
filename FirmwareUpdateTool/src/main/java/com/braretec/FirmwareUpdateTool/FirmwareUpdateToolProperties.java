package com.braretec.FirmwareUpdateTool;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

class FirmwareUpdateToolProperties extends Properties {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -6580533893217477041L;

    /**
     * Instantiates a new firmware update tool properties.
     */
    public FirmwareUpdateToolProperties() {
        // A missing or unreadable resource is only logged, leaving the properties empty so
        // getProjectVersion returns null.
        try (InputStream in = getClass().getResourceAsStream("FirmwareUpdateTool.properties")) {
            load(in);
        } catch (Exception e) {
            LoggerFactory.getLogger(FirmwareUpdateToolProperties.class).debug("error load properties - {}", e.toString());
        }
    }

    /**
     * Gets the project version.
     *
     * @return the project version
     */
    public String getProjectVersion() {
        return getProperty("project.version");
    }

    /**
     * Gets the project copyright.
     *
     * @return the project copyright
     */
    public String getProjectCopyright() {
        return getProperty("project.copyright");
    }
}
