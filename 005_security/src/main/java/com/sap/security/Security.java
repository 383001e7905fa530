package com.sap.security;

import com.sap.security.um.ILookup;
import com.sap.security.usermanagement.IAuthentication;
import com.sap.security.usermanagement.IConfigurable;
import com.sap.security.usermanagement.IUserAccountFactory;
import com.sap.security.usermanagement.IUserFactory;
import com.sap.security.util.LogUtil;
import com.sap.security.util.SAPBasis;
import com.sap.security.util.TaggedProperties;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>Provides static methods to retrieve a <code>IUserFactory</code>, <code>IUserAccountFactory</code>
 * or <code>IAuthentication</code> provider object. Additionally provides methods to initialize this class and to
 * register and unregister IUserAccountFactory, IUserFactory and IAuthentication providers.</p>
 * <p>The class-specific lookup key to register and retrieve a provider objects
 * can be an arbitrary name and is only required in circumstances where multiple provider instances 
 * are required.</p>
 */
public class Security {
	public static final String VERSION = 
		"$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/Security.java#1 $" + 
		" from $DateTime: 2007/10/02 13:27:09 $" + " ($Change: 23062 $)";
	
	/**
	 * Each registry maps a lookup key to a provider; the null key is the default one returned by
	 * the no-argument getters. All three maps are plain HashMaps, so every read and write goes
	 * through a method synchronized on the Security class.
	 */
	private static final Map USER_FACTORIES = new HashMap();
	private static final Map USER_ACCOUNT_FACTORIES = new HashMap();
	private static final Map AUTHENTICATIONS = new HashMap();
	
	private static final Location LOCATION = Location.getLocation(Security.class);
	private static final Category CATEGORY = Category.getCategory("/Security");
	private static final LogUtil LOG_UTIL = new LogUtil(LOCATION, CATEGORY);
	
	private Security() {
	}
	
	/**
	 * Returns a <code>IUserFactory</code> provider object (default).
	 *
	 * @return IUserFactory provider object.
	 */
	public static IUserFactory getUserFactory() {
		// Returns null when no provider was registered under the null key, either by
		// register(null, ...) or by an untagged entry in the configuration.
		return getUserFactory(null);
	}

	/**
	 * Returns a <code>IUserAccountFactory</code> provider object (default).
	 *
	 * @return IUserAccountFactory provider object.
	 */
	public static IUserAccountFactory getUserAccountFactory() {
		return getUserAccountFactory(null);
	}

	/**
	 * Returns a <code>IAuthentication</code> provider object (default).
	 *
	 * @return IAuthentication provider object.
	 */
	public static IAuthentication getAuthentication() {
		return getAuthentication(null);
	}

	/**
	 * Returns the <code>IUserFactory</code> provider object registered with the given
	 * name.
	 *
	 * @param name Name.
	 *
	 * @return <code>IUserFactory</code> provider object.
	 *
	 * @see Security#register(String, IUserFactory)
	 */
	public static synchronized IUserFactory getUserFactory(final String name) {
		// An unknown name yields null rather than an exception, so callers must check the result.
		return (IUserFactory)USER_FACTORIES.get(name);
	}
	
	/**
	 * Returns the <code>IUserAccountFactory</code> provider object registered with the given
	 * name.
	 *
	 * @param name Name.
	 *
	 * @return <code>IUserAccountFactory</code> provider object.
	 *
	 * @see Security#register(String, IUserAccountFactory)
	 */
	public static synchronized IUserAccountFactory getUserAccountFactory(final String name) {
		return (IUserAccountFactory)USER_ACCOUNT_FACTORIES.get(name);
	}

	/**
	 * Returns the <code>IAuthentication</code> provider object registered with the given
	 * name.
	 *
	 * @param name Name.
	 *
	 * @return <code>IAuthentication</code> provider object.
	 *
	 * @see Security#register(String, IAuthentication)
	 */
	public static synchronized IAuthentication getAuthentication(final String name) {
		return (IAuthentication)AUTHENTICATIONS.get(name);
	}

	/**
	 * Registers a <code>IUserFactory</code> provider object with the given lookup key.
	 * If the provider implements <code>com.sap.security.um.ILookup</code> the
	 * corresponding setKey method is called with the given name.
	 *
	 * @param name Name.
	 * @param userFactory <code>IUserFactory</code> provider object.
	 */
	public static void register(final String name, final IUserFactory userFactory) {
		register(name, userFactory, USER_FACTORIES);
	}
		
	/**
	 * Registers a <code>IUserAccountFactory</code> provider object with the given lookup key.
	 * If the provider implements <code>com.sap.security.um.ILookup</code> the
	 * corresponding setKey method is called with the given name.
	 *
	 * @param name Name.
	 * @param userAccountFactory <code>IUserAccountFactory</code> provider object.
	 */
	public static void register(final String name, final IUserAccountFactory userAccountFactory) {
		register(name, userAccountFactory, USER_ACCOUNT_FACTORIES);
	}
	
	/**
	 * Registers an <code>IAuthentication</code> provider object with the given lookup key.
	 * If the provider implements <code>com.sap.security.um.ILookup</code> the
	 * corresponding setKey method is called with the given name.
	 *
	 * @param name Name.
	 * @param authentication <code>IAuthentication</code> provider object.
	 */
	public static void register(final String name, final IAuthentication authentication) {
		register(name, authentication, AUTHENTICATIONS);
	}
	
	/**
	 * Registering under a key that is already in use replaces the earlier provider without notice.
	 * The same provider object may sit under several keys, and setKey then holds only the last
	 * name given.
	 */
	private static synchronized void register(final String name, final Object provider, final Map registry) {
		registry.put(name, provider);
		if (provider instanceof ILookup) {
			((ILookup)provider).setKey(name);
		}
	}
	
	/**
	 * Removes a previously registered <code>IUserFactory</code> provider object
	 * from the Security class.
	 *
	 * @param userFactory <code>IUserFactory</code> provider object.
	 *
	 * @return Boolean <code>true</code> if the <code>IUserFactory</code> provider could be removed,
	 * <code>false</code> if the provider object was not registered.
	 */	
	public static boolean unregister(final IUserFactory userFactory) {
		return unregister(userFactory, USER_FACTORIES);
	}

	/**
	 * Removes a previously registered <code>IUserAccountFactory</code> provider object
	 * from the Security class.
	 *
	 * @param userAccountFactory <code>IUserAccountFactory</code> provider object.
	 *
	 * @return Boolean <code>true</code> if the <code>IUserAccountFactory</code> provider could be removed,
	 * <code>false</code> if the provider object was not registered.
	 */	
	public static boolean unregister(final IUserAccountFactory userAccountFactory) {
		return unregister(userAccountFactory, USER_ACCOUNT_FACTORIES);
	}
	
	/**
	 * Removes a previously registered <code>IAuthentication</code> provider object
	 * from the Security class.
	 *
	 * @param authentication <code>IAuthentication</code> provider object.
	 *
	 * @return Boolean <code>true</code> if the <code>IAuthentication</code> provider could be removed,
	 * <code>false</code> if the provider object was not registered.
	 */	
	public static boolean unregister(final IAuthentication authentication) {
		return unregister(authentication, AUTHENTICATIONS);
	}
	
	/**
	 * Matching is by identity (==), not equals(), so an equal but distinct provider object is not
	 * removed. Every key that holds this instance is removed, and the result only says whether at
	 * least one was found.
	 */
	private static synchronized boolean unregister(final Object provider, final Map registry) {
		final String METHOD = "unregister(Object,Map)";
		LOCATION.entering(METHOD, new Object[] { provider, registry });
		final Set entrySet = registry.entrySet();
		final Iterator itEntrySet = entrySet.iterator();
		boolean found = false;
		while(itEntrySet.hasNext()) {
			final Map.Entry entry = (Map.Entry)itEntrySet.next();
			if (entry.getValue() == provider) {
				found = true;
				// Entries are removed through the iterator, because removing them from the map
				// during iteration would throw ConcurrentModificationException.
				itEntrySet.remove();
				LOCATION.debugT(CATEGORY, METHOD, String.valueOf(provider) + " unregistered successfully" +
						" (key=" + entry.getKey() + ")");
			}					
		}
		if (found == false) {
			LOCATION.debugT(CATEGORY, METHOD, String.valueOf(provider) + " is not registered in the Security class. " +
					"No instances have been unregistered.");
		}
		LOCATION.exiting();
		return found;
	}
	
	/**
	 * Unregisters all <code>IUserAccountFactory</code>, <code>IUserFactory</code> and <code>IAuthentication</code>
	 * provider objects.
	 */
	public static synchronized void unregisterAll() {
		final String METHOD = "unregisterAll()";
		LOCATION.entering(CATEGORY, METHOD);
		USER_FACTORIES.clear();
		USER_ACCOUNT_FACTORIES.clear();
		AUTHENTICATIONS.clear();
		LOCATION.exiting();
	}
	
	/**
	 * Class objects are resolved lazily on the first init call and cached in these fields; after
	 * that they are reused without another lookup.
	 */
	static Class userFactoryClass;
	static Class userAccountFactoryClass;
	static Class authenticationClass;

	/**
	 * Initializes the Security class with the provider objects described by the configuration.
	 *
	 * @param config Configuration of the Security class.
	 * @param instanceID Cluster element whose instance-specific settings replace the global ones, or <code>null</code>.
	 *
	 * @exception Exception <code>Security#init</code> failed
	 */	
	public static synchronized void init(final Properties config, final String instanceID) throws Exception {
		final String METHOD = "init(Properties,String)";
		LOCATION.entering(CATEGORY, METHOD, new Object[] { config, instanceID });
		try {
			// When instanceID is given, the caller's Properties is changed in place: entries
			// tagged for that cluster element overwrite the global ones. The tagged view is then
			// rebuilt so the lookups below see the merged values.
			TaggedProperties tpConfig = new TaggedProperties(config);
			if (instanceID != null) {
				config.putAll(tpConfig.getProperties("clusterelement", instanceID));
				tpConfig = new TaggedProperties(config);
				final StringWriter swProps = new StringWriter();
				config.list(new PrintWriter(swProps));
				LOCATION.debugT(CATEGORY, METHOD, "Replaced global with instance-specific data:\n" + swProps.toString());
			}
			// All three kinds are built before any registry is touched. A failure in one kind
			// therefore leaves every registry unchanged, although providers created before the
			// failure have already been initialized.
			final Map mUserFactories = getComponents("userfactory", 
					userFactoryClass == null ? 
							(userFactoryClass = class$("com.sap.security.usermanagement.IUserFactory")) : userFactoryClass,
					tpConfig);
			final Map mUserAccountFactories = getComponents("useraccountfactory",
					userAccountFactoryClass == null ? 
							(userAccountFactoryClass = class$("com.sap.security.usermanagement.IUserAccountFactory")) : userAccountFactoryClass,
					tpConfig);
			final Map mAuthentications = getComponents("authentication", 
					authenticationClass == null ? 
							(authenticationClass = class$("com.sap.security.usermanagement.IAuthentication")) : authenticationClass,
					tpConfig);
			// putAll adds to the existing registrations and overwrites equal keys, so calling init
			// again without unregisterAll keeps any providers whose keys the new configuration
			// does not list.
			USER_FACTORIES.putAll(mUserFactories);
			USER_ACCOUNT_FACTORIES.putAll(mUserAccountFactories);
			AUTHENTICATIONS.putAll(mAuthentications);
			LOCATION.exiting();
		} catch (Exception e) {
			final StringWriter swStrace = new StringWriter();
			e.printStackTrace(new PrintWriter(swStrace));
			LOCATION.errorT(CATEGORY, METHOD, swStrace.toString());
			throw e;
		}
	}
	
	/**
	 * Builds a map from each tag found under the prefix to a new instance of the class it names.
	 * The instance is checked against clInterface, given its properties if it is IConfigurable,
	 * and given its key if it is ILookup.
	 */
	private static Map getComponents(final String tag, final Class clInterface, final TaggedProperties tpConfig) throws Exception {
		final String METHOD = "getComponents(String,Class,TaggedProperties)";
		LOCATION.entering(CATEGORY, METHOD, new Object[] { tag, clInterface, tpConfig });
		String[] tags = tpConfig.getTags(tag);
		TaggedProperties tpConfigWork = tpConfig;
		/* if 
		 * - no tagged user and user-account factory properties provided and
		 * - running on R/3
		 * set default com.sap.security.um.r3.R3UserFactory
		 */
		if ((tags.length == 0) 
				&& 
				("userfactory".equals(tag) || "useraccountfactory".equals(tag)) 
				&&
				SAPBasis.getSAPBasis() != null) {
			// The fallback configuration has one untagged entry, "<tag>.class", so the resulting
			// provider is registered under the default key. The same class is used for both
			// factory kinds.
			final Properties properties = new Properties();
			properties.setProperty(tag + ".class", "com.sap.security.um.r3.R3UserFactory");
			tpConfigWork = new TaggedProperties(properties);
			tags = tpConfigWork.getTags(tag);
		}
		final Map m = new HashMap();
		for (int idxTag = 0; idxTag < tags.length; idxTag++) {
			final Properties properties = tpConfigWork.getProperties(tag, tags[idxTag]);
			final String className = properties.getProperty("class");
			if (className == null) {
				// The message names the tag in brackets only when it is not null, e.g.
				// "userfactory[x]" or plain "userfactory".
				throw new Exception("No provider class specified for " + tag + (tags[idxTag] 
				                 == null ? "" : "[" + tags[idxTag] + "]"));
			}
			// The class needs a public no-argument constructor; a missing class or constructor
			// fails the whole init.
			final Object impl = Class.forName(className).newInstance();
			if (clInterface.isInstance(impl) == false) {
				throw new Exception(impl.getClass().getName() + " does not implement " + clInterface.getName());
			}
			// initialize runs before the interface check result is used elsewhere and before
			// setKey, so a provider does not yet know its lookup key while it is configuring
			// itself.
			if (impl instanceof IConfigurable) {
				((IConfigurable)impl).initialize(properties);
				LOCATION.infoT(CATEGORY, METHOD, clInterface.getName() + " [" + tags[idxTag] + "] initialized successfully");
			}
			if (impl instanceof ILookup) {
				((ILookup)impl).setKey(tags[idxTag]);
				LOCATION.infoT(CATEGORY, METHOD, "Lookup key of " + clInterface.getName() + " [" + tags[idxTag] + "] "
						+ " set to " + tags[idxTag]);					
			}
			m.put(tags[idxTag], impl);
		}
		LOCATION.exiting();
		return m;
	}

    /**
     * Turns a missing class into NoClassDefFoundError, an Error rather than an Exception. It
     * therefore passes the catch in init without being logged there.
     */
    static Class class$(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	
}
