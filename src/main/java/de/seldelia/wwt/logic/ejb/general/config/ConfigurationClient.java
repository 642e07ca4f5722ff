package de.seldelia.wwt.logic.ejb.general.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * reads a setting from the system property of its name, else from /configuration.properties
 */
public class ConfigurationClient {

	private final Properties configuration = new Properties();

	public ConfigurationClient() {
		try {
			InputStream in = ConfigurationClient.class.getResourceAsStream("/configuration.properties");
			try {
				configuration.load(in);
			} finally {
				in.close();
			}
		} catch(IOException e) {
			throw new IllegalStateException("configuration.properties", e);
		}
	}

	/** @return the value of the setting, null if it is not set */
	private String get(String key) {
		// A system property overrides the file, as the tests do when they set
		// infoman.event.falcom.port.
		return System.getProperty(key, configuration.getProperty(key));
	}

	public boolean getBoolean(String key) {
		// A missing key gives false.
		return Boolean.parseBoolean(get(key));
	}

	public int getInteger(String key) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(get(key));
	}

	public InetAddress getInetAddress(String key) throws UnknownHostException {
		// For a missing key, InetAddress.getByName(null) gives the loopback address.
		return InetAddress.getByName(get(key));
	}
}
