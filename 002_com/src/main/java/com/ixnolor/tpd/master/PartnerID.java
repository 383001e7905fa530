package com.ixnolor.tpd.master;

import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.util.TpdException;

/**
 * Identifier of a trading partner. Each directory has its own kind of ID; the string form
 * (<code>toString()</code>) is the partner's ID text, and subclasses define equality.
 */
public abstract class PartnerID {

    protected PartnerID() {
    }

    /**
     * Makes the ID of the given ID text in the form the configured directory
     * ({@link TradingPartnerDirectoryCommon#getTPD()}) uses.
     */
    public static PartnerID instantiatePartnerID(String id) throws TpdException {
        // This creates the configured directory on first use, so it throws IllegalStateException,
        // not TpdException, when that class cannot be made.
        return TradingPartnerDirectoryCommon.getTPD().createPartnerID(id);
    }
}
