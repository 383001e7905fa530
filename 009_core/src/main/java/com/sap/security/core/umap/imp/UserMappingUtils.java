package com.sap.security.core.umap.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.SecurityAudit;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class which contains several helper methods related to both the user
 * mapping framework and the data containers storing user mapping information.
 * 
 */
public class UserMappingUtils {

	/**
	 * Shared by getMappingAttributeName and splitMappingAttributeName, which must agree on it.
	 */
	public static final char MAPPING_ATTRIBUTE_SEPARATOR = ':';

	private static final Location _loc = Location
			.getLocation(UserMappingUtils.class);

	/**
	 * Returns the first registered system landscape, or <tt>null</tt> if no
	 * system landscape is registered.
	 */
	public static ISystemLandscapeWrapper getDefaultSystemLandscape() {

		String method = "getDefaultSystemLandscape()";

		ISystemLandscapeWrapper defaultLandscape;

		ArrayList landscapes = UMFactory.getSystemLandscapeWrappers();

		if (landscapes.size() < 1) {

			_loc.debugT(method,
					"Currently there is no registered system landscape at all.");

			defaultLandscape = null;
		} else {

			// The "default" landscape is simply the first one in the registered list. Registration
			// order therefore decides which one is used.
			defaultLandscape = (ISystemLandscapeWrapper) landscapes.get(0);

			if (_loc.beDebug()) {

				_loc.debugT(method, "The current default system landscape is an "
						+ "instance of class \"{0}\".",
						new Object[] { defaultLandscape.getClass().getName() });
			}
		}

		return defaultLandscape;
	}

	/**
	 * Checks if an ABAP master system name is configured in the UME properties,
	 * regardless of whether the master system can be retrieved from the system
	 * landscape.
	 * 
	 * @return <tt>true</tt> if a non-empty master system name is configured.
	 *         <tt>false</tt> if no name or an empty name is configured.
	 */
	public static boolean isMasterSystemConfigured() {

		String method = "isMasterSystemConfigured(";

		String masterSystemName = getMasterSystemName();

		if (masterSystemName == null || masterSystemName.length() == 0) {

			_loc
					.debugT(method,
							"Currently there is no ABAP master system configured.");

			return (false);
		} else {

			if (_loc.beDebug()) {

				_loc.debugT(method, "The current ABAP master system is configured "
						+ "as \"{0}\".", new Object[] { masterSystemName });
			}

			return (true);
		}
	}

	/**
	 * Retrieves the reference system object from the default system landscape.
	 * The system is looked up using the name of the currently configured master
	 * system as alias.
	 * 
	 * @return The system object from the system landscape responsible for the
	 *         master system.
	 * 
	 * @throws UMException
	 *           If no master system is configured, no system landscape is
	 *           available or the landscape cannot provide the system object.
	 */
	public static ISystemLandscapeObject getMasterSystem() throws UMException {

		String method = "getMasterSystem()";

		String masterSystemName = getMasterSystemName();

		if (masterSystemName == null || masterSystemName.length() == 0) {

			_loc
					.errorT(
							method,
							"Cannot provide the current ABAP master system because no "
									+ "master system is configured.");

			throw (new UMException("No ABAP master system configured."));
		} else {

			String systemAlias = masterSystemName;

			ISystemLandscapeWrapper landscape = getDefaultSystemLandscape();

			if (landscape == null) {

				_loc
						.errorT(
								method,
								"Cannot provide the current ABAP master system because the "
										+ "responsible system landscape is currently not available.");

				throw (new UMException("The system landscape responsible for the "
						+ "ABAP master system is not available."));
			} else {

				ISystemLandscapeObject systemObject = null;
				ExceptionInImplementationException exception = null;

				try {
					systemObject = landscape.getSystemByAlias(systemAlias);
				} catch (ExceptionInImplementationException e) {
					exception = e;
				}

				if (systemObject == null) {

					_loc
							.errorT(
									method,
									"Cannot provide the current ABAP master system because the "
											+ "responsible system landscape could not provide the system "
											+ "object.");

					// exception stays null when the landscape returned null without throwing. The
					// UMException then has no cause.
					throw (new UMException(exception, "The ABAP master system cannot be "
							+ "retrieved."));
				}

				return systemObject;
			}
		}
	}

	/**
	 * Checks if the given system object is that of the currently configured ABAP
	 * master. The master system is determined based on the master system name
	 * currently configured in UME dynamic properties.
	 * 
	 * @param systemObject
	 *          The system object to check.
	 * 
	 * @return <tt>true</tt> if the system object names the currently configured
	 *         reference system. <tt>false</tt> otherwise.
	 */
	public static boolean isMasterSystem(ISystemLandscapeObject systemObject) {

		String method = "isMasterSystem(ISystemLandscapeObject)";

		String masterSystemName = getMasterSystemName();

		if (masterSystemName == null || masterSystemName.equals("")) {

			if (_loc.beDebug()) {

				_loc.debugT(method, "System {0} cannot be the ABAP master system "
						+ "because currently there is no master system configured.",
						new Object[] { systemObject });
			}

			return (false);
		} else {

			String systemAliasFromConfig = masterSystemName;
			String systemAliasFromSystem = systemObject.getAlias();

			// The alias match is the fast path. Only when the aliases differ is the landscape
			// consulted, and then the unique keys are compared. When a master name is configured,
			// systemObject must be non-null.
			if (systemAliasFromConfig.equals(systemAliasFromSystem)) {

				if (_loc.beDebug()) {

					_loc.debugT(method, "System {0} is considered as the current ABAP "
							+ "master system because the system alias matches the one of the "
							+ "configured master system.", new Object[] { systemObject });
				}

				return (true);
			} else {

				ISystemLandscapeObject masterSystemObject;
				/*
				 * The aliases differ, so compare the given object with the master
				 * system object provided by the default landscape.
				 */

				try {
					masterSystemObject = getMasterSystem();
				} catch (UMException e) {

					_loc.traceThrowableT(Severity.ERROR, method, "Cannot check whether "
							+ "system {0} is the current ABAP master system because the "
							+ "master system could not be retrieved. Treating the system as "
							+ "non-master system.", e);

					// A failed lookup is reported as "not master" rather than propagated, so
					// callers never see the exception.
					return (false);
				}

				return (compareSystems(systemObject, masterSystemObject));
			}
		}
	}

	/**
	 * Compares two system objects, which may come from different system
	 * landscapes, for equality. The identity of each system is defined by its
	 * unique key.
	 * 
	 * @param system1
	 *          The first system to compare.
	 * @param system2
	 *          The second system to compare.
	 * @return <tt>true</tt> if the two system objects have the same unique key
	 * 
	 */
	public static boolean compareSystems(ISystemLandscapeObject system1,
			ISystemLandscapeObject system2) {

		String method = "compareSystems(ISystemLandscapeObject, "
				+ "ISystemLandscapeObject)";

		if (system1 == null || system2 == null) {

			_loc
					.debugT(
							method,
							"At least one of the systems is null. Assuming they are "
									+ "different.");

			return (false);
		} else {

			String uniqueKey1 = system1.getUniqueKey();
			String uniqueKey2 = system2.getUniqueKey();

			// Systems whose unique key is null never compare equal, even when both arguments are
			// the same object.
			if (uniqueKey1 == null || uniqueKey2 == null) {

				_loc.debugT(method, "At least one of the systems' unique keys is "
						+ "null. Assuming the systems are different.");

				return (false);
			} else {

				boolean isSameSystem = uniqueKey1.equals(uniqueKey2);

				if (_loc.beDebug()) {

					_loc
							.debugT(
									method,
									"Based on the system's unique keys which {0}, the system objects "
											+ "are treated as being {1}:\nUnique  keys: \"{2}\" vs. \"{3}\"",
									new Object[] { isSameSystem ? "are equal" : "differ",
											isSameSystem ? "equal" : "different", uniqueKey1,
											uniqueKey2 });
				}

				return (isSameSystem);
			}
		}
	}

	/**
	 * Retrieves a system object from the default system landscape.
	 * 
	 * @param alias
	 *          The alias of the system to retrieve.
	 * 
	 * @return The system object, or <tt>null</tt> if the alias is empty.
	 * 
	 * @throws UMException
	 *           If the system could not be retrieved for the given system alias.
	 */
	public static ISystemLandscapeObject getSystemFromDefaultLandscape(
			String alias) throws UMException {

		String method = "getSystemFromDefaultLandscape(String)";

		if (alias == null || alias.length() == 0) {

			if (_loc.beInfo()) {

				_loc.infoT(method, "Cannot get system by alias when the alias is "
						+ "empty.");
			}
			return (null);
		} else {

			ISystemLandscapeWrapper defaultLandscape;

			defaultLandscape = getDefaultSystemLandscape();

			if (defaultLandscape == null) {

				_loc.errorT(method, "No system landscape has been registered in UME. "
						+ "Cannot resolve the system object for system alias \"{0}\" "
						+ "in the default system landscape.", new Object[] { alias });

				throw (new UMException(
						"No system landscape available to retrieve the system from."));
			} else {

				ISystemLandscapeObject systemObject = null;
				ExceptionInImplementationException exception = null;

				try {
					systemObject = defaultLandscape.getSystemByAlias(alias);
				} catch (ExceptionInImplementationException e) {

					_loc.traceThrowableT(Severity.ERROR, method, e);
					exception = e;
				}

				if (systemObject == null) {

					_loc.errorT(method, "Could not retrieve system for alias \"{0}\" "
							+ "from default system landscape \"{1}\".", new Object[] { alias,
							defaultLandscape.getClass().getName() });

					throw (new UMException(exception, "Cannot find system."));
				}

				return (systemObject);
			}
		}
	}

	/**
	 * Returns the name of a user mapping attribute based on the specification of
	 * the given system. A user mapping attribute name is a concatenation of the
	 * storage key prefix of the user store and the unique key of the system that
	 * owns the mapping, joined by the separator constant defined in this class.
	 * 
	 * @param system
	 *          The system for which the mapping information needs to be stored.
	 * @return The unique name of the user mapping attribute for this system.
	 * @see #getMappingAttributeName(String, String)
	 */
	public static String getMappingAttributeName(ISystemLandscapeObject system) {

		if (system == null) {

			return (null);
		} else {

			return (getMappingAttributeName(system.getStorageKeyPrefix(), system
					.getUniqueKey()));
		}
	}

	/**
	 * Returns the name of a user mapping attribute. A mapping attribute name is a
	 * concatenation of the storage key prefix of the user store and the unique
	 * key of the system that owns the mapping, joined by the separator constant
	 * defined in this class.
	 * 
	 * @param storageKey
	 *          The storage key of the user store this system resides on.
	 * @param uniqueKey
	 *          The unique identifier of the system which can be determined by
	 *          invoking <tt>getUniqueKey()</tt> on its system object
	 *          representation.
	 * 
	 * @see ISystemLandscapeObject#getStorageKeyPrefix()
	 * @see #getMappingAttributeName(ISystemLandscapeObject)
	 */
	public static String getMappingAttributeName(String storageKey,
			String uniqueKey) {

		// For example, "PFX" and "SYS1" give "PFX:SYS1". A null argument is appended as the text
		// "null". The pair only splits back correctly if storageKey contains no ':'.
		return (new StringBuffer().append(storageKey)
				.append(MAPPING_ATTRIBUTE_SEPARATOR).append(uniqueKey).toString());
	}

	/**
	 * Retrieves the storage key of the Java landscape and the unique key of the
	 * system associated with an attribute name.
	 * 
	 * @param mappingAttributeName
	 *          Name of the attribute containing the encrypted user mapping data
	 *          for a non-reference system.
	 * 
	 * @return An array containing the storage key of the Java landscape as first
	 *         element (index 0) and the unique key of the system as second element
	 *         (index 1).
	 * 
	 * @throws UMRuntimeException
	 *           If the attribute name is invalid.
	 */
	public static String[] splitMappingAttributeName(String mappingAttributeName)
			throws UMRuntimeException {

		// Splits at the first ':', so the prefix never contains one. For example, "PFX:SYS1" gives
		// {"PFX", "SYS1"}. A null name throws NullPointerException.
		int separatorIndex = mappingAttributeName.indexOf(MAPPING_ATTRIBUTE_SEPARATOR);

		if (separatorIndex < 0) {

			throw (new UMRuntimeException("Invalid user mapping attribute name: "
					+ mappingAttributeName));
		} else {

			String landscapeStorageKeyPrefix;
			String systemUniqueKey;

			landscapeStorageKeyPrefix = mappingAttributeName.substring(0,
					separatorIndex);

			// Any ';' after the separator makes the name invalid.
			if (mappingAttributeName.indexOf(';',
					separatorIndex) > -1) {

				throw (new UMRuntimeException("Invalid user mapping attribute name: "
						+ mappingAttributeName));
			}

			systemUniqueKey = mappingAttributeName
					.substring(separatorIndex + 1);

			return (new String[] { landscapeStorageKeyPrefix, systemUniqueKey });
		}
	}

	/**
	 * Retrieves the attribute name of the user data store this system needs to
	 * be mapped to. The attribute is taken from the system object, or from the
	 * UME configuration if the system does not define one.
	 * 
	 * @param system
	 *          The system this mapping attribute is for.
	 * 
	 * @return The name of the user attribute which needs to contain X.509
	 *         identifier unless the name is <tt>null</tt> which means no X.509
	 *         mapping is possible at all.
	 */
	public static String getUserAttributeContainingX509Mapping(
			ISystemLandscapeObject system) {

		if (system == null) {

			return (null);
		} else {

			Object attributeObject;
			String attributeName;

			attributeObject = system
					.getAttribute("X509MappingAttribute");

			// A non-String or empty system attribute falls back to the configured attribute name.
			// An empty configured value is then turned into null, meaning no X.509 mapping.
			if (attributeObject instanceof String
					&& !"".equals(attributeObject)) {

				attributeName = (String) attributeObject;
			} else {

				attributeName = InternalUMFactory.getConfiguration()
						.getStringDynamic("ume.usermapping.x509_mapping.attribute");
			}

			if ("".equals(attributeName)) {

				attributeName = null;
			}

			return attributeName;
		}
	}

	/**
	 * Checks if the storage method for user mapping data that applies on the given
	 * system object is configured to be attribute based and the system names the
	 * currently configured ABAP master system.
	 * 
	 * @param system
	 *          A system object representing any ABAP system.
	 * 
	 * @return <tt>true</tt> if plain attribute mapping is active and
	 *         <tt>system</tt> names the master system. <tt>false</tt> if either
	 *         <tt>system</tt> does not name the master system or plain attribute
	 *         mapping is deactivated.
	 * 
	 * @see #isMasterSystem(ISystemLandscapeObject)
	 * @see #usePlainAttrForReferenceSystemMapping()
	 */
	public static boolean usesPlainAttributeMapping(
			ISystemLandscapeObject system) {

		if (system == null) {

			return (false);
		} else {

			// The configuration check comes first, so the landscape lookup inside isMasterSystem
			// runs only when the mapping type is "attribute".
			return (usePlainAttrForReferenceSystemMapping()
					&& isMasterSystem(system));
		}
	}

	static String getMasterSystemName() {

		// Read from the configuration on every call. Null and empty both mean no master system;
		// callers check for both.
		return InternalUMFactory.getConfiguration().getStringDynamic(
				"ume.r3.mastersystem");
	}

	/**
	 * Retrieves the ABAP UID handling mode for the master system from the
	 * configuration.
	 * 
	 * @return The configured mode, 1 if not configured.
	 * 
	 */
	public static int getR3UidMode() {

		// Defaults to 1 when not configured.
		return InternalUMFactory.getConfiguration().getIntDynamic(
				"ume.r3.mastersystem.uid.mode", 1);
	}

	public static boolean usePlainAttrForReferenceSystemMapping() {

		// Only the exact, case-sensitive value "attribute" enables it. A missing or any other
		// value gives false.
		return "attribute".equals(InternalUMFactory.getConfiguration()
				.getStringDynamic("ume.usermapping.refsys.mapping.type"));
	}

	public static boolean isPasswordProtectionForAdminsEnabled() {

		// Defaults to true when the property is not set.
		return InternalUMFactory.getConfiguration().getBooleanDynamic(
				"ume.usermapping.admin.pwdprotection", true);
	}
	
	/**
	 * Builds a string for adding principal descriptions in log entries. This
	 * avoids chaining Object#toString() calls.
	 * 
	 * @param principal
	 *          The principal to print.
	 * 
	 * @return The principal's display name and unique ID.
	 */
	public final static String getLoggingStringForPrincipal(IPrincipal principal) {

		if (principal == null) {

			// Null is rendered as the quoted text "(null)", so log messages keep a consistent
			// shape.
			return ("\"(null)\"");
		} else {

			return (MessageFormat.format("\"{0}\" (unique ID: \"{1}\")", principal
					.getDisplayName(), principal.getUniqueID()));
		}
	}

	/**
	 * Builds a string for adding system object descriptions in log entries. This
	 * avoids chaining Object#toString() calls.
	 * 
	 * @param system
	 *          The system to print.
	 * 
	 * @return The system's alias in quotes.
	 */
	public final static String getLoggingStringForSystem(
			ISystemLandscapeObject system) {

		if (system == null) {

			return ("\"(null)\"");
		} else {

			return (MessageFormat.format("\"{0}\"", system.getAlias()));
		}
	}

	public static void writeSecurityAuditEvent(String eventType,
			UserMappingDataImp userMappingData) {

		// The audit map is built only when this event type is logged.
		if (SecurityAudit.isLogged(eventType)) {

			String remoteUserID;
			Map auditData;
			ISystemLandscapeObject system;

			String systemType;

			auditData = new HashMap(4);

			// The map keys "system", "remote user ID", "systemtype" and "uses strong encryption"
			// are the field names written to the audit log.
			auditData.put("system", userMappingData.getSystemNameForAudit());

			Map logonData = userMappingData.getRawMappingData();

			remoteUserID = null;

			if (logonData != null) {

				remoteUserID = (String) logonData.get("user");
			}

			if (remoteUserID == null) {

				// A missing remote user or system type is logged as "(none)" rather than omitted.
				remoteUserID = "(none)";
			}

			auditData.put("remote user ID", remoteUserID);

			system = userMappingData.getSystem();

			systemType = null;

			if (system != null) {

				systemType = system
						.getAttribute("SystemType");
			}

			if (systemType == null) {

				systemType = "(none)";
			}

			auditData.put("systemtype", systemType);
			auditData.put("uses strong encryption", new Boolean(userMappingData
					.usesStrongEncryption()).toString());

			// The mapping data must have a principal; a null one throws NullPointerException here.
			SecurityAudit.log(eventType, userMappingData.getPrincipal()
					.getUniqueID(), auditData);
		}
	}

	public static String getPrivatePrincipalTypeIdentifier(String type) {
		// Maps the four known principal interface names to four-letter codes. Any other name is
		// returned unchanged, and a null type throws NullPointerException.
		if (type.equals("IUser")) {
			return "USER";
		} else if (type.equals("IUserAccount")) {
			return "UACC";
		} else if (type.equals("IGroup")) {
			return "GRUP";
		} else if (type.equals("IRole")) {
			return "ROLE";
		} else {
			return type;
		}

	}
}
