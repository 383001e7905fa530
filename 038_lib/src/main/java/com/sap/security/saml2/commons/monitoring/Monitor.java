package com.sap.security.saml2.commons.monitoring;

/**
 * Counts requests of one kind and adds up their response times (milliseconds).
 */
public class Monitor {

	private final String name;
	private long count;
	private double total;

	public Monitor(String name) {
		this.name = name;
	}

	/**
	 * Synchronized, so count and total stay in step when requests finish on several threads.
	 */
	public synchronized void register(long responseTime) {
		count++;
		total += responseTime;
	}

	public String getName() {
		return name;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized double getTotal() {
		return total;
	}

	public String toString() {
		return name + ": " + getCount() + " requests, " + getTotal() + " ms";
	}
}
