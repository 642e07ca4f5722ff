package de.seldelia.event.util.raw.tcp;

import java.io.IOException;

/**
 * thrown when a connection is to be closed
 */
public class ConnectionClosedException extends IOException {

	private static final long serialVersionUID = 1L;

	public ConnectionClosedException(String message) {
		super(message);
	}
}
