/*
 * Holds one session record: the ServProvider string, a session ID, a name ID format and its value,
 * created and modified long values, an int status and message keys, each with a getter and setter.
 * Four descriptive strings are set only by the constructor. SAP_ITSAM_SPSessionList groups these
 * records in an array.
 */
package com.sap.security.saml2.idp.wd;

public class SAP_ITSAM_SPSession
{
    //properties
    private String ServProvider = null; 
    private String SessionID = null; 
    private String NameIDFormat = null;
    private String NameIDFormatValue = null;
    /**
     * Created and Modified both default to 0 and their setters take any long, so nothing keeps
     * Modified at or after Created; their unit is whatever callers store.
     */
    private long Created = 0; 
    private long Modified = 0; 
    /**
     * Defaults to 0; the setter accepts any int, so the meaning of each value lies with the code
     * that sets it.
     */
    private int Status = 0; 
    private String[] MessageKeys = null; 
    
    // fields
    private String MethodParametersId = null; 
    private String Caption = null;  
    private String Description = null;  
    private String ElementName = null; 
    
    public SAP_ITSAM_SPSession() { }
    
    /**
     * The only way to set the four descriptive strings; with the no-argument constructor they
     * remain null.
     */
    public SAP_ITSAM_SPSession(String MethodParametersId, String Caption, String Description, String ElementName)
    {
    	this.MethodParametersId = MethodParametersId;
    	this.Caption = Caption;
    	this.Description = Description;
    	this.ElementName = ElementName;
    }
    
    
    
    public String getServProvider() { return this.ServProvider; }
    
    public void setServProvider(String ServProvider) { this.ServProvider = ServProvider; }
    
    public String getSessionID() { return this.SessionID; }
    
    public void setSessionID(String SessionID) { this.SessionID = SessionID; }
    
    public String getNameIDFormat() { return this.NameIDFormat; }
    
    /**
     * Both name ID format setters simply overwrite their own field, so the format and its value
     * are independent and can be set in any order or left null.
     */
    public void setNameIDFormat(String nameIdFormat) { this.NameIDFormat = nameIdFormat; }
    
    public String getNameIDFormatValue() { return this.NameIDFormatValue; }
    
    public void setNameIDFormatValue(String value) { this.NameIDFormatValue = value; }
    
    public long getCreated() { return this.Created; }
    
    public void setCreated(long Created) { this.Created = Created; }
    
    public long getModified() { return this.Modified; }
    
    public void setModified(long Modified) { this.Modified = Modified; }
    
    public int getStatus() { return this.Status; }
    
    public void setStatus(int Status) { this.Status = Status; }
    
    public String[] getMessageKeys() { return this.MessageKeys; }
    
    /**
     * Stores the caller's array reference, so changes made to that array later show through
     * getMessageKeys.
     */
    public void setMessageKeys(String[] MessageKeys) { this.MessageKeys = MessageKeys; }
    
    public String getMethodParametersId() { return this.MethodParametersId; }
    
    public String getCaption() { return this.Caption; }
    
    public String getDescription() { return this.Description; }
    
    public String getElementName() { return this.ElementName; }
}
