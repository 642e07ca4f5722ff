package de.seldelia.event.falcom.model;

/**
 * thrown when a device sends text that does not follow the falcom protocol
 */
public class FalcomProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message may carry the offending text, as FalcomEvent.parse builds it.
	 */
	public FalcomProtocolException(String message) {
		super(message);
	}
}
