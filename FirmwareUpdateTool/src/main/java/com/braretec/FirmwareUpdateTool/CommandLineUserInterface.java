/*
 * Extends the flashing library's UserInterface with the events only the command line reports:
 * version, device lists, device info and errors, plus closing.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.lib.METJFlash.UserInterface;
import com.braretec.lib.firmware.DeviceInfo;

import java.io.Closeable;
import java.util.List;

interface CommandLineUserInterface extends UserInterface, Closeable {
    void programVersion(String version);

    void choices(List<String> list);

    void queryingDeviceInfo();

    void queriedDeviceInfo(DeviceInfo info);

    void error(Exception e);

}
