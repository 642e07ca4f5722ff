package de.seldelia.event.falcom;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * plays a falcom device in the tests, as ../shared/device.py does: logs in, sends events, answers
 * the server's commands and records what it got ("A", each command, "&lt;closed&gt;")
 */
final class Device {

	/** the server is taken as done when it stays quiet this long, in ms */
	private static final int QUIET = 500;

	/** how long the server may take to answer an event, in ms */
	private static final int ANSWER = 5000;

	private static final Pattern WHITELIST = Pattern.compile("Sys\\.WhiteList\\.(Set\\d+|Clear)");

	private final Socket socket;

	/** number of the command answered $ERROR, 0 for none */
	private final int errorOn;

	private final List<String> got = new ArrayList<String>();

	private int commands;

	private Device(Socket socket, int errorOn) {
		this.socket = socket;
		this.errorOn = errorOn;
	}

	/**
	 * starts the endpoint servlet as the container does, on a free port with one worker
	 */
	static FalcomEndpointInitServlet startEndpoint() throws ServletException {
		// Port 0 lets the system pick a free port, so tests do not clash over it.
		System.setProperty("infoman.event.falcom.port", "0");
		System.setProperty("infoman.event.falcom.threadCount", "1");
		FalcomEndpointInitServlet endpoint = new FalcomEndpointInitServlet();
		endpoint.init(new ServletConfig() {
			public String getServletName() {
				return "FalcomEndpoint";
			}

			public ServletContext getServletContext() {
				return null;
			}

			// No init parameters means no event mapping and a transmission delay of 0.
			public String getInitParameter(String name) {
				return null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.emptyEnumeration();
			}
		});
		return endpoint;
	}

	/**
	 * @param endpoint the endpoint's server socket
	 * @param header the identification, e.g. the IMEI and a space
	 * @param errorOn number of the command to answer $ERROR, 0 for none
	 * @return what the device got, in order
	 */
	static List<String> session(ServerSocket endpoint, String header, int errorOn, String... events) throws IOException {
		Socket socket = new Socket(endpoint.getInetAddress(), endpoint.getLocalPort());
		try {
			Device device = new Device(socket, errorOn);
			// The header gets only QUIET ms for an answer; events get ANSWER ms.
			boolean open = device.send(header, QUIET);
			// Stops once the server has closed the connection, so the remaining events are not
			// sent.
			for(int i = 0; open && i < events.length; i++) {
				open = device.send(events[i], ANSWER);
			}
			return device.got;
		} finally {
			socket.close();
		}
	}

	/** sends the text, then reads until the server is quiet; false when it closed the connection */
	private boolean send(String text, int timeout) throws IOException {
		socket.getOutputStream().write(text.getBytes());
		StringBuilder line = new StringBuilder();
		socket.setSoTimeout(timeout);
		while(true) {
			int c;
			try {
				c = socket.getInputStream().read();
			} catch(SocketTimeoutException e) {
				return true;
			} catch(SocketException e) {
				// A reset connection is recorded as closed, like the end of the stream.
				c = -1;
			}
			// After the first byte only QUIET ms are waited, so ANSWER covers just the wait for
			// the server's first byte.
			socket.setSoTimeout(QUIET);
			if(c == -1) {
				got.add("<closed>");
				return false;
			}
			// An "A" at the start of a line is recorded on its own, without needing a line break.
			if(c == 'A' && line.length() == 0) {
				got.add("A");
				continue;
			}
			line.append((char) c);
			// Lines end with "\r\n", which is stripped before the line is recorded.
			if(line.toString().endsWith("\r\n")) {
				String command = line.substring(0, line.length() - 2);
				line.setLength(0);
				got.add(command);
				answer(command);
			}
		}
	}

	/** answers a whitelist or configuration command: its name, then $SUCCESS or $ERROR, then $&lt;end&gt; */
	private void answer(String command) throws IOException {
		// Every received line is counted, answered or not, so errorOn 2 fails the second line.
		String status = ++commands == errorOn ? "$ERROR" : "$SUCCESS";
		Matcher whitelist = WHITELIST.matcher(command);
		// Lines other than whitelist or CNF.Set commands get no answer.
		String name = whitelist.find() ? "SYS.WhiteList." + whitelist.group(1) : command.contains("CNF.Set") ? "CNF.Set" : null;
		if(name != null) {
			// No line break follows "$<end>".
			socket.getOutputStream().write(("$<" + name + ">\r\n" + status + "\r\n$<end>").getBytes());
		}
	}
}
