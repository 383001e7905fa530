package com.ixnolor.tpd.master.mm;

import com.sap.mw.jco.JCO;

public class R3Address extends com.ixnolor.tpd.master.r3partner.R3Address {
	
    /**
     * Create an address from R3 record objects.
     *
     * @param addr structure holding the address fields
     * @param counS structure holding the organization name
     */
    public R3Address(JCO.Structure addr, JCO.Structure counS) {
        super();

        // Country and address fields come from addr, but the name comes from NAME1 in counS, so
        // both structures must be non-null.
        setCity( addr.getString("CITY"));
        setCountry(addr.getString("COUNTRY") );
        setName(counS.getString("NAME1") );

        setPoBox( addr.getString("PO_BOX"));
        setPostalCode(addr.getString("POSTL_COD1") );
        setRoomNumber(addr.getString("ROOM_NO"));
        setState(addr.getString("REGION"));
        setStreet(addr.getString("STREET"));
        // The address type is always set to an empty string.
        setAddressType("");
        // REGION fills both state and province.
        setProvince(addr.getString("REGION"));
    }

    
    public R3Address() {
        super();
    }
}
