/*
 * Wraps an array of SAP_ITSAM_RemServProvider objects with message keys and four descriptive
 * strings, forming the top of a three-level nesting: this list, its entries, and each entry's
 * SAP_ITSAM_RemServProviderData rows.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_RemServProviderList
{
    //properties
    private String[] MessageKeys = null; 
    /**
     * No initializer, so getRemoteSPList returns null, not an empty array, until setRemoteSPList
     * is called.
     */
    private SAP_ITSAM_RemServProvider[] RemoteSPList; 
    
    // fields
    private String MethodParametersId = null; 
    private String Caption = null;
    private String Description = null;  
    private String ElementName = null;
    
    public SAP_ITSAM_RemServProviderList() { }
    
    public SAP_ITSAM_RemServProviderList(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public SAP_ITSAM_RemServProvider[] getRemoteSPList() { return this.RemoteSPList; }
    
    public void setRemoteSPList(SAP_ITSAM_RemServProvider[] RemoteSPList) { this.RemoteSPList = RemoteSPList; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
}
