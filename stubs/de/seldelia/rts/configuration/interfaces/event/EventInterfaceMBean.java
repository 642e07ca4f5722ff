/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {

	void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents);

	void setEventInterfaceDisabled(boolean disabled);

	boolean isEventInterfaceDisabled();

	void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring);

	/** @return the console message for the device, given once; null if there is none */
	byte[] getAndClearMessage(String id);

	boolean isDeviceBlocked(String id);
}
