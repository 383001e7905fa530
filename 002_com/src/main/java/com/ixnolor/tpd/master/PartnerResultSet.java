package com.ixnolor.tpd.master;

import java.util.Iterator;

/**
 * Result of a partner search that may have been cut at a maximum number of hits.
 */
public interface PartnerResultSet {

    /** Iterates over the partners found ({@link TradingPartnerInterface} objects). */
    public Iterator partnerIterator();

    /** <code>false</code> when the search stopped at its maximum number of hits. */
    public boolean isComplete();

    public int getSize();
}
