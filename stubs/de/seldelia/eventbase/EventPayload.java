/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.eventbase;

/** a named payload of an {@link EventResponse} */
public class EventPayload {

	private final String name;
	private final byte[] payload;

	public EventPayload(String name, byte[] payload) {
		this.name = name;
		this.payload = payload;
	}

	public String getName() {
		return name;
	}

	public byte[] getPayload() {
		return payload;
	}
}
