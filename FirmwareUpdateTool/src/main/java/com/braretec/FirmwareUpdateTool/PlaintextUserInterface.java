/*
 * Prints events as readable text, with errors on standard error and everything else on standard
 * output. The onLine flag records whether the last text left the cursor mid-line. That lets a
 * message such as "Initializing bootloader..." be finished later by " OK!" on the same line, while
 * any unrelated message first ends the open line.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.lib.connection.CommConnectionException;
import com.braretec.lib.firmware.DeviceInfo;

import java.io.PrintStream;
import java.util.List;

class PlaintextUserInterface implements CommandLineUserInterface {
    private boolean onLine = false;

    /**
     * If the previous text left a line open, it is ended first. onLine then follows this text:
     * "Retrying metlet..." leaves it true, and println's added newline leaves it false.
     */
    private void print(PrintStream stream, String text) {
        if (onLine)
            stream.println();

        stream.print(text);
        stream.flush();
        onLine = !text.endsWith("\n");
    }

    private void println(PrintStream stream, String text) {
        print(stream, text + "\n");
    }

    @Override
    public void programVersion(String version) {
        System.out.println("FirmwareUpdateTool v" + version);
    }

    @Override
    public void choices(List<String> list) {
        for (String choice : list)
            System.out.println(choice);
    }

    @Override
    public void initializingBootloader() {
        print(System.out, "Initializing bootloader...");
    }

    @Override
    public void initializedBootloader() {
        // Finishes the line opened by initializingBootloader, so the flag is reset by hand instead
        // of through print.
        System.out.println(" OK!");
        onLine = false;
    }

    @Override
    public boolean sendingMetlet(int current, int max) {
        // The prefix is printed only at the start of a line, and each call adds one dot. Calls
        // with current 1, 2 and 3 and max 3 print "Sending metlets......", and the last call's
        // println ends that line before the success message. After a retry message the dots
        // continue on that line without the prefix.
        if (!onLine)
            System.out.print("Sending metlets...");

        System.out.print('.');
        System.out.flush();
        onLine = true;

        if (current == max)
            println(System.out, "Firmware flashed successfully!");

        return false;
    }

    @Override
    public void retryingMetlet() {
        print(System.out, "Retrying metlet...");
    }

    @Override
    public void flushingRecvBuffer() {
        print(System.out, "Flushing receive buffer...");

    }

    @Override
    public void flushedRecvBuffer() {
        System.out.println(" OK!");
        onLine = false;
    }

    @Override
    public void queryingDeviceInfo() {
        print(System.out, "Querying device information...");
    }

    @Override
    public void queriedDeviceInfo(DeviceInfo info) {
        System.out.println(" OK!");
        onLine = false;

        if (info.firmwareName == null)
            System.out.println("Firmware Name: [Uninitialized]");
        else
            System.out.println("Firmware Name: " + info.firmwareName);

        if (info.firmwareRevision == null)
            System.out.println("Firmware Revision: [Uninitialized]");
        else
            System.out.println("Firmware Revision: " + info.firmwareRevision);

        if (info.hardwareName == null)
            System.out.println("Hardware Name: [Unitialized]");
        else
            System.out.println("Hardware Name: " + info.hardwareName);

        if (info.hardwareRevision == null)
            System.out.println("Hardware Revision: [Uninitialized]");
        else
            System.out.println("Hardware Revision: " + info.hardwareRevision);

        if (info.serialNumber == null)
            System.out.println("Serial Number: [Uninitialized or unknown]");
        else
            System.out.println("Serial Number: " + info.serialNumber);
    }

    @Override
    public void error(Exception e) {
        // Connection errors show the library's error description; other exceptions fall back to
        // the class name when the message is null.
        if (e instanceof CommConnectionException) {
            println(System.err, "Connection error: " + ((CommConnectionException) e).getErrorDescription());
        } else {
            println(System.err, "Error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
        }
    }

    @Override
    public void close() {
    }
}
