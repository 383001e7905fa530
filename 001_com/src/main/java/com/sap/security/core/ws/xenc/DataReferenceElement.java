/*
 * Points to encrypted data by URI; its string form is an XML tag.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

public class DataReferenceElement extends ExtendableReferenceableElement {

    private String URI;

    public String getURI() {return URI;}

    public void setURI(String URI) {this.URI = URI;}

    /**
     * The URI is concatenated without escaping, so "#body" yields <xenc:DataReference URI="#body"
     * /> and null yields URI="null".
     */
    public String toString(){
        return "<xenc:DataReference URI=\""+URI+"\" />";
    }
}
