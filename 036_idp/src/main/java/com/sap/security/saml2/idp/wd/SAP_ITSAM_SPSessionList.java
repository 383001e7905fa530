/*
 * Wraps an array of SAP_ITSAM_SPSession records with message keys and four descriptive strings
 * fixed at construction.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_SPSessionList
{
    //properties
    private String[] MessageKeys = null; 
    /**
     * Null until setSPSessions is called, so an unset list differs from an empty one; the setter
     * keeps the caller's array, not a copy.
     */
    private SAP_ITSAM_SPSession[] SPSessions; 
    
    // fields
    private String MethodParametersId = null; 
    private String Caption = null; 
    private String Description = null; 
    private String ElementName = null; 
    
    public SAP_ITSAM_SPSessionList() { }
    
    /**
     * Only way to fill the four descriptive strings, which have no setters.
     */
    public SAP_ITSAM_SPSessionList(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public SAP_ITSAM_SPSession[] getSPSessions() { return this.SPSessions; }
    
    public void setSPSessions(SAP_ITSAM_SPSession[] SPSessions) { this.SPSessions = SPSessions; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
}
