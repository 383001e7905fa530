package com.sap.security.saml2.commons.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitors of this server, by name (the endpoint class name; failed requests under the
 * name plus " ERROR").
 */
public class Monitors {

	private static final Monitors INSTANCE = new Monitors();

	private final Map<String, Monitor> monitors = new ConcurrentHashMap<String, Monitor>();

	public static Monitors getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the map itself, with the monitors created so far.
	 */
	public Map<String, Monitor> getMonitors() {
		return monitors;
	}

	/**
	 * Returns the monitor of that name, creating it when there is none yet.
	 */
	public Monitor getMonitor(String name) {
		Monitor monitor = monitors.get(name);
		if (monitor == null) {
			// putIfAbsent keeps a monitor another thread created in the meantime; reading it back
			// gives every caller the same instance.
			monitors.putIfAbsent(name, new Monitor(name));
			monitor = monitors.get(name);
		}
		return monitor;
	}
}
