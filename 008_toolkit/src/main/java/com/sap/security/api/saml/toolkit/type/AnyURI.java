package com.sap.security.api.saml.toolkit.type;

/**
 * A simple wrapper class for XML schema type anyURI.
 * <p> 
 * &nbsp;
 * <div class = schemadoc>
 * Some Assertion Types have attributes with the schema types xs:anyURI.
 * This class distinguishes attributes with the xs:String type from xs:anyURI.
 * 
 * This can be useful if you explicitly have to consider the used type in your
 * implementation (e.g. getter and setter methods).
 * <br>For all attributes with the xs:anyURI type, the general getter and setter 
 * methods of the Objects use the AnyURI class.   
 * </div>
 */
public class AnyURI
{
    private String _URI;
    
    /**
     * The string is stored as given; a null URI is accepted here but makes toString throw a
     * NullPointerException.
     */
    public AnyURI(String URI) {
        _URI = URI;
    }
    
    /**
     * Returns the wrapped string itself, so an AnyURI prints exactly as the value it was built
     * from.
     */
    public String toString() {
        return _URI.toString();
    }
}
