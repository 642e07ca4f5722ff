package de.seldelia.event.falcom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import host.Host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * start and stop of the endpoint; runs in a JVM of its own, where the server has not started yet
 */
public class StartStopTest {

	@Test
	public void connectionsAreTakenOnceTheServerHasStartedAndUntilDestroy() throws Exception {
		Host.start("stubs/host.properties");
		// serverStarted() has not been called here, so the endpoint takes no connection yet.
		FalcomEndpointInitServlet endpoint = Device.startEndpoint();
		ServerSocket port = endpoint.serverSocket;
		assertEquals(asList("<closed>"), Device.session(port, "359568012345678 ", 0));

		ServerStartedUtil.getInstance().serverStarted();
		assertEquals(asList("A"), Device.session(port, "359568012345678 ", 0, "$1,3,52.5200,13.4050,45>"));
		// One connection was served, and the status reports one worker.
		assertEquals("workers: 1", status());

		endpoint.destroy();
		// the JDK closes the port once the worker has left accept()
		long deadline = System.currentTimeMillis() + 2000;
		while(true) {
			try {
				new Socket(port.getInetAddress(), port.getLocalPort()).close();
			} catch(ConnectException closed) {
				break;
			}
			// This fails only after two seconds of retries, 50 ms apart.
			assertTrue("port still open", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** @return the body of GET /status */
	private static String status() throws Exception {
		StringWriter body = new StringWriter();
		// The request answers "GET" to getMethod, and the response gives the PrintWriter over body
		// to getWriter.
		new EndpointStatus().service(answering(HttpServletRequest.class, "GET"), answering(HttpServletResponse.class, new PrintWriter(body, true)));
		return body.toString().trim();
	}

	/** @return an object of the type whose methods return the value where its type fits, else null */
	private static <T> T answering(Class<T> type, final Object value) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// A primitive return type never matches, so the null would throw
				// NullPointerException on unboxing. Only methods that return objects may be called
				// on these proxies.
				return method.getReturnType().isInstance(value) ? value : null;
			}
		}));
	}
}
