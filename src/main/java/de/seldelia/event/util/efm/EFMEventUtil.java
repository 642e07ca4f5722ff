package de.seldelia.event.util.efm;

import java.util.Map;
import java.util.Properties;

/**
 * helpers to build EFM events
 */
public class EFMEventUtil {

	/**
	 * fills an easy install (zero configuration) event
	 *
	 * @param event the event to fill
	 * @param parsedEventParameters the parameters the parse script found
	 * @param metaInfo the meta info of the raw event, "hwsn" among it
	 */
	public static void addZeroConfParameters(Properties event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		// String.valueOf turns a missing "hwsn" into the text "null" instead of failing.
		event.setProperty("hwsn", String.valueOf(metaInfo.get("hwsn")));
		for(Map.Entry<String, Object> parameter : parsedEventParameters.entrySet()) {
			// Parameters are set after "hwsn", so a parsed "hwsn" parameter overwrites it.
			event.setProperty(parameter.getKey(), String.valueOf(parameter.getValue()));
		}
	}
}
