/* Stand-in for the application server's API (it can't be had): only the members the endpoint calls. */
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {

	void increment();
}
