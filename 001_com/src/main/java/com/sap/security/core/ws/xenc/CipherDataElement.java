/*
 * Holds the cipher data of an encrypted item as two independent slots, a reference and a value.
 * Setters store whatever is passed, so both, one or neither may be set.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.mapping.ExtendableElement;

public class CipherDataElement extends ExtendableElement {

    private CipherReferenceElement cipherReference;
    private CipherValueElement cipherValue;

    public CipherReferenceElement getCipherReference() {return cipherReference;}
    public CipherValueElement getCipherValue() {return cipherValue;}

    public void setCipherReference(CipherReferenceElement cipherReference) {this.cipherReference = cipherReference;}
    public void setCipherValue(CipherValueElement cipherValue) {this.cipherValue = cipherValue;}
}
