package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * accepts connections on the server socket and hands them to its connection handler, one at a time
 */
public class StreamWorker extends Thread implements Worker {

	private static final Log log = LogFactory.getLog(StreamWorker.class);

	private final ServerSocket serverSocket;

	private volatile boolean running = true;

	/** read timeout of an accepted socket, in ms */
	private int socketTimeout;

	private EventInterfaceMBean eventInterfaceMBean;

	private AbstractTCPConnectionHandler connectionHandler;

	public StreamWorker(ThreadGroup group, String name, ServerSocket serverSocket) {
		super(group, name);
		this.serverSocket = serverSocket;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setConnectionHandler(AbstractTCPConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	/** accepts until shut down or the server socket is closed; connections are refused while the event interface is disabled */
	@Override
	public void run() {
		while(running && !serverSocket.isClosed()) {
			Socket socket;
			try {
				// Thread.interrupt does not end a blocking accept; the loop ends on the next
				// accepted connection or when the server socket is closed.
				socket = serverSocket.accept();
			} catch(IOException e) {
				// Failures after shutdown or close are expected, so they are not logged.
				if(running && !serverSocket.isClosed()) {
					log.error(getName() + ": accept failed", e);
				}
				// continue re-checks the loop condition, so a closed server socket ends the loop.
				continue;
			}
			try {
				// A disabled interface still accepts the connection and then closes it at once, so
				// devices see a drop rather than a refusal.
				if(eventInterfaceMBean.isEventInterfaceDisabled()) {
					log.info(getName() + ": event interface disabled, closing " + socket.getRemoteSocketAddress());
				} else {
					// The timeout applies to each read, so a silent device makes a read throw
					// SocketTimeoutException and handleConnection ends.
					socket.setSoTimeout(socketTimeout);
					connectionHandler.handleConnection(socket);
				}
			} catch(Exception e) {
				log.error(getName() + ": connection " + socket.getRemoteSocketAddress() + " failed", e);
			} finally {
				try {
					// Every accepted socket is closed here, because handleConnection leaves
					// closing to its caller.
					socket.close();
				} catch(IOException e) {
					log.error(getName() + ": close failed", e);
				}
			}
		}
		log.info(getName() + ": stopped");
	}

	/** lets the worker stop after its current connection */
	public void shutdown() {
		// running is volatile so the loop in run sees the change.
		running = false;
		interrupt();
	}
}
