package com.sap.security.core.tpd;

import com.ixnolor.tpd.master.AddressInterface;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.TradingPartnerInterface;

/**
 * Only the ID, name and role IDs are stored. Most other getters throw
 * UnsupportedOperationException.
 */
public class SimpleTP implements TradingPartnerInterface {

    private SimpleTPID _id = null;
    private String _name = null;
    private String[] _ebpRoleIds = null;

    /**
     * The role array is stored as given, not copied, so SimpleTPD's shared role arrays are the
     * same instances for every partner built from them.
     */
    public SimpleTP(SimpleTPID id, String name, String[] ebpRoleIds) {
        this._id = id;
        this._name = name;
        this._ebpRoleIds = ebpRoleIds;
    }

    /**
     * @see the actual interface
     */
    public String[] getGroupNames() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see the actual interface
     */
    public String[] getRoleIDs() {
        // May be null, which is what GroupTPD always passes.
        return _ebpRoleIds;
    }

    /**
     * @see the implemented interface
     */
    public String getId() {
        // Throws NullPointerException if the partner was built with a null ID.
        return _id.toString();
    }

    /**
     * @see the implemented interface
     */
    public String getName() {
        return _name;
    }

    /**
     * @see the implemented interface
     */
    public AddressInterface getAddress() {
        throw new UnsupportedOperationException("Method " + "getAddress()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getCreateTimestamp() {
        throw new UnsupportedOperationException("Method " + "getCreateTimestamp()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getCurrency() {
        throw new UnsupportedOperationException("Method " + "getCurrency()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getDescription() {
        // Description, display name and name all return the same stored name.
        return _name;
    }

    /**
     * @see the implemented interface
     */
    public boolean getDisabled() {
        throw new UnsupportedOperationException("Method " + "getDisabled()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getDisplayName() {
        return _name;
    }

    /**
     * @see the implemented interface
     */
    public String getEmail() {
        throw new UnsupportedOperationException("Method " + "getEmail()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getFax() {
        throw new UnsupportedOperationException("Method " + "getFax()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getLanguage() {
        // The language is fixed at "en" for every partner.
        return "en";
    }

    /**
     * @see the implemented interface
     */
    public String getLogoURL() {
        throw new UnsupportedOperationException("Method " + "getLogoURL()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getModifyTimestamp() {
        throw new UnsupportedOperationException("Method " + "getMpid()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getMpid() {
        throw new UnsupportedOperationException("Method " + "getMpid()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public PartnerID getPartnerID() {
        return _id;
    }

    /**
     * @see the implemented interface
     */
    public String getOrgId() {
        throw new UnsupportedOperationException("Method " + "getMpid()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getTandC() {
        throw new UnsupportedOperationException("Method " + "getTandC()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getTelephone() {
        throw new UnsupportedOperationException("Method " + "getTelephone()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getTimezone() {
        throw new UnsupportedOperationException("Method " + "getMpid()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getTPOrderBy() {
        throw new UnsupportedOperationException("Method " + "getTPOrderBy()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getTPShortName() {
        throw new UnsupportedOperationException("Method " + "getTPShortName()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getType() {
        throw new UnsupportedOperationException("Method " + "getType()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getVisibility() {
        throw new UnsupportedOperationException("Method " + "getVisibility()" + " not yet implemented.");
    }

    /**
     * @see the implemented interface
     */
    public String getWebsite() {
        throw new UnsupportedOperationException("Method " + "getWebsite()" + " not yet implemented.");
    }

    public String getDUNS() {
        throw new UnsupportedOperationException("Method " + "getDUNS()" + " not yet implemented.");
    }
    
    /**
     * @see the implemented interface
     */
    public boolean isSameTradingPartner(TradingPartnerInterface tradingPartner) {
        boolean result = false;
        // Equality is by partner ID only, and only against other SimpleTP instances. Two partners
        // with different names but the same ID count as the same partner.
        if (tradingPartner != null && tradingPartner instanceof SimpleTP
                && (this._id == null ? ((SimpleTP)tradingPartner)._id == null
                        : this._id.equals(((SimpleTP)tradingPartner)._id))) {
            result = true;
        }
        return result;
    }
}
