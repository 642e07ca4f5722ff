/*
 * Sends a device command string with an action label and may throw IOException.
 */
package de.seldelia.event.falcom;

import java.io.IOException;

public interface FalcomCommandSender {

    public void sendCommand(String command, String action) throws IOException;

}
