/*
 * Holds one data row: display name, binding, relay state, URL, an int index and message keys, each
 * with a getter and setter, plus four descriptive strings set only through the constructor. Arrays
 * of it are attached to SAP_ITSAM_RemServProvider through setResponseData.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_RemServProviderData
{
    //properties
    private String DisplayName = null; 
    private String Binding = null; 
    private String RelayState = null; 
    /**
     * The setter keeps the given array, not a copy, so code sharing that array sees each other's
     * changes.
     */
    private String[] MessageKeys = null; 
    private String URL = null; 
    /**
     * Starts at 0, so a row whose index was never set reads the same as one explicitly set to 0.
     */
    private int Index = 0; 
    
    //fields
    private String MethodParametersId = null; 
    private String Caption = null;  
    private String Description = null;  
    private String ElementName = null; 
    
    public SAP_ITSAM_RemServProviderData() { }
    
    /**
     * Only way to fill MethodParametersId, Caption, Description and ElementName; they stay null
     * with the no-argument constructor and cannot change afterwards.
     */
    public SAP_ITSAM_RemServProviderData(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    public String getDisplayName() { return this.DisplayName; }
    
    public void setDisplayName(String DisplayName) { this.DisplayName = DisplayName; }
    
    public String getBinding() { return this.Binding; }
    
    public void setBinding(String Binding) { this.Binding = Binding; }
    
    public String getRelayState() { return this.RelayState; }
    
    public void setRelayState(String RelayState) { this.RelayState = RelayState; }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public String getURL() { return this.URL; }
    
    public void setURL(String URL) { this.URL = URL; }
    
    public int getIndex() { return this.Index; }
    
    public void setIndex(int Index) { this.Index = Index; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
    
}
