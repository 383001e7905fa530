package com.ixnolor.tpd.master;

import com.ixnolor.tpd.util.TpdException;

import java.util.Enumeration;
import java.util.List;

/**
 * A directory of trading partners (companies). Enumerations and result sets hold
 * {@link TradingPartnerInterface} objects.
 */
public interface TradingPartnerDirectoryInterface {

    /**
     * Turns ID text into this directory's own PartnerID subclass. Compare the result only with IDs
     * made by the same directory.
     */
    public PartnerID createPartnerID(String partnerID) throws TpdException;

    public TradingPartnerInterface getPartner(String partnerName) throws TpdException;

    public TradingPartnerInterface getPartner(PartnerID partnerID) throws TpdException;

    public boolean containsPartner(PartnerID partnerID) throws TpdException;

    public String getPartnerName(PartnerID partnerID) throws TpdException;

    /** All partners. */
    public Enumeration getPartners() throws TpdException;

    /** Partners whose display name matches the search string ('*' as wildcard). */
    public Enumeration getPartners(String searchString) throws TpdException;

    /** As {@link #getPartners(String)}, stopping after max hits (0: no limit). */
    public PartnerResultSet getPartners(String searchString, int max) throws TpdException;

    /**
     * Returns a raw Enumeration; each element must be cast to TradingPartnerInterface.
     */
    public Enumeration getPartnersByAddress(String address1, String address2, String address3, String address4,
            String address5, String address6) throws TpdException;

    /**
     * Returns raw lists; callers cast the elements themselves.
     */
    public List getAllBuyers(TradingPartnerInterface tradingPartner) throws TpdException;

    public List findTradingPartners(TradingPartnerInterface tradingPartner) throws TpdException;
}
