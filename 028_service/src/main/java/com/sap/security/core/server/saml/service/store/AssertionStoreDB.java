package com.sap.security.core.server.saml.service.store;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.security.api.saml.service.AssertionStoreData;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.api.saml.toolkit.type.AssertionArtifact;
import com.sap.security.core.server.saml.service.configuration.ConfigurationProxy;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.Serializable;
import java.util.Date;

/**
 * The AssertionStore is responsible for storing all SAML assertions that were issued locally and for looking them up when the matching authentication requests come in.
 * The store also deletes expired assertions.
 */
public class AssertionStoreDB implements AssertionStore {
	private static final Location LOCATION = Location.getLocation(AssertionStoreDB.class);

	/**
	 * Shared by store, retrieve and the cleanup daemon; every write is made durable through its
	 * commit.
	 */
	private ConfigurationHandler _configurationHandler;
	/**
	 * The root path in the CM
	 */
	private String _rootPath;
	/**
	 * Stays null when the cleanup interval is 0 or less, so stopCleanupDaemon must check for null.
	 */
	private CleanupDaemon _cleanupDaemon = null;

	/**
	 * AssertionStoreDB constructor.
	 *
	 * @param configurationHandler  ConfigurationHandler that contains at <Path> a Configuration
	 * @param rootPath              Path in cm, where the artifacts are stored
	 * @exception SAMLServiceException Exception during access to ConfigurationHandler
	 */
	public AssertionStoreDB(ConfigurationHandler configurationHandler, String rootPath) throws SAMLServiceException {
		final String METHOD = "AssertionStoreDB()";

		try {
			LOCATION.entering(METHOD, new Object[]{ rootPath } );

			_configurationHandler = configurationHandler;
			_rootPath             = rootPath;

			// The root path is created up front so later opens of _rootPath in store, retrieve and
			// the daemon can find it.
			ConfigurationProxy.createPath(_configurationHandler, _rootPath);
		}
		catch (Exception exc) {
			SAMLServiceException samlExc = new SAMLServiceException(exc);
			LogUtil.exitMethodWithException(LOCATION, METHOD, samlExc);
			throw samlExc;
		}
		finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Start the cleanup daemon.
	 *
	 * @param cleanupInterval       The interval in seconds in which the cleanup daemon checks the configuration
	 *                              for expired assertions or 0 if no daemon should be started.
	 */
	public void startCleanupDaemon(int cleanupInterval) {
		final String METHOD = "startCleanupDaemon()";

		try {
			LOCATION.entering(METHOD, new Object[]{ new Integer(cleanupInterval) } );

			// An interval of 0 or less means no daemon, and _cleanupDaemon keeps its previous
			// value.
			if (cleanupInterval > 0) {
				_cleanupDaemon = new CleanupDaemon(this, cleanupInterval);
				_cleanupDaemon.setName(_cleanupDaemon.getName() + " (SAML SSO CleanupDaemon)");
				// Marked as a daemon so a running cleanup thread does not keep the JVM alive on
				// shutdown.
				_cleanupDaemon.setDaemon(true);
				_cleanupDaemon.setPriority(Thread.MIN_PRIORITY);
				_cleanupDaemon.start();
			}
		}
		catch (RuntimeException e) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);
			throw e;
		}
		finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Stop the cleanup daemon.
	 */
	public void stopCleanupDaemon() {
		final String METHOD = "stopCleanupDaemon()";

		try {
			LOCATION.entering(METHOD);

			if (_cleanupDaemon != null) {
				// Only sets a flag; the thread notices it after its current sleep, so it can run
				// up to one more interval before ending.
				_cleanupDaemon.stopDaemon();
			}
		}
		catch (RuntimeException e) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);
			throw e;
		}
		finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Read back with a cast to Long, so it must always be written as a Long.
	 */
	private static final String FIELD_EXPIRATION = "Expiration";      // expiration time as a long or 0 for no expiration

	private static final String FIELD_DATA = "Data";                  // any type supported by Configuration Manager, dep. on implementation

	/**
	 * With 10 attempts at 1000 ms, store waits about 10 seconds at most for a locked configuration
	 * before failing.
	 */
	private static final int LOCK_WAIT_TIME_MILLISECONDS = 1000;      // how many milliseconds to wait between lock attempts
	private static final int LOCK_ATTEMPTS_TO_ERROR = 10;             // how many times this should be done until an error should be thrown

	/**
	 * Stores an assertion.
	 *
	 * @param object                Object to be stored.
	 * @param artifact              The SAML 1.0 artifact that's associated with the object.
	 * @param issuedTo              not used
	 * @param lifetime              Lifetime in seconds of stored assertion,
	 *                              or 0 for no expiration.
	 * @return                      the String representation of the artifact
	 */
	public String store(Serializable object, AssertionArtifact artifact, String issuedTo, int lifetime) throws SAMLServiceException {
		final String METHOD = "store()";

		Configuration configuration = null;
		String       result        = null;

		try {
			LOCATION.entering(METHOD);

			int numberOfLockAttempts = 0;

			while (true) {   // will do until configuration successfully locked
				try {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, WRITE)", new Object[] { _rootPath });

					// Write access takes a lock, so concurrent writers get
					// ConfigurationLockedException and go to the retry branch below.
					configuration = _configurationHandler.openConfiguration(_rootPath, 1 /* write access */);
				} catch (ConfigurationLockedException configurationLockedException) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "ConfigurationLockedException");
					// The counter is raised before the comparison, so the exception is rethrown on
					// the 11th failure, after 10 sleeps.
					if (++numberOfLockAttempts > LOCK_ATTEMPTS_TO_ERROR) {
						throw configurationLockedException;
					} else {
						// sleep and try again
						try {
							// An interrupt only shortens this wait; the interrupt flag is not
							// restored.
							Thread.sleep(LOCK_WAIT_TIME_MILLISECONDS);
						} catch (InterruptedException e) {
							// ignore
						}
						continue;
					}
				}
				break;
			}

			result = artifact.toString();

			// The key comes from makeDBKey, so retrieve must build the same key from the same
			// artifact string.
			Configuration thisAssertion = configuration.createSubConfiguration(makeDBKey(result));

			long expiration;      // 0 means no expiration

			if (lifetime != 0) {
				// Casting to long before multiplying avoids int overflow; lifetime 300 at time T
				// gives T + 300000 ms.
				expiration = new Date().getTime() + ((long) lifetime * (long) 1000);
			} else {
				expiration = 0;
			}

			thisAssertion.addConfigEntry(FIELD_EXPIRATION, new Long(expiration));
			thisAssertion.addConfigEntry(FIELD_DATA, object);

			LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "commit");

			// Nothing is stored until this commit; if anything before it throws, the new entry is
			// not committed.
			_configurationHandler.commit();

			return result;
		}
		catch (Exception e) {
			SAMLServiceException s = new SAMLServiceException(e);
			LogUtil.exitMethodWithException(LOCATION, METHOD, s);
			throw s;
		} finally {
			try {
				// Null when every lock attempt failed, so there is nothing to close.
				if (configuration != null) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });

					_configurationHandler.closeConfiguration(configuration);
				}
			} catch (Exception exceptionInFinallyClause) {
				// A failure while closing is only logged, so it cannot replace the result or the
				// exception from the try block.
				LogUtil.exceptionAudit(Severity.ERROR, LOCATION, METHOD,
						"An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, " +
								"any following exceptions might be related to this exception.", exceptionInFinallyClause);
			}

			LOCATION.exiting(result);
		}
	}

	/**
	 * Convert a base64 String into a String that fits into the configuration manager API.
	 * This is necessary because base64 uses characters that are not allowed as DB keys. This method replaces the critical base64
	 * characters by substrings.
	 *
	 * <p><table><tr><td>base64 char</td><td>substring</td>
	 *					<tr><td>+</td><td>_A</td>
	 *					<tr><td>=</td><td>_C</td>
	 *					<tr><td>/</td><td>_B</td>
	 *			</table><br>
	 *
	 * @param base64In                      a SAML assertion artifact in base64 representation
	 * @return                              a String that fits into the configuration manager API
	 */
	private static String makeDBKey(String base64In) {
		final String METHOD = "makeDBKey()";
		String result = null;

		try {
			LOCATION.entering(METHOD, new Object[] { base64In });

			// the key is prefixed with ARTIFACT_
			String keyPrefix = "ARTIFACT_";

			// Each replaced character adds one extra char, so the capacity is only a starting size
			// and the buffer grows if needed.
			StringBuffer outBuffer = new StringBuffer(base64In.length() + keyPrefix.length() + 10);      // some more than enough

			outBuffer.append(keyPrefix);

			// The "_" escape prefix is not itself escaped, so base64 input must not contain '_' or
			// keys could collide.
			for (int i = 0; i < base64In.length(); i++) {
				char thisChar = base64In.charAt(i);

				switch (thisChar) {
				case '+':
					outBuffer.append("_A");
					break;

				case '=':
					outBuffer.append("_C");
					break;

				case '/':
					outBuffer.append("_B");
					break;

				default:
					outBuffer.append(thisChar);
				}
			}

			result = outBuffer.toString();

			return result;
		} catch (RuntimeException e) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);

			throw e;
		} finally {
			LOCATION.exiting(result);
		}
	}

	/**
	 * Retrieves and removes a stored assertion.
	 *
	 * @param artifact An assertion artifact in its String representation.
	 * @return the assertion belonging to the artifact, or null if it is unknown or expired.
	 */
	public Object retrieve(String artifact) throws SAMLServiceException {
		final String METHOD = "retrieve()";

		Object        result        = null;
		Configuration configuration = null;

		try {
			LOCATION.entering(METHOD, new Object[] { artifact });

			LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, WRITE)", new Object[] { _rootPath });

			// Write access is needed here because a successful read also deletes the entry.
			configuration = ConfigurationProxy.openWriteConfigurationRetrying(_configurationHandler, _rootPath);

			String assertionDBKey = makeDBKey(artifact);

			Configuration assertion;

			try {
				assertion = configuration.getSubConfiguration(assertionDBKey);
			} catch (NameNotFoundException ignored) {
				// An unknown artifact, including one already retrieved or removed by the cleanup
				// daemon, gives null, not an error.
				return null;
			}

			long expiration;

			try {
				expiration = ((Long) assertion.getConfigEntry(FIELD_EXPIRATION)).longValue();
			} catch (Exception exc) {
				throw new SAMLServiceException(SAMLServiceMessage.ID0056_ASSERTIONSTORE_WRONG_FIELD.create(assertionDBKey, FIELD_EXPIRATION, Long.class.getName()), exc);
			}

			try {
				result = getObjectFromCM(assertion, FIELD_DATA);

				// A null data field counts as a corrupt entry, so the caller can tell null for not
				// found apart from a broken entry.
				if (result == null) {
					throw new Exception("Configuration Manager returns NULL");
				}
			} catch (Exception exc) {
				throw new SAMLServiceException(SAMLServiceMessage.ID0056_ASSERTIONSTORE_WRONG_FIELD.create(assertionDBKey, FIELD_DATA, "Storetype"), exc);
			}

			// an assertion can be retrieved only once
			configuration.deleteSubConfigurations(new String[] { assertionDBKey } );

			// The entry is deleted and committed before the expiry check, so an expired entry is
			// removed on first access too.
			_configurationHandler.commit();

			// Expiry is checked only after deletion; an expired assertion is logged and null is
			// returned even though its data was read.
			if ((expiration != 0) && (new Date().getTime() > expiration)) {   // 0 means no expiration

				String partnerKey;

				try {
					// Stored data is expected to be AssertionStoreData; any other type only costs
					// the partner name in the log.
					partnerKey = ((AssertionStoreData)result).getPartnerKey();
				} catch (Exception exc) {
					partnerKey = "Unknown" + " ("+ exc.getMessage() + ")";
				}

				SAMLServiceMessage.ID0020_ASSERTION_EXPIRED.create(assertionDBKey, partnerKey, "Unknown", "Unknown").log(Severity.WARNING, LoggingCategories.SAML_ASSERTIONSTORE, LOCATION, METHOD);

				return null;
			}

			return result;
		} catch (SAMLServiceException e) {
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);
			throw e;
		} catch (Exception e) {
			SAMLServiceException s = new SAMLServiceException(e);
			LogUtil.exitMethodWithException(LOCATION, METHOD, s);
			throw s;
		} finally {
			try {
				if (configuration != null) {
					LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });

					_configurationHandler.closeConfiguration(configuration);
				}
			} catch (Exception exceptionInFinallyClause) {
				LogUtil.exceptionAudit(Severity.ERROR, LOCATION, METHOD,
						"An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, " +
								"any following exceptions might be related to this exception.", exceptionInFinallyClause);
			}

			LOCATION.exiting(result);
		}
	}

	/**
	 * Reads a config entry with this class's class loader as context class loader,
	 * so that the stored object can be deserialized.
	 *
	 * @param configuration the configuration holding the entry
	 * @param fieldName     the name of the entry
	 * @return the value of the entry
	 * @throws ConfigurationException if the entry cannot be read
	 */
	private Object getObjectFromCM(Configuration configuration, String fieldName) throws ConfigurationException {
		// Deserializing the stored object needs this class's loader to find its classes, so the
		// thread's loader is swapped in for the read.
		ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		try {
			return configuration.getConfigEntry(fieldName);
		} finally {
			// The previous loader is restored even if the read fails, so the calling thread is
			// left unchanged.
			Thread.currentThread().setContextClassLoader(previousClassLoader);
		}
	}
	
	/**
	 * The worker thread for doing cleanup work.
	 *
	 */
	private static class CleanupDaemon extends Thread {
		private final AssertionStoreDB assertionStoreDB;
		private int _cleanupInterval;
		/**
		 * Written under stopDaemon's lock but read in run without it and not volatile, so the stop
		 * may not be seen right away.
		 */
		private boolean _stop;

		/**
		 * CleanupDaemon constructor
		 *
		 * @param assertionStoreDB the store to clean up
		 * @param cleanupInterval  the interval in seconds between cleanup runs
		 */
		public CleanupDaemon(AssertionStoreDB assertionStoreDB, int cleanupInterval) {
			this.assertionStoreDB = assertionStoreDB;
			_stop             = false;
			_cleanupInterval = cleanupInterval;
		}

		/**
		 * Body of the daemon thread. Removes expired assertions in every interval until stopped.
		 */
		public void run() {
			final String METHOD = "run()";

			try {
				LOCATION.entering(METHOD);

				while (true) {
					try {
						// Sleeping comes first, so the first cleanup runs one full interval after
						// start; 60 gives 60000 ms.
						Thread.sleep(1000L * _cleanupInterval);
					} catch (InterruptedException ignored) {
						// do nothing
					}

					// Checked only after waking, so stopping takes effect at the next interval
					// end.
					if (_stop) {
						return;
					}

					LOCATION.debugT("Cleanup daemon begins cleanup run");

					try {
						// A failed run is only logged, so one bad entry does not end the thread
						// and the next interval tries again.
						work();
					} catch (Exception e) {
						SAMLServiceException samlExc = new SAMLServiceException(SAMLServiceMessage.ID0111_CLEANUP_DAEMON_EXC.create(), e);
						samlExc.logIDException(Severity.ERROR, LoggingCategories.SAML_ASSERTIONSTORE, LOCATION, METHOD);
					}

					LOCATION.debugT("Cleanup daemon finished for now");
				}
			}
			catch (RuntimeException e) {
				LogUtil.exitMethodWithException(LOCATION, METHOD, e);
				throw e;
			}
			finally {
				LOCATION.exiting();
			}
		}

		private void work() throws Exception {
			final String METHOD = "work()";

			Configuration configuration = null;

			try {
				LOCATION.entering(METHOD);

				LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "openConfiguration({0}, READ)", new Object[] { assertionStoreDB._rootPath });

				// A read-only open is tried first to avoid a write lock; it is only upgraded when
				// a delete needs write access.
				configuration = assertionStoreDB._configurationHandler.openConfiguration(assertionStoreDB._rootPath, 0 /* read access */);

				try {
					workRetryable(configuration);
				} catch (Exception e) {
					// Only these two exceptions mean read access was not enough; any other failure
					// ends this run.
					if ((e instanceof NoWriteAccessException) || (e instanceof InconsistentReadException)) {
						// the read-only access was not sufficient, so open it again for writing

						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, e.getClass().getName());
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });

						// The read handle is closed before the write open; the finally then closes
						// the write handle that replaced it.
						assertionStoreDB._configurationHandler.closeConfiguration(configuration);

						configuration = ConfigurationProxy.openWriteConfigurationRetrying(assertionStoreDB._configurationHandler, assertionStoreDB._rootPath);
						
						// The whole scan runs again from the start on the writable configuration,
						// so entries read before the failure are checked again.
						workRetryable(configuration);
						
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "commit");

						// No commit follows the read-only pass, so deletions are only made durable
						// through this branch.
						assertionStoreDB._configurationHandler.commit();
					} else {
						throw e;
					}
				}
			} catch (Exception e) {
				LogUtil.exitMethodWithException(LOCATION, METHOD, e);
				throw e;
			} finally {
				try {
					if (configuration != null) {
						LOCATION.debugT(LoggingCategories.TRACE_CMACCESS, METHOD, "closeConfiguration({0})", new Object[] { configuration.getPath() });
						assertionStoreDB._configurationHandler.closeConfiguration(configuration);
					}
				} catch (Exception exceptionInFinallyClause) {
					LogUtil.exceptionAudit(Severity.ERROR, LOCATION, METHOD,
							"An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, " +
									"any following exceptions might be related to this exception.", exceptionInFinallyClause);
				}

				LOCATION.exiting();
			}
		}
		
		private void workRetryable(Configuration configuration) throws Exception {
			final String METHOD = "workRetryable()";

			try {
				LOCATION.entering(METHOD, new Object[] { configuration.getPath() });

				// delete all artifacts whose expiration time has passed
				
				String[] entryNames = configuration.getAllSubConfigurationNames();

				long currentDate = new Date().getTime();

				for (int i = 0; i < entryNames.length; i++) {
					String key = entryNames[i];
					LOCATION.debugT("Cleanup daemon checking key " + key);

					Configuration artifact = configuration.getSubConfiguration(key);

					long expiration;
					try {
						expiration = ((Long) artifact.getConfigEntry(FIELD_EXPIRATION)).longValue();
					} catch (Exception exc) {
						// One entry with a bad expiration field stops the whole scan, and later
						// entries wait for the next run.
						throw new SAMLServiceException(SAMLServiceMessage.ID0056_ASSERTIONSTORE_WRONG_FIELD.create(key, FIELD_EXPIRATION, Long.class.getName()), exc);
					}

					if (expiration == 0) {
						LOCATION.debugT(METHOD, "Expiration field is 0 --> no expiration");
					} else if (currentDate >= expiration) {
						String partnerKey;

						try {
							// The data is read only for the log message; a failure here does not
							// stop the delete.
							Object data = assertionStoreDB.getObjectFromCM(artifact, FIELD_DATA);

							partnerKey = ((AssertionStoreData)data).getPartnerKey();
						} catch (Exception exc) {
							partnerKey = "Unknown" + " ("+ exc.getMessage() + ")";
						}

						configuration.deleteSubConfigurations(new String[] { key } );

						SAMLServiceMessage.ID0020_ASSERTION_EXPIRED.create(key, partnerKey, "Unknown", "Unknown").log(Severity.WARNING, LoggingCategories.SAML_ASSERTIONSTORE, LOCATION, METHOD);
					}
				}
			} catch (Exception e) {
				LogUtil.exitMethodWithException(LOCATION, METHOD, e);
				throw e;
			} finally {
				LOCATION.exiting();
			}
		}

		public synchronized void stopDaemon() {
			this._stop = true;
		}
	}
}
