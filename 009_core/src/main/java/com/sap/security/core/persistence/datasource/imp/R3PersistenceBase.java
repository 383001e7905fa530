package com.sap.security.core.persistence.datasource.imp;

import java.io.InputStream;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import com.sap.security.api.AttributeList;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.r3persistence.LogUtil;
import com.sap.security.core.persistence.datasource.imp.r3persistence.R3JCoProxy;
import com.sap.security.core.persistence.datasource.imp.r3persistence.Util;
import com.sap.security.core.util.IUMTrace;

/**
 * Base of the data sources that talk to an ABAP backend through the
 * {@link R3JCoProxy} abstraction (R3RoleDataSource). {@link #init} checks the
 * configured responsibility and then runs the subclass initialization; the
 * helpers cover connection setup, BAPIRET2 handling, RFC tracing and errors.
 */
public abstract class R3PersistenceBase extends DataSourceBaseImplementation {

	/** Trace location of the concrete data source; set by the subclass constructor. */
	protected IUMTrace LOG_BASE;

	/** Connection to the backend; set by {@link #doInitRfc}. */
	protected R3JCoProxy _backendProxy;

	/** System id of the backend ("SID/client"), used in messages. */
	protected String _systemId;

	/** Dumps of RFC calls are written only when this system property is set. */
	private static final boolean DEBUG = Boolean.getBoolean("r3persistence.debug");

	/** Checks that the configuration only names supported principal types and attributes. */
	protected abstract void assertResponsibility(DSConfigurationModel config) throws Exception;

	/** Subclass specific initialization, run after the responsibility check. */
	protected abstract void localInitialization(DSConfigurationModel config) throws Exception;

	/**
	 * Exceptions from super.init propagate unwrapped and unlogged, because they are thrown outside
	 * the try.
	 */
	public void init(DSConfigurationModel configurationModel) throws PersistenceException {
		super.init(configurationModel);
		try {
			// The responsibility check runs before the subclass setup. isInitialized becomes true
			// only when both succeed.
			assertResponsibility(configurationModel);
			localInitialization(configurationModel);
			isInitialized = true;
		} catch (Exception e) {
			throw newPersistenceException(LOG_BASE, "init()", e);
		}
	}

	/**
	 * Opens the backend connection: the JCo proxy is built from the
	 * "ume.r3.connection.&lt;adapterid&gt;." properties of the ABAP user data
	 * source (adapter id from ume.logon.r3master.adapterid, default "master"),
	 * and the system id is read from the backend.
	 */
	protected void doInitRfc(DSConfigurationModel config, String userDatasourceId) throws Exception {
		final String METHOD = "doInitRfc()";
		Properties props = getConnectionProperties();
		_backendProxy = R3JCoProxy.getInstance(props);
		R3JCoProxy.Client client = _backendProxy.getClient();
		// The client is released even when reading its attributes fails.
		try {
			R3JCoProxy.Attributes attr = client.getAttributes();
			_systemId = attr.getSystemID() + "/" + attr.getClient();
		} finally {
			_backendProxy.releaseClient(client);
		}
		if (LOG_BASE != null) LOG_BASE.infoT(METHOD, "Connected to ABAP system " + _systemId + " (user data source " + userDatasourceId + ")");
	}

	private static Properties getConnectionProperties() throws Exception {
		final Properties pTrans = new Properties();
		// Maps configured key suffixes to the proxy's property names. Without the file, suffixes
		// are used unchanged.
		final InputStream is = R3Persistence.class.getResourceAsStream("R3Persistence.properties");
		if (is != null) {
			try {
				pTrans.load(is);
			} finally {
				is.close();
			}
		}
		final IUMParameters params = UMFactory.getProperties();
		if (params == null) throw new PersistenceException("UMFactory.getProperties() returned NULL");
		// With the default adapter ID the prefix is "ume.r3.connection.master.", so
		// "ume.r3.connection.master.client" becomes "client" and is then translated if mapped.
		final String ns = "ume.r3.connection." + params.get("ume.logon.r3master.adapterid", "master") + ".";
		final Properties pSapum = params.getProperties();
		if (pSapum == null) throw new PersistenceException("params.getProperties() returned NULL");
		final Properties pInit = new Properties();
		for (Iterator iter = pSapum.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			// A key equal to the prefix itself, which has an empty suffix, is skipped.
			if (!key.startsWith(ns) || key.length() <= ns.length()) continue;
			key = key.substring(ns.length());
			String keyTrans = pTrans.getProperty(key);
			if (keyTrans != null) key = keyTrans;
			pInit.setProperty(key, (String) entry.getValue());
		}
		// The password is taken from the password store, not from the plain property list. Because
		// it is set after the loop, it overrides a "passwd" entry found there.
		final String passwdKey = ns + "passwd";
		// Privileged, so reading the password depends on this code's permissions and not on those
		// of its callers.
		String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return params.getPassword(passwdKey);
			}
		});
		if (value != null) pInit.setProperty("passwd", value);
		return pInit;
	}

	/** Asserts that this data source has been initialized. */
	protected void assertInitialization() throws Exception {
		if (!isInitialized) throw new PersistenceException("Data source is not initialized");
	}

	/**
	 * An existing PersistenceException is reused rather than wrapped again; either way the
	 * stack trace is logged as an error before returning.
	 */
	protected PersistenceException newPersistenceException(IUMTrace location, String method, Exception e) {
		// When location is null the trace falls back to LOG_BASE. If both are null, nothing is
		// logged.
		PersistenceException pe = (e instanceof PersistenceException) ? (PersistenceException) e : new PersistenceException(e);
		IUMTrace trc = location != null ? location : LOG_BASE;
		if (trc != null)
			trc.errorT(method, "An exception was thrown in the UME/ABAP user management connector: {0}",
				new Object[] { LogUtil.getStackTrace(pe) });
		return pe;
	}

	/**
	 * Walks a BAPIRET2 table, traces each row and throws after the loop if a row is an error:
	 * ID 01 / number 124 gives NoSuchPrincipalException (and wins), severity 500/600 gives
	 * PersistenceException.
	 */
	protected void handleBapiRet2Table(String callingMethod, String rfcFunc, R3JCoProxy.Table tabBapiRet2) throws Exception {
		Exception firstException = null;
		// Every row is traced, including rows after the first error.
		for (int i = 0; i < tabBapiRet2.getNumRows(); i++) {
			tabBapiRet2.setRow(i);
			String msgId = tabBapiRet2.getString("ID");
			String msgNumber = tabBapiRet2.getString("NUMBER");
			int severity = Util.getMessageSeverity(tabBapiRet2.getString("TYPE"));
			StringBuffer message = new StringBuffer();
			message.append(rfcFunc).append('@').append(_systemId);
			message.append(": ID=").append(msgId);
			message.append(", NUMBER=").append(msgNumber);
			message.append(", MESSAGE=").append(tabBapiRet2.getString("MESSAGE"));
			if (LOG_BASE != null) LOG_BASE.log(severity, callingMethod, message.toString());
			// An ID 01 / number 124 row replaces any earlier exception, so it wins regardless of
			// row order. Other errors are kept only if no exception is set yet.
			if ("01".equals(msgId) && "124".equals(msgNumber)) {
				firstException = new NoSuchPrincipalException(message.toString());
			} else if (firstException == null && (600 == severity || 500 == severity)) {
				firstException = new PersistenceException(message.toString());
			}
		}
		// Thrown only after all rows have been traced.
		if (firstException != null) throw firstException;
	}

	/**
	 * Dumps a remote function call to the trace (needs system property r3persistence.debug and
	 * debug level). A failure while dumping is only logged.
	 */
	protected void logRFCFunction(String callingMethod, R3JCoProxy.Function function, String user) {
		// DEBUG is read once, when the class loads.
		if (!DEBUG || LOG_BASE == null || !LOG_BASE.beDebug()) return;
		try {
			StringWriter sw = new StringWriter();
			sw.getBuffer().append("\n===== RFC ").append(function.getName());
			if (user != null) sw.getBuffer().append(" (user ").append(user).append(')');
			sw.getBuffer().append(" =====\n");
			function.writeHTML(sw);
			sw.getBuffer().append("\n===== END RFC =====");
			LOG_BASE.debugT(callingMethod, sw.toString());
		} catch (Exception e) {
			LOG_BASE.errorT(callingMethod, "Logging of remote function call failed: " + LogUtil.getStackTrace(e));
		}
	}

	/**
	 * Populates each databag with all attributes. A failure for a principal that does not
	 * exist is tolerated because existence is decided by the home-source check; entries this source is home for and that do not exist are set to null in the
	 * returned (same) array.
	 */
	public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
		try {
			assertInitialization();
			// The array is changed in place and returned.
			for (int i = 0; i < principals.length; i++) {
				if (principals[i] == null) continue;
				try {
					populatePrincipalDatabag(principals[i], (AttributeList) null);
				} catch (PersistenceException pe) {
					// a principal that does not exist is not an error here (set to null below)
					if (!isHomeForPrincipalDatabag(principals[i]) || principalDatabagExists(principals[i])) throw pe;
				}
				// A non-existent entry this source is home for is set to null even when populating
				// it succeeded.
				if (isHomeForPrincipalDatabag(principals[i]) && !principalDatabagExists(principals[i])) {
					principals[i] = null;
				}
			}
			return principals;
		} catch (Exception e) {
			// A rethrown PersistenceException is reused here rather than wrapped again.
			throw newPersistenceException(LOG_BASE, "initPrincipalDatabags()", e);
		}
	}

	/** Populates the databags one by one; a null array is ignored. */
	public void populatePrincipalDatabags(IInternalPrincipalDatabag[] pds, AttributeList restrictions) throws PersistenceException {
		if (pds == null) return;
		for (int i = 0; i < pds.length; i++) {
			// The first failure stops the remaining entries.
			if (pds[i] != null) populatePrincipalDatabag(pds[i], restrictions);
		}
	}
}
