package de.seldelia.event.falcom;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * servlet for all falcom clients and raw event handling
 *
 *
 */
public class FalcomEndpointInitServlet extends AbstractRawEndpointInitServlet {

	private static final Log log = LogFactory.getLog(FalcomEndpointInitServlet.class);

	/** {@link MonitoringMBean} for begin establish connection event */
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;

	/** {@link MonitoringMBean} for tcp end connection event */
    private MonitoringMBean tcpEndConnectionMonitoringMBean;

	/** {@link MonitoringMBean} for raw events */
	private MonitoringMBean rawEventMonitoringMBean;

	/** {@link MonitoringMBean} for EFM events */
	private MonitoringMBean efmEventMonitoringMBean;

	/**
	 * {@link EventInterfaceMBean} Reference
	 */
	private volatile EventInterfaceMBean eventInterfaceMBean;

	/** {@link MonitoringMBean} for groovy failures */
	private MonitoringMBean groovyFailuresMonitoringMBean;

	/** {@link TrafficMonitoringLocal} reference */
	private TrafficMonitoringLocal trafficMonitoring;

	/** same group for all sockets */
	private ThreadGroup threadGroup;

	public FalcomEndpointInitServlet() {
		super(log);
	}

	/** the {@link WorkerPool} */
	private final WorkerPool workerPool = new WorkerPool(log) {

		/** thread name index */
		int index;

		/*
		 * (non-JavaDoc)
		 * @see de.seldelia.event.util.raw.WorkerPool#createWorker()
		 */
		protected Worker createWorker() {

			// createWorker reads threadGroup, serverSocket, socketTimeout and eventInterfaceMBean
			// when it is called, so init must set all of them before workerPool.start(). Threads
			// are named prefix-0, prefix-1 and so on.
			StreamWorker worker = new StreamWorker(threadGroup, getThreadNamePrefix() + "-" + (index++), serverSocket);
			worker.setSocketTimeout(socketTimeout);
			worker.setEventInterfaceMBean(eventInterfaceMBean);

			// lets create a new connection handler for every worker
			FalcomConnectionHandler handler = new FalcomConnectionHandler();
			handler.setEventMapping(getEventMapping());
			handler.setUnitFacade(getUnitFacade());
			handler.setUnitSerialNumberCache(getUnitSerialNumberCache());
			handler.setCustomScriptFacade(getCustomScriptFacade());

			handler.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
			handler.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
			handler.setEfmEventMonitoringMBean(efmEventMonitoringMBean);
			handler.setRawEventMonitoringMBean(rawEventMonitoringMBean);
			handler.setEventInterfaceMBean(eventInterfaceMBean);

			handler.setGroovyFailuresMonitoringMBean(groovyFailuresMonitoringMBean);
			handler.setTransmissionDelay(transmissionDelay);

			// set traffic monitoring facade to handler
			handler.setTrafficMonitoring(trafficMonitoring);

			worker.setConnectionHandler(handler);
			return worker;
		}
	};

	/** the socket to listen incoming packets */
	ServerSocket serverSocket;

	/** timeout at the socket */
	private int socketTimeout;
	

	/** whether to report failures to the monitoring MBeans */
	private boolean reportFailuresToMonitoring;

	/**
	 * init the server socket
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ConfigurationClient configClient = new ConfigurationClient();
		try {
			// Everything below runs only when infoman.event.falcom is true; otherwise no socket is
			// opened and no worker is started.
			if(configClient.getBoolean("infoman.event.falcom")) {
				serverSocket = new ServerSocket(
						configClient.getInteger("infoman.event.falcom.port"),
						configClient.getInteger("infoman.event.falcom.backLog"),
						configClient.getInetAddress("infoman.event.falcom.bindAddr")
						);

				// got the server socket – lets start the workers
				threadGroup = new ThreadGroup(getServletName());

				// lets configure the worker pool
				workerPool.setPoolSize(configClient.getInteger("infoman.event.falcom.threadCount"));
				socketTimeout = configClient.getInteger("infoman.event.falcom.socketTimeout");
				reportFailuresToMonitoring=configClient.getBoolean("infoman.event.falcom.reportFailuresToMonitoring");

				// get reference for the MBeans
				tcpBeginConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"FalcomBeginTCPConnections");

				tcpEndConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"FalcomEndTCPConnections");

				rawEventMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"FalcomEvents");

				efmEventMonitoringMBean= ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"FalcomEFMEvents");

				eventInterfaceMBean = ServiceFactory.getInstance().getService(EventInterfaceMBean.class,
						"FalcomEventInterface");

				groovyFailuresMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
						"FalcomGroovyFailures");

				// lookup configuration
				eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfiguration().getBoolean("infoman.event.falcom.acceptFaultyEvents"));

				// get reference
				InitialContext context = new InitialContext();

				// set traffic monitoring facade
				this.trafficMonitoring = (TrafficMonitoringLocal) context.lookup("rts/TrafficMonitoring/local");

				/* set the worker pool to endpoint status listener */
				EndpointStatus.setWorkerPool(workerPool);

				// disable event interface until the application server is started
				eventInterfaceMBean.setEventInterfaceDisabled(true);

				eventInterfaceMBean.setReportFailuresToMonitoring(reportFailuresToMonitoring);

				//check if application is already started - if yes change internal state
				if(ServerStartedUtil.getInstance().isServerStarted()){
					applicationServerStarted();
				}

				// fire up the workers
				workerPool.start();
			}
		} catch(Exception e) {
			// Any failure after the socket was bound closes it again so the port is freed, then
			// fails the servlet.
			closeServerSocketSilently();
			throw new ServletException(e);
		}
	}

	/** close the server socket but don't throw an exception */
	void closeServerSocketSilently() {
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				log.error("close()", e);
			}
		}
	}

	/**
	 * stop server socket
	 *
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy() {

		// Workers are stopped before the socket they accept on is closed.
		workerPool.stop();

		closeServerSocketSilently();

		super.destroy();
	}
	
	@Override
	protected void applicationServerStarted() {
		// This can be called while the feature is switched off or before init has looked up the
		// MBean, so the field may still be null.
		if (eventInterfaceMBean != null){
			eventInterfaceMBean.setEventInterfaceDisabled(false);
		}

	}
}
