/*
 * Lazily builds one shared session factory whose constructor sets up a cache sized and timed from
 * UME properties. Callers obtain it through getInstance, then ask it for per-request SSO session
 * objects or for statistics of the separate ticket cache.
 */
package com.sap.security.core.session.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.session.ISSOSession;
import com.sap.security.api.session.ITicketCacheInfo;
import com.sap.security.api.session.SessionFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.cache.ICache;
import com.sap.tc.logging.Location;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSAPSessionFactory extends SessionFactory
{
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/session/imp/DefaultSAPSessionFactory.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public static final String DEFAULT_SAPSESSION_CACHING_TIME =
        "ume.cache.default_sap_session.default_caching_time";
    public static final String INITIAL_SAPSESSION_CACHE_SIZE =
        "ume.cache.default_sap_session.initial_cache_size";

    private static Location trace = Location.getLocation(
        "com.sap.engine.services.security.authentication.loginmodule.ticket");
    /**
     * Singleton instance
     */
    private static DefaultSAPSessionFactory instance = null;
    private ICache sessionCache = null;

    /**
     * Constructor: creates the session cache.
     */
    private DefaultSAPSessionFactory()
    {
        IUMParameters props = UMFactory.getProperties();
        // Property defaults apply when a key is unset: a lifetime of -1 and an initial size of 100
        // entries.
        int maxLifeTime =
            props.getNumber(DEFAULT_SAPSESSION_CACHING_TIME, -1);
        int initialSize =
            props.getNumber(INITIAL_SAPSESSION_CACHE_SIZE, 100);
        // The cache name is the class name plus a suffix, giving
        // "com.sap.security.core.session.imp.DefaultSAPSessionFactory_sessionCache".
        sessionCache =
            InternalUMFactory.getCache(4,
                                       initialSize,
                                       maxLifeTime,
                                       new StringBuffer().
                                       append(this.getClass().getName()).
                                       append("_sessionCache").
                                       toString(),
                                       false);
    }

    /**
     * Returns the session factory instance.
     */
    public static SessionFactory getInstance(Properties confWhichIsNotUsed)
    {
        // The lock is this class's Class object, resolved once into sessionFactoryClass. The null
        // test and the construction both sit inside the lock, so concurrent first callers create
        // only one instance.
        synchronized (sessionFactoryClass == null
                      ? sessionFactoryClass =
                      classForName("com.sap.security.core.session.imp.DefaultSAPSessionFactory")
                      : sessionFactoryClass) {
            if (instance == null) {
                instance = new DefaultSAPSessionFactory();
            }
        }
        return instance;
    }

    /**
     * Returns an SSO session for the given request and response.
     */
    public ISSOSession getSSOSession(HttpServletRequest req,
                                     HttpServletResponse resp)
    {
        // Each call wraps the given request and response in a fresh session object; nothing is
        // reused between calls.
        return new ImprSSOSession(req, resp);
    }

    /**
     * Returns statistics for the ticket ("session") cache
     */
    public ITicketCacheInfo getTicketCacheInfo()
    {
        // The statistics come from the TicketCache singleton, not from sessionCache.
        return TicketCache.getInstance().getCacheStatistics();
    }

    //
    // reflection helpers
    //
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // Turning the checked exception into an Error lets the lock expression in getInstance
            // run without a throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    /**
     * Null until the first getInstance call stores the resolved Class here.
     */
    static Class sessionFactoryClass;

}
