package de.seldelia.event.util;

import de.seldelia.eventbase.EventResponse;

import java.util.List;

/**
 * what the application server answered to one raw event: the units it went to and their responses
 */
public class RawEventResponse {

	/**
	 * Null or empty when the device had no unit; eventResponses then holds the one easy install
	 * response.
	 */
	private final List<Long> unitIds;
	private final List<EventResponse> eventResponses;

	/**
	 * Both lists are kept as given and are not copied.
	 */
	public RawEventResponse(List<Long> unitIds, List<EventResponse> eventResponses) {
		this.unitIds = unitIds;
		this.eventResponses = eventResponses;
	}

	/** @return the ids of the units the event was processed for */
	public List<Long> getUnitIds() {
		return unitIds;
	}

	/** @return one response for each processed event */
	public List<EventResponse> getEventResponses() {
		return eventResponses;
	}

	@Override
	public String toString() {
		return "RawEventResponse [unitIds=" + unitIds + ", eventResponses=" + eventResponses + "]";
	}
}
