/*
 * Declares the read-only view of one partner that a TradingPartnerDirectoryInterface hands out:
 * its typed and text IDs, names, address, contact and setting strings, and a comparison with
 * another partner. Of these methods, only getRoleIDs declares TpdException.
 */
package com.ixnolor.tpd.master;

import com.ixnolor.tpd.util.TpdException;

/**
 * A trading partner (company) of a trading partner directory.
 */
public interface TradingPartnerInterface {

    public PartnerID getPartnerID();

    public String getId();

    public String getName();

    public String getDisplayName();

    public String getDescription();

    /** IDs of the business roles of the partner (such as BBP004 for buyers). */
    public String[] getRoleIDs() throws TpdException;

    public String[] getGroupNames();

    public AddressInterface getAddress();

    public String getCreateTimestamp();

    public String getModifyTimestamp();

    public String getCurrency();

    public boolean getDisabled();

    public String getDUNS();

    public String getEmail();

    public String getFax();

    public String getTelephone();

    public String getLanguage();

    public String getLogoURL();

    public String getMpid();

    public String getOrgId();

    public String getTandC();

    public String getTimezone();

    public String getTPOrderBy();

    public String getTPShortName();

    public String getType();

    public String getVisibility();

    public String getWebsite();

    /**
     * Each implementation decides what counts as the same partner; the interface does not
     * redeclare equals, so this method is the declared way to compare two partners.
     */
    public boolean isSameTradingPartner(TradingPartnerInterface tradingPartner);
}
