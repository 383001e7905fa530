/*
 * Wraps the cipher text as a single mutable string, not validated.
 */
package com.sap.security.core.ws.xenc;

public class CipherValueElement {

    private String value;

    public String getValue() {return value;}

    public void setValue(String value) {this.value = value;}
}
