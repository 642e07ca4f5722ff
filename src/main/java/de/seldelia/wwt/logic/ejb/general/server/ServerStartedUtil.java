package de.seldelia.wwt.logic.ejb.general.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * tells whether the application server has started and tells its listeners when it does
 */
public class ServerStartedUtil {

	private static final ServerStartedUtil instance = new ServerStartedUtil();

	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	private volatile boolean serverStarted;

	public static ServerStartedUtil getInstance() {
		return instance;
	}

	public boolean isServerStarted() {
		return serverStarted;
	}

	/** marks the server started and runs the listeners */
	public void serverStarted() {
		// Set before the listeners run, so they already see the server as started.
		serverStarted = true;
		for(Runnable listener : listeners) {
			listener.run();
		}
	}

	/** @param listener run each time the server is reported started */
	public void addListener(Runnable listener) {
		// A listener added after the start runs only when the start is reported again.
		listeners.add(listener);
	}
}
