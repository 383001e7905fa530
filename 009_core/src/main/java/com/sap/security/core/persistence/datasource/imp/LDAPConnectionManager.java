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
 * The connections of an LDAP data source: one connection pool for the directory server(s) of
 * the data source configuration, shared by all principal types.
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
    private Hashtable mEnvironment;

    public LDAPConnectionManager() {
    }

    /**
     * Reads the server settings of the data source and opens the connection pool.
     */
    public void initialize(DSConfigurationModel dsConf) throws PersistenceException {
        boolean ssl = "true".equalsIgnoreCase(value(dsConf, "ume.ldap.access.ssl", "false"));
        String hosts = value(dsConf, "ume.ldap.access.server_name", null);
        if (hosts == null || hosts.trim().length() == 0) {
            throw new PersistenceException("No LDAP server configured (ume.ldap.access.server_name)");
        }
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
            String password = dsConf.getPrivateAttribute("ume.ldap.access.password");
            if (password == null && UMFactory.getProperties() != null) {
                password = UMFactory.getProperties().getPassword("ume.ldap.access.password");
            }
            if (password != null) {
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
        }
        if (ssl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
        mEnvironment = env;

        int timeout = number(dsConf, CONNECT_TIMEOUT, 0);
        if (timeout > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(timeout));
        }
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

    private static String value(DSConfigurationModel dsConf, String name, String dflt) {
        String v = dsConf.getPrivateAttribute(name);
        if (v == null) {
            IUMParameters props = UMFactory.getProperties();
            v = props == null ? null : (dflt == null ? props.get(name) : props.get(name, dflt));
        }
        return v == null ? dflt : v;
    }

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
        return mPool.getConnection(description + " (" + principalType + ", attempt " + (retrial + 1) + ")");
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
            mPool.releaseConnection(ctx, destroy);
        }
    }

    /** The URL(s) of the directory server used for principals of the type. */
    public String getActiveURL(String principalType) {
        return mProviderURL;
    }

    /** The name parser of the directory. */
    public NameParser getParser() throws PersistenceException {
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
