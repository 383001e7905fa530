/*
 * Holds one remote entry: a name ID, an array of SAP_ITSAM_RemServProviderData rows and message
 * keys, all settable, plus four descriptive strings fixed at construction.
 * SAP_ITSAM_RemServProviderList carries an array of these objects.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_RemServProvider
{
    //properties
    private String NameID = null; 
    /**
     * Left at Java's default of null until setResponseData is called, so callers must check before
     * iterating. The setter stores the caller's array itself, so later changes to that array show
     * through getResponseData.
     */
    private SAP_ITSAM_RemServProviderData[] ResponseData; 
    private String[] MessageKeys = null; 
    
    // fields
    private String MethodParametersId = null; 
    private String Caption = null;  
    private String Description = null;  
    private String ElementName = null;  
    
    public SAP_ITSAM_RemServProvider() { }
    
    /**
     * The four descriptive values have no setters, so this constructor is the only way to set
     * them; the no-argument constructor leaves all four null for good.
     */
    public SAP_ITSAM_RemServProvider(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    public String getNameID() { return this.NameID; }
    
    public void setNameID(String NameID) { this.NameID = NameID; }
    
    public SAP_ITSAM_RemServProviderData[] getResponseData() { return this.ResponseData; }
    
    public void setResponseData(SAP_ITSAM_RemServProviderData[] ResponseData) { this.ResponseData = ResponseData; }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
}
