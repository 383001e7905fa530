package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPermissionList;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.PermissionExistsException;
import com.sap.security.core.acl.imp.wcm.PermissionUsedException;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;

/**
 * Every public method follows the same pattern: get a connection, run the uncommitted steps,
 * commit only if no JTA transaction or ticket owns the work, roll back on any failure, and always
 * release the connection.
 */
public final class JDBCDatabaseConnectionUncached {

	private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

	/**
	 * Removes the permission as a supported permission for objects of type <objType> in the JDBC database.
	 */
	public boolean removeSupportedPermission(IObjectType objType, IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		String methodName = "removeSupportedPermission(IObjectType objectType, IAclPermission permission)";

		// A null argument is rejected before a connection is taken, so nothing needs to be
		// released on this path.
		if (objType == null || permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug(
				"removeSupportedPermission",
				"objectType " + objType.getName() + ", permission " + permission.getName());
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.removeSupportedPermission(IObjectType objectType, IAclPermission permission)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		// The predefined and in-use checks run before any delete, so a rejected request never
		// changes any rows.
		try {
			// Check whether this permission is predefined
			if (uncommittedIsPredefinedPermission(connection, permission.getName())) {
				throw new PredefinedPermissionException();
			}

			// Check whether the permission is a permission in use
			if (uncommittedIsUsedPermission(connection, permission.getName())) {
				throw new PermissionUsedException();
			}

			// check if object is already supported
			boolean result = false;

			// Deleting only when the pair is supported makes the result false for a permission
			// that was never supported for this type; the removal call still decides the returned
			// value.
			if (uncommittedIsSupportedPermission(connection, permission.getName(), objType.getName())) {
				result = uncommittedRemoveSupportedPermission(connection, permission.getName(), objType.getName());
			}

			// Commit only when this method owns the transaction: outside a JTA transaction and
			// without a ticket from getConnection. Otherwise the surrounding transaction decides
			// when the work becomes durable.
			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			return result;
		} catch (PredefinedPermissionException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				// A ticket means the connection belongs to a transaction managed by TxManager, so
				// the whole transaction is marked for rollback instead of rolling back the
				// connection directly.
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				// A failure while rolling back is only traced, so the exception that caused the
				// rollback is the one that reaches the caller.
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (PermissionUsedException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			// Runs on every path, commit or rollback, so the connection and ticket from
			// getConnection are always handed back.
			releaseConnection(connection, transactionTicket);
		}
	}


	/**
	 * Creates a new permission with name <name> in the JDBC database. Implements
	 * auto-rollback logic.
	 *
	 * @param name the name of the new permission
	 * @return the new permission object
	 * @exception PermissionExistsException if a <code>Permission</code> object with that <code>name</code> already
	 *   exists in the database.
	 */
	public IAclPermission createPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		String methodName = "createPermission(String name)";

		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug("createPermission", "name " + name);
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.createPermission(String name)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		try {
			// Check whether the permission to be created already exists, in this case throw
			// PermissionExistsException
			if (uncommittedCheckPermission(connection, name)) {
				throw new PermissionExistsException();
			}

			// Remove all permission group memberships targeting this permission
			uncommittedRemovePermissionMembers(connection, name);
			// Remove all supported permission relationships for this permission to make sure
			// that the supported permission relationship does not show up if it has been
			// defined before.
			uncommittedRemoveSupportedPermission(connection, name, "leaf");
			uncommittedRemoveSupportedPermission(connection, name, "node");

			// Store the permission in the database
			uncommittedAddPermission(connection, name, false);

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			// Create the new permission object
			IAclPermission permission = new JDBCPermission(this, name, false, new AclPermissionList());

			return permission;
		} catch (PermissionExistsException pe) { // Rollback exception
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			releaseConnection(connection, transactionTicket);
		}
	}

	/**
	 * Creates a new permission with name <name> in the JDBC database. Implements
	 * auto-rollback logic. Additionally, this permission is stored as a supported
	 * permission for the object type "leaf".
	 *
	 * @param name the name of the new permission
	 * @return the new permission object
	 * @exception PermissionExistsException if a <code>Permission</code> object with that <code>name</code> already
	 *   exists in the database.
	 */
	public IAclPermission createPermissionAndAddSupportedPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		String methodName = "createPermissionAndAddSupportedPermission";

		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT("createPermissionAndAddSupportedPermission", iae);
			throw iae;
		}

		// Unlike the other methods, this debug call is not guarded by trace.beDebug(), so the
		// message string is built on every call.
		logDebug("createPermissionAndAddSupportedPermission", "name " + name);

		boolean isJTATransaction = runningInJTATransaction();

		// The label passed here is the same one createPermission uses.
		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.createPermission(String name)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		// Rollback is deferred to the finally block and triggered through this flag, so both catch
		// branches share a single rollback path that runs before the connection is released.
		boolean rollbackNeeded = false;

		try {
			// Check whether the permission to be created already exists, in this case throw
			// PermissionExistsException
			if (uncommittedCheckPermission(connection, name)) {
				throw new PermissionExistsException();
			}

			// Remove all permission group memberships targeting this permission
			uncommittedRemovePermissionMembers(connection, name);
			// Remove all supported permission relationships for this permission to make sure
			// that the supported permission relationship does not show up if it has been
			// defined before.
			uncommittedRemoveSupportedPermission(connection, name, "leaf");
			uncommittedRemoveSupportedPermission(connection, name, "node");

			// Store the permission in the database
			uncommittedAddPermission(connection, name, false);

			// The supported relation is added after the permission row and in the same
			// transaction, so a failure here also rolls back the new permission.
			uncommittedAddSupportedPermission(connection, name, "leaf");

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			// Create the new permission object
			IAclPermission permission = new JDBCPermission(this, name, false, new AclPermissionList());

			return permission;
		} catch (PermissionExistsException pe) { // Rollback exception
			rollbackNeeded = true;
			trace.infoT("createPermissionAndAddSupportedPermission", pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			rollbackNeeded = true;

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT("createPermissionAndAddSupportedPermission", e);
			throw ape;
		} finally {
			// The flag is set only by the catch blocks. Exceptions not derived from Exception,
			// such as Errors, leave it false, so no rollback is attempted for them.
			if (rollbackNeeded) {
				try {
					if (!isJTATransaction && (transactionTicket == null)) {
						connection.rollback();
					}
					if (transactionTicket != null) {
						TxManager.setRollbackOnly();
					}
				} catch (Exception e1) {
					trace.infoT("createPermissionAndAddSupportedPermission", e1);
				}
			}
			releaseConnection(connection, transactionTicket);
		}
	}

	/**
	 * Removes the permission <permission> from the JDBC database.
	 *
	 * @return True if there was a relation which has been removed; False otherwise.
	 */
	public boolean removePermission(IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		String methodName = "removePermission(IAclPermission permission)";

		if (permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug("removePermission", "permission " + permission.getName());
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.removePermission(IAclPermission permission)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		try {
			// Check whether this permission is predefined
			if (uncommittedIsPredefinedPermission(connection, permission.getName())) {
				throw new PredefinedPermissionException();
			}

			// Check whether the permission is a permission in use
			if (uncommittedIsUsedPermission(connection, permission.getName())) {
				throw new PermissionUsedException();
			}

			// Remove this permission if it is a group (delete all permission group memberships where permission is group)
			uncommittedRemovePermissionMembers(connection, permission.getName());

			// Remove all supported permission relationships for this permission
			uncommittedRemoveSupportedPermission(connection, permission.getName(), "leaf");
			uncommittedRemoveSupportedPermission(connection, permission.getName(), "node");

			// Remove the permission from the permission table
			boolean rtn = uncommittedRemovePermission(connection, permission.getName());

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			return rtn;
		} catch (PredefinedPermissionException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (PermissionUsedException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any
			// exception which might be thrown in rollback because we have an exception to throw
			// which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			releaseConnection(connection, transactionTicket);
		}
	}

}
