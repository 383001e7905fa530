/*
 * Holds a fixed in-memory directory of trading partners, built once in the static initializer from
 * the properties ume.tpd.companies and ume.tpd.prefix. The partners live in the static Hashtable
 * _tps, keyed by partner ID string. No method here changes the table after class load, so every
 * lookup reads that snapshot. Single-partner lookups go straight to the table. The one-argument
 * getPartners delegates to getPartners(String, 0), which does wildcard matching on uppercased
 * display names and returns a TestPartnerResultSet.
 */
package com.sap.security.core.tpd;

import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class SimpleTPD implements TradingPartnerDirectoryInterface {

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
        if (partnerName == null) return null;
        if ("".equals(partnerName.trim())) return null;
        // The name is treated as the partner ID: the prefix is already part of the stored key, so
        // callers must pass the full prefixed ID.
        SimpleTPID id = string2tpid(partnerName);
        TradingPartnerInterface tp = (TradingPartnerInterface)_tps.get(id.toString());
        if (tp != null) return tp;
        // An unknown ID throws, so a null return only ever means a null or blank argument.
        throw new TpdException("TP " + id.toString() + " not found");
    }

    /**
     * @see the implemented interface
     */
    public TradingPartnerInterface getPartner(PartnerID partnerID) throws TpdException {
        if (partnerID == null || partnerID.toString() == null) {
            return null;
        }
        if ("".equals(partnerID.toString().trim())) return null;
        TradingPartnerInterface tp = (TradingPartnerInterface)_tps.get(partnerID.toString());
        if (tp != null) return tp;
        throw new TpdException("TP " + partnerID.toString() + " not found");
    }

    /**
     * @see the implemented interface
     */
    public Enumeration getPartners() throws TpdException {
        // Hashtable enumeration order is unspecified, so partners come back in no defined order.
        return _tps.elements();
    }

    /**
     * @see the implemented interface
     */
    public boolean containsPartner(PartnerID partnerID) throws TpdException {
        if (partnerID == null) return false;
        return _tps.containsKey(partnerID.toString());
    }

    /**
     * @see the implemented interface
     */
    public Enumeration getPartners(String searchString) throws TpdException {
        // max 0 disables the cap, because both cap checks in the two-argument form require max >
        // 0.
        PartnerResultSet results = getPartners(searchString, 0);
        List partnerList = new ArrayList();
        Iterator itr = results.partnerIterator();
        while (itr.hasNext()) {
            partnerList.add(itr.next());
        }
        return Collections.enumeration(partnerList);
    }

    /**
     * @see the implemented interface
     */
    public PartnerResultSet getPartners(String searchString, int max) throws TpdException {
        String methodName = "getPartners";
        trace.infoT(methodName, "Retrieiving partners for search string {0} and max hits are {1}",
                new Object[]{searchString, new Integer(max)});
        // case insensitive search
        String searchStr = searchString;
        Enumeration e = _tps.elements();
        Vector result = new Vector();
        int count = 0;
        boolean isComplete = true;
        if (null != searchStr) {
            // check the searchString and identified how many *
            char[] searchChars = searchStr.toCharArray();
            int i = 0, j = 0;
            for (i = 0; i < searchChars.length; i++) {
                if ('*' == searchChars[i]) j++;
            }
            // Also true for the empty string, since i and j are both 0, so "" and "**" alike
            // return every partner, capped at max.
            if (i == j) { // contians only * characters
                while (e.hasMoreElements()) {
                    result.add(e.nextElement());
                    if (max > 0) {
                        if (++count == max) {
                            isComplete = false;
                            break;
                        }
                    }
                }
                return new SimpleTPD.TestPartnerResultSet(result, isComplete);
            }
            searchStr = searchStr.toUpperCase();
        } else {
            // A null search string becomes "", which contains no *, so it falls to the exact-match
            // branch and matches only an empty display name.
            searchStr = "";
        }

        count = 0;
        boolean toAdd = false;
        String displayName = null;
        StringTokenizer pattern = null;
        while (null != e && e.hasMoreElements()) {
            // A new tokenizer is needed for each partner because matching consumes its tokens.
            pattern = new StringTokenizer(searchStr, "*");
            toAdd = false;
            SimpleTP stp = (SimpleTP)e.nextElement();
            displayName = stp.getDisplayName().toUpperCase();
            if (searchStr.indexOf("*") >= 0) { // pattern search
                StringBuffer template = new StringBuffer(displayName);
                String subPattern = null;
                int pos;
                // When the pattern does not start with *, its first token must be a prefix of the
                // display name and is consumed here. So "B*3" checks the prefix "B" against "BUYER
                // 3" and then looks for "3".
                if (!searchStr.startsWith("*") && !displayName.startsWith(pattern.nextToken())) continue;
                int i = 0, j = 0;
                while (pattern.hasMoreTokens()) {
                    subPattern = pattern.nextToken();
                    // Each remaining token is searched anywhere in what is left of the name, so
                    // token order is not enforced and the name may continue after the last token.
                    pos = template.toString().indexOf(subPattern);
                    if (pos >= 0) {
                        // Removing the matched text means a token repeated in the pattern needs a
                        // separate occurrence in the name.
                        template.delete(pos, pos + subPattern.length());
                        j++;
                    }
                    i++;
                }
                // A match requires every remaining token to be found; i counts tokens tried and j
                // counts tokens found.
                if (i == j) toAdd = true;
            } else {
                // Without a *, the name must equal the search string apart from case.
                if (displayName.equalsIgnoreCase(searchStr)) toAdd = true;
            }
            if (toAdd) {
                result.add(stp);
                // Same cap rule as the all-star branch: with max 3, the loop stops after the third
                // hit and reports an incomplete result.
                if (max > 0) {
                    if (++count == max) {
                        isComplete = false;
                        break;
                    }
                }
            }
        }
        if (trace.beInfo()) {
            trace.infoT(methodName, "Returning partners {0} and the result is {1}",
                    new Object[]{result, new Boolean(isComplete)}
            );
        }
        return new SimpleTPD.TestPartnerResultSet(result, isComplete);
    }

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

    private static final SimpleTPID string2tpid(String id) {
        return new SimpleTPID(id);
    }

    private static void addTP(SimpleTP tp) {
        // Keyed by the ID string, so a second partner with the same ID replaces the first.
        _tps.put(tp.getPartnerID().toString(), tp);
    }

    //  Public variable containting the Version string of this class.
    //
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/702_SP_COR/src/_tpd/java/com/sap/security/core/tpd/SimpleTPD.java#3 $ from $DateTime: 2012/05/11 10:03:00 $ ($Change: 26656 $)";

    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Must be declared before the static block below, which fills it through addTP; textual order
     * decides which static initializer runs first.
     */
    private static Hashtable _tps = new Hashtable();

    static {
        // read the data from properties
        String prefix = UMFactory.getProperties().get("ume.tpd.prefix");
        // A missing or whitespace-only prefix becomes empty, so IDs equal the bare company names.
        if (prefix != null && prefix.trim().length() >= 1) {
            prefix = prefix.trim();
        } else {
            prefix = "";
        }
        String[] ebpBuyerRoleIds = {"BBP004"};
        String[] ebpVendorRoleIds = {"BBP000", "BBP001"};
        String[] ebpBidderRoleIds = {"BBP001"};
        String[] ebpPortalProviderIds = {"BBP002"};
        // The default "0" gives an empty company list; "1" and "2" are shorthands for one or two
        // built-in names, and any other value is read as a list.
        String tpdnames = UMFactory.getProperties().get("ume.tpd.companies", "0");
        if (tpdnames != null) tpdnames = tpdnames.trim();
        if (!"test".equals(tpdnames)) {
            if ("0".equals(tpdnames)) tpdnames = "";
            if ("1".equals(tpdnames)) tpdnames = "Portal";
            if ("2".equals(tpdnames)) tpdnames = "Corporate;External";
            // read list of comma/semicolon separated tradingpartner names from the properties
            StringTokenizer st = new StringTokenizer(tpdnames, ",;");
            int tpid = 1;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // The ID is prefix plus token while the display name is the bare token. The first
                // company gets the portal-provider roles and every later one the vendor roles, so
                // "2" makes Corporate the portal provider and External a vendor.
                addTP(new SimpleTP(string2tpid(prefix + token), token, tpid == 1 ? ebpPortalProviderIds :
                    ebpVendorRoleIds));
                tpid++;
            }
        } else {
            // create hardcoded test values, if the property is set to "test"
            addTP(new SimpleTP(string2tpid(prefix + "Test0001"), "Buyer 1", ebpBuyerRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0002"), "Buyer 2", ebpBuyerRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0003"), "Buyer 3", ebpBuyerRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0004"), "Buyer 3", ebpBuyerRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0005"), "Buyer 3", ebpBuyerRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0021"), "Seller 1", ebpVendorRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0022"), "Seller 2", ebpVendorRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0023"), "Seller 3", ebpVendorRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0051"), "Sample Research", ebpBidderRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0052"), "Sample Corp", ebpBidderRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0071"), "Test & Partners", ebpBidderRoleIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0072"), "ABC", ebpPortalProviderIds));
            addTP(new SimpleTP(string2tpid(prefix + "Test0073"), "ABCD", ebpPortalProviderIds));
        }
    }

    /**
     * Console application for testing the TPD implementation
     */
    public static void main(String[] args) {
        try {
            // Prints whichever directory the common factory supplies, which need not be this
            // class.
            TradingPartnerDirectoryInterface tpd = TradingPartnerDirectoryCommon.getTPD();
            Enumeration e = tpd.getPartners();
            while (e != null && e.hasMoreElements()) {
                TradingPartnerInterface tp = (TradingPartnerInterface)e.nextElement();
                System.out.println("id = " + tp.getPartnerID().toString() + ", name = " + tp.getDisplayName()
                        + ", displayname = " + tp.getDisplayName());
            }
        } catch (Exception ex) {
            trace.errorT("main", ex);
            ex.printStackTrace();
        }
    }
}
