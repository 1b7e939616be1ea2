/*
 * Carries a command-line error message and, for a device list request, the available choices;
 * choices stays null otherwise.
 */
package com.braretec.FirmwareUpdateTool;

import java.util.List;

class CLIException extends Exception {
    private List<String> choices;

    public CLIException(String message) {
        super(message);
    }

    public CLIException(String message, List<String> choices) {
        super(message);
        this.choices = choices;
    }

    public List<String> getChoices() {
        return choices;
    }
}
