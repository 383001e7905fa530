package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * Data source that keeps user accounts in an LDAP directory and gets its connections from an
 * LDAPConnectionManager.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource
{

    // The trace dispatcher object (static for the class)
    private static IUMTrace trace = null;

    // Configuration data from the model
    private Hashtable mm_principalObjectclasses = null;
    /**
     * Number of attempts for one directory action; zero or less means no attempt is made.
     */
    private int mm_action_retrial;
    /**
     * Search time limit handed to SearchControls, in milliseconds, where 0 means no limit.
     */
    private int mm_time_limit;
    // Access audit object
    private static AccessAudit aa = null;

    // LDAP connection manager
    private LDAPConnectionManager _manager = null;


    /**
     * This function checks if a given certificate is stored at exactly one
     * user account entry.
     * <p>
     *
     * @param cred
     *            Javax.servlet.request.X509Certificate.
     * @return a Boolean. True, if credentials valid.
     *
     * @throws PersistenceException
     *             exception of data source.
     */
    protected boolean checkCertificateCredentials(final Hashtable cred)
            throws PersistenceException
    {
        // Method name
        final String mn = "checkCertificateCredentials";
        // properties
        Object obj = cred
                .get("javax.servlet.request.X509Certificate");
        // A value of another type throws ClassCastException here, outside the try. A missing
        // certificate fails in getEncoded below and returns false.
        final X509Certificate cert = (X509Certificate) obj;
        byte[] certKey = null;
        try
        {
            // The DER bytes are passed as filter argument {0}, so the directory compares them as a
            // binary value.
            certKey = cert.getEncoded();
        } catch (final Exception e)
        {
            trace
                    .errorT(
                            mn,
                            "Encoding exception while trying to verify the certificate",
                            e);
            trace
                    .logErrorT(
                            "DataSource {0}:Encoding exception while trying to verify the certificate",
                            new Object[] { getId() });
            return false;
        }
        // search base
        final String base = "";
        StringBuffer _ocfilter;
        // set up the search controls
        final SearchControls sc = new SearchControls();
        // Only the number of matches is used, so the entries carry just objectclass.
        sc.setReturningAttributes(new String[]
        { "objectclass" });
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setDerefLinkFlag(false);
        sc.setTimeLimit(mm_time_limit);
        // build the filter in which the certificate will be set
        _ocfilter = new StringBuffer();
        StringBuffer mapfilter = new StringBuffer();
        _ocfilter.append("(|");
        // The format is "class:attribute" pairs separated by commas. For "a:x,b:y" the filter
        // becomes "(|(&(objectclass=a)(x={0}))(&(objectclass=b)(y={0})))".
        final String objectClassesAndAttributeNames = mConfigurationModel
                .getPrivateAttribute("check_credentials.certificate_attribute");
        final Vector classesAndAttributes = new Vector();
        if (objectClassesAndAttributeNames != null)
        {
            final StringTokenizer strt = new StringTokenizer(
                    objectClassesAndAttributeNames, ",", false);
            while (strt.hasMoreTokens())
            {
                classesAndAttributes.add(strt.nextToken().trim());

            }

        }
        else
        {
            // Without that setting, the "UACC" object classes must be configured and hold at least
            // one class, or firstElement throws.
            final Vector objectClasses = (Vector) mm_principalObjectclasses
                    .get("UACC");

            // With several classes, each one maps its own certificate attribute through a
            // class-prefixed name. With one class, the plain name is mapped instead.
            if (objectClasses.size() > 1)
            {
                for (int i = 0; i < objectClasses.size(); i++)
                {
                    final String objectclass = (String) objectClasses
                            .elementAt(i);
                    String certalias = getPhysicalAttribute("UACC",
                            "com.sap.security.core.usermanagement", objectclass
                                    + ":"
                                    + "javax.servlet.request.X509Certificate");
                    certalias = getRealPhysicalAttribute(certalias);
                    classesAndAttributes.add(objectclass + ":" + certalias);

                }

            }
            else
            {
                final String certalias = getPhysicalAttribute("UACC",
                        "com.sap.security.core.usermanagement",
                        "javax.servlet.request.X509Certificate");

                classesAndAttributes.add(objectClasses.firstElement() + ":"
                        + certalias);

            }

        }

        final Vector oClasses = new Vector();
        final Vector aNames = new Vector();

        String clAndAttr = null;
        int indexOfColon = -1;
        String objc;
        for (int i = 0; i < classesAndAttributes.size(); i++)
        {
            clAndAttr = (String) classesAndAttributes.elementAt(i);
            indexOfColon = clAndAttr.indexOf(":");
            // Tokens without a colon are dropped and add no term to the filter.
            if (indexOfColon != -1)
            {
                oClasses.add(clAndAttr.substring(0, indexOfColon));
                aNames.add(clAndAttr.substring(indexOfColon + 1));
            }

        }
        String mapobjc = null;
        for (int i = 0; i < oClasses.size(); i++)
        {
            objc = (String) oClasses.elementAt(i);
            _ocfilter.append("(&(objectclass=").append(objc).append(")");
            mapobjc = "";

            _ocfilter.append("(").append(aNames.elementAt(i)).append(
                    "={0}))");

        }

        _ocfilter.append(")");
        // Get the actual parameters
        final IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        boolean check = false;
        InitialDirContext ctx = null;
        int count = 0;
        boolean destroyContext = false;
        // The attempt counter starts at 1 and is passed on to getConnection.
        while (!success && (count < mm_action_retrial))
        {
            count++;
            // Reset on every attempt, so a connection from a later successful attempt goes back to
            // the pool instead of being destroyed.
            destroyContext = false;

            ctx = _manager.getConnection(mn, "UACC", count);
            NamingEnumeration results = null;
            try
            {
                long time = 0;
                try
                {
                    if (trace.beDebug())
                    {
                        final StringBuffer sb = new StringBuffer();
                        sb.append("ldap access: search with base: " + base
                                + " and searchfilter: " + _ocfilter.toString());
                        trace.debugT(mn, sb.toString());
                    }
                    // check ume parameter of ldap access recording
                    if (props.getBoolean("ume.ldap.record_access", false))
                    {
                        // get system time in ms and print preliminary message
                        // for searching
                        time = System.currentTimeMillis();
                        final StringBuffer sb = new StringBuffer();
                        sb.append("checkCertificateCredentials(): ldap access at "
                                + time);
                        sb.append("\n\twith search(): base: " + base);
                        sb.append("\n\tsearch filter " + _ocfilter.toString());
                        aa.print(sb.toString());
                    }
                    // try the search
                    results = ctx.search(base, _ocfilter.toString(),
                            new Object[]
                            { certKey }, sc);
                    // check ume parameter of ldap access recording
                    if (props.getBoolean("ume.ldap.record_access", false))
                    {
                        // get system time in ms and print success message for
                        // searching
                        time = System.currentTimeMillis() - time;
                        aa
                                .print("checkCertificateCredentials: " + "returning from ldap with "
                                        + "search after " + time + " ms");
                    }

                    // The result counts only when exactly one entry matches. A second match turns
                    // check back to false, and further matches are never read.
                    if (results.hasMore())
                    {
                        results.next();
                        check = true;
                        if (results.hasMore())
                        {
                            /*
                             * to make sure only one object is returned
                             */

                            check = false;
                        }
                    }
                    // This ends the loop, whatever the search found.
                    success = true;
                }
                catch (final ServiceUnavailableException e1)
                {
                    if (trace.beInfo())

                    {
                        trace
                                .infoT(
                                        mn,
                                        "Service Unavailable Exception, closing used context, "
                                                + "check availability of LDAP server",
                                        e1);
                    }

                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                    // The finally block still runs, so this connection is released before the next
                    // attempt.
                    continue;
                } catch (final InterruptedNamingException e1)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "Interrupted Naming Exception, closing used context, "
                                                + "check availability of LDAP server",
                                        e1);
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                    continue;
                } catch (final CommunicationException ce)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "communication exception when trying to check the certificate : "
                                                + ce.getMessage()
                                                + " destroying the context");
                    }
                    // No continue is needed here. The loop condition is checked again after the
                    // finally block.
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                }

                catch (final NoInitialContextException e1)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "no initial context exception when trying to check the certificate : "
                                                + e1.getMessage()
                                                + " destroying the context");
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }

                }

                catch (final NamingException ne)
                {
                    if (trace.beWarning())
                    {
                        trace
                                .warningT(mn,
                                        "Naming exception when trying to check the certificate : ",
                                        ne);

                    }
                    return false;
                } catch (final Exception e1)
                {
                    trace.errorT(mn,
                            "Exception when trying to check the certificate : ",
                            e1);
                    trace
                            .logErrorT(
                                    "DataSource {0}: Problems when checking certificate, no successfull authentication",
                                    new Object[]
                                    { getId() });
                    return false;

                }
            } finally
            {
                // Always close the enumeration.
                if (results != null)
                {
                    try
                    {
                        // The enumeration is closed before the context is handed back, because it
                        // reads through that context.
                        results.close();
                    }
                    // it does not matter if the result cannot be closed
                    catch (final NamingException ne)
                    {
                        if (trace.beInfo())
                            trace
                                    .infoT(
                                            mn,
                                            "Exception when closing search results "
                                                    + ne.getMessage());
                    }
                }
                // This also runs on the return paths in the catch blocks, so each attempt releases
                // its connection exactly once.
                _manager.releaseConnection("UACC", ctx, destroyContext);
            }
        }

        // This is false when no attempt succeeded or when the match count was not exactly one.
        return check;
    }


}
