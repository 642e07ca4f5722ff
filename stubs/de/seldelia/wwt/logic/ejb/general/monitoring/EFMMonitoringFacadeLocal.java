/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.general.monitoring;

import de.seldelia.eventbase.EventResponse;

import java.util.Properties;

public interface EFMMonitoringFacadeLocal {

	/** processes an event of the unit; unitId null for an easy install event */
	EventResponse processEvent(Long unitId, Properties event);
}
