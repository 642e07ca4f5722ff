package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * handles the connections of one worker: reads the raw events of a device and hands them to the
 * application server
 */
public abstract class AbstractTCPConnectionHandler {

	private final Log log;

	private EFMMonitoringFacadeLocal efmMonitoringFacade;

	/** stream of the current connection */
	protected InputStream in;

	/** stream of the current connection */
	protected OutputStream out;

	/** identification of the connected device, null until it is read */
	private String identification;

	private Properties eventMapping;
	private UnitFacadeLocal unitFacade;
	private Map<String, List<Long>> unitSerialNumberCache;
	private CustomScriptFacadeLocal customScriptFacade;
	private TrafficMonitoringLocal trafficMonitoring;
	private int transmissionDelay;

	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean groovyFailuresMonitoringMBean;
	private EventInterfaceMBean eventInterfaceMBean;

	/**
	 * The other collaborators come in through the setters and are used without null checks, so all
	 * of them must be set before handleConnection.
	 */
	protected AbstractTCPConnectionHandler(EFMMonitoringFacadeLocal efmMonitoringFacade, Log log) {
		this.efmMonitoringFacade = efmMonitoringFacade;
		this.log = log;
	}

	/**
	 * handles one connection until the device is done
	 *
	 * @param socket the accepted socket, closed by the caller
	 * @throws IOException if the connection fails
	 */
	public void handleConnection(Socket socket) throws IOException {
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// Reset for each connection because a handler serves its worker's connections one after
		// another; until processData sets it, logs and lookups see null.
		identification = null;
		// The finally makes every counted begin also count an end, even when processData throws.
		tcpBeginConnectionMonitoringMBean.increment();
		try {
			processData();
		} finally {
			tcpEndConnectionMonitoringMBean.increment();
		}
	}

	/** reads and answers what the device sends */
	protected abstract void processData() throws IOException;

	/** @return the length if it is supported */
	protected abstract int checkDataLength(long dataLength) throws Exception;

	/** @return the entry point of the parse script */
	protected abstract String getParseEntryPoint();

	/** @return the loader of the parse script */
	protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

	/** @return the event for a device that has no unit yet */
	protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

	/**
	 * @throws ConnectionClosedException if the identified device is blocked
	 */
	protected void checkForBlockedDevice() throws ConnectionClosedException {
		// Call only after the identification is set; before that, null is what gets checked.
		if(eventInterfaceMBean.isDeviceBlocked(identification)) {
			throw new ConnectionClosedException("device " + identification + " is blocked");
		}
	}

	/** counts a packet sent to the device and waits the transmission delay */
	protected void trafficCounterAddPacket() {
		// Each sent packet is counted under the identification, and each call blocks for
		// transmissionDelay ms, which paces the sends to the device.
		trafficMonitoring.addPacket(identification);
		if(transmissionDelay > 0) {
			try {
				Thread.sleep(transmissionDelay);
			} catch(InterruptedException e) {
				// Restores the interrupt flag so the interrupt from StreamWorker.shutdown is not
				// lost; the delay is cut short.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** logs that the connection ended and why */
	protected void logTimeoutException(Exception e) {
		log.info(getLogIdentification() + ": connection ended: " + e);
	}

	/**
	 * puts the unit ids of the device (meta info "hwsn") under "efm.unitIds"
	 */
	protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		String hwsn = (String) metaInfo.get("hwsn");
		List<Long> unitIds = unitSerialNumberCache.get(hwsn);
		// Only a miss goes to the facade. The cache is shared by all handlers of the endpoint and
		// no entry is removed here, so a serial number's units are looked up once.
		if(unitIds == null) {
			unitIds = unitFacade.findByIMEI(hwsn);
			unitSerialNumberCache.put(hwsn, unitIds);
		}
		metaInfo.put("efm.unitIds", unitIds);
	}

	/**
	 * parses a raw event with the parse script and hands it to the application server, once for
	 * each unit of the device, or as an easy install event when the device has no unit
	 *
	 * @param event the raw event
	 * @param receiveTime when it was received
	 * @param metaInfo meta info of the event, null for none
	 * @return the responses of the application server, null if the event could not be parsed
	 */
	@SuppressWarnings("unchecked")
	protected RawEventResponse handleRawEvent(Object event, long receiveTime, Map<String, Object> metaInfo) {
		rawEventMonitoringMBean.increment();
		if(metaInfo == null) {
			metaInfo = new HashMap<String, Object>();
		}
		// Put in after the caller's meta info, so these two keys always override caller values
		// before the script sees them.
		metaInfo.put("hwsn", identification);
		metaInfo.put("receiveTime", receiveTime);

		Map<String, Object> parsedEventParameters = new HashMap<String, Object>();
		try {
			// The script text is fetched for every event, but ScriptLoader compiles each distinct
			// source only once and creates a new parser instance per call.
			EventParser parser = getParseEntryPointLoader().load(customScriptFacade.getScript(getParseEntryPoint()));
			parser.parse(event, parsedEventParameters, metaInfo);
		} catch(Exception e) {
			log.error(getLogIdentification() + ": parsing failed: " + event, e);
			groovyFailuresMonitoringMBean.increment();
			return null;
		}

		// Runs after parsing, so a "hwsn" changed by the script is the one looked up; the unit ids
		// are then read back from the meta info.
		lookupUnitId(event, parsedEventParameters, metaInfo);
		List<Long> unitIds = (List<Long>) metaInfo.get("efm.unitIds");
		List<EventResponse> eventResponses = new ArrayList<EventResponse>();
		if(unitIds == null || unitIds.isEmpty()) {
			// A device without a unit gets exactly one easy install event, sent with a null unit
			// id.
			eventResponses.add(efmMonitoringFacade.processEvent(null, createEasyInstallEvent(parsedEventParameters, metaInfo)));
		} else {
			for(Long unitId : unitIds) {
				// A new Properties per unit, so each unit gets its own event.
				Properties efmEvent = new Properties();
				for(Map.Entry<String, Object> parameter : parsedEventParameters.entrySet()) {
					// Names missing from the mapping keep their parsed name: with
					// "lat=efm.latitude", lat becomes efm.latitude and other keys pass unchanged.
					// If two names map to one target, the later entry in HashMap order wins.
					efmEvent.setProperty(eventMapping.getProperty(parameter.getKey(), parameter.getKey()), String.valueOf(parameter.getValue()));
				}
				eventResponses.add(efmMonitoringFacade.processEvent(unitId, efmEvent));
			}
		}
		// Counted once per raw event, however many units it went to.
		efmEventMonitoringMBean.increment();
		return new RawEventResponse(unitIds, eventResponses);
	}

	/** @return thread name and identification, for log messages */
	public String getLogIdentification() {
		return Thread.currentThread().getName() + " (" + identification + ")";
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
		this.efmMonitoringFacade = efmMonitoringFacade;
	}

	public UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	public void setUnitFacade(UnitFacadeLocal unitFacade) {
		this.unitFacade = unitFacade;
	}

	public EventInterfaceMBean getEventInterfaceMBean() {
		return eventInterfaceMBean;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setEventMapping(Properties eventMapping) {
		this.eventMapping = eventMapping;
	}

	public void setUnitSerialNumberCache(Map<String, List<Long>> unitSerialNumberCache) {
		this.unitSerialNumberCache = unitSerialNumberCache;
	}

	public void setCustomScriptFacade(CustomScriptFacadeLocal customScriptFacade) {
		this.customScriptFacade = customScriptFacade;
	}

	public void setTrafficMonitoring(TrafficMonitoringLocal trafficMonitoring) {
		this.trafficMonitoring = trafficMonitoring;
	}

	public void setTransmissionDelay(int transmissionDelay) {
		this.transmissionDelay = transmissionDelay;
	}

	public void setTcpBeginConnectionMonitoringMBean(MonitoringMBean tcpBeginConnectionMonitoringMBean) {
		this.tcpBeginConnectionMonitoringMBean = tcpBeginConnectionMonitoringMBean;
	}

	public void setTcpEndConnectionMonitoringMBean(MonitoringMBean tcpEndConnectionMonitoringMBean) {
		this.tcpEndConnectionMonitoringMBean = tcpEndConnectionMonitoringMBean;
	}

	public void setEfmEventMonitoringMBean(MonitoringMBean efmEventMonitoringMBean) {
		this.efmEventMonitoringMBean = efmEventMonitoringMBean;
	}

	public void setRawEventMonitoringMBean(MonitoringMBean rawEventMonitoringMBean) {
		this.rawEventMonitoringMBean = rawEventMonitoringMBean;
	}

	public void setGroovyFailuresMonitoringMBean(MonitoringMBean groovyFailuresMonitoringMBean) {
		this.groovyFailuresMonitoringMBean = groovyFailuresMonitoringMBean;
	}
}
