package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

/**
 * base of the servlets that start a raw event endpoint: looks up what all handlers share
 */
public abstract class AbstractRawEndpointInitServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Log log;

	private ConfigurationClient configuration;

	/** maps parsed parameter names to EFM event names */
	private final Properties eventMapping = new Properties();

	private UnitFacadeLocal unitFacade;

	private CustomScriptFacadeLocal customScriptFacade;

	/** unit ids by serial number, shared by the handlers */
	private final Map<String, List<Long>> unitSerialNumberCache = new ConcurrentHashMap<String, List<Long>>();

	/** delay after each packet sent, in ms */
	protected int transmissionDelay;

	protected AbstractRawEndpointInitServlet(Log log) {
		this.log = log;
	}

	/**
	 * looks up the facades, reads the init parameters "eventMapping" (a classpath resource) and
	 * "transmissionDelay" and waits for the application server to start
	 *
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init stores the config, so getServletName in the log line below works.
		super.init(config);
		configuration = new ConfigurationClient();
		try {
			InitialContext context = new InitialContext();
			unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
			customScriptFacade = (CustomScriptFacadeLocal) context.lookup("rts/CustomScriptFacade/local");

			String mapping = config.getInitParameter("eventMapping");
			if(mapping != null) {
				// The name is a classpath resource resolved by this class's loader, not a file
				// path.
				InputStream in = getClass().getClassLoader().getResourceAsStream(mapping);
				try {
					eventMapping.load(in);
				} finally {
					in.close();
				}
			}
			String delay = config.getInitParameter("transmissionDelay");
			// A missing delay means 0, so no sleep after packets; a value that is not a number
			// fails init.
			transmissionDelay = delay == null ? 0 : Integer.parseInt(delay);
		} catch(Exception e) {
			// Any lookup, load or parse failure fails init, so the servlet is not put into
			// service.
			throw new ServletException(e);
		}
		log.info(getServletName() + ": event mapping " + eventMapping + ", transmission delay " + transmissionDelay + " ms");

		// applicationServerStarted runs on the thread that reports the start, not during init. The
		// listener stays registered and runs again each time the start is reported.
		ServerStartedUtil.getInstance().addListener(new Runnable() {
			public void run() {
				applicationServerStarted();
			}
		});
	}

	/** called when the application server has started */
	protected abstract void applicationServerStarted();

	protected ConfigurationClient getConfiguration() {
		return configuration;
	}

	protected Properties getEventMapping() {
		return eventMapping;
	}

	protected UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	protected Map<String, List<Long>> getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}

	protected CustomScriptFacadeLocal getCustomScriptFacade() {
		return customScriptFacade;
	}

	/** @return the prefix of the worker thread names: the servlet name */
	protected String getThreadNamePrefix() {
		return getServletName();
	}
}
