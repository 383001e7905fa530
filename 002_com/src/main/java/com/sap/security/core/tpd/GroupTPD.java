/*
 * Presents user-management principals as trading partners: by default principals of type GRUP, or
 * whatever type the property ume.tpd.principaltype names. Each partner's ID is the principal's
 * unique ID wrapped in a SimpleTPID, and its name and display name are both the principal's
 * display name. When the property ume.tpd.companies is set, the static initializer fills
 * _tps_filter once at class load. From then on, every lookup path rejects principals whose display
 * name is not in that filter. The two-argument getPartners takes the full list from
 * getPartners(String) and applies substring matching and the hit cap itself.
 */
package com.sap.security.core.tpd;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;
import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupTPD implements TradingPartnerDirectoryInterface {

    /**
     * groupTPDClass is still null during class initialization, so classForName loads this class
     * and caches it before the Location is created.
     */
    private static Location myLoc = Location.getLocation(GroupTPD.groupTPDClass == null
            ? (GroupTPD.groupTPDClass = classForName("com.sap.security.core.tpd.GroupTPD"))
            : GroupTPD.groupTPDClass);

    /**
     * @see the implemented interface
     */
    public PartnerID createPartnerID(String partnerID) throws TpdException {
        return new SimpleTPID(partnerID);
    }

    /**
     * @see the implemented interface
     */
    public TradingPartnerInterface getPartner(String partnerName) throws TpdException {
        // Null or blank names return null without touching user management.
        if (partnerName == null) return null;
        if ("".equals(partnerName.trim())) return null;
        try {
            // The given string is handed to the principal factory as the principal's identifier,
            // so callers pass the unique ID (getPartner(PartnerID) relies on this).
            IPrincipal tp = UMFactory.getPrincipalFactory().getPrincipal(partnerName);
            if (tp == null) return null;
            if (_tps_filter != null) {
                // The filter holds display names, so the match is exact and case-sensitive against
                // the display name, not the ID.
                if (!_tps_filter.containsKey(tp.getDisplayName())) return null;
            }
            // The principal's unique ID becomes the partner ID, which lets a later
            // getPartner(PartnerID) resolve the same principal again.
            return new SimpleTP((SimpleTPID)createPartnerID(tp.getUniqueID()), tp.getDisplayName(), null); // todo: read ebproles from BU
        } catch (UMException e) {
            myLoc.traceThrowableT(Severity.ERROR, "getPartner", e);
            // A user-management failure becomes a TpdException, whereas a missing or filtered-out
            // principal yields null.
            throw new TpdException("TP " + partnerName + " not found");
        }
    }

    /**
     * @see the implemented interface
     */
    public TradingPartnerInterface getPartner(PartnerID partnerID) throws TpdException {
        // Relies on SimpleTPID.toString returning the raw unique ID.
        return getPartner(partnerID.toString());
    }

    /**
     * @see the implemented interface
     */
    public Enumeration getPartners() throws TpdException {
        // An empty search string selects every partner of the configured principal type.
        return getPartners("");
    }

    /**
     * @see the implemented interface
     */
    public boolean containsPartner(PartnerID partnerID) throws TpdException {
        if (partnerID == null) return false;
        try {
            IPrincipal tp = UMFactory.getPrincipalFactory().getPrincipal(partnerID.toString());
            if (tp == null) return false;
            if (_tps_filter != null) {
                if (!_tps_filter.containsKey(tp.getDisplayName())) return false;
            }
            return true;
        } catch (UMException e) {
            myLoc.traceThrowableT(Severity.ERROR, "containsPartner", e);
            // Unlike getPartner, lookup failures are logged and reported as absent instead of
            // being thrown.
            return false;
        }
    }

    /**
     * @see the implemented interface
     */
    public Enumeration getPartners(String searchString) throws TpdException {
        // The type is read again on every call, so a changed property takes effect without
        // reloading the class.
        String principaltype = UMFactory.getProperties().get("ume.tpd.principaltype", "GRUP");
        // case insensitive search
        if (searchString == null || "*".equals(searchString))
            searchString = "";
        else
            searchString = searchString.toUpperCase();
        try {
            Vector result = new Vector();
            // filter for trading partners
            IPrincipalSearchFilter searchfilter = UMFactory.getPrincipalFactory().getPrincipalSearchFilter(true, principaltype);
            // The pattern * matches every display name of the type; any narrowing by the search
            // string is done afterwards by the two-argument getPartners.
            searchfilter.setDisplayName("*", 1, false); // case insenstive display name search
            // perform the search
            ISearchResult searchresult = UMFactory.getPrincipalFactory().searchPrincipals(searchfilter);
            // loop over the search result principals
            for (; searchresult.hasNext();) {
                try {
                    // The search result yields principal unique IDs as strings, and each is
                    // resolved to a full principal here.
                    IPrincipal tp = UMFactory.getPrincipalFactory().getPrincipal((String)searchresult.next());
                    if (_tps_filter != null) {
                        if (!_tps_filter.containsKey(tp.getDisplayName())) continue;
                    }
                    result.add(new SimpleTP((SimpleTPID)createPartnerID(tp.getUniqueID()), tp.getDisplayName(), null)); // todo: read ebproles from BU
                } catch (UMException ex) {
                    // A failure on one principal is logged and that entry skipped, so the rest of
                    // the result is still returned.
                    myLoc.traceThrowableT(Severity.ERROR, "getPartners", ex);
                }
            }
            return result.elements();
        } catch (UMException ex) {
            myLoc.traceThrowableT(Severity.ERROR, "getPartners", ex);
            // A failed search returns null rather than an empty enumeration; the two-argument
            // getPartners checks for null before iterating.
            return null;
        }
    }

    /**
     * @see the implemented interface
     */
    public PartnerResultSet getPartners(String searchString, int max) throws TpdException {
        String methodName = "getPartners";
        myLoc.infoT(methodName, "Retrieiving partners for search string {0} and max hits are {1}", new Object[]{
                searchString, new Integer(max)});
        // case insensitive search
        if (searchString == null || "*".equals(searchString))
            searchString = "";
        else
            searchString = searchString.toUpperCase();
        Vector result = new Vector();
        int count = 0;
        boolean isComplete = true;
        // Passes the already uppercased string; the one-argument form uppercases it again, which
        // leaves it unchanged.
        Enumeration e = getPartners(searchString);
        while (e != null && e.hasMoreElements()) {
            SimpleTP stp = (SimpleTP)e.nextElement();
            if (!"".equals(searchString)) {
                // Plain substring test on uppercased text, so "corp" becomes "CORP" and matches
                // "Sample Corp"; a * inside the string is matched literally.
                if (stp.getDisplayName().toUpperCase().indexOf(searchString) < 0) continue;
            }
            result.add(stp);
            // count is incremented before the comparison, so max 0 or a negative max never matches
            // and leaves the result uncapped. With max 2, the loop stops right after the second
            // hit and marks the set incomplete, even if no third match exists.
            if (++count == max) {
                isComplete = false;
                break;
            }
        }
        // The cast exposes beInfo, which stops the result list from being turned into a log
        // message when info tracing is off.
        if (((LogController)myLoc).beInfo()) {
            myLoc.infoT(methodName, "Returning partners {0} and the result is {1}", new Object[]{result,
                    new Boolean(isComplete)});
        }
        return new GroupTPD.TestPartnerResultSet(result, isComplete);
    }

    /**
     * @see the implemented interface
     */
    public Enumeration getPartnersByAddress(String address1, String address2, String address3, String address4,
            String address5, String address6) throws TpdException {
        throw new UnsupportedOperationException("Method " + "getPartnersByAddress()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getPartnerName(PartnerID partnerID) throws TpdException {
        TradingPartnerInterface tp = getPartner(partnerID);
        if (tp != null) {
            return tp.getDisplayName();
        } else {
            throw new TpdException("TP " + partnerID.toString() + " not found");
        }
    }

    /**
     * @see the implemented interface
     */
    public List getAllBuyers(TradingPartnerInterface tradingPartner) throws TpdException {
        throw new UnsupportedOperationException("Method " + "getAllBuyers()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public List findTradingPartners(TradingPartnerInterface tradingPartner) throws TpdException {
        throw new UnsupportedOperationException("Method " + "findTradingPartners()" + " not yet implemented.");
    }

    /**
     * Wraps the given Vector directly; size and iteration reflect that Vector.
     */
    public class TestPartnerResultSet implements PartnerResultSet {
        Collection collection;

        boolean isComplete;

        public TestPartnerResultSet(Vector collection, boolean isComplete) {
            this.collection = collection;
            this.isComplete = isComplete;
        }

        public Iterator partnerIterator() {
            return collection.iterator();
        }

        public boolean isComplete() {
            return isComplete;
        }

        public int getSize() {
            return collection.size();
        }
    }

    //  Public variable containting the Version string of this class.
    //
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/702_SP_COR/src/_tpd/java/com/sap/security/core/tpd/GroupTPD.java#2 $ from $DateTime: 2012/05/11 10:03:00 $ ($Change: 26656 $)";

    // if not null the tpd is restricted, contains tp displaynames
    private static Hashtable _tps_filter = null;

    static {
        // Without this property _tps_filter stays null and every principal of the type is
        // accepted.
        String tpdnames = UMFactory.getProperties().get("ume.tpd.companies", null);
        if (tpdnames != null) {
            _tps_filter = new Hashtable();
            // Tokens are split on commas or semicolons and are not trimmed, so "A, B" yields "A"
            // and " B", and " B" only matches a display name with a leading space.
            StringTokenizer st = new StringTokenizer(tpdnames, ",;");
            int tpid = 1;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                _tps_filter.put(token, token); // todo: lookup the displayname
                ++tpid;
            }
        }
    }

    /**
     * Console application for testing the TPD implementation
     */
    public static void main(String[] args) {
        try {
            // Goes through the common directory factory, so the directory printed is whichever
            // implementation that factory returns.
            TradingPartnerDirectoryInterface tpd = TradingPartnerDirectoryCommon.getTPD();
            Enumeration e = tpd.getPartners();
            while (e != null && e.hasMoreElements()) {
                TradingPartnerInterface tp = (TradingPartnerInterface)e.nextElement();
                System.out.println("id = " + tp.getId() + ", name = " + tp.getName() + ", displayname = "
                        + tp.getDisplayName());
            }
        } catch (Exception ex) {
            myLoc.traceThrowableT(Severity.DEBUG, "main", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an error so this can be called from a static
     * field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class groupTPDClass;
}
