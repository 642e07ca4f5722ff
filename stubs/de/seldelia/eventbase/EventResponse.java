/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.eventbase;

import java.util.List;

/** the answer to a processed event */
public class EventResponse {

	private final List<EventPayload> payloads;

	public EventResponse(List<EventPayload> payloads) {
		this.payloads = payloads;
	}

	public List<EventPayload> getPayloads() {
		return payloads;
	}
}
