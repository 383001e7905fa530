/*
 * Holds a display name, a relay state and message keys, each settable, plus four descriptive
 * strings set only by the constructor. It carries the same DisplayName, RelayState and MessageKeys
 * members as SAP_ITSAM_RemServProviderData but no binding, URL or index.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_UnsolicitedResponseData
{
    //properties
    private String DisplayName = null; 
    private String RelayState = null; 
    /**
     * The setter stores the given array reference, so changes the caller makes to it afterwards
     * show through getMessageKeys.
     */
    private String[] MessageKeys = null; 
    
    // fields
    private String MethodParametersId = null; 
    private String Caption = null;  
    private String Description = null;  
    private String ElementName = null; 
    
    public SAP_ITSAM_UnsolicitedResponseData() { }
    
    /**
     * The four descriptive strings can be set only here; the no-argument constructor leaves them
     * null permanently.
     */
    public SAP_ITSAM_UnsolicitedResponseData(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    public String getDisplayName() { return this.DisplayName; }
    
    public void setDisplayName(String DisplayName) { this.DisplayName = DisplayName; }
    
    public String getRelayState() { return this.RelayState; }
    
    public void setRelayState(String RelayState) { this.RelayState = RelayState; }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
    
}
