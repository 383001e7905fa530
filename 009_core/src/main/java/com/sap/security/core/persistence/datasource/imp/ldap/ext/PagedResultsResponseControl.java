package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import java.io.IOException;

import javax.naming.ldap.Control;

/** 
 * This class implements a JNDI Control class that supports the ldap3 paged result response control.
 *
  */
final public class PagedResultsResponseControl implements Control {
    /**
     * Source control stamp, not read by the code.
     */
    private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/ldap/ext/PagedResultsResponseControl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    protected String _id;
    protected boolean _criticality = false;
    protected byte[] _value = null;

    /**
     * Retrieves the object identifer of this control.
     * @return the object identifer of this control. 
     */

    public String getID() {
        return _id;
    }

    /**
     * Determine the criticality of this control.
     * @return true if this control is critical, otherwise false.
     */

    public boolean isCritical() {
        return _criticality;
    }

    /**
     * Retrieves the ASN.1 BER encoded value of this control.
     * @return the ASN.1 BER encoded value of this control, or null if
     *         the control has not value.
     */

    public byte[] getEncodedValue() {
        return _value;
    }

    // ----------------- constants -------------------------------------------
    /**
     * The OID for the Paged Results request control.
     */
    public static final String OID = "1.2.840.113556.1.4.319";

    /**
     * Stays 0 when the response carried no value.
     */
    private int resultSize;
    private byte[] cookie = new byte[0];

    /**
     * Serial Version number 
     */
    private static final long serialVersionUID = 4004691067488246793L;

    /**
     * Constructs an instance of the PagedResultsResponseControl with the cookie
     * @param id control object identifier
     * @param criticality indicates if the control is critical
     * @param value control object as encoded byte array
     * @exception IOException if an error occurs while reading from the encoded ber.
     */
    public PagedResultsResponseControl(String id, 
                                       boolean criticality, 
                                       byte[] value) throws IOException {
        // The id is stored as given and not checked against OID.
        _id = id;
        _criticality = criticality;
        _value = value != null ? value : null;
        // A null or empty value leaves the result size 0 and the cookie empty, which means no
        // further page.
        if (_value != null && _value.length > 0) {
            BerDecoder ber = new BerDecoder(_value, 0, _value.length);
            // The value must be a SEQUENCE holding an INTEGER size and then an OCTET STRING
            // cookie, in that order; a different layout throws IOException.
            ber.parseSeq(null);
            resultSize = ber.parseInt();
            // 4: OCTET STRING tag
            byte[] newCookie = ber.parseOctetString(4, null);
            cookie = newCookie;
        }
    }

    /**
     * Returns the result size reported by the server.
     * @return the result size of the current search.
     */
    public int getResultSize() {
        return resultSize;
        
    }
    
    /**
     * returns the cookie and null if the cookie is empty.
     * @return cookie
     */
    public byte[] getCookie() {
        // An empty cookie is the server's sign that the last page was sent, so callers test for
        // null to stop paging.
        if (cookie.length == 0){
            return null;
        }
        return cookie;
    }
    
    /**
     * Constructs an instance of the PagedResultsResponseControl without a value.
     * @param id ID of the response control
     * @see javax.naming.ldap.Control
     */
    public PagedResultsResponseControl(String id) {
        // Without a value the result size is 0 and the cookie reads as null.
        _id = id;
    }


}
