/*
 * Checks the DER encoding of the paged-results control value. Requests are built with
 * PagedResultsControl, their bytes are read back with PagedResultsResponseControl, and a value cut
 * short must fail to parse.
 */
package com.sap.security.core.persistence.datasource.imp.ldap.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

/** The paged results control value (RFC 2696): realSearchControlValue ::= SEQUENCE { size INTEGER, cookie OCTET STRING }. */
public class PagedResultsControlTest {

    @Test
    public void requestValueIsDerEncoded() throws IOException {
        // 300 = 0x012C; 128 needs a leading zero byte to stay positive
        assertArrayEquals(new byte[] { 0x30, 0x06, 0x02, 0x02, 0x01, 0x2C, 0x04, 0x00 },
            new PagedResultsControl(300, new byte[0], true).getEncodedValue());
        // 128 is 0x80, whose top bit would mark a negative INTEGER, so 0x00 is put in front; the
        // SEQUENCE length becomes 7, four bytes of INTEGER plus three of OCTET STRING.
        assertArrayEquals(new byte[] { 0x30, 0x07, 0x02, 0x02, 0x00, (byte) 0x80, 0x04, 0x01, 0x07 },
            new PagedResultsControl(128, new byte[] { 7 }, false).getEncodedValue());
    }

    @Test
    public void responseValueIsReadBack() throws IOException {
        // A length over 127 uses the long form, 0x81 followed by 0xC8 for 200, and the enclosing
        // SEQUENCE needs it too, so this exercises the reader's multi-byte length path.
        byte[] cookie = new byte[200]; // long form length for the cookie
        for (int i = 0; i < cookie.length; i++) cookie[i] = (byte) i;
        byte[] value = new PagedResultsControl(5000, cookie, true).getEncodedValue();
        PagedResultsResponseControl response = new PagedResultsResponseControl(PagedResultsResponseControl.OID, false, value);
        assertEquals(5000, response.getResultSize());
        assertArrayEquals(cookie, response.getCookie());
    }

    @Test(expected = IOException.class)
    public void truncatedResponseValueIsRejected() throws IOException {
        byte[] value = new PagedResultsControl(10, new byte[] { 1, 2, 3 }, true).getEncodedValue();
        // Dropping the last two bytes leaves the 3-byte cookie shorter than its declared length,
        // which the response parser must report as IOException.
        byte[] truncated = new byte[value.length - 2];
        System.arraycopy(value, 0, truncated, 0, truncated.length);
        new PagedResultsResponseControl(PagedResultsResponseControl.OID, false, truncated);
    }
}
