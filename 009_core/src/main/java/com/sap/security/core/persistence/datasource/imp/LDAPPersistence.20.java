package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;

    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private int mm_action_retrial;

    private static NameParser _centralNameParser = null;

    private static AccessAudit aa = null;

    private ICache exist_cache = null; // Cache for exists() values

    private LDAPConnectionManager _manager = null;

    // Tells whether the account exists in the local LDAP account path, using the
    // existence cache and retrying the lookup on connection failures.
    private boolean checkAccountLocal(String userID) {
        try {
            String mn = "checkAccountLocal";
            if (trace.bePath()) {
                trace.entering(mn);
            }
            boolean userExists = false;

            // Try to fetch the result from the cache
            String key = "ACCOUNT" + userID + "*localExists";
            // Cached values are the strings "true" or "false"; any other entry falls through to a
            // fresh LDAP lookup.
            Object cacheEntry = exist_cache.get(key);
            if (cacheEntry != null) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "user existence entry for " + userID + " found in cache");
                }
                // Entry found in cache, check the value
                if (((String) cacheEntry).equalsIgnoreCase("true")) {
                    return true;
                } else if (((String) cacheEntry).equalsIgnoreCase("false")) {
                    return false;
                }
            }

            String base = null;
            try {
                Name _name = _centralNameParser.parse(userID);
                Name _id = _centralNameParser.parse((String) mm_principalPaths.get("UACC"));
                // The lookup base is the user ID made relative to the configured "UACC" account
                // path.
                base = JNDIUtils.getRelativeBase(_name, _id);
            } catch (NamingException e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Naming exception when parsing id ").append(userID).append("; Exception: ")
                            .append(e.getMessage());
                    trace.warningT(mn, sb.toString());
                }
                // A user ID that cannot be parsed counts as absent and is not cached, so it is
                // parsed again on every call.
                return false;
            }

            boolean success = false;
            IUMParameters props = UMFactory.getProperties();
            // Each pass that ends without a definite answer tries again, up to mm_action_retrial
            // attempts. If that value is zero or less, no lookup runs and false is cached.
            for (int count = 0; !success && count < mm_action_retrial; count++) {
                InitialDirContext ctx = null;
                boolean destroyContext = false;
                try {
                    // The attempt number starts at 1, so the second pass sends 2.
                    ctx = _manager.getConnection(mn, "UACC", count + 1);
                    try {
                        String[] returningAttributes = {"objectclass"};
                        Attributes attr = null;

                        long time = 0;
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("checkAccountLocal: ldap access at ").append(time);
                            sb.append("\n\twith getAttributes(): base: ").append(base);
                            sb.append("\n\tra : objectclass");
                            aa.print(sb.toString());
                        }
                        attr = ctx.getAttributes(base, returningAttributes);

                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            // time holds the start timestamp until here, then the elapsed
                            // milliseconds. For example, a start of 1000 and an end of 1045 prints
                            // 45 ms.
                            time = System.currentTimeMillis() - time;
                            aa.print("checkAccountLocal: returning from ldap with getAttributes() after " + time + " ms");
                        }

                        // If the entry has no objectclass attribute, the resulting exception is
                        // caught by the generic handler below, and the lookup is retried on the
                        // same context.
                        Attribute objClass = attr.get("objectclass");
                        NamingEnumeration allValues = objClass.getAll();
                        Vector objectclasses = (Vector) mm_principalObjectclasses.get("UACC");
                        while (allValues.hasMore()) {
                            String oneObjectClass = (String) allValues.next();
                            // Values are lower-cased before the lookup, so the "UACC" objectclass
                            // list must hold lower-case names or no account will match.
                            if (objectclasses.contains(oneObjectClass.toLowerCase())) {
                                userExists = true;

                                // A match is cached before returning, and the finally block still
                                // releases the connection.
                                exist_cache.put(key, "true");
                                if (trace.beInfo()) {
                                    trace.infoT(mn, "account " + userID + " exists");
                                }
                                return true;

                            }
                        }

                        // if objectclass is not found it seems not to be the UME account
                        success = true;

                    } catch (ServiceUnavailableException servExcep) {
                        // Connection-level failures leave success false, which triggers another
                        // attempt, and mark the context for destruction instead of reuse.
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Service Unavailable Exception, closing "
                                    + "used context, check availability of LDAP server", servExcep);
                        }
                    } catch (InterruptedNamingException nameInterExcep) {
                        destroyContext = true; //an interrupted naming exception indicates that the server is presumably not available
                        if (trace.beWarning()) {
                            trace.warningT(mn,
                                "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                nameInterExcep);
                        }
                    } catch (CommunicationException commExcep) {
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Communication exception when checking account " + userID
                                    + "; destroying used context", commExcep);
                        }
                    } catch (NoInitialContextException noContextExcep) {
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "No initial context exception when checking "
                                    + "account " + userID + "; destroying used context", noContextExcep);
                        }
                    } catch (NameNotFoundException nameExcep) {
                        // A missing entry is a definite "no": it is cached as false and not
                        // retried.
                        success = true;
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Name not found exception when checking for a account " + userID, nameExcep);
                        }
                    } catch (NamingException nameExcep) {
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Naming exception when checking for a account " + userID, nameExcep);
                        }
                    } catch (Exception exception) {
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "An exception occurred when checking for a account " + userID, exception);
                        }
                    } finally {
                        try {
                            // Every context obtained is handed back here, on success or failure
                            // alike.
                            _manager.releaseConnection("UACC", ctx, destroyContext);
                        } catch (PersistenceException pe) {
                            trace.warningT(mn, "Persistence exception when trying to release connection", pe);
                        }
                    }
                } catch (PersistenceException pe) {
                    trace.warningT(mn, "time out exception when requesting a new connection ", pe);
                    // If no connection can be obtained, the method gives up at once and nothing is
                    // cached.
                    return false;
                }
            }

            // Put the result in the cache.
            // We do not put the value if there was a timeout.
            exist_cache.put(key, "" + userExists);

            if (trace.beInfo()) {
                trace.infoT(mn, "Account " + userID + " exists : " + userExists);
            }
            return userExists;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

}
