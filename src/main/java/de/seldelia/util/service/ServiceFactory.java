package de.seldelia.util.service;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * gives proxies of the application server's services (MBeans)
 */
public class ServiceFactory {

	private static final ServiceFactory instance = new ServiceFactory();

	public static ServiceFactory getInstance() {
		return instance;
	}

	/**
	 * @param type the interface of the service
	 * @param name the service name
	 * @return a proxy of the MBean <code>de.seldelia.rts:service=name</code> of the platform MBean server
	 * @throws MalformedObjectNameException if the name is not valid in an object name
	 */
	public <T> T getService(Class<T> type, String name) throws MalformedObjectNameException {
		// The proxy is made without checking that the MBean exists, so a wrong name fails only
		// when a method is called; a name containing ',' or '=' is rejected as malformed.
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("de.seldelia.rts:service=" + name), type);
	}
}
