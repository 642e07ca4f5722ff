/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

public interface TrafficMonitoringLocal {

	/** counts a packet sent to the device */
	void addPacket(String identification);
}
