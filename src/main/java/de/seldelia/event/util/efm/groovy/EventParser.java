package de.seldelia.event.util.efm.groovy;

import java.util.Map;

/**
 * implemented by the custom parse scripts of the endpoints
 */
public interface EventParser {

	/**
	 * @param event the raw event of the endpoint
	 * @param parsedEventParameters receives the parameters found in the event
	 * @param metaInfo meta info of the event, e.g. "hwsn" and "receiveTime"
	 */
	void parse(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);
}
