package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import java.io.IOException;

import javax.naming.ldap.Control;

/** 
 * This class implements a JNDI Control class that supports the Paged Results extension
 *
 */

public class PagedResultsControl implements Control {

    /**
     * Source control stamp, not read by the code.
     */
    private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/ldap/ext/PagedResultsControl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    protected boolean _isCritical = false;
    protected String _id;
    protected byte[] _value;

    /**
     * Determines the criticality of this control.
     *
     * @return true if this control is critical, otherwise false.
     */
    public boolean isCritical() {
        return _isCritical;
    }

    public String getID() {
        return _id;
    }

    public byte[] getEncodedValue() {
        return _value;
    }

    // ----------------- constants --------------------------
    /**
     * The OID for the Paged Results request control.
     */
    public static final String OID = "1.2.840.113556.1.4.319";

    /**
     * Requested number of entries per page, encoded as the first field of the control value.
     */
    private int _pageSize;

    /**
      * The cookie for the Paged Results request control.
      */
    private byte[] _cookie = new byte[0];
    /**
     * Serial Version number 
     */
    private static final long serialVersionUID = -8771840635877430549L;

    /**
    * Creates a critical Paged Results control.
    *  
    * @param size the pagesize for a paged result .
    */
    public PagedResultsControl(int size) throws java.io.IOException {
        // Critical by default, so a server lacking paging must reject the search instead of
        // ignoring the control.
        _id = OID;
        _isCritical = true;
        _pageSize = size;
        // The value is encoded once here, so later changes to the fields would not reach the
        // server.
        _value = setEncodedValue();
    }

    /**
    * Creates a Paged Results control.
    * @param size the pagesize for a paged result .
    * @param cookie the cookie who is used to support the stateful session through the page controls.
    * @param criticality true if this is criticality
    */
    public PagedResultsControl(int size, byte[] cookie, boolean criticality) throws java.io.IOException {
        _id = OID;
        _isCritical = criticality;
        _pageSize = size;
        _cookie = cookie;
        _value = setEncodedValue();
    }

    private byte[] setEncodedValue() throws java.io.IOException {
        // The buffer starts at 32 bytes and the result is trimmed, so the returned array holds
        // exactly the encoding.
        BerEncoder ber = new BerEncoder(32);
        // 48: constructed SEQUENCE tag, 4: OCTET STRING tag
        ber.beginSeq(48);
        ber.encodeInt(_pageSize);
        // The cookie must not be null here, since it is encoded as an OCTET STRING.
        ber.encodeOctetString(_cookie, 4);
        ber.endSeq();
        return ber.getTrimmedBuf();
    }

}
