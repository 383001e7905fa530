/*
 * Keeps a bounded pool of JNDI LDAP directory contexts. The constructor normalizes the settings,
 * pre-opens the minimum number of connections and can start a thread that logs the pool counters
 * to a file. Callers take contexts with getConnection and hand each back through
 * releaseConnection, which pushes it on the idle stack, closes it, or swaps it for a fresh one.
 * Every context is opened by newConnection, which retries failures and runs the JNDI call as a
 * guest subject, either directly or on a separate Connector thread bounded by a join timeout. The
 * open, used and waiting counters, the idle stack and the map of handed-out contexts are changed
 * inside methods synchronized on the pool, and waiting callers are woken by notify on release.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.engine.lib.security.Principal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;

public class LDAPDataSourceConnectionPool {

	private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPDataSourceConnectionPool.java#8 $ from $DateTime: 2013/01/14 09:31:24 $ ($Change: 26940 $)";

	private static IUMTrace trace = InternalUMFactory
		.getTrace(VERSIONSTRING);
	/**
	 * trace location
	 */
	private final static Location myLoc = Location.getLocation(LDAPDataSourceConnectionPool.class);

	/**
	 * Pool name with spaces turned into underscores; it prefixes trace messages and, with colons
	 * also replaced, forms the monitor log file name.
	 */
	private String mName = null;
	private int mMinSize;
	private int mMaxSize;
	/**
	 * Upper bound for idle connections kept on release; a released connection beyond it is closed
	 * only if no thread waits and enough connections stay in use.
	 */
	private int mMaxIdleConnections;
	/**
	 * An idle connection left on the stack longer than this is closed and replaced when it is next
	 * taken.
	 */
	private int mMaxIdleTimeMillis;
	/**
	 * Bounds each single wait in getConnection; the wait can repeat after a notify that brings no
	 * connection.
	 */
	private int mMaxWaitTimeMillis;
	/**
	 * These defaults apply to any size or time argument that is zero or negative.
	 */
	public static final int DEF_MINSIZE = 1;
	public static final int DEF_MAXSIZE = 10;
	public static final int DEF_MAXIDLECONNECTIONS = 5;
	public static final int DEF_MAXIDLETIME = 60 * 10 * 1000; // 10 min
	public static final int DEF_MAXWAITTIME = 30 * 1000; // 30s
	// minimum interval for monitor log entries (1s)
	public static final int MIN_MONITORINTERVAL = 1000;

	/**
	 * JNDI environment passed to every InitialDirContext; it is held by reference, and its
	 * credentials entry is masked in all traces built here.
	 */
	private Hashtable mConnectionParameters;
	/**
	 * Maps each handed-out context to a ConnectionPostIt; releaseConnection uses membership here
	 * to tell pooled contexts from unknown or already released ones.
	 */
	private Hashtable distributedConnections = null;

	/**
	 * mUsedCount counts contexts currently handed out, while mOpenCount counts all contexts the
	 * pool has opened and not yet closed, idle or in use.
	 */
	private int mUsedCount;
	private int mOpenCount;
	/**
	 * Threads currently inside wait() in getConnection; while this is positive, releaseConnection
	 * keeps a connection instead of closing it.
	 */
	private int mWaitingThreadsCount;
	/**
	 * Lifetime given to each ConnectionPostIt when its context is handed out.
	 */
	private int mAutomaticConnectionReleaseIntervalMillis;
	private int mConnectionReleaseCheckIntervalMillis;
	/**
	 * Extra attempts after the first in newConnection; a value of 2 gives three tries.
	 */
	private int mConnectionRetrial;
	/**
	 * Maximum age in milliseconds checked in getIdleConnection; zero or negative disables the
	 * check.
	 */
	private int mConnectionTimeout;
	/**
	 * LIFO, so the most recently released connection is reused first.
	 */
	private Stack mIdleConnections;
	/**
	 * Reused by every getStatus call, which is synchronized so concurrent calls don't mix their
	 * output.
	 */
	private StringBuffer mStatusInfoBuffer;
	private static final String NEWLINE = System.getProperty("line.separator",
		"\n");
	private Thread mMonitorThread;
	private DSConfigurationModel mModel;
	/**
	 * Subject holding one Principal for the guest user; JNDI connects in newConnection run as this
	 * subject.
	 */
	private Subject guestSubject = null;

	/**
	 * Join timeout in milliseconds for the Connector thread, read from the
	 * com.sun.jndi.ldap.connect.timeout entry; the thread is used only when this is positive and
	 * connectorEnabled is set.
	 */
	private int connectorThreadConnectTimeOut = 0;
	private boolean connectorEnabled = false;

	/**
	 * Settings are traced first, then checked: a null name fails, and non-positive sizes and times
	 * fall back to the DEF_ constants. A null pre-opened connection raises
	 * InitializationException, and a ServerNotAvailableException from newConnection passes
	 * through, so an unreachable server aborts construction.
	 */
	public LDAPDataSourceConnectionPool(DSConfigurationModel model,
	    String name, int minSize, int maxSize, int maxIdleConnections,
	    int maxIdleTimeMillis, int maxWaitTimeMillis, int connectionTimeout,
	    Hashtable connectionParameters, int monitorInterval,
	    int connectionRetrial, int automaticConnectionReleaseIntervallMillis,
	    int connectionReleaseCheckIntervalMillis)
	    throws InitializationException, ServerNotAvailableException {

		if (trace.beDebug()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Connectionparameters\n");
			sb.append("name:").append(name).append("\n");
			sb.append("minSize:").append(minSize).append("\n");
			sb.append("maxSize:").append(maxSize).append("\n");
			sb.append("maxIdleConnections:").append(maxIdleConnections).append("\n");
			sb.append("maxIdleTimeMillis:").append(maxIdleTimeMillis).append("\n");
			sb.append("maxWaitTimeMillis:").append(maxWaitTimeMillis).append("\n");
			sb.append("monitorInterval:").append(monitorInterval).append("\n");
			sb.append("connectionRetrial:").append(connectionRetrial).append("\n");
			sb.append("automaticConnectionReleaseIntervallMillis:").append(automaticConnectionReleaseIntervallMillis).append("\n");
			sb.append("connectionReleaseCheckIntervalMillis:").append(connectionReleaseCheckIntervalMillis).append("\n");
			Enumeration keys = connectionParameters.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Object value = connectionParameters.get(key);
				// The credential value is replaced by asterisks so the password does not reach
				// this trace; the key match here is case-sensitive.
				if (key.equals("java.naming.security.credentials")) {
					sb.append(key).append(":").append("*****").append("\n");
				} else {
					sb.append(key).append(":").append(value).append("\n");
				}
			}
			trace.debugT("LDAPDataSourceConnectionPool", sb.toString());
		}

		mModel = model;
		mConnectionRetrial = connectionRetrial;
		mAutomaticConnectionReleaseIntervalMillis = automaticConnectionReleaseIntervallMillis;
		mConnectionReleaseCheckIntervalMillis = connectionReleaseCheckIntervalMillis;
		mConnectionTimeout = connectionTimeout;

		if (name == null) {
			trace.errorT("LDAPDataSourceConnectionPool",
			    "connection pool name is null");
			throw new InitializationException(
			    "Connection pool name must not be null");
		}

		// The field is null at this point, so each pool gets its own new map.
		if (distributedConnections == null) {
			distributedConnections = new Hashtable();
		}

		// For example, "LDAP pool 1" becomes "LDAP_pool_1".
		mName = name.replace(' ', '_');
		mMinSize = minSize > 0 ? minSize : DEF_MINSIZE;
		mMaxSize = maxSize > 0 ? maxSize : DEF_MAXSIZE;
		mMaxIdleConnections = maxIdleConnections > 0 ? maxIdleConnections
		    : DEF_MAXIDLECONNECTIONS;
		mMaxIdleTimeMillis = maxIdleTimeMillis > 0 ? maxIdleTimeMillis
		    : DEF_MAXIDLETIME;
		mMaxWaitTimeMillis = maxWaitTimeMillis > 0 ? maxWaitTimeMillis
		    : DEF_MAXWAITTIME;
		mConnectionParameters = connectionParameters;
		// A missing entry leaves the timeout at 0, which turns the connector thread off; a value
		// that is not a whole-number String fails here and is only traced, also leaving 0.
		try {
			// get values for connector thread
			if (mConnectionParameters
			    .containsKey("com.sun.jndi.ldap.connect.timeout")) {
				connectorThreadConnectTimeOut = Integer
				    .parseInt((String) mConnectionParameters
				        .get("com.sun.jndi.ldap.connect.timeout"));
			}
		} catch (Exception e) {
			myLoc.traceThrowableT(Severity.INFO, "Can not read connect timeout from connection environment", e);
		}

		// Read from the model's private attributes, falling back to the UME property of the same
		// name and then to false.
		connectorEnabled = getConfigurationBooleanValue(mModel,
		    "ume.ldap.connection_pool.connector_enabled", false);

		// the jndi calls are executed as the first configured guest user,
		// or as the default guest user
		String guestUserName = null;
		// Only the first comma-separated entry counts: " guestA , guestB" yields "guestA", while a
		// missing property or a first entry that is blank after trimming yields "Guest".
		String guestUserIDs = com.sap.security.api.UMFactory.getProperties()
		    .get("ume.login.guest_user.uniqueids");
		if (guestUserIDs != null) {
			StringTokenizer st = new StringTokenizer(guestUserIDs, ",");
			// take the first entry
			if (st.hasMoreTokens()) {
				String nextGU = st.nextToken();
				if (nextGU != null) {
					nextGU = nextGU.trim();
				}
				if (!"".equals(nextGU)) {
					guestUserName = nextGU;
				}
			}
		}
		if (null == guestUserName) {
			guestUserName = "Guest";
		}
		// create a guest subject
		guestSubject = new Subject();
		guestSubject.getPrincipals().add(new Principal(guestUserName));

		mUsedCount = 0;
		mOpenCount = 0;
		mWaitingThreadsCount = 0;
		mStatusInfoBuffer = new StringBuffer(20);

		// build connection pool
		mIdleConnections = new Stack();
		// Each newConnection call raises mOpenCount, so after this loop the open and idle counts
		// both equal mMinSize and the used count is 0.
		for (int i = 0; i < mMinSize; i++) {
			InitialDirContext context = newConnection();
			if (context == null) {
				trace
				    .errorT("LDAPDataSourceConnectionPool",
				        "Initialization of connection pool failed, context is null");
				throw new InitializationException(mName
				    + ": Initialization of connection pool failed.");
			} else {
				mIdleConnections.push(new ConnectionWrapper(context));
			}
		}

		// start monitoring
		if (monitorInterval > 0) {
			// Intervals below one second are raised to MIN_MONITORINTERVAL; zero or negative
			// leaves monitoring off.
			if (monitorInterval < MIN_MONITORINTERVAL) {
				StringBuffer sb = new StringBuffer(200);
				sb.append(mName).append(
				    ": using minimum connection pool monitor interval ");
				sb.append(MIN_MONITORINTERVAL).append("ms");
				trace.warningT("LDAPDataSourceConnectionPool", sb.toString());
				monitorInterval = MIN_MONITORINTERVAL;
			}

			StringBuffer sb = new StringBuffer(100);
			// Colons are replaced as well, so mName "ldap:1_a" logs to sapum_cpmon_ldap_1_a.log, a
			// relative name resolved against the process working directory.
			String poolname = mName.replace(':', '_');
			sb.append("sapum_cpmon_").append(poolname).append(".log");
			Monitor monitor = null;
			try {
				monitor = new Monitor(this, monitorInterval, sb.toString());
			} catch (IllegalArgumentException ex) {
				sb.setLength(0);
				sb.append(mName).append(
				    " : connection pool monitoring failed: ");
				sb.append(ex);
				trace.errorT("LDAPDataSourceConnectionPool", sb.toString(), ex);
			}

			mMonitorThread = new Thread(monitor, "CP Monitor " + mName);
			// Runs at minimum priority, so status logging yields to the request threads.
			mMonitorThread.setPriority(Thread.MIN_PRIORITY);
			mMonitorThread.start();
		}

		// trace config information
		if (trace.beInfo()) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("Connection pool ").append(mName).append(
			    " successfuly initialized.").append(NEWLINE);
			sb.append("    Connection: ").append(getConnectionString()).append(
			    NEWLINE);
			sb.append("    min pool size=").append(mMinSize)
			    .append(NEWLINE);
			sb.append("    max pool size=").append(mMaxSize)
			    .append(NEWLINE);
			sb.append("    max idle connections=").append(mMaxIdleConnections)
			    .append(NEWLINE);
			sb.append("    max idle time=").append(mMaxIdleTimeMillis).append(
			    "ms").append(NEWLINE);
			sb.append("    waiting timeout=").append(mMaxWaitTimeMillis)
			    .append("ms").append(NEWLINE);
			sb.append("    connection retrial=").append(connectionRetrial)
			    .append("ms").append(NEWLINE);
			sb.append("    release given connections after=").append(
			    automaticConnectionReleaseIntervallMillis).append("ms")
			    .append(NEWLINE);
			sb.append("    check given connections interval=").append(
			    connectionReleaseCheckIntervalMillis).append("ms").append(
			    NEWLINE);
			sb.append("    connection time out=").append(connectionTimeout)
			    .append(NEWLINE);

			sb.append("    monitoring=");
			sb.append(monitorInterval <= 0 ? "off" : monitorInterval + "ms");
			sb.append(NEWLINE);
			sb.append("Connector thread").append(NEWLINE);
			sb.append("    enabled=").append(connectorEnabled).append(NEWLINE);
			sb.append("    connect time out=").append(connectorThreadConnectTimeOut).append(NEWLINE);
			sb.append("    executor=").append(guestUserName)
			    .append(NEWLINE);
			trace.infoT("LDAPDataSourceConnectionPool", sb.toString());
		}
	}

	/**
	 * Same as the full constructor, with monitoring turned off by the interval -1.
	 */
	public LDAPDataSourceConnectionPool(DSConfigurationModel model,
	    String name, int minSize, int maxSize, int maxIdleConnections,
	    int maxIdleTimeMillis, int maxWaitTimeMillis, int connectionTimeout,
	    Hashtable connectionParameters, int connectionRetrial,
	    int automaticConnectionReleaseIntervallMillis,
	    int connectionReleaseCheckIntervalMillis)
	    throws InitializationException, ServerNotAvailableException {
		this(model, name, minSize, maxSize, maxIdleConnections,
		    maxIdleTimeMillis, maxWaitTimeMillis, connectionTimeout,
		    connectionParameters, -1, connectionRetrial,
		    automaticConnectionReleaseIntervallMillis,
		    connectionReleaseCheckIntervalMillis);
	}

	/**
	 * Uses every DEF_ size and time (1 to 10 connections, 5 idle, 10 min idle time, 30 s wait) and
	 * no monitoring.
	 */
	public LDAPDataSourceConnectionPool(DSConfigurationModel model,
	    String name, int connectionTimeout, Hashtable connectionParameters,
	    int connectionRetrial, int automaticConnectionReleaseIntervalMillis,
	    int connectionReleaseCheckIntervalMillis)
	    throws InitializationException, ServerNotAvailableException {
		this(model, name, DEF_MINSIZE, DEF_MAXSIZE, DEF_MAXIDLECONNECTIONS,
		    DEF_MAXIDLETIME, DEF_MAXWAITTIME, connectionTimeout,
		    connectionParameters, connectionRetrial,
		    automaticConnectionReleaseIntervalMillis,
		    connectionReleaseCheckIntervalMillis);
	}

	/**
	 * Hands out a context in three steps under the pool lock: take an idle one, else open a new
	 * one while fewer than mMaxSize are open, else wait. Each handed-out context is recorded in
	 * distributedConnections with a ConnectionPostIt, and the caller must return it through
	 * releaseConnection. Throws ConnectionTimeoutException when one wait lasts longer than
	 * mMaxWaitTimeMillis, and ServerNotAvailableException when opening fails.
	 */
	public synchronized InitialDirContext getConnection(String description)
	    throws ConnectionTimeoutException, ServerNotAvailableException {

		InitialDirContext context = null;
		while (context == null) {
			// getIdleConnection may close an expired idle context and return a newly opened one
			// instead, so a non-null result is either a still-valid idle context or a fresh one.
			context = getIdleConnection();
			if (context != null) {
				mUsedCount++;
				distributedConnections.put(context, new ConnectionPostIt(
				    description, mAutomaticConnectionReleaseIntervalMillis));
				return context;
			}
			// A new connection is opened only while the total stays below mMaxSize; with 10 of 10
			// open, the thread goes on to wait.
			if (mOpenCount < mMaxSize) {
				context = newConnection();
				mUsedCount++;
				distributedConnections.put(context, new ConnectionPostIt(
				    description, mAutomaticConnectionReleaseIntervalMillis));
				return context;
			}
			mWaitingThreadsCount++;
			if (trace.beDebug()) {
				trace.debugT("getConnection", mName
				    + ": Waiting for connection ...");
			}
			long startWaitingTs = System.currentTimeMillis();
			try {
				// wait releases the pool lock so releaseConnection can run; its notify wakes one
				// waiter, which then loops back to the idle stack.
				wait(mMaxWaitTimeMillis);
			} catch (InterruptedException ex) {
				if (trace.beDebug()) {
					trace.debugT("getConnection", ex);
					trace.debugT("getConnection", mName
					    + ": ... interrupted; Exception: " + ex.getMessage());
				}
			}
			mWaitingThreadsCount--;
			// The timer restarts on every pass, so a thread that was notified but lost the
			// connection to another thread can wait again. With 30000 ms, a wake after 5000 ms
			// loops, while a wait ending after 30001 ms leaves the loop; an interrupt is handled
			// like a notify.
			if (System.currentTimeMillis() - startWaitingTs > mMaxWaitTimeMillis) {
				trace.errorT("getConnection", mName
				    + ": Maximum wait time of " + mMaxWaitTimeMillis
				    + "ms elapsed.");
				break;
			} else {
				if (trace.beDebug()) {
					trace.debugT("getConnection", mName + ": ... notified");
				}
			}

		}
		// Reached only through the break above.
		trace.errorT("getConnection",
		    "Maximum wait time exceeded for connectionpool "
		        + mMaxWaitTimeMillis);
		throw new ConnectionTimeoutException("Maximum wait time exceeded: "
		    + mMaxWaitTimeMillis);
	}

	/**
	 * Returns a context to the pool or closes it. An unknown context, one never handed out or
	 * already released, is closed and a waiter is notified without touching any counter. A known
	 * one is closed for good, replaced by a new connection when destroy is true, or pushed back on
	 * the idle stack; pushing, with or without a replacement, notifies one waiting thread.
	 */
	public synchronized void releaseConnection(InitialDirContext context,
	    boolean destroy) throws ServerNotAvailableException {

		if (!(distributedConnections.containsKey(context))) {
			try {
				context.close();
				notify();
			} catch (NamingException nex) {
				trace.infoT("releaseConnection", nex);
				trace.infoT("releaseConnection", mName
				    + ": Cannot destroy timed out connection; Exception: "
				    + nex.getMessage());
			}
			return;
		}

		mUsedCount--;
		distributedConnections.remove(context);
		// The connection is closed only when no thread waits, the stack already holds
		// mMaxIdleConnections and the connections still in use reach mMinSize. Example with max
		// idle 5 and min 1: with 5 idle, 2 used after the decrement and no waiters, it is closed;
		// with 0 used, it stays on the stack even above 5 idle.
		if (mWaitingThreadsCount <= 0
		    && mIdleConnections.size() >= mMaxIdleConnections
		    && mUsedCount >= mMinSize) {

			try {
				context.close();
				if (trace.beDebug()) {
					StringBuffer sb = new StringBuffer(100);
					sb.append(mName).append(": Released connection ");
					sb.append(context).append(" closed");
					trace.debugT("releaseConnection", sb.toString());
				}
			} catch (NamingException ex) {
				trace.warningT("releaseConnection", mName
				    + ": Catched exception while closing connection "
				    + context, ex);
			}
			// Decremented even if close threw, since the context leaves the pool either way.
			mOpenCount--;
		} else {
			if (destroy) {
				try {
					context.close();
					if (trace.beDebug()) {
						StringBuffer sb = new StringBuffer(100);
						sb.append(mName).append(": Released connection ");
						sb.append(context).append(" destroyed (recommended by caller)");
						trace.debugT("releaseConnection", sb.toString());
					}
				} catch (NamingException ex) {
					trace.warningT("releaseConnection", mName
					    + ": Catched exception while closing connection "
					    + context, ex);
				}
				mOpenCount--;
				// newConnection increments mOpenCount again, so the count is unchanged overall;
				// its ServerNotAvailableException propagates after the old context has already
				// been removed and closed.
				context = newConnection();
			}
			// The new ConnectionWrapper stamps the current time, so idle time is measured from
			// this release.
			mIdleConnections.push(new ConnectionWrapper(context));
			if (trace.beDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName).append(": Released connection ");
				sb.append(context).append(" pushed back on stack");
				trace.debugT("releaseConnection", sb.toString());
			}
			notify();
		}

	}

	/**
	 * Release without forcing a reconnect.
	 */
	public synchronized void releaseConnection(InitialDirContext context)
	    throws ServerNotAvailableException {
		releaseConnection(context, false);
	}

	/**
	 * Closes each context on the idle stack, logging and skipping ones that fail; the stack, the
	 * counters and the handed-out contexts are left as they are.
	 */
	public synchronized void closeAllConnections() {
		Enumeration allIdleConnections = mIdleConnections.elements();
		while (allIdleConnections.hasMoreElements()) {
			ConnectionWrapper cw = (ConnectionWrapper) allIdleConnections.nextElement();
			try {
				cw.getConnection().close();
			} catch (Exception e) {
				trace.warningT("closeAllConnections",
				    "exception while closing one idle connection", e);
			}
		}
	}

	/**
	 * Tab-separated open, used, idle and waiting counts, in the column order of the Monitor log
	 * header; 4 open, 3 used, 1 idle and 0 waiting give "4\t3\t1\t0".
	 */
	public synchronized String getStatus() {
		mStatusInfoBuffer.setLength(0);
		mStatusInfoBuffer.append(mOpenCount).append('\t');
		mStatusInfoBuffer.append(mUsedCount).append('\t');
		mStatusInfoBuffer.append(mIdleConnections.size()).append('\t');
		mStatusInfoBuffer.append(mWaitingThreadsCount);
		return mStatusInfoBuffer.toString();
	}

	public String getName() {
		return mName;
	}

	/**
	 * Opens one JNDI context as the guest subject, trying up to mConnectionRetrial + 1 times. A
	 * NullPointerException stops at once with ServerNotAvailableException; other failures retry,
	 * and the last one becomes ServerNotAvailableException. On success mOpenCount is incremented,
	 * and the caller places the context on the idle stack or in the handed-out map.
	 */
	private InitialDirContext newConnection() throws ServerNotAvailableException {
		InitialDirContext context = null;

		String mn = "newConnection";

		try {

			// try to open a connection
			for (int z = 0; z < (mConnectionRetrial + 1); z++) {
				try {
					if (trace.beDebug()) {
						StringBuffer sb = new StringBuffer(
						    "connection parameter:\n");
						Enumeration keys = mConnectionParameters.keys();
						while (keys.hasMoreElements()) {
							String key = (String) keys.nextElement();
							Object value = null;
							if (key
							    .equalsIgnoreCase("java.naming.security.credentials")) {
								value = "******";
							} else {
								value = mConnectionParameters.get(key);
							}
							sb.append(key).append(":").append(value).append("\n");
						}
						trace.debugT(mn, sb.toString());
					}
					// Connector path: the connect runs on its own thread, so a server that does
					// not answer holds the caller only about connectorThreadConnectTimeOut
					// milliseconds per attempt.
					if (connectorThreadConnectTimeOut > 0 && connectorEnabled) {
						// The Connector is constructed inside Subject.doAs with the guest subject,
						// so the new thread inherits that access control context.
						Connector mConnector = (Connector) Subject.doAs(
						    guestSubject, new PrivilegedAction() {

							    public Object run() {
								    return new Connector(
								        LDAPDataSourceConnectionPool.this);
							    }
						    });
						mConnector.reset(mConnectionParameters);
						mConnector.start();
						// join returns when the thread ends or the timeout passes. getResult then
						// throws a CommunicationException if nothing was produced, or rethrows the
						// NamingException the thread stored, and the retry loop catches either
						// one.
						mConnector.join(connectorThreadConnectTimeOut);
						try {
							context = (InitialDirContext) mConnector
							    .getResult();
						} finally {
							// On failure the thread is interrupted, stopped and destroyed. Each
							// step swallows any Throwable except VirtualMachineError and
							// ThreadDeath, so cleanup can't replace the original exception;
							// destroy is a no-op in Connector.
							if (context == null) {
								try {
									mConnector.interrupt();
								} catch (VirtualMachineError vme) {
									throw vme;
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable thr) {
								}
								try {
									mConnector.stop();
								} catch (VirtualMachineError vme) {
									throw vme;
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable thr) {
								}
								try {
									mConnector.destroy();
								} catch (VirtualMachineError vme) {
									throw vme;
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable thr) {
								}
							}
							mConnector = null;
						}
						if (context == null) {
							trace
							    .errorT(mn,
							        "Connector haven't provided a valid connection due to a timeout problem, check availability of LDAP server. Objects can stay in memory");
							StringBuffer sb = new StringBuffer(
							    "Connection parameters for the unresponsive LDAP server:\n");
							Enumeration keys = mConnectionParameters.keys();
							while (keys.hasMoreElements()) {
								String key = (String) keys.nextElement();
								Object value = null;
								if (key
								    .equalsIgnoreCase("java.naming.security.credentials")) {
									value = "******";
								} else {
									value = mConnectionParameters.get(key);
								}
								sb.append(key).append(":").append(value).append(
								    "\n");
							}
							trace.errorT(mn, sb.toString());
							throw new ConnectionTimeoutException(
							    "Connection couldn't be established in "
							        + mConnectionTimeout
							        + " secs. Objects can stay in memory");
						}
					} else {
						// Direct path: the context class loader is switched to the pool's loader
						// for the JNDI call and restored in finally even if the call fails.
						ClassLoader cl = Thread.currentThread()
						    .getContextClassLoader();
						try {
							Thread.currentThread().setContextClassLoader(
							    this.getClass().getClassLoader());
							// doAsPrivileged with a null AccessControlContext runs the action with
							// the guest subject and this code's permissions, not the caller's.
							context = (InitialDirContext) Subject
							    .doAsPrivileged(guestSubject,
							        new PrivilegedExceptionAction() {
								        public Object run()
								            throws NamingException {
									        return new InitialDirContext(
									            mConnectionParameters);
								        }
							        }, null);
						} finally {
							Thread.currentThread().setContextClassLoader(cl);
						}

						// probe the new connection
						try {
							// Looking up the empty name forces a round trip, so an unreachable
							// server fails here and is retried; a PartialResultException still
							// means the server answered.
							context.lookup("");
						} catch (PartialResultException e) {
							if (trace.beInfo()) {
								trace.infoT(mn, e);
								trace
								    .infoT(
								        mn,
								        "Partial result exception when opening a new connection (can be ignored): "
								            + e.getMessage());
							}
						}
					}

					// Leaves the retry loop after the first success.
					break;
				} catch (NullPointerException e) {
					// got this exception during startup, when the keystore is
					// not
					// available
					trace.warningT(mn, e);
					trace
					    .warningT(mn,
					        "KeystoreService not available during start up, Reinitialisation started");
					throw new ServerNotAvailableException(
					    "No connection to the ldap server:" + e.getMessage());
				} catch (Exception e) {
					trace.warningT(mn,
					    "an error occured when opening a connection, trying again " + ""
					        + z + "/" + mConnectionRetrial);
					// Only the last attempt throws; earlier ones log and loop again.
					if (z == mConnectionRetrial) {
						myLoc
						    .traceThrowableT(Severity.ERROR, mn,
						        "no connection to the ldap server", e);
						if (e.getMessage() != null) {
							throw new ServerNotAvailableException(
							    "No connection to the ldap server: "
							        + e.getMessage());
						}
						throw new ServerNotAvailableException(
						    "No connection to the ldap server");
					}
				}
			}

			// Reentrant when called from synchronized pool methods; it also guards the count when
			// the constructor calls this.
			synchronized (this) {
				mOpenCount++;
			}

			if (trace.beDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName).append(
				    ": New connection to LDAP server successful (");
				sb.append(getConnectionString()).append(")");
				trace.debugT(mn, sb.toString());
			}
			return context;
		} catch (ServerNotAvailableException e) {
			// forward this exception
			throw e;
		} catch (Exception ex) {
			// Any other exception that escapes the retry loop is logged with the URL and user and
			// wrapped as ServerNotAvailableException.
			StringBuffer sb = new StringBuffer(100);
			sb.append(mName).append(": Connection to LDAP server failed (");
			sb.append(getConnectionString()).append("): ");
			trace.errorT(mn, sb.toString(), ex);
			throw new ServerNotAvailableException(ex.toString());
		}
	}

	/**
	 * Pops one wrapper and checks two limits: the time since it was pushed must not exceed
	 * mMaxIdleTimeMillis and, if mConnectionTimeout is positive, the time since creation must not
	 * exceed it. A wrapper is created on each push, so both stamps hold the same time. An expired
	 * context is closed and replaced through newConnection, whose exception propagates.
	 */
	private InitialDirContext getIdleConnection()
	    throws ServerNotAvailableException {
		ConnectionWrapper connectionWrapper = null;
		// Locks the stack itself; the pool methods calling this already hold the pool lock.
		synchronized (mIdleConnections) {
			if (!mIdleConnections.isEmpty()) {
				connectionWrapper = (ConnectionWrapper) mIdleConnections.pop();
			}
		}
		// no idle connection present
		if (connectionWrapper == null) {
			return null;
		}

		// verify expiration criteria
		InitialDirContext context;
		long time = System.currentTimeMillis();
		// Example: with mMaxIdleTimeMillis 600000, a wrapper pushed 700000 ms ago fails the first
		// test and is replaced.
		if ((time - connectionWrapper.getLastAccess()) <= mMaxIdleTimeMillis
		    && (mConnectionTimeout <= 0 || time - connectionWrapper.getCreated() <= mConnectionTimeout)) {
			// context still valid
			context = connectionWrapper.getConnection();
			if (trace.beDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName).append(": Got idle connection ");
				sb.append(context).append(" from stack");
				trace.debugT("getIdleConnection", sb.toString());
			}
			return context;
		} else {
			if (mConnectionTimeout > 0
			    && time - connectionWrapper.getCreated() > mConnectionTimeout) {
				trace.warningT("getIdleConnection", "time out reached "
				    + mConnectionTimeout + " closing connection");

			}
			try {
				connectionWrapper.getConnection().close();
				synchronized (this) {
					mOpenCount--;
				}
			} catch (NamingException ex) {
				trace.warningT("getIdleConnection", mName
				    + ": Catched exception while closing connection: ", ex);
			}
			context = newConnection();
			if (trace.beDebug()) {
				StringBuffer sb = new StringBuffer(100);
				sb.append(mName).append(": Maxmimum idle time ");
				sb.append(mMaxIdleTimeMillis).append(
				    " exceeded, returning new connection");
				trace.debugT("getIdleConnection", sb.toString());
			}
			return context;
		}
	}

	/**
	 * Builds "Url=<provider url>, user=<principal>" for traces, showing the user as anonymous when
	 * authentication is "none"; credentials are not included, and null is returned without
	 * parameters.
	 */
	private String getConnectionString() {
		if (mConnectionParameters != null) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("Url=").append(
			    mConnectionParameters.get("java.naming.provider.url"));
			sb.append(", user=");
			sb.append("none".equals(mConnectionParameters
			    .get("java.naming.security.authentication")) ? "anonymous"
			    : mConnectionParameters.get("java.naming.security.principal"));
			return sb.toString();
		}
		return null;
	}

	/**
	 * Get a boolean value from the private attributes of the configuration model;
	 * if that fails, the value of the UME properties is used.
	 * 
	 * @param model
	 *            , model where the configuration is stored
	 * @param name
	 *            , name of the boolean value
	 * @param defaultvalue
	 *            , default if the UME properties do not contain the value
	 * @return boolean, value of the boolean
	 */
	private boolean getConfigurationBooleanValue(DSConfigurationModel model,
	    String name, boolean defaultvalue) {
		boolean value = defaultvalue;
		// get value from the configuration model
		try {
			value = model.getPrivateAttributeBooleanValue(name);

		} catch (PersistenceException e) {
			if (trace.beInfo()) {
				trace.infoT("getConfigurationBooleanValue", e);
				StringBuffer sb = new StringBuffer();
				sb
				    .append(
				        "Persistence exception when trying to get private boolean attribute ")
				    .append(name).append(" Exception: ").append(
				        ((UMException) e).getMessage());
				trace.infoT("getConfigurationBooleanValue", sb.toString());
			}
			// Only a PersistenceException leads here; the UME properties then supply the value, or
			// defaultvalue if the key is absent.
			value = com.sap.security.api.UMFactory.getProperties().getBoolean(
			    name, defaultvalue);
		}
		return value;
	}

	/**
	 * Thread that opens one context for newConnection: reset sets the environment, and run leaves
	 * in _result either the context or the exception it caught, which newConnection reads through
	 * getResult after join.
	 */
	protected static class Connector extends Thread {

		/**
		 * Written by run on the connector thread and read after join; when join returns because
		 * the thread has ended, the write is visible to the reader.
		 */
		private Object _result;
		Hashtable _env;

		/**
		 * The owning pool
		 */
		private final LDAPDataSourceConnectionPool pool;

		protected Connector(LDAPDataSourceConnectionPool pool) {
			this.pool = pool;
			_result = null;
			_env = null;
		}

		protected void reset(Hashtable env) {
			_env = env;
			_result = null;
		}

		/**
		 * Thread.destroy() of older JDKs never did anything but throw; the pool ignores its
		 * outcome, so there is nothing to do here.
		 */
		protected void destroy() {
		}

		/**
		 * Maps the outcome: null means no result before the timeout, a context is returned, a
		 * NamingException is rethrown as is, and anything else becomes a CommunicationException
		 * carrying its text.
		 */
		protected Object getResult() throws Exception {
			if (_result == null) {
				throw new CommunicationException(
				    "Timeout during initial connection to server");
			} else if (_result instanceof InitialDirContext) {
				return _result;
			} else if (_result instanceof NamingException) {
				throw (NamingException) _result;
			} else {
				throw new CommunicationException("Could not connect "
				    + _result.toString());
			}

		}

		public void run() {

			try {

				InitialDirContext tmpResult = null;
				ClassLoader cl = Thread.currentThread()
				    .getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(
					    this.getClass().getClassLoader());
					// Runs OpenInitialDirContextAction privileged while the context class loader
					// is the connector's own loader, restored in finally.
					tmpResult = (InitialDirContext) AccessController
					    .doPrivileged(new OpenInitialDirContextAction(this));
				} finally {
					Thread.currentThread().setContextClassLoader(cl);
				}

				// probe the new connection
				try {
					// Same empty-name probe as the direct path; only PartialResultException is
					// tolerated.
					tmpResult.lookup("");
				} catch (PartialResultException e) {
					if (trace.beInfo()) {
						trace.infoT("Connector:run", e);
						trace
						    .infoT(
						        "Connector:run",
						        "Partial result exception when opening a new connection (can be ignored): "
						            + e.getMessage());
					}
				}
				_result = tmpResult;
			} catch (Exception t) {
				// Any exception, including a failed probe, is stored so getResult can rethrow it
				// in the calling thread.
				_result = t;
				trace.errorT("Connector:run",
				    "No connection to the directory server could be established "
				        + t.getMessage());
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// INNER CLASS MONITOR
	// ///////////////////////////////////////////////////////////////////////

	private static class Monitor implements Runnable {

		/**
		 * Logging loop run on mMonitorThread: it writes a header, then one line of pool status per
		 * interval until interrupted.
		 */
		private LDAPDataSourceConnectionPool mPool = null;
		private int mStatusInterval = 1000;
		private PrintWriter mOut = null;
		private DateFormat mDateFormat = null;
		private static final String DEF_DATEFORMATSTRING = "dd.MM.yyyy HH:mm:ss.SSS";

		/**
		 * Opens the log file at once, truncating an existing one; a null pool or an open failure
		 * becomes IllegalArgumentException, and a non-positive interval keeps the 1000 ms default.
		 */
		public Monitor(LDAPDataSourceConnectionPool pool, int statusInterval,
		    String fileName) {
			if (pool == null) {
				throw new IllegalArgumentException("Pool is null.");
			}
			mPool = pool;
			if (statusInterval > 0) {
				mStatusInterval = statusInterval;
			}

			try {
				mOut = new PrintWriter(new FileOutputStream(fileName));
			} catch (Exception ex) {
				trace.debugT("<init>", ex);
				throw new IllegalArgumentException(
				    "Failed to open monitor logfile " + fileName + ": " + ex);
			}
			mDateFormat = new SimpleDateFormat(DEF_DATEFORMATSTRING);
		}

		public void run() {
			mOut.println("Jndi connection pool status for pool ");
			mOut.println("time / open connections / used connections "
			    + "/ idle connections / waiting threads");
			mOut.println();
			mOut.flush();

			try {
				// Thread.interrupted clears the flag, while an interrupt during sleep ends the
				// loop through the catch instead. Each line is the formatted time, a tab and
				// getStatus, which holds the pool lock only briefly.
				while (!Thread.interrupted()) {
					mOut.println(mDateFormat.format(new Date()) + ":\t"
					    + mPool.getStatus());
					mOut.flush();
					Thread.sleep(mStatusInterval);
				}
			} catch (InterruptedException ex) {
				if (trace.beInfo()) {
					trace.infoT("ConnectionPoolMonitor.run", ex);
					StringBuffer sb = new StringBuffer();
					sb
					    .append("interrupted exception while connection pool monitor is running");
					sb.append(" [Exception: ").append(ex.getMessage()).append(
					    "]");
					trace.infoT("ConnectionPoolMonitor.run", sb.toString());
				}
			} finally {
				mOut.flush();
			}

		}

	}

	/**
	 * Used if the initial connection timeouted or fails. Can be thrown with each
	 * method call.
	 */
	public static class ServerNotAvailableException extends PersistenceException {

		/**
		 * Exception to encapsulate a non accessable LDAP server
		 */
		public ServerNotAvailableException() {
			super("no reason defined");
		}

		public ServerNotAvailableException(String message) {
			super(message);
		}
	}

	/**
	 * Used if no connection was established within the max wait time.
	 */
	public static class ConnectionTimeoutException extends PersistenceException {

		private static final long serialVersionUID = -6772975492975151841L;

		public ConnectionTimeoutException() {
			super("no reason available");
		}

		public ConnectionTimeoutException(String message) {
			super(message);
		}
	}

	/**
	 * Record kept for each handed-out context in distributedConnections; as an inner class, each
	 * instance also refers to its pool.
	 */
	public class ConnectionPostIt {

		private String mDescription;
		private long mExpirationTimeMillis;

		public ConnectionPostIt(String description, long timeToExpirationMillis) {
			if (description == null) {
				// A null description is replaced, so getDescription does not return null.
				mDescription = "No description available";
			} else {
				mDescription = description;
			}
			// Expiry is fixed at creation: with a 60000 ms release interval, it falls 60 s after
			// the hand-out.
			mExpirationTimeMillis = System.currentTimeMillis()
			    + timeToExpirationMillis;
		}

		public String getDescription() {
			return mDescription;
		}

		public long getExpirationTimeMillis() {
			return mExpirationTimeMillis;
		}

		/**
		 * True from the expiry instant on, inclusive.
		 */
		public boolean hasExpired() {
			return System.currentTimeMillis() >= mExpirationTimeMillis;
		}
	}

	/**
	 * The constructor of the connection pool class was unable to initialize the pool
	 * properly.
	 */
	public static class InitializationException extends Exception {

		private static final long serialVersionUID = -8787178573249405177L;

		public InitializationException() {
			super();
		}

		public InitializationException(String message) {
			super(message);
		}
	}

	/**
	 * Idle-stack entry pairing a context with time stamps; both stamps are set once, to the
	 * construction time, and never changed.
	 */
	private static class ConnectionWrapper {

		private InitialDirContext mContext = null;
		private long mLastAccess = 0;
		private long mCreated = 0;

		public ConnectionWrapper(InitialDirContext context) {
			mContext = context;
			mLastAccess = mCreated = System.currentTimeMillis();
		}

		public long getCreated() {
			return mCreated;
		}

		public long getLastAccess() {
			return mLastAccess;
		}

		public InitialDirContext getConnection() {
			return mContext;
		}
	}

}
