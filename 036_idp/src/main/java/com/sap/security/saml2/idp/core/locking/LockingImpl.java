/*
 * Adapts the engine's logical locking service to the IdP's ILocking interface. The constructor
 * obtains a LogicalLocking from the LogicalLockingFactory found in JNDI, and every method then
 * delegates to it. Each method adds debug traces with the elapsed time and converts any exception
 * into an IdPLockingExceptionImpl carrying the generic unexpected-exception message. Both lock
 * methods replace a negative timeout with a default read from the IdP service's global settings.
 */
package com.sap.security.saml2.idp.core.locking;

import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.engine.services.applocking.LogicalLockingFactory;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.tc.logging.Location;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class LockingImpl implements ILocking {

	// tracing
	private static final Location LOC = Location
			.getLocation(LockingImpl.class);

	/**
	 * One LogicalLocking, created in the constructor and shared by every call on this instance.
	 */
	private LogicalLocking _locking;
	/**
	 * Read only to get the default lock timeout.
	 */
	private IIdPService _idpService;

	/**
	 * NamingException from the JNDI lookup and TechnicalLockException from creating the locking
	 * propagate unwrapped, unlike failures in the other methods.
	 */
	public LockingImpl(IIdPService idpService) throws NamingException,
			TechnicalLockException {
		_idpService = idpService;
		Context context = new InitialContext();
		LogicalLockingFactory lockingFactory = (LogicalLockingFactory) context
				.lookup("LogicalLockingFactory");
		_locking = lockingFactory.createLogicalLocking("SEC/SAML2/IDP/",
				"SAML2 Identity Provider");
	}

	public void assertLifetime(byte lifetime) throws IdPLockingException {
		try {
			_locking.assertLifetime(lifetime);
		} catch (Exception e) {
			// Wrapping with only the cause means the message is always the generic one; the real
			// detail is in the chained cause.
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	public String getCurrentOwner(byte lifetime) throws IdPLockingException {
		try {
			return _locking.getCurrentOwner(lifetime);
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	public long getUniqueIncreasingNumber() throws IdPLockingException {
		try {
			return _locking.getUniqueIncreasingNumber();
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	public void lock(byte lifetime, String name, String argument, char mode,
			int timeout) throws IdPLockingException {
		try {
			// Taken before the request, so the trace shows how long the caller waited for the
			// lock.
			long startTime = System.currentTimeMillis();
			if (LOC.beDebug()) {
				LOC.debugT("Requesting lock: \n"
						+ "lifetime={0}\n" + "name={1}\n" + "argument={2}\n"
						+ "mode={3}\n" + "timeout={4}", new Object[] {
						new Byte(lifetime), name, argument,
						new Character(mode), new Integer(timeout) });
			}
			// A negative timeout means use the configured default, which is given in seconds and
			// converted to milliseconds, e.g. 30 becomes 30000. Zero and positive values pass
			// through unchanged.
			if (timeout < 0)
				timeout = _idpService.getGlobalSettings()
						.getLockObtainingTimeoutInSeconds() * 1000;
			_locking.lock(lifetime, name, argument, mode, timeout);
			if (LOC.beDebug()) {
				// Logs the effective timeout, which may differ from the value the caller passed.
				LOC.debugT("Got lock after {0}ms: \n" + "lifetime={1}\n"
						+ "name={2}\n" + "argument={3}\n" + "mode={4}\n"
						+ "timeout={5}", new Object[] {
						new Long(System.currentTimeMillis() - startTime),
						new Byte(lifetime), name, argument,
						new Character(mode), new Integer(timeout) });
			}
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	/**
	 * Batch variant: entry i of name, argument and mode describes one lock, and all are requested
	 * in a single call. The debug loops run over argument.length, so name and mode must be at
	 * least that long.
	 */
	public void lock(byte lifetime, String[] name, String[] argument,
			char[] mode, int timeout) throws IdPLockingException {
		try {
			long startTime = System.currentTimeMillis();
			if (LOC.beDebug()) {
				for (int i = 0; i < argument.length; i++) {
					LOC.debugT("Requesting locks: \n" + "lifetime={0}\n"
							+ "name={1}\n" + "argument={2}\n" + "mode={3}\n"
							+ "timeout={4}", new Object[] { new Byte(lifetime),
							name[i], argument[i], new Character(mode[i]),
							new Integer(timeout) });
				}
			}
			// Same default-timeout rule as the single lock method.
			if (timeout < 0)
				timeout = _idpService.getGlobalSettings()
						.getLockObtainingTimeoutInSeconds() * 1000;
			_locking.lock(lifetime, name, argument, mode, timeout);
			if (LOC.beDebug()) {
				for (int i = 0; i < argument.length; i++) {
					LOC.debugT("Got locks after {0}ms: \n" + "lifetime={1}\n"
						+ "name={2}\n" + "argument={3}\n" + "mode={4}\n"
						+ "timeout={5}", new Object[] {
						new Long(System.currentTimeMillis() - startTime),
						new Byte(lifetime), name[i], argument[i],
						new Character(mode[i]), new Integer(timeout) });
				}
			}
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	/**
	 * Unlike lock, this takes no timeout; asynchronous is passed straight to the locking service.
	 */
	public void unlock(byte lifetime, String name, String argument, char mode,
			boolean asynchronous) throws IdPLockingException {
		try {
			long startTime = System.currentTimeMillis();
			if (LOC.beDebug()) {
				LOC.debugT("Releasing lock: \n" + "lifetime={0}\n"
						+ "name={1}\n" + "argument={2}\n" + "mode={3}\n"
						+ "asynchronous={4}", new Object[] {
						new Byte(lifetime), name, argument,
						new Character(mode), new Boolean(
								asynchronous) });
			}
			_locking.unlock(lifetime, name, argument, mode, asynchronous);
			if (LOC.beDebug()) {
				LOC.debugT("Lock released after {0}ms: \n" + "lifetime={1}\n"
						+ "name={2}\n" + "argument={3}\n" + "mode={4}\n"
						+ "asynchronous={5}", new Object[] {
						new Long(System.currentTimeMillis() - startTime),
						new Byte(lifetime), name, argument,
						new Character(mode), new Boolean(
								asynchronous) });
			}
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	/**
	 * Same per-index contract as the batch lock: name, argument and mode are parallel arrays
	 * released in one call.
	 */
	public void unlock(byte lifetime, String[] name, String[] argument,
			char[] mode, boolean asynchronous) throws IdPLockingException {
		try {
			long startTime = System.currentTimeMillis();
			if (LOC.beDebug()) {
				for (int i = 0; i < argument.length; i++) {
					LOC.debugT("Releasing locks: \n" + "lifetime={0}\n"
							+ "name={1}\n" + "argument={2}\n" + "mode={3}\n"
							+ "asynchronous={4}", new Object[] {
							new Byte(lifetime), name[i], argument[i],
							new Character(mode[i]),
							new Boolean(asynchronous) });
				}
			}
			_locking.unlock(lifetime, name, argument, mode, asynchronous);
			if (LOC.beDebug()) {
				for (int i = 0; i < argument.length; i++) {
					LOC.debugT("Locks released after {0}ms: \n"
							+ "lifetime={1}\n" + "name={2}\n" + "argument={3}\n"
							+ "mode={4}\n" + "asynchronous={5}", new Object[] {
							new Long(System.currentTimeMillis() - startTime),
							new Byte(lifetime), name[i], argument[i],
							new Character(mode[i]),
							new Boolean(asynchronous) });
				}
			}
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}

	/**
	 * Delegates the release of all locks of the given lifetime in one call and traces how long it
	 * took.
	 */
	public void unlockAll(byte lifetime, boolean asynchronous)
			throws IdPLockingException {
		try {
			long startTime = System.currentTimeMillis();
			if (LOC.beDebug()) {
				LOC.debugT("Releasing all locks: \n" + "lifetime={0}\n"
						+ "asynchronous={1}", new Object[] {
						new Byte(lifetime), new Boolean(asynchronous) });
			}
			_locking.unlockAll(lifetime, asynchronous);
			if (LOC.beDebug()) {
				LOC.debugT("All locks released after {0}ms: \n"
						+ "lifetime={1}\n" + "asynchronous={2}", new Object[] {
						new Long(System.currentTimeMillis() - startTime),
						new Byte(lifetime), new Boolean(asynchronous) });
			}
		} catch (Exception e) {
			throw new IdPLockingExceptionImpl(LOC, e);
		}
	}
}
