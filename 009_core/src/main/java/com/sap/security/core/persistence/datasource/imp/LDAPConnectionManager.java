package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * The connections of an LDAP data source: one connection pool per principal type, each rooted
 * at the type's base path ("ume.ldap.access.base_path.&lt;type&gt;"; accounts use the user path
 * when "ume.ldap.access.user_as_account" is on), since the data source names entries relative
 * to that path. Type "*" gets connections rooted at the directory root.
 * <p>
 * The server is given by "ume.ldap.access.server_name" (several names separated by blanks are
 * tried in turn) and "ume.ldap.access.server_port"; the service user by "ume.ldap.access.user"
 * and "ume.ldap.access.password"; "ume.ldap.access.ssl" switches to LDAPS. Values of the data
 * source configuration take precedence over the UME properties.
 */
public class LDAPConnectionManager {

    public static final String VERSIONSTRING = "LDAPConnectionManager";

    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /** Time to open a connection, milliseconds. */
    private static final String CONNECT_TIMEOUT = "ume.ldap.connection_pool.connect_timeout";
    private static final String RETRIAL = "ume.ldap.connection_pool.retrial";
    private static final String RELEASE_INTERVAL = "ume.ldap.connection_pool.automatic_release_interval";
    private static final String RELEASE_CHECK_INTERVAL = "ume.ldap.connection_pool.release_check_interval";

    private LDAPDataSourceConnectionPool mPool;
    private String mProviderURL;
    private DSConfigurationModel mConf;
    private int mTimeout;
    /** base path -> LDAPDataSourceConnectionPool rooted there */
    private final Hashtable mTypePools = new Hashtable();
    private Hashtable mEnvironment;

    public LDAPConnectionManager() {
    }

    /**
     * Reads the server settings of the data source and opens the connection pool.
     */
    public void initialize(DSConfigurationModel dsConf) throws PersistenceException {
        // Any value other than "true", in any case, means plain LDAP.
        boolean ssl = "true".equalsIgnoreCase(value(dsConf, "ume.ldap.access.ssl", "false"));
        String hosts = value(dsConf, "ume.ldap.access.server_name", null);
        // A missing or blank server name fails here, before any pool is opened.
        if (hosts == null || hosts.trim().length() == 0) {
            throw new PersistenceException("No LDAP server configured (ume.ldap.access.server_name)");
        }
        // The default port follows the SSL switch. It is appended only to hosts that carry no port
        // of their own.
        String port = value(dsConf, "ume.ldap.access.server_port", ssl ? "636" : "389");
        StringBuffer url = new StringBuffer();
        for (StringTokenizer st = new StringTokenizer(hosts); st.hasMoreTokens();) {
            String host = st.nextToken();
            if (url.length() > 0) {
                url.append(' ');
            }
            url.append(ssl ? "ldaps://" : "ldap://").append(host);
            if (host.indexOf(':') < 0) {
                url.append(':').append(port.trim());
            }
        }
        mProviderURL = url.toString();

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, value(dsConf, "ume.ldap.access.context_factory", "com.sun.jndi.ldap.LdapCtxFactory"));
        env.put(Context.PROVIDER_URL, mProviderURL);
        env.put(Context.SECURITY_AUTHENTICATION, value(dsConf, "ume.ldap.access.authentication", "simple"));
        String user = value(dsConf, "ume.ldap.access.user", null);
        if (user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
            // The password is read with getPassword rather than value(), so it comes from the UME
            // password store when the data source does not set it.
            String password = dsConf.getPrivateAttribute("ume.ldap.access.password");
            if (password == null && UMFactory.getProperties() != null) {
                password = UMFactory.getProperties().getPassword("ume.ldap.access.password");
            }
            // Without a password only the principal is set, not credentials.
            if (password != null) {
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
        }
        if (ssl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        // JNDI returns these attributes as byte arrays instead of strings.
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        // The same table object is stored before the timeout is added below, so pools created
        // later by pool() inherit the timeout too.
        mEnvironment = env;
        mConf = dsConf;

        // Zero, negative or unparsable values add no timeout key, so JNDI's default applies.
        int timeout = number(dsConf, CONNECT_TIMEOUT, 0);
        if (timeout > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout));
        }
        mTimeout = timeout;
        try {
            mPool = new LDAPDataSourceConnectionPool(dsConf, dsConf.getDataSourceID(), timeout, env,
                    number(dsConf, RETRIAL, 1), number(dsConf, RELEASE_INTERVAL, 0), number(dsConf, RELEASE_CHECK_INTERVAL, 0));
        } catch (LDAPDataSourceConnectionPool.InitializationException e) {
            throw new PersistenceException(e, "Cannot open the LDAP connection pool of " + dsConf.getDataSourceID());
        }
        if (trace.beInfo()) {
            trace.infoT("initialize", "LDAP connection pool for " + mProviderURL + " opened");
        }
    }

    /**
     * Lookup order is the private attribute of the data source, then the UME property, then dflt.
     */
    private static String value(DSConfigurationModel dsConf, String name, String dflt) {
        String v = dsConf.getPrivateAttribute(name);
        if (v == null) {
            IUMParameters props = UMFactory.getProperties();
            v = props == null ? null : (dflt == null ? props.get(name) : props.get(name, dflt));
        }
        return v == null ? dflt : v;
    }

    /**
     * Missing or non-integer values give dflt. " 30 " gives 30, "30s" gives dflt.
     */
    private static int number(DSConfigurationModel dsConf, String name, int dflt) {
        String v = value(dsConf, name, null);
        if (v == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * A connection for work on principals of the type.
     * @param description what the connection is used for (for the pool's status)
     * @param principalType the principal type
     * @param retrial the number of the attempt, 0 for the first
     */
    public InitialDirContext getConnection(String description, String principalType, int retrial) throws PersistenceException {
        // retrial changes only the description, where 0 is shown as "attempt 1".
        return pool(principalType).getConnection(description + " (" + principalType + ", attempt " + (retrial + 1) + ")");
    }

    /** The base path the connections for principals of the type are rooted at ("" for the root). */
    private String basePath(String principalType) {
        // Null and "*" use the root pool opened by initialize.
        if (principalType == null || "*".equals(principalType)) {
            return "";
        }
        String type = principalType;
        // Accounts use the user path unless user_as_account is set to something other than "true".
        if ("UACC".equalsIgnoreCase(type) && "true".equalsIgnoreCase(value(mConf, "ume.ldap.access.user_as_account", "true"))) {
            type = "USER";
        }
        // For example, type "USER" reads "ume.ldap.access.base_path.user". An unset path resolves
        // to "", which selects the root pool.
        return value(mConf, "ume.ldap.access.base_path." + type.toLowerCase(), "").trim();
    }

    /**
     * Synchronized so that concurrent first requests for a path create a single pool. Pools are
     * keyed by path, so types with the same base path share the pool named after the first type
     * that asked.
     */
    private synchronized LDAPDataSourceConnectionPool pool(String principalType) throws PersistenceException {
        String path = basePath(principalType);
        if (path.length() == 0) {
            return mPool;
        }
        LDAPDataSourceConnectionPool pool = (LDAPDataSourceConnectionPool) mTypePools.get(path);
        if (pool == null) {
            // A copy, so the per-path URL does not change the root environment.
            Hashtable env = (Hashtable) mEnvironment.clone();
            env.put(Context.PROVIDER_URL, url(path));
            try {
                pool = new LDAPDataSourceConnectionPool(mConf, mConf.getDataSourceID() + "_" + principalType, mTimeout, env,
                        number(mConf, RETRIAL, 1), number(mConf, RELEASE_INTERVAL, 0), number(mConf, RELEASE_CHECK_INTERVAL, 0));
            } catch (LDAPDataSourceConnectionPool.InitializationException e) {
                throw new PersistenceException(e, "Cannot open the LDAP connection pool of " + mConf.getDataSourceID() + " for " + principalType);
            }
            // A pool is cached only after it is created successfully; a failed creation is tried
            // again on the next call.
            mTypePools.put(path, pool);
        }
        return pool;
    }

    /** The provider URL(s) with the base path appended to each (URL-encoded). */
    private String url(String path) {
        // The path's UTF-8 bytes are percent-encoded with lowercase hex, except letters, digits
        // and "=,-_.". For example, "ou=A B" gives "ou=A%20B".
        StringBuffer encoded = new StringBuffer();
        byte[] bytes = path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps bytes above 0x7f positive, so every escape has exactly two hex digits.
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "=,-_.".indexOf(c) >= 0) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            }
        }
        StringBuffer url = new StringBuffer();
        for (StringTokenizer st = new StringTokenizer(mProviderURL); st.hasMoreTokens();) {
            if (url.length() > 0) {
                url.append(' ');
            }
            url.append(st.nextToken()).append('/').append(encoded);
        }
        return url.toString();
    }

    /** Gives a connection back to the pool. */
    public void releaseConnection(String principalType, InitialDirContext ctx) throws PersistenceException {
        releaseConnection(principalType, ctx, false);
    }

    /**
     * Gives a connection back to the pool; with destroy it is closed, e.g. after a communication
     * error.
     */
    public void releaseConnection(String principalType, InitialDirContext ctx, boolean destroy) throws PersistenceException {
        if (ctx != null) {
            // The pool is chosen through the type's base path, so the type must resolve to the
            // same path as at getConnection. This call can create the pool if it does not exist
            // yet.
            pool(principalType).releaseConnection(ctx, destroy);
        }
    }

    /** The URL(s) of the directory server used for principals of the type. */
    public String getActiveURL(String principalType) {
        String path = basePath(principalType);
        // Resolves like pool(), so it gives the URL that the type's connections use.
        return path.length() == 0 ? mProviderURL : url(path);
    }

    /** The name parser of the directory. */
    public NameParser getParser() throws PersistenceException {
        // The parser comes from a root connection, which is released whether or not getting the
        // parser succeeds.
        InitialDirContext ctx = getConnection("getParser", "*", 0);
        try {
            return ctx.getNameParser("");
        } catch (NamingException e) {
            throw new PersistenceException(e, "Cannot get the LDAP name parser");
        } finally {
            releaseConnection("*", ctx);
        }
    }
}
