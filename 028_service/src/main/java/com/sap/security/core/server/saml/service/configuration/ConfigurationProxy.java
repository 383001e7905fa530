package com.sap.security.core.server.saml.service.configuration;

import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is CMAccess proxy class, which acts as a parent class for all
 * objects to be persisted into the configuration manager.
 * 
 */
public abstract class ConfigurationProxy {

	/**
	 * Lock object guaranteeing that access to the <CODE>Configuration</CODE>
	 * object registered for this object is single-threaded.
	 */
	protected Object _lock = new Object();

	private static final Location LOCATION = Location.getLocation(ConfigurationProxy.class);

	/**
	 * Number of milliseconds to sleep between two tries to lock a
	 * <CODE>Configuration</CODE> object.
	 */
	private static final int LOCK_WAIT_TIME_MILLISECONDS = 1000;

	/**
	 * Number of lock attempts to be performed before an error is raised.
	 */
	private static final int LOCK_ATTEMPTS_TO_ERROR = 10;

	/**
	 * Number of milliseconds to sleep between two read attempts after an
	 * inconsistent read.
	 */
	private static final int INCONSISTENT_READ_WAIT_TIME_MILLISECONDS = 1000;

	/**
	 * Number of read attempts after inconsistent reads to be performed before
	 * an error is raised.
	 */
	private static final int INCONSISTENT_READ_ATTEMPTS_TO_ERROR = 10;

	/**
	 * The <CODE>ConfigurationHandler</CODE> to be used for bindings of all
	 * instances in one object tree and internals.
	 */
	private ConfigurationHandler _configurationHandler;

	/**
	 * The configuration path associated with this object.
	 */
	private String _path;

	/**
	 * A <CODE>ConfigurationChangedListener</CODE> object which is registered
	 * for <CODE>ChangeEvent</CODE> objects in order to provide an opportunity
	 * to perform an update of the cached representation of this object.
	 */
	private ConfigurationChangedListener _listener;

	/**
	 * If set to <CODE>true</CODE>, change events with regard to the storage
	 * object handled by this class will be ignored. This is to be used during
	 * updates of the proxy object in order to prevent synchronization.
	 */
	private boolean _changeListenerDisabled = false;

	/**
	 * If set to <CODE>true</CODE>, write updates needed during binding are
	 * performed asynchronously in an extra <CODE>Thread</CODE> that will wait
	 * for a single sleep time before writing in order to allow the initiating
	 * <CODE>Thread</CODE> to finish its operation on the
	 * <CODE>Configuration</CODE> object. If set to <CODE>false</CODE>,
	 * these updates are performed on the calling thread.
	 * 
	 */
	private boolean _asynchronousUpdate = false;

	/**
	 * This is for usage in tests only. If test code opens a write configuration
	 * by itself, bind will happen within the scope of the open configuration,
	 * leaving the test code in the position to commit or discard the resulting
	 * configuration.
	 */
	private Configuration _externalWriteConfiguration = null;

	/**
	 * Returns the array of descriptors for those fields of the subclass which
	 * are to be persisted.
	 * 
	 * @return <CODE>FieldDescriptor</CODE> array containing descriptors for
	 *         each exposed field.
	 */
	public abstract FieldDescriptor[] getFieldDescriptors();

	/**
	 * Sets the key of the subclass instance one-to-one manner. Classes
	 * extending <CODE>ConfigurationProxy</CODE> and not overwriting this
	 * method may not be used to form arrays.
	 * 
	 * @param key
	 *            The key of the instance being set.
	 */
	public void setKey(String key) {
		// Proxies used as array elements must override this method. bindExecute calls it to give
		// each element created from the database its key.
		throw new UnsupportedOperationException("Method 'setKey()' must be overwritten by subclasses of ConfigurationProxy acting as item elements.");
	}

	/**
	 * Returns the key of the subclass instance one-to-one manner. Classes
	 * extending <CODE>ConfigurationProxy</CODE> and not overwriting this
	 * method may not be used to form arrays.
	 * 
	 * @return The key of the instance.
	 */
	public String getKey() {
		throw new UnsupportedOperationException("Method 'getKey()' must be overwritten by subclasses of ConfigurationProxy acting as item elements.");
	}

	/**
	 * Returns the lock object used to serialize access to the configuration
	 * objects by the <CODE>ConfigurationProxy</CODE> framework. This
	 * <CODE>Object</CODE> will be locked while an open <CODE>Configuration</CODE>
	 * object is referenced in the code; it will however be locked for only a
	 * short time during binding and persisting. During access, a
	 * deadlock-causing order of locking is to be prevented.
	 * 
	 * @return The lock <CODE>Object</CODE>.
	 */
	public Object getLock() {
		return _lock;
	}

	/**
	 * Sets the lock object used to serialize access to the configuration
	 * objects by the <CODE>ConfigurationProxy</CODE> framework. This
	 * <CODE>Object</CODE> will be locked while an open <CODE>Configuration</CODE>
	 * object is referenced in the code; it will however be locked for only a
	 * short time during binding and persisting. During access, a
	 * deadlock-causing order of locking is to be prevented.
	 * 
	 * @param lock
	 *            The lock <CODE>Object</CODE> to be set.
	 */
	private void setLock(Object lock) {
		_lock = lock;
	}

	/**
	 * Resets any state information in a proxy object. Called when a change
	 * event is received, before the object is bound again.
	 * 
	 * The default implementation throws an
	 * <CODE>UnsupportedOperationException</CODE>. Subclasses have to
	 * override this method to safely reset their internal state before changes
	 * are read from the CM.
	 */
	public void reset() {
		// ProxyChangedListener calls this before every re-bind, so a subclass bound with
		// registerChangeListener must override it.
		throw new UnsupportedOperationException("Method 'reset()' must be overwritten by subclasses of ConfigurationProxy.");
	}

	/**
	 * Automatically binds instance variables of a subclass of
	 * <CODE>ConfigurationProxy</CODE> to values stored in the underlying
	 * configuration manager. This operation is mostly quiet and will make all
	 * instance variables representing configuration information contain their
	 * correct values according to a passing of the <CODE>Configuration</CODE>
	 * object representing the underlying storage information specified by
	 * <CODE>path</CODE>, which is to be supplied in the call. Specifically,
	 * the binding works as follows:
	 * 
	 * If configuration data exists in the underlying configuration system,
	 * value-like instance variables (boolean, string, int) will be set to the
	 * existing values stored in the underlying configuration system.
	 * 
	 * Instance variables defined for nested object tree structures (i.e., their
	 * class is derived from <CODE>ConfigurationProxy</CODE>) will be filled
	 * from the values in the underlying configuration system recursively. If no
	 * configuration information exists for such a variable, the reference in the
	 * subclass instance is left unchanged.
	 * 
	 * Arrays of <CODE>ConfigurationProxy</CODE> objects and byte arrays are
	 * filled accordingly.
	 * 
	 * If <CODE>ConfigurationProxy</CODE> instance variables are set to
	 * <CODE>null</CODE> but information exists at the storage layer, this
	 * binding operation will create appropriate <CODE>ConfigurationProxy</CODE>
	 * subclass instances and add them to the subclass variable.
	 * 
	 * All variables in an object tree utilize the same
	 * <CODE>ConfigurationHandler</CODE> object, meaning writes to the
	 * configuration layer can be performed without requiring additional passing
	 * of parameters. The <CODE>ConfigurationHandler</CODE> responsible is the
	 * one performing the read for the root object of the object tree.
	 * 
	 * Whether write updates needed during binding are performed directly or in
	 * a separate thread depends on the value of the
	 * <CODE>asynchronousUpdate</CODE> field. This field is <CODE>false</CODE>
	 * by default (binding asynchronously means that modifications made to the
	 * data are not necessarily written before the <CODE>bind()</CODE>
	 * returns).
	 * 
	 * @param configurationHandler
	 *            The <CODE>ConfigurationHandler</CODE> object to be used for
	 *            this object.
	 * 
	 * @param path
	 *            A <CODE>String</CODE> representing the configuration path
	 *            information pointing to the configuration information of this
	 *            object.
	 * 
	 * @param registerChangeListener
	 *            If <CODE>true</CODE>, a <CODE>ConfigurationChangedListener</CODE>
	 *            is registered for the bound path, so that this instance is
	 *            bound again when the configuration changes.
	 * 
	 * @exception ConfigurationException
	 *                If an exception occurs during the <CODE>bind()</CODE> call.
	 * 
	 */
	public void bind(ConfigurationHandler configurationHandler, String path, boolean registerChangeListener) throws ConfigurationException {
		final String METHOD = "bind()";
		Configuration configuration = null;
		try {
			LOCATION.entering(METHOD, new Object[] { path });
			createPath(configurationHandler, path);
			int readAttempts = 0;
			while (true) {
				try {

					// Use the write configuration supplied by external caller
					// for testing, if any.
					if (_externalWriteConfiguration == null) {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, READ)", new Object[] { path });
						// The configuration is opened read-only (mode 0). Any value that has to be
						// written during binding raises NoWriteAccessException and is written
						// afterwards by a ConfigurationWriter.
						configuration = configurationHandler.openConfiguration(path, Configuration.READ_ACCESS);
					} else {
						configuration = _externalWriteConfiguration;
					}
					// The top-level call passes nestedCall=false, so a NoWriteAccessException
					// raised anywhere in the proxy tree ends up here and turns into one write
					// update for the whole tree rooted at this object.
					bind(configurationHandler, configuration, false);
				} catch (InconsistentReadException excInconsistent) {

					// The configuration is being written by someone else:
					// close it and retry after some time.
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "InconsistentReadException --> retry later");
					// configuration is never null here, because the exception can only come from
					// the bind call that follows a successful open or assignment. When the
					// external write configuration is in use, it is closed on the handler here as
					// well, even though the finally block leaves it open.
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });
					configurationHandler.closeConfiguration(configuration);
					// Setting the reference to null stops the finally block from closing the same
					// configuration a second time if the retry limit is reached and the exception
					// is rethrown.
					configuration = null;
					readAttempts++;
					// The read is tried up to 11 times (the first try plus 10 retries) with a 1000
					// ms pause between them, so a bind can wait about ten seconds before the
					// exception is passed on.
					if (readAttempts > INCONSISTENT_READ_ATTEMPTS_TO_ERROR) {
						throw excInconsistent;
					}
					try {
						Thread.sleep(INCONSISTENT_READ_WAIT_TIME_MILLISECONDS);
					} catch (InterruptedException excInterrupt) {
						// continue with loop, ok.
					}
					// An interrupt only cuts the pause short; the loop keeps retrying and does not
					// restore the thread's interrupted status.
					continue;
				}
				if (registerChangeListener) {
					// The listener is added only after a successful bind. _path now holds the path
					// the configuration returned, not necessarily the string the caller passed.
					// Calling bind twice with true replaces _listener without removing the old
					// one, so unbind() can then remove only the last listener.
					_listener = new ProxyChangedListener();
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "addConfigurationListener({0})", new Object[] { _path });
					configurationHandler.addConfigurationChangedListener(_listener, _path, 1);
				}
				return;
			}
		} catch (ConfigurationException excConfiguration) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, excConfiguration);
			throw excConfiguration;
		} catch (Exception exc) {
			// Anything other than a ConfigurationException, such as a SAMLServiceException raised
			// by reflection, reaches the caller wrapped in a ConfigurationException.
			ConfigurationException excConfiguration = new ConfigurationException(exc);
			LogUtil.exitMethodWithException(LOCATION, METHOD, excConfiguration);
			throw excConfiguration;
		} finally {
			try {
				// A configuration supplied from outside is left open so the caller can commit or
				// roll back the bind's writes.
				if (_externalWriteConfiguration == null && configuration != null) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });
					configurationHandler.closeConfiguration(configuration);
				}
			} catch (Exception t) {
				LogUtil.exceptionAudit(Severity.ERROR, LOCATION,
						METHOD,
						"An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.",
						t);
			}
			LOCATION.exiting();
		}
	}

	/**
	 * Creates the given path, beginning below the deepest already existing
	 * element, if necessary.
	 * 
	 * <B>Note:</B> This method is needed in order to perform the initial write
	 * before the binding can occur. It is declared <CODE>public static</CODE>
	 * so that it can also be used as a helper outside of
	 * <CODE>ConfigurationProxy</CODE> subclasses.
	 * 
	 * @param configurationHandler
	 *            The <CODE>ConfigurationHandler</CODE> object to be used for
	 *            this write operation.
	 * 
	 * @param path
	 *            The path in CM form that is to be created.
	 * 
	 * @exception ConfigurationException
	 *                If an exception occurs during the write operation.
	 * 
	 */
	public static void createPath(ConfigurationHandler configurationHandler, String path) throws ConfigurationException {
		final String METHOD = "createPath()";
		Configuration configuration = null;
		try {
			LOCATION.entering(METHOD, new Object[] { path });
			int numberOfLockAttempts = 0;
			boolean writeMode = false;
			while (true) {
				try {
					try {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, READ)", new Object[] { path });
						// When the full path already exists, nothing is written. The configuration
						// stays read-only and no commit is made.
						configuration = configurationHandler.openConfiguration(path, Configuration.READ_ACCESS);
					} catch (NameNotFoundException excNotFound) {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "NameNotFoundException");

						// split the path into its elements and build the
						// full path of each element, beginning at the top.
						StringTokenizer tokens = new StringTokenizer(path, "/");
						int numberPathElements = tokens.countTokens();
						String[] pathElements = new String[numberPathElements];
						String[] fullPath = new String[numberPathElements];
						for (int i = 0; i < numberPathElements; i++) {
							pathElements[i] = tokens.nextToken();
							if (i == 0) {
								fullPath[i] = pathElements[i];
							} else {
								fullPath[i] = fullPath[i - 1] + "/" + pathElements[i];
							}
						}

						// find the deepest existing parent of the path by
						// trying from below...
						Configuration foundRoot = null;
						int foundIndex = 0;
						// The search starts at the direct parent (index length-2), because the
						// full path itself has just been found missing. It stops at the first
						// ancestor that opens, and opens that ancestor in write mode (mode 1) so
						// children can be added. For example, for "a/b/c/d" it tries "a/b/c", then
						// "a/b", then "a".
						for (foundIndex = numberPathElements - 2; foundIndex >= 0; foundIndex--) {
							try {
								LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, WRITE)", new Object[] { fullPath[foundIndex] });
								foundRoot = configurationHandler.openConfiguration(fullPath[foundIndex], Configuration.WRITE_ACCESS);
							} catch (NameNotFoundException excDummy) {
								LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "NameNotFoundException");
								continue;
							}
							break;
						}

						// no parent exists: then we need to create the root
						// first...
						if (foundRoot == null) {
							LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "createRootConfiguration({0})", new Object[] { pathElements[0] });
							foundRoot = configurationHandler.createRootConfiguration(pathElements[0]);
							// After the root is created, the sub configurations are added starting
							// at index 1, because pathElements[0] is the root that was just
							// created.
							foundIndex = 0;
						}

						// create the missing sub configurations below the
						// found index:
						for (int i = foundIndex + 1; i < numberPathElements; i++) {
							LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "createSubConfiguration({0})", new Object[] { pathElements[i] });
							// Each new child becomes the parent for the next element, so foundRoot
							// ends up as the deepest configuration, the one the full path points
							// to.
							foundRoot = foundRoot.createSubConfiguration(pathElements[i]);
						}

						configuration = foundRoot;
						writeMode = true;
					}
				} catch (ConfigurationLockedException excLock) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "ConfigurationLockedException --> retry");
					// A lock conflict on any open or create restarts the whole method from the
					// read attempt, because another thread may have created the path in the
					// meantime. The limit is 11 tries with a 1000 ms pause between them.
					numberOfLockAttempts++;
					if (numberOfLockAttempts > LOCK_ATTEMPTS_TO_ERROR) {
						throw excLock;
					}
					try {
						Thread.sleep(LOCK_WAIT_TIME_MILLISECONDS);
					} catch (InterruptedException excInterrupt) {
						// continue with loop, ok.
					}
					continue;
				}
				if (writeMode == true) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "commit");
					configurationHandler.commit();
				}
				return;
			}
		} catch (ConfigurationException excConfiguration) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, excConfiguration);
			throw excConfiguration;
		} catch (Exception exc) {
			ConfigurationException excConfiguration = new ConfigurationException(exc);
			LogUtil.exitMethodWithException(LOCATION, METHOD, excConfiguration);
			throw excConfiguration;
		} finally {
			try {
				if (configuration != null) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getOpenRoot() });
					// The open root is closed instead of the returned node, because the node may
					// be a sub configuration created below the write-opened ancestor; closing the
					// root releases the whole opened tree.
					configurationHandler.closeConfiguration(configuration.getOpenRoot());
				}
			} catch (Exception t) {
				LogUtil.exceptionAudit(Severity.ERROR, LOCATION,
						METHOD,
						"An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.",
						t);
			}
			LOCATION.exiting();
		}
	}

	/**
	 * Opens a write <CODE>Configuration</CODE> object, retrying several
	 * times while it is locked. The returned <CODE>Configuration</CODE> must
	 * be closed by the caller.
	 * 
	 * @param configurationHandler
	 *            The <CODE>ConfigurationHandler</CODE> object to be used for
	 *            opening.
	 * 
	 * @param path
	 *            The path that is to be opened.
	 * 
	 * @return Write configuration for the specified path.
	 * 
	 * @exception ConfigurationException
	 *                An exception occurred while opening the given path.
	 */
	public static Configuration openWriteConfigurationRetrying(ConfigurationHandler configurationHandler, String path) throws ConfigurationException {
		final String METHOD = "openWriteConfigurationRetrying()";
		Configuration result = null;
		try {
			LOCATION.entering(METHOD, new Object[] { path });
			int numberOfLockAttempts = 0;
			while (true) {
				try {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, WRITE", new Object[] { path });
					result = configurationHandler.openConfiguration(path, Configuration.WRITE_ACCESS);
					// The caller owns the returned configuration and must close it. Nothing in
					// this method closes it.
					return result;
				} catch (ConfigurationLockedException excLock) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "ConfigurationLockedException");
					numberOfLockAttempts++;
					if (numberOfLockAttempts > LOCK_ATTEMPTS_TO_ERROR) {
						throw excLock;
					}
					try {
						Thread.sleep(LOCK_WAIT_TIME_MILLISECONDS);
					} catch (InterruptedException excInterrupt) {
					}
					continue;
				}
			}
		} catch (ConfigurationException excGeneral) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, excGeneral);
			throw excGeneral;
		} catch (Exception exc) {
			ConfigurationException excGeneral = new ConfigurationException(exc);
			LogUtil.exitMethodWithException(LOCATION, METHOD, excGeneral);
			throw excGeneral;
		} finally {
			LOCATION.exiting(result);
		}
	}

	/**
	 * Method that performs the binding with a previously supplied
	 * <CODE>ConfigurationHandler</CODE> object.
	 * 
	 * @param configurationHandler
	 *            The <CODE>ConfigurationHandler</CODE> object to be used for
	 *            this object.
	 * 
	 * @param configuration
	 *            The <CODE>Configuration</CODE> object to which this object
	 *            is to be bound.
	 * 
	 * @param nestedCall
	 *            If <CODE>true</CODE>, a thrown
	 *            <CODE>NoWriteAccessException</CODE> will be rethrown to the
	 *            parent that is the starting point for a write update. If
	 *            <CODE>false</CODE>, a <CODE>NoWriteAccessException</CODE>
	 *            will cause a write update to be performed for this object,
	 *            directly or in a separate thread.
	 * 
	 * 
	 * @exception Exception
	 *                If the binding fails for whatever reason.
	 * 
	 */
	private void bind(ConfigurationHandler configurationHandler, Configuration configuration, boolean nestedCall) throws Exception {
		final String METHOD = "bind(private)";
		try {
			LOCATION.entering(METHOD, new Object[] { configuration.getPath() });
			_configurationHandler = configurationHandler;
			// The path is taken from the configuration, so nested proxies record their own sub
			// path. ConfigurationWriter later re-opens this object alone at exactly this path.
			_path = configuration.getPath();

			// A NoWriteAccessException from bindExecute means that values
			// have to be written although the configuration is only open
			// for reading. This exception must not be passed without
			// processing.
			try {
				bindExecute(configuration);
			} catch (NoWriteAccessException excNoWrite) {

				// for nested bind calls, this exception must be
				// sent back to the caller that started the binding:
				// it performs the write update.
				if (nestedCall) {
					// A nested proxy cannot start its own write while its parent still holds the
					// read configuration, so the exception goes up to the top-level caller, which
					// then writes the whole tree.
					throw excNoWrite;
				}

				// Write the missing values, directly or in a separate
				// thread.
				if (_asynchronousUpdate == false) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "NoWriteAccessException --> Performing direct update");
					ConfigurationWriter writer = new ConfigurationWriter(this, _configurationHandler, _path, false);
					writer.run();
					if (writer.writerException != null) {
						// The writer ran on the calling thread, so its stored exception is
						// available at once and is rethrown as the result of this bind.
						throw writer.writerException;
					}
				} else {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "NoWriteAccessException --> Scheduling update thread");
					ConfigurationWriter writer = new ConfigurationWriter(this, _configurationHandler, _path, true);
					writer.setName("ConfigurationProxy Writer");
					writer.start();
				}
			}
		} catch (Exception exc) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
			throw exc;
		} finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Executes the binding of a <CODE>Configuration</CODE> object.
	 * 
	 * @param configuration
	 *            The <CODE>Configuration</CODE> object to which this object
	 *            is to be bound.
	 * 
	 * @exception NoWriteAccessException
	 *                If values had to be written during <CODE>bind()</CODE>
	 *                but the configuration was not open for writing.
	 * 
	 * @exception Exception
	 *                If the binding fails for whatever reason.
	 */
	private void bindExecute(Configuration configuration) throws NoWriteAccessException, Exception {
		final String METHOD = "bindExecute()";
		// NoWriteAccessException is remembered rather than thrown right away, so every field still
		// gets read into memory; it is thrown once at the end. Only the last such exception is
		// kept.
		NoWriteAccessException noWriteAccessException = null;
		try {
			LOCATION.entering(METHOD, new Object[] { configuration.getPath() });

			FieldDescriptor[] fieldDescriptors = getFieldDescriptors();

			// Iterate over field descriptors, examining their type, name, and
			// Configuration for their existence.
			for (int fieldPos = 0; fieldPos < fieldDescriptors.length; fieldPos++) {

				// Fish out the field descriptor and remember its important
				// characteristics.
				FieldDescriptor currentField = fieldDescriptors[fieldPos];
				String fieldName = currentField.getFieldName();
				Class fieldType = currentField.getFieldType();

				LOCATION.debugT(METHOD, "Processing field {0}", new Object[] { fieldName });

				String getterMethodName = currentField.getGetterMethodName();
				String setterMethodName = currentField.getSetterMethodName();

				// find the appropriate setter and getter methods for the fields
				// into the object itself...
				Method setterMethod;
				Object currentFieldValue;
				try {
					Method getterMethod = getClass().getMethod(getterMethodName, null);
					setterMethod = getClass().getMethod(setterMethodName, new Class[] { fieldType });

					// need to get the old value to compare it with the
					// underlying configuration...
					currentFieldValue = getterMethod.invoke(this, null);
				} catch (Throwable t) {
					if (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t).getTargetException();
					}
					throw new SAMLServiceException(SAMLServiceMessage.ID0001_CONFIG_REFLECTION_ERROR.create(getClass().getName(), fieldName,
							setterMethodName, getterMethodName), t);
				}

				// fill a new value, only if at least some information is to
				// be set...
				Object newFieldValue = null;
				if (fieldType == String.class || fieldType == int.class || fieldType == boolean.class) {
					LOCATION.debugT(METHOD, "Field is primitive type");
					// Rule for simple values: a stored value wins over the in-memory one, and a
					// value that exists only in memory is written as the default.
					if (configuration.existsConfigEntry(fieldName)) {
						LOCATION.debugT(METHOD, "Field exists in database");
						Object configEntry = configuration.getConfigEntry(fieldName);

						// Config entries hold the wrapper classes instead of
						// the primitive types int and boolean, so compare
						// against the wrapper class.
						Class compareFieldType = null;
						if (fieldType == int.class) {
							compareFieldType = Integer.class;
						} else if (fieldType == boolean.class) {
							compareFieldType = Boolean.class;
						} else {
							compareFieldType = fieldType;
						}
						// An entry whose stored type does not match the field is replaced with the
						// in-memory value. The field itself stays unchanged, because newFieldValue
						// remains null.
						if (configEntry.getClass() != compareFieldType) {

							// warn about wrong field type in
							// CM.
							// New data must not be written
							// if NoWriteAccessException
							// caught.
							try {
								// The delete is the first write attempted here, so on a read-only
								// configuration the exception is raised before the warning is
								// logged, and no warning appears until the write pass.
								configuration.deleteConfigEntry(fieldName);
								SAMLServiceMessage.ID0015_WRONG_FIELD_TYPE.create(fieldName, configuration.getPath(), configEntry.getClass().getName(), compareFieldType.getName()).log(Severity.WARNING, LoggingCategories.SAML_CONFIGURATION, LOCATION, METHOD);
								// A null value is never stored, so after the delete the entry
								// stays missing until the field has a value.
								if (currentFieldValue != null) {
									configuration.addConfigEntry(fieldName, currentFieldValue);
								}
							} catch (NoWriteAccessException excNoWriteAccess) {
								noWriteAccessException = excNoWriteAccess;
							}
						} else {

							// the database has a field matching the instance,
							// and we were able to read this value, so
							// overwrite with the one from the database.
							newFieldValue = configEntry;
						}
					} else if (currentFieldValue != null) {
						try {
							configuration.addConfigEntry(fieldName, currentFieldValue);
						} catch (NoWriteAccessException excNoWriteAccess) {
							noWriteAccessException = excNoWriteAccess;
						}
					}
				} else if (fieldType == byte[].class) {
					LOCATION.debugT(METHOD, "Field is byte array");
					try {
						if (configuration.existsFile(fieldName)) {
							InputStream inputStream = configuration.getFile(fieldName);
							ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
							int read;
							// The file is copied one byte at a time until the stream returns -1;
							// an empty file gives a zero-length array, which is still set on the
							// field because it is not null.
							while ((read = inputStream.read()) != -1) {
								outputBuffer.write(read);
							}
							inputStream.close();
							newFieldValue = outputBuffer.toByteArray();
							outputBuffer.close();
						} else if (currentFieldValue != null) {
							byte[] currentBytes = ((byte[]) currentFieldValue);
							ByteArrayInputStream byteStream = new ByteArrayInputStream(currentBytes);
							try {
								configuration.addFileAsStream(fieldName, byteStream);
							} catch (NoWriteAccessException excNoWriteAccess) {
								noWriteAccessException = excNoWriteAccess;
							}
						}
					} catch (IOException excIO) {
						throw new SAMLServiceException(SAMLServiceMessage.ID0003_CONFIG_FILE_ERROR.create(fieldName, getClass().getName()), excIO);
					}
				} else if (ConfigurationProxy.class.isAssignableFrom(fieldType)) {
					LOCATION.debugT(METHOD, "Field is nested structure");
					if (configuration.existsSubConfiguration(fieldName)) {
						Configuration subConfiguration = configuration.getSubConfiguration(fieldName);
						// When a nested proxy field is null and stored data exists, an instance is
						// created through the no-argument constructor. The field type therefore
						// needs a public no-argument constructor.
						if (currentFieldValue == null) {
							try {
								newFieldValue = fieldType.newInstance();
							} catch (Exception excReflection) {
								throw new SAMLServiceException(SAMLServiceMessage.ID0002_CONFIG_CLASS_INSTANTIATION.create(fieldType.getName(), fieldName, getClass().getName()), excReflection);
							}
						} else {
							newFieldValue = currentFieldValue;
						}
						((ConfigurationProxy) newFieldValue).setLock(_lock);
						try {
							((ConfigurationProxy) newFieldValue).bind(_configurationHandler, subConfiguration, true);
						} catch (NoWriteAccessException excNoWriteAccess) {
							noWriteAccessException = excNoWriteAccess;
						}
					} else if (currentFieldValue != null) {
						((ConfigurationProxy) currentFieldValue).setLock(_lock);
						try {
							Configuration newConfiguration = configuration.createSubConfiguration(fieldName);
							((ConfigurationProxy) currentFieldValue).bind(_configurationHandler, newConfiguration, true);
						} catch (NoWriteAccessException excNoWriteAccess) {
							noWriteAccessException = excNoWriteAccess;
						}
					}
				} else if (fieldType.isArray() && ConfigurationProxy.class.isAssignableFrom(fieldType.getComponentType())) {
					LOCATION.debugT(METHOD, "Field is array data type");
					Configuration subConfiguration = null;
					if (configuration.existsSubConfiguration(fieldName)) {
						subConfiguration = configuration.getSubConfiguration(fieldName);
					} else if (currentFieldValue != null) {
						try {
							subConfiguration = configuration.createSubConfiguration(fieldName);
						} catch (NoWriteAccessException excCreation) {
							noWriteAccessException = excCreation;
						}
					}
					// subConfiguration is null only when nothing is stored and either the field is
					// null or creation needs write access; in both cases the array field is left
					// unchanged.
					if (subConfiguration != null) {

						// read all keys from the database and put them into a
						// map, mapping the keys to the corresponding
						// Configurations.
						String[] keysInDB = subConfiguration.getAllSubConfigurationNames();
						HashMap keyDBTable = new HashMap();
						for (int i = 0; i < keysInDB.length; i++) {
							String keyDB = keysInDB[i];
							Configuration keyDBConfig = subConfiguration.getSubConfiguration(keyDB);
							keyDBTable.put(keyDB, keyDBConfig);
						}

						// We will build up a list of all object
						// referenced in the DB an in the code. This
						// collection must be grown on demand.
						LinkedList newItems = new LinkedList();
						if (currentFieldValue != null) {

							// look at the array of objects in our code. Get
							// their keys and see whether any of them is in the
							// database. If not, add the object to the database
							// and persist its information. Objects that are
							// found to have corresponding objects in the
							// database are "overwritten". Mark all these keys
							// as used in the map.
							int arrayLength = Array.getLength(currentFieldValue);
							for (int i = 0; i < arrayLength; i++) {

								// fish out the object and get its DB key.
								ConfigurationProxy arrayItem = (ConfigurationProxy) Array.get(currentFieldValue, i);
								// Array elements must override getKey(); the key names the sub
								// configuration that element is stored under. Two elements with
								// the same key both bind to the same stored configuration.
								String arrayItemKey = arrayItem.getKey();
								Configuration itemConfig = null;
								if (keyDBTable.containsKey(arrayItemKey) == false) {
									try {
										itemConfig = subConfiguration.createSubConfiguration(arrayItemKey);
									} catch (NoWriteAccessException excCreate) {
										noWriteAccessException = excCreate;

										// An object that is to be inserted
										// cannot be persisted yet; the write
										// update will add it later...
										newItems.add(arrayItem);
										continue;
									}
								} else {
									itemConfig = (Configuration) keyDBTable.get(arrayItemKey);
									// Matched keys are set to null in the map, so the loop that
									// follows does not load those keys a second time as
									// database-only items.
									keyDBTable.put(arrayItemKey, null); // used
																		// item
								}

								// at this point, there shall be a non-null
								// itemConfig object for the current item. Use
								// it for a nested bind call...
								if (itemConfig != null) {
									try {
										arrayItem.setLock(_lock);
										arrayItem.bind(_configurationHandler, itemConfig, true);
									} catch (NoWriteAccessException excNoWrite) {
										noWriteAccessException = excNoWrite;
									}
								}

								// put the array item onto the list, as it has
								// been persisted an now reflects the
								// configuration.
								newItems.add(arrayItem);
							}
						}

						// all objects whose keys are still unused in the map
						// exist only in the database and must be read in.
						for (int i = 0; i < keysInDB.length; i++) {
							String dbKey = keysInDB[i];
							Configuration keyConfig = (Configuration) keyDBTable.get(dbKey);
							if (keyConfig != null) {
								ConfigurationProxy keyProxy;
								try {
									// An item found only in the database is created through the
									// no-argument constructor of the component type, so it must
									// override setKey().
									keyProxy = (ConfigurationProxy) fieldType.getComponentType().newInstance();
								} catch (Exception excReflection) {
									throw new SAMLServiceException(SAMLServiceMessage.ID0002_CONFIG_CLASS_INSTANTIATION.create(fieldType.getComponentType().getName(), fieldName, getClass().getName()), excReflection);
								}
								keyProxy.setKey(dbKey);
								keyProxy.setLock(_lock);
								try {
									keyProxy.bind(_configurationHandler, keyConfig, true);
								} catch (NoWriteAccessException excNoWrite) {
									noWriteAccessException = excNoWrite;
								}
								newItems.add(keyProxy);
							}
						}

						// at this point, the new list of items has to be
						// transformed into an array and put into the field. In
						// this method's logic, setting a definite value is the
						// last thing to do.
						Object newArray = Array.newInstance(fieldType.getComponentType(), newItems.size());
						Iterator itemIterator = newItems.iterator();
						int i = 0;
						while (itemIterator.hasNext()) {
							Array.set(newArray, i++, itemIterator.next());
						}
						newFieldValue = newArray;
					}
				} else {
					throw new SAMLServiceException(SAMLServiceMessage.ID0000_CONFIG_UNSUPPORTED_TYPE.create(getClass().getName(), fieldName, fieldType), null);
				}

				// Set the internal field value to the read/constructed value.
				// Null values are unwanted.
				if (newFieldValue != null) {
					try {
						setterMethod.invoke(this, new Object[] { newFieldValue });
					} catch (Throwable t) {
						if (t instanceof InvocationTargetException) {
							t = ((InvocationTargetException) t).getTargetException();
						}
						throw new SAMLServiceException(SAMLServiceMessage.ID0001_CONFIG_REFLECTION_ERROR.create(getClass().getName(), fieldName, setterMethodName, getterMethodName), t);
					}
				}
			}

			// the method itself is finished. Now see whether we encountered
			// missing write access at the storage level...
			if (noWriteAccessException != null) {
				throw noWriteAccessException;
			}
		} catch (NoWriteAccessException exc) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
			throw exc;
		} catch (Exception exc) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
			throw exc;
		} finally {
			LOCATION.exiting();
		}
	}

	/**
	 * This method serves to unbind the <CODE>ConfigurationProxy</CODE>
	 * subclass instance from changes in the configuration manager. The class
	 * should call the unbind method on its internal objects prior to calling
	 * its own method.
	 */
	public void unbind() {

		// If there is no listener, we assume that the unbind method is not to
		// be
		// executed.
		if (_listener != null) {
			// Only this object's own listener is removed. Nested proxies never register one,
			// because they are always bound with nestedCall=true, which has no listener path.
			_configurationHandler.removeConfigurationChangedListener(_listener, _path);
			_listener = null;
		}
	}

	/**
	 * Returns the path with which this <CODE>ConfigurationProxy</CODE>
	 * instance was bound. Returns <CODE>null</CODE> if it has not been bound.
	 * 
	 * @return The path that this <CODE>ConfigurationProxy</CODE> is bound
	 *         to.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Sets the external Configuration to make it available to the bind
	 * method. <B>NOTE:</B> This is for usage in tests mainly. If bind is
	 * called in the context of an external Configuration, its effects can be
	 * rolled back explicitly if need be.
	 * 
	 * @param writeConfig
	 *            The Configuration to use for the next operations.
	 */
	public void setExternalWriteConfiguration(Configuration writeConfig) {
		_externalWriteConfiguration = writeConfig;
	}

	/**
	 * Checks internal state and attempts automatic repair of errors if
	 * possible, reporting repaired errors as single strings. The state of the
	 * this <CODE>ConfigurationProxy</CODE> subclass is transformed into its
	 * close-to-working state bit by bit.
	 * 
	 * The default implementation simply returns an empty <CODE>LinkedList</CODE>.
	 * Subclasses requiring to perform checks should override this method and
	 * should take all measures necessary to make the class functional. In
	 * particular, they are to make sure that all XML structures are filled and
	 * initial values for data elements are in place, if not already existing.
	 * 
	 * @return The <CODE>List</CODE> of errors found and repaired, without
	 *         errors that have not been found.
	 */
	protected List checkInternal() {
		return new LinkedList();
	}

	/**
	 * Returns the class name, followed by the key in brackets if the subclass
	 * supports keys.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(getClass().getName());
		try {
			// If getKey() is not overridden, its UnsupportedOperationException means "no key", and
			// only the class name is returned.
			String key = getKey();
			result.append("[");
			result.append(key);
			result.append("]");
		} catch (UnsupportedOperationException excUnsupported) {
		}
		return result.toString();
	}

	/**
	 * This class is responsible for writing updates.
	 * 
	 */
	private static class ConfigurationWriter extends Thread {
		/**
		 * Creates a new <CODE>ConfigurationWriter</CODE> instance.
		 * 
		 * @param proxy
		 *            The <CODE>ConfigurationProxy</CODE> instance to be
		 *            written.
		 * 
		 * @param configurationHandler
		 *            The <CODE>ConfigurationHandler</CODE> instance to be
		 *            used for the write operation.
		 * 
		 * @param path
		 *            The path to write the values to.
		 * 
		 * @param inThread
		 *            If <CODE>true</CODE>, an extra wait for a fixed time
		 *            will be performed before the write attempt, relieving the
		 *            caller thread of access to the underlying
		 *            <CODE>Configuration</CODE> object.
		 * 
		 */
		public ConfigurationWriter(ConfigurationProxy proxy, ConfigurationHandler configurationHandler, String path, boolean inThread) {
			this.proxy = proxy;
			writerException = null;
			__configurationHandler = configurationHandler;
			__path = path;
			__inThread = inThread;
		}

		/**
		 * Performs an update on the underlying <CODE>Configuration</CODE> object.
		 */
		public void run() {
			final String METHOD = "run()";
			try {
				LOCATION.entering(METHOD);
				if (__inThread) {
					try {
						// In the asynchronous case bind() is still holding the read configuration
						// and the caller's lock when the thread starts; the 250 ms pause gives the
						// caller time to close it before this thread asks for a write lock.
						Thread.sleep(250);
					} catch (InterruptedException excSleep) {
						// proceed with the write, ok.
					}
				}

				Configuration writeAccessConfiguration = null;
				try {

					// The flag is raised before the write configuration is opened, so change
					// events caused by this writer's own commit are ignored by
					// ProxyChangedListener instead of triggering a reset and a nested bind while
					// the proxy is only half written.
					proxy._changeListenerDisabled = true;

					// within locking, we must not forget to close again. If
					// this did not happen, the regular cleanup in the finally
					// sequence may enter a deadlock with the initiator of this
					// thread.
					synchronized (proxy._lock) {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openWriteConfiguration({0})", new Object[] { proxy._path });
						writeAccessConfiguration = ConfigurationProxy.openWriteConfigurationRetrying(proxy._configurationHandler, proxy._path);
						// Running bindExecute again against a write configuration stores the
						// values that raised NoWriteAccessException during the read-only pass.
						// Because the write configuration accepts writes, this pass is not
						// expected to throw that exception again.
						proxy.bindExecute(writeAccessConfiguration);
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "commit");
						proxy._configurationHandler.commit();
					}
				} finally {
					if (writeAccessConfiguration != null) {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { writeAccessConfiguration.getPath() });
						proxy._configurationHandler.closeConfiguration(writeAccessConfiguration);
					}
					// Cleared only after the configuration has been closed, so events raised by
					// the close are still ignored; it is cleared even when the write fails,
					// otherwise the listener would stay muted for good.
					proxy._changeListenerDisabled = false;
				}
			} catch (Exception excBindExecute) {
				LogUtil.exitMethodWithException(LOCATION, METHOD, excBindExecute);
				// The exception is only stored, not rethrown. For a direct update, bind(private)
				// reads writerException and rethrows it. For a thread update, nothing reads it,
				// and the failure shows up only in the log.
				writerException = excBindExecute;
			} finally {
				LOCATION.exiting();
			}
		}

		/**
		 * The <CODE>ConfigurationHandler</CODE> to be used for the update
		 * method.
		 */
		private ConfigurationHandler __configurationHandler;

		/**
		 * The path to be used for reading the object.
		 */
		private String __path;

		/**
		 * The boolean representing whether the update is to be done directly or
		 * in a different thread.
		 */
		private boolean __inThread;

		/**
		 * Stored exception stemming from the independent update method run() in
		 * order to be available for the method that scheduled the update.
		 */
		public Exception writerException;
		private final ConfigurationProxy proxy;
	}

	private class ProxyChangedListener implements ConfigurationChangedListener {
		public void configurationChanged(ChangeEvent event) {
			final String METHOD = "configurationChanged()";
			try {
				LOCATION.entering();
				LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "Change event received for path {0}", new Object[] { event.getPath() });

				// If the listener is disabled, its state must not be read
				// because
				// it may contain incomplete information.
				if (_changeListenerDisabled) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "Returning without performing change because in own changing operation");
					return;
				}
				try {
					synchronized (_lock) {
						// reset() is called before re-binding so state left from the old
						// configuration content does not survive. The default reset() throws
						// UnsupportedOperationException, so registering a listener only makes
						// sense for subclasses that override it.
						ConfigurationProxy.this.reset();

						// Bind again with asynchronous update, so that any
						// needed write update is performed in a separate
						// thread.
						try {
							// With asynchronous update on, a write that is needed during this
							// re-bind goes to its own ConfigurationWriter thread. That thread
							// waits on _lock, which this listener already holds, so it can run
							// only after the listener releases the lock. The flag is reset in
							// finally so later direct bind() calls stay synchronous.
							_asynchronousUpdate = true;
							bind(_configurationHandler, _path, false);
						} finally {
							_asynchronousUpdate = false;
						}
					}
				} catch (ConfigurationException excHandler) {
					SAMLServiceException exc = new SAMLServiceException(SAMLServiceMessage.ID0062_CONFIG_HANDLER_EXC.create(_path), excHandler);
					((IDException) exc).logIDException(Severity.ERROR, LoggingCategories.SAML_CONFIGURATION, LOCATION, METHOD);
				}
			} catch (RuntimeException excRuntime) {
				LogUtil.exitMethodWithException(LOCATION, METHOD, excRuntime);
				throw excRuntime;
			} finally {
				LOCATION.exiting();
			}
		}
	}
}
