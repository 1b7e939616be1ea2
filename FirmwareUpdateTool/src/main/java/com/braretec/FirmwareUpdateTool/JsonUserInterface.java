/*
 * Reports every event as one JSON object inside a single pretty-printed array written to standard
 * output, so a caller can parse the whole run as one document. The constructor opens the array.
 * Each event method writes an object whose "state" field names the event and flushes it at once,
 * and close ends the array. Because the array stays open between calls, close must run once, after
 * the last event, for the output to be valid JSON.
 */
package com.braretec.FirmwareUpdateTool;

import com.braretec.lib.firmware.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

class JsonUserInterface implements CommandLineUserInterface {
    private JsonGenerator json;

    public JsonUserInterface() {
        Map<String, Object> properties = new HashMap<>(1);
        properties.put(JsonGenerator.PRETTY_PRINTING, true);

        json = Json.createGeneratorFactory(properties).createGenerator(System.out).writeStartArray();
    }

    @Override
    public void programVersion(String version) {
        json.writeStartObject().write("state", "program-version").write("version", version).writeEnd().flush();
    }

    @Override
    public void choices(List<String> list) {
        json.writeStartObject().write("state", "choices").writeStartArray("choices");
        for (String choice : list)
            json.write(choice);
        json.writeEnd().writeEnd().flush();
    }

    @Override
    public void initializingBootloader() {
        json.writeStartObject().write("state", "initializing-bootloader").writeEnd().flush();
    }

    @Override
    public void initializedBootloader() {
        json.writeStartObject().write("state", "initialized-bootloader").writeEnd().flush();
    }

    @Override
    public boolean sendingMetlet(int current, int max) {
        json.writeStartObject().write("state", "sending-metlet").write("current", current).write("max", max).writeEnd().flush();
        return false;
    }

    @Override
    public void retryingMetlet() {
        json.writeStartObject().write("state", "retrying-metlet").writeEnd().flush();
    }

    @Override
    public void flushingRecvBuffer() {
        json.writeStartObject().write("state", "flushing-recv-buffer").writeEnd().flush();
    }

    @Override
    public void flushedRecvBuffer() {
        json.writeStartObject().write("state", "flushed-recv-buffer").writeEnd().flush();
    }

    @Override
    public void queryingDeviceInfo() {
        json.writeStartObject().write("state", "querying-device-info").writeEnd().flush();
    }

    @Override
    public void queriedDeviceInfo(DeviceInfo info) {
        // The device state is always written, but each other field appears only when it is
        // non-null, so a consumer must treat a missing key as unknown. The two writeEnd calls
        // close "info" and then the event object.
        json.writeStartObject().write("state", "queried-device-info").writeStartObject("info").write("state", info.state.toString());

        if (info.hardwareName != null)
            json.write("hardware-name", info.hardwareName);

        if (info.hardwareRevision != null)
            json.write("hardware-revision", info.hardwareRevision);

        if (info.firmwareName != null)
            json.write("firmware-name", info.firmwareName);

        if (info.firmwareRevision != null)
            json.write("firmware-revision", info.firmwareRevision);

        if (info.serialNumber != null)
            json.write("serial-number", info.serialNumber);

        json.writeEnd().writeEnd().flush();
    }

    @Override
    public void error(Exception e) {
        json.writeStartObject().write("state", "error").write("class", e.getClass().getName());

        // A null message is left out rather than written as JSON null; the exception's class name
        // is always present.
        if (e.getMessage() != null)
            json.write("message", e.getMessage());

        json.writeEnd().flush();
    }

    @Override
    public void close() {
        // Ends the top-level array opened in the constructor and flushes it. The newline follows
        // the closing bracket, and the generator is closed only after both.
        json.writeEnd().flush();
        System.out.println();
        json.close();
    }

}
