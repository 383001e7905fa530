package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IDPSession</code> represents an IdP SP Session under Web Dynpro Monitoring framework.
 */
public class SAP_ITSAM_IDPSession
{

  /**
   * States whether this session is in a valid state or not.
   */
  private int                                         Status             = 0;
  
  /**
   * The session's expiry date; -1 if it never expires
   */
  private long                                        Expires            = 0;
  
  /**
   * The date of the last session data modification
   */
  private long                                        Modified           = 0;

  /**
   * Date when the session was created
   */
  private long                                        Created            = 0;

  /**
   * The IP address of the user's computer
   */
  private String                                      IPAddress          = null;

  /**
   * Subject's name for this session
   */
  private String                                      SubjectName        = null;

  /**
   * The SessionID identifying this IdPSP session.
   */
  private String                                      SessionID          = null;

  /**
   * Message keys describing this bean
   */
  private String[]                                    MessageKeys        = null;

  /**
   * The name of the SP
   */
  private String                                      ServProvider       = null;

  /**
   * Used to unique identify the method in a set of methods of the same agent. 
   * Method identifiers are assigned by the agent to refer to a particular method.
   */
  private String                                      MethodParametersId = null;

  /**
   * Label for the selected method.
   */
  private String                                      Caption            = null;

  /**
   * Brief description of the selected method or parameters or result value.
   */
  private String                                      Description        = null;

  /**
   * Parameter or result value name.
   */
  private String                                      ElementName        = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPSession</code>
   */
  public SAP_ITSAM_IDPSession()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPSession</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IDPSession(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // Status, the dates and the string fields keep their defaults of 0 or null until the setters
    // are called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns the session status
   * 
   * @return the session status
   */
  public int getStatus()
  {
    // Holds the int produced by SessionUtils.mapStatus when JmxFormatFactory builds the bean.
    return Status;
  }

  /**
   * Sets the session status
   * 
   * @param Status
   */
  public void setStatus(int Status)
  {
    this.Status = Status;
  }

  /**
   * Returns the Expires property
   * 
   * @return the Expires property
   */
  public long getExpires()
  {
    // Holds epoch milliseconds, or -1 if the session never expires. The default of 0 means the
    // value was never set.
    return Expires;
  }

  /**
   * Sets the Expires property
   * 
   * @param Expires
   */
  public void setExpires(long Expires)
  {
    // JmxFormatFactory passes -1 when the session has no expiration date.
    this.Expires = Expires;
  }

  /**
   * Returns the Modified property
   * 
   * @return the Modified property
   */
  public long getModified()
  {
    // Holds epoch milliseconds, taken from the session's modification date.
    return Modified;
  }

  /**
   * Sets the Modified property
   * 
   * @param Modified
   */
  public void setModified(long Modified)
  {
    this.Modified = Modified;
  }

  /**
   * Returns the Created property
   * 
   * @return the Created property
   */
  public long getCreated()
  {
    // Holds epoch milliseconds, taken from the session's creation date.
    return Created;
  }

  /**
   * Sets the Created property
   * 
   * @param Created
   */
  public void setCreated(long Created)
  {
    this.Created = Created;
  }

  /**
   * Returns the IPAddress property
   * 
   * @return the IPAddress property
   */
  public String getIPAddress()
  {
    return IPAddress;
  }

  /**
   * Sets the IPAddress property
   * 
   * @param IPAddress
   */
  public void setIPAddress(String IPAddress)
  {
    // Stored as the string the session reports. The format is not checked.
    this.IPAddress = IPAddress;
  }

  /**
   * Gets the Subject Name
   * 
   * @return the Subject Name
   */
  public String getSubjectName()
  {
    return SubjectName;
  }

  /**
   * Sets the Subject Name
   * 
   * @param SubjectName
   */
  public void setSubjectName(String SubjectName)
  {
    // Filled from the session's subject ID by JmxFormatFactory.
    this.SubjectName = SubjectName;
  }

  /**
   * Returns the Session ID
   * 
   * @return the Session ID
   */
  public String getSessionID()
  {
    return SessionID;
  }

  /**
   * Sets the Session ID
   * 
   * @param SessionID
   */
  public void setSessionID(String SessionID)
  {
    this.SessionID = SessionID;
  }

  /**
   * Gets message keys describing this bean
   * 
   * @return Message keys describing this bean
   */
  public String[] getMessageKeys()
  {
    return MessageKeys;
  }

  /**
   * Sets message keys describing this bean
   * 
   * @param MessageKeys
   */
  public void setMessageKeys(String[] MessageKeys)
  {
    // The array is stored as passed; it is not copied.
    this.MessageKeys = MessageKeys;
  }

  /**
   * Gets the name of the SP
   * 
   * @return the SP name
   */
  public String getServProvider()
  {
    return ServProvider;
  }

  /**
   * Sets the name of the SP
   * 
   * @param ServProvider
   */
  public void setServProvider(String ServProvider)
  {
    // JmxFormatFactory does not set this field, so beans it builds keep null here.
    this.ServProvider = ServProvider;
  }

  /**
   * Returns the method's parameter ID
   * 
   * @return the method's parameter ID
   */
  public String getMethodParametersId()
  {
    return MethodParametersId;
  }

  /**
   * Returns the method's caption
   * 
   * @return the method's caption
   */
  public String getCaption()
  {
    return Caption;
  }

  /**
   * Returns the method's description
   * 
   * @return the method's description
   */
  public String getDescription()
  {
    return Description;
  }

  /**
   * Returns the method's element name
   * 
   * @return the method's element name
   */
  public String getElementName()
  {
    return ElementName;
  }

}
