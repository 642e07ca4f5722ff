/*
 * Stand-in for the application server (it can't be had). One object implements the eight EJB
 * facades the endpoint looks up, over in-memory state read from a data file (stubs/host.properties
 * says what it holds); the monitoring counters and the event interface MBean stand in for the
 * server's MBeans. start() binds and registers them all.
 */
package host;

import de.seldelia.datasync.datamodel.DatasyncResource;
import de.seldelia.datasync.datamodel.DatasyncResourceValue;
import de.seldelia.datasync.datamodel.metainfo.DatasyncResourceMetainfo;
import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.datasync.exception.TaskException;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.datamodel.unit.model.UnitModel;
import de.seldelia.wwt.datamodel.use.user.ACLWhitelistFalcom;
import de.seldelia.wwt.logic.app.unit.exception.UnitNotFoundException;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitPropertyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Host implements TaskExecutionFacadeLocal, TaskManagementFacadeLocal, EFMMonitoringFacadeLocal, UnitUserLocal,
		UnitFacadeLocal, UseUserAdminFacadeLocal, TrafficMonitoringLocal, CustomScriptFacadeLocal {

	private static final Log log = LogFactory.getLog(Host.class);

	/** the JNDI names the facades are looked up under */
	private static final String[] NAMES = { "datasync/TaskExecutionFacade/local", "datasync/TaskManagementFacade/local",
			"rts/EFMMonitoringFacade/local", "rts/UnitUser/local", "rts/UnitFacade/local", "rts/UseUserAdminFacade/local",
			"rts/TrafficMonitoring/local", "rts/CustomScriptFacade/local" };

	/** the services of the monitoring counters */
	private static final String[] COUNTERS = { "FalcomBeginTCPConnections", "FalcomEndTCPConnections", "FalcomEvents",
			"FalcomEFMEvents", "FalcomGroovyFailures" };

	/** a unit: its IMEI, permitted user keys, refresh flag and the keys cached as on the device */
	private static final class Unit {
		final String imei;
		final Set<String> userKeys = new LinkedHashSet<String>();
		boolean unitUserRefresh;
		final List<String> permissionCache = new ArrayList<String>();

		Unit(String imei) {
			this.imei = imei;
		}
	}

	/** folder of the data file, which holds the custom scripts */
	private final File folder;

	private final TreeMap<Long, Unit> units = new TreeMap<Long, Unit>();

	/** whitelist slots of all units */
	private final List<ACLWhitelistFalcom> whitelists = new ArrayList<ACLWhitelistFalcom>();

	/** unit of each data sync task */
	private final Map<Long, Long> taskUnits = new TreeMap<Long, Long>();

	/** resources of each task by resource id */
	private final Map<Long, Map<Long, DatasyncResource>> taskResources = new TreeMap<Long, Map<Long, DatasyncResource>>();

	/** result of each finished task */
	public final Map<Long, String> taskResults = new ConcurrentHashMap<Long, String>();

	/** the last event processed for each unit */
	public final Map<Long, Properties> lastEvents = new ConcurrentHashMap<Long, Properties>();

	private final EventInterface eventInterface = new EventInterface();

	private Host(File dataFile) throws IOException {
		Properties data = new Properties();
		InputStream in = new FileInputStream(dataFile);
		try {
			data.load(in);
		} finally {
			in.close();
		}
		folder = dataFile.getAbsoluteFile().getParentFile();
		for(String key : data.stringPropertyNames()) {
			String[] part = key.split("\\.");
			String value = data.getProperty(key);
			if(key.matches("unit\\.\\d+\\.imei")) {
				long unitId = Long.parseLong(part[1]);
				Unit unit = new Unit(value);
				unit.userKeys.addAll(list(data.getProperty("unit." + unitId + ".userKeys")));
				unit.unitUserRefresh = Boolean.parseBoolean(data.getProperty("unit." + unitId + ".unitUserRefresh"));
				List<String> onDevice = list(data.getProperty("unit." + unitId + ".whitelist"));
				for(int slot = 0; slot < onDevice.size(); slot++) {
					whitelists.add(new ACLWhitelistFalcom(unitId, slot, onDevice.get(slot), true));
				}
				unit.permissionCache.addAll(onDevice);
				units.put(unitId, unit);
			} else if(key.matches("task\\.\\d+\\.unit")) {
				taskUnits.put(Long.parseLong(part[1]), Long.parseLong(value));
			} else if(key.matches("task\\.\\d+\\.resource\\.\\d+")) {
				long resourceId = Long.parseLong(part[3]);
				resources(Long.parseLong(part[1])).put(resourceId, new DatasyncResource(resourceId,
						new DatasyncResourceValue(value.getBytes(StandardCharsets.UTF_8)), new ArrayList<DatasyncResourceMetainfo>()));
			} else if(key.startsWith("message.")) {
				eventInterface.messages.put(key.substring("message.".length()), value.getBytes(StandardCharsets.UTF_8));
			}
		}
		eventInterface.blocked.addAll(list(data.getProperty("blocked")));
	}

	/**
	 * reads the data file, binds the facades into JNDI and registers the MBeans, replacing any
	 * registered before
	 *
	 * @param dataFile the data file; the custom scripts lie beside it
	 * @return the started stand-in
	 */
	public static Host start(String dataFile) throws IOException, NamingException, JMException {
		Host host = new Host(new File(dataFile));
		Context context = new InitialContext();
		for(String name : NAMES) {
			bind(context, name, host);
		}
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for(String counter : COUNTERS) {
			register(server, counter, new StandardMBean(new Counter(counter), MonitoringMBean.class));
		}
		register(server, "FalcomEventInterface", new StandardMBean(host.eventInterface, EventInterfaceMBean.class));
		log.info("application server stand-in started with " + host.units.size() + " units and " + host.taskUnits.size() + " tasks from " + dataFile);
		return host;
	}

	private static void bind(Context context, String name, Object object) throws NamingException {
		String[] parts = name.split("/");
		for(int i = 0; i < parts.length - 1; i++) {
			try {
				context = context.createSubcontext(parts[i]);
			} catch(NameAlreadyBoundException e) {
				context = (Context) context.lookup(parts[i]);
			}
		}
		context.rebind(parts[parts.length - 1], object);
	}

	private static void register(MBeanServer server, String service, Object mbean) throws JMException {
		ObjectName name = new ObjectName("de.seldelia.rts:service=" + service);
		if(server.isRegistered(name)) {
			server.unregisterMBean(name);
		}
		server.registerMBean(mbean, name);
	}

	/** @return the comma separated values, none for null */
	private static List<String> list(String value) {
		return value == null || value.trim().isEmpty() ? Collections.<String> emptyList() : Arrays.asList(value.trim().split("\\s*,\\s*"));
	}

	private Map<Long, DatasyncResource> resources(long taskId) {
		Map<Long, DatasyncResource> resources = taskResources.get(taskId);
		if(resources == null) {
			resources = new TreeMap<Long, DatasyncResource>();
			taskResources.put(taskId, resources);
		}
		return resources;
	}

	/**
	 * an event of an unknown device (unitId null) creates a unit for its "hwsn"; the response to
	 * an event of a unit holds "DSYNC" (tid=id) while a task of the unit is unfinished and
	 * "ACLUpdate" while its user keys are to be sent
	 */
	public synchronized EventResponse processEvent(Long unitId, Properties event) {
		List<EventPayload> payloads = new ArrayList<EventPayload>();
		if(unitId == null) {
			unitId = units.isEmpty() ? 1 : units.lastKey() + 1;
			units.put(unitId, new Unit(event.getProperty("hwsn")));
			log.info("easy install: unit " + unitId + " created for " + event.getProperty("hwsn"));
		} else {
			for(Map.Entry<Long, Long> task : taskUnits.entrySet()) {
				if(task.getValue().equals(unitId) && !taskResults.containsKey(task.getKey())) {
					payloads.add(new EventPayload("DSYNC", ("tid=" + task.getKey()).getBytes(StandardCharsets.UTF_8)));
					break;
				}
			}
			if(units.get(unitId).unitUserRefresh) {
				payloads.add(new EventPayload("ACLUpdate", new byte[0]));
			}
		}
		log.info("event of unit " + unitId + ": " + event);
		lastEvents.put(unitId, event);
		return new EventResponse(payloads);
	}

	public synchronized void finishTask(long taskId, String result) throws TaskException {
		if(!taskUnits.containsKey(taskId)) {
			throw new TaskException("no task " + taskId);
		}
		taskResults.put(taskId, result);
		log.info("task " + taskId + " finished: " + result);
	}

	public synchronized List<DatasyncResource> getResourcesForTask(long taskId) {
		List<DatasyncResource> copies = new ArrayList<DatasyncResource>();
		for(DatasyncResource resource : resources(taskId).values()) {
			copies.add(new DatasyncResource(resource.getResourceId(), resource.getResourceValue(),
					new ArrayList<DatasyncResourceMetainfo>(resource.getMetainfos())));
		}
		return copies;
	}

	public synchronized void storeResource(DatasyncResource resource, boolean overwrite) {
		for(Map<Long, DatasyncResource> resources : taskResources.values()) {
			DatasyncResource stored = resources.get(resource.getResourceId());
			if(stored != null) {
				stored.setMetainfos(new ArrayList<DatasyncResourceMetainfo>(resource.getMetainfos()));
			}
		}
	}

	public synchronized Set<String> getUserKeys(long unitId, boolean all) throws UnitNotFoundException {
		Unit unit = units.get(unitId);
		if(unit == null) {
			throw new UnitNotFoundException("no unit " + unitId);
		}
		return new LinkedHashSet<String>(unit.userKeys);
	}

	public synchronized List<Long> findByIMEI(String imei) {
		List<Long> unitIds = new ArrayList<Long>();
		for(Map.Entry<Long, Unit> unit : units.entrySet()) {
			if(imei.equals(unit.getValue().imei)) {
				unitIds.add(unit.getKey());
			}
		}
		return unitIds;
	}

	public synchronized UnitModel getUnitModel(long unitId) {
		Unit unit = units.get(unitId);
		return unit == null ? null : new UnitModel(unitId, unit.unitUserRefresh);
	}

	public synchronized void updateUnitModel(UnitModel unitModel) {
		units.get(unitModel.getUnitId()).unitUserRefresh = unitModel.isUnitUserRefresh();
	}

	public synchronized Set<String> findUnitPermissionCacheByUnitID(long unitId) {
		return new LinkedHashSet<String>(units.get(unitId).permissionCache);
	}

	public synchronized Long insertUnitPermissionCacheSingle(long unitId, String key) throws UnitPropertyException {
		Unit unit = units.get(unitId);
		if(unit == null) {
			throw new UnitPropertyException("no unit " + unitId);
		}
		unit.permissionCache.add(key);
		return unitId;
	}

	public synchronized boolean deleteLastUnitPermissionCacheWithKey(long unitId, String key) {
		List<String> cache = units.get(unitId).permissionCache;
		int index = cache.lastIndexOf(key);
		if(index >= 0) {
			cache.remove(index);
		}
		return index >= 0;
	}

	/** @return copies of the unit's whitelist slots with the key and onDevice flag (null: any), lowest id first */
	private List<ACLWhitelistFalcom> whitelists(long unitId, String key, Boolean onDevice) {
		List<ACLWhitelistFalcom> found = new ArrayList<ACLWhitelistFalcom>();
		for(ACLWhitelistFalcom slot : whitelists) {
			if(slot.getUnitId() == unitId && (key == null || key.equals(slot.getUseUserKeyId())) && (onDevice == null || onDevice == slot.isOnDevice())) {
				found.add(new ACLWhitelistFalcom(unitId, slot.getWhiteListId(), slot.getUseUserKeyId(), slot.isOnDevice()));
			}
		}
		Collections.sort(found, new Comparator<ACLWhitelistFalcom>() {
			public int compare(ACLWhitelistFalcom a, ACLWhitelistFalcom b) {
				return Integer.compare(a.getWhiteListId(), b.getWhiteListId());
			}
		});
		return found;
	}

	public synchronized long insertACLWhiteList(long unitId, String key, int whiteListId, boolean onDevice) {
		for(ACLWhitelistFalcom slot : whitelists(unitId, null, null)) {
			if(slot.getWhiteListId() == whiteListId) {
				return 0;
			}
		}
		whitelists.add(new ACLWhitelistFalcom(unitId, whiteListId, key, onDevice));
		return unitId;
	}

	public synchronized boolean updateACLWhiteList(ACLWhitelistFalcom whitelist) {
		for(ACLWhitelistFalcom slot : whitelists) {
			if(slot.getUnitId() == whitelist.getUnitId() && slot.getWhiteListId() == whitelist.getWhiteListId()) {
				slot.setUseUserKeyId(whitelist.getUseUserKeyId());
				slot.setOnDevice(whitelist.isOnDevice());
				return true;
			}
		}
		return false;
	}

	public synchronized ACLWhitelistFalcom findACLWhiteListByKeyUnitIdAndOnDevice(long unitId, String key, boolean onDevice) {
		List<ACLWhitelistFalcom> found = whitelists(unitId, key, onDevice);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized List<ACLWhitelistFalcom> findACLWhitelistByUnitIdandOnDevice(long unitId, boolean onDevice) {
		return whitelists(unitId, null, onDevice);
	}

	public synchronized List<ACLWhitelistFalcom> findACLWhitelistByUnitId(long unitId) {
		return whitelists(unitId, null, null);
	}

	public synchronized boolean findACLWhitelistDuplicate(long unitId, String key, boolean onDevice) {
		return !whitelists(unitId, key, onDevice).isEmpty();
	}

	public synchronized int findMaxACLWhitelistId(long unitId) {
		List<ACLWhitelistFalcom> found = whitelists(unitId, null, null);
		return found.isEmpty() ? -1 : found.get(found.size() - 1).getWhiteListId();
	}

	public void addPacket(String identification) {
		log.debug("packet sent to " + identification);
	}

	/** @return the script &lt;entryPoint&gt;.groovy beside the data file */
	public String getScript(String entryPoint) {
		try {
			return new String(Files.readAllBytes(new File(folder, entryPoint + ".groovy").toPath()), StandardCharsets.UTF_8);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** stand-in for a monitoring counter MBean: counts and logs the count */
	public static final class Counter implements MonitoringMBean {
		private final String name;
		private final AtomicLong count = new AtomicLong();

		Counter(String name) {
			this.name = name;
		}

		public void increment() {
			log.debug(name + ": " + count.incrementAndGet());
		}
	}

	/** stand-in for the event interface MBean: its settings, the blocked IMEIs and the console messages */
	public static final class EventInterface implements EventInterfaceMBean {
		private volatile boolean acceptFaultyEvents;
		private volatile boolean disabled;
		private volatile boolean reportFailuresToMonitoring;
		private final Set<String> blocked = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		private final Map<String, byte[]> messages = new ConcurrentHashMap<String, byte[]>();

		public void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents) {
			this.acceptFaultyEvents = acceptFaultyEvents;
		}

		public void setEventInterfaceDisabled(boolean disabled) {
			this.disabled = disabled;
			log.info("event interface " + (disabled ? "disabled" : "enabled"));
		}

		public boolean isEventInterfaceDisabled() {
			return disabled;
		}

		public void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring) {
			this.reportFailuresToMonitoring = reportFailuresToMonitoring;
		}

		public byte[] getAndClearMessage(String id) {
			return messages.remove(id);
		}

		public boolean isDeviceBlocked(String id) {
			return blocked.contains(id);
		}
	}
}
