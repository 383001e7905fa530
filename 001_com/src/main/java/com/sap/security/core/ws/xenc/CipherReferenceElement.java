/*
 * Describes where cipher text lives: a URI plus optional transforms. Both are plain mutable fields
 * with no checks, so either may stay null.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.dsig.TransformsElement;
import com.sap.security.core.ws.mapping.ExtendableElement;

public class CipherReferenceElement extends ExtendableElement {

    private TransformsElement transforms;
    private String URI;

    public TransformsElement getTransforms() {return transforms;}
    public String getURI() {return URI;}

    public void setTransforms(TransformsElement transforms) {this.transforms = transforms;}
    public void setURI(String URI) {this.URI = URI;}
}
