package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;

    private Hashtable mm_principalPaths = null;
    private Hashtable mm_principalObjectclasses = null;
    private int mm_action_retrial = 0;
    private static NameParser _centralNameParser = null;
    private static AccessAudit aa = null;
    private ICache exist_cache = null;
    private LDAPConnectionManager _manager = null;

    /**
     * Checks whether the group exists in this LDAP data source.
     * 
     * @param groupid
     *            an id representing the group
     * @return true if the group exists in the system, false otherwise
     */
    private boolean checkGroupLocal(final String groupid) {
        final String mn = "checkGroupLocal"; //$NON-NLS-1$
        trace.entering(mn);
        // look up in cache
        String key = "GROUP" + groupid + "*localExists"; //$NON-NLS-1$ //$NON-NLS-2$
        // The cache holds the strings "true" or "false"; any other value falls through to a fresh
        // LDAP lookup.
        Object cacheEntry = exist_cache.get(key);
        if (cacheEntry != null) {
            if (trace.beInfo()) {
                trace.infoT(mn,
                        "group existence entry for " + groupid + " found in cache");
            }
            if (((String) cacheEntry).equalsIgnoreCase("true")) //$NON-NLS-1$
                return true;
            if (((String) cacheEntry).equalsIgnoreCase("false")) //$NON-NLS-1$
                return false;
        }
        // declare a variable that will be returned
        boolean groupExists = false;
        // compute the base of the group relative to the group path
        String base = null;
        try {
            Name _name = _centralNameParser.parse(groupid);
            Name _id = _centralNameParser.parse((String) mm_principalPaths
                    .get("GRUP")); //$NON-NLS-1$
            // Parsing both names lets the lookup base be expressed relative to the configured
            // group path, which the context is assumed to be rooted at.
            base = JNDIUtils.getRelativeBase(_name, _id);
        } catch (NamingException ex) {
            if (trace.beWarning()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(groupid) //$NON-NLS-1$
                        .append("; Exception: ") //$NON-NLS-1$
                        .append(ex.getMessage());
                trace.warningT(mn, sb.toString());
            }
            // An unparsable id is reported as absent and is not cached, so each call parses it
            // again.
            return false;
        }
        InitialDirContext ctx;
        // do the lookup of the group
        /**
         * tells the manager whether the context is to be destroyed
         */
        boolean obsolete;
        final IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        // Only a definitive answer sets success and ends the loop. With a retrial count of zero no
        // lookup runs at all and "false" is cached below.
        for (int actidx = 0; !success && actidx < mm_action_retrial; actidx++) {
            ctx = null;
            obsolete = false;
            try {
                // The attempt number is passed along. If the request fails, ctx stays null, the
                // lookup below falls into the generic catch and the next attempt runs.
                ctx = _manager.getConnection(mn, "GRUP", //$NON-NLS-1$
                        actidx + 1);
            } catch (PersistenceException ex) {
                trace.warningT(mn,
                        "connection time out exception when requesting a new connection " //$NON-NLS-1$
                        + ex.getMessage());
            }
            try {
                String[] returningAttributes = new String[] { "objectclass" }; //$NON-NLS-1$
                long time = 0;
                // The property is read again after the call, so elapsed time is only meaningful
                // when it stays set for both reads.
                if (props.getBoolean("ume.ldap.record_access", false)) { //$NON-NLS-1$
                    time = System.currentTimeMillis();
                    StringBuffer sb = new StringBuffer();
                    sb.append(mn).append(": ldap access at ").append(time); //$NON-NLS-1$
                    sb.append("\n\twith getAttributes(): base: ").append(base); //$NON-NLS-1$
                    sb.append("\n\tra : objectclass"); //$NON-NLS-1$
                    aa.print(sb.toString());
                }
                Attributes attr = ctx.getAttributes(base, returningAttributes);
                if (props.getBoolean("ume.ldap.record_access", false)) { //$NON-NLS-1$
                    time = (System.currentTimeMillis() - time);
                    StringBuffer sb = new StringBuffer();
                    sb.append(mn)
                            .append(": returning from ldap with getAttributes() after ") //$NON-NLS-1$
                            .append(time).append(" ms"); //$NON-NLS-1$
                    aa.print(sb.toString());
                }
                String oneObjectClass;
                Attribute objClass = attr.get("objectclass"); //$NON-NLS-1$
                NamingEnumeration ne = objClass.getAll();
                // The configured group object classes are compared against lowercased values, so
                // they must be stored in lower case.
                Vector objectclasses = (Vector) mm_principalObjectclasses.get("GRUP"); //$NON-NLS-1$

                // go through all values in the attribute objectclass, check the
                // content if it is a group
                // objectclass
                while (ne.hasMore() && !groupExists) {
                    oneObjectClass = (String) ne.next();
                    if (objectclasses.contains(oneObjectClass.toLowerCase())) {
                        groupExists = true;
                    }
                }
                if (groupExists) {
                    // put it in cache as found
                    exist_cache.put(key, "true"); //$NON-NLS-1$
                    if (trace.beInfo()) {
                        trace.infoT(mn, "group with id " + groupid + " exists");
                    }
                    // Returning here still runs the finally block, so the connection is released.
                    return true;
                }
                // The entry exists but carries no group object class; this is a definitive "not a
                // group" and is cached as false.
                success = true;
            } catch (final javax.naming.ServiceUnavailableException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Service Unavailable Exception, closing used context, check availability of LDAP server",
                            e);
                }
                // Marking the context obsolete makes the manager discard it. Success stays false,
                // so another attempt follows.
                obsolete = true;
            } catch (final javax.naming.InterruptedNamingException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                            e);
                }
                obsolete = true;
            } catch (final javax.naming.CommunicationException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Communication exception when checking group " + groupid,
                            e);
                }
                obsolete = true;
            } catch (final javax.naming.NoInitialContextException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "No initial context exception when checking group " +
                            groupid, e);
                }
                obsolete = true;
            } catch (final javax.naming.NameNotFoundException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Name not found exception when checking for a group " +
                            groupid, e);
                }
                // A missing entry is a definitive answer: no retry, and false is cached.
                success = true;
            } catch (final javax.naming.NamingException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Naming exception when checking for a group " + groupid,
                            e);
                }
            } catch (final Exception e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "An Exception occured when checking for a group " +
                            groupid, e);
                }
            } finally {
                try {
                    // Runs on every path, including the early return and a null ctx, so each
                    // attempt gives back what it took.
                    _manager.releaseConnection("GRUP", ctx, obsolete); //$NON-NLS-1$
                } catch (PersistenceException ex) {
                    if (trace.beWarning()) {
                        trace.warningT(mn,
                                "Persistence exception when trying to release connection; Exception " //$NON-NLS-1$
                                + ex.getMessage());
                    }
                }
            }
        }

        // This is also reached when every attempt failed, so "false" is cached then as well and
        // answers later calls until the entry leaves the cache.
        exist_cache.put(key, "" + groupExists); //$NON-NLS-1$
        if (trace.beInfo()) {
            trace.infoT(mn,
                    "group " + groupid + " exists " + groupExists);
        }
        return groupExists;
    }

    /**
     * Builds the UM id of a principal in this data source.
     * 
     * @param uniquetag
     *            the principal type prefix
     * @param id
     *            the principal id
     * @return the UM id
     */
    private String getUMID(String uniquetag, String id)
        throws PersistenceException {
        // For tag "user", data source id "ds" and id "AbC", this gives "USER.ds.abc" unless
        // caseSensitive is set, in which case it gives "USER.ds.AbC".
        StringBuffer sb = new StringBuffer();
        sb.append(uniquetag.toUpperCase()).append("."); //$NON-NLS-1$
        sb.append(getId()).append("."); //$NON-NLS-1$
        if (caseSensitive) {
            sb.append(id);
        } else {
            sb.append(id.toLowerCase());
        }

        return sb.toString();
    }

    /**
     * Defaults to false, so ids are lowercased in getUMID unless this is changed.
     */
    private boolean caseSensitive = false;
}
