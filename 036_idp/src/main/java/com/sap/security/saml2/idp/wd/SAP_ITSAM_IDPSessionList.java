package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IDPSessionList</code> represents a list of IdPSP Session objects under Web Dynpro
 * Monitoring framework.
 */
public class SAP_ITSAM_IDPSessionList
{
    /**
   * List of message keys 
   */
  private String[] MessageKeys = null;

    /**
   * List of SAP_ITSAM_IDPSession objects
   */
  private SAP_ITSAM_IDPSession[] IDPSessions;

    /**
   * Used to unique identify the method in a set of methods of the same agent. 
   * Method identifiers are assigned by the agent to refer to a particular method.
   */
  private String MethodParametersId                   = null;

    /**
   * Label for the selected method.
   */
  private String Caption                              = null;

    /**
   * Brief description of the selected method or parameters or result value.
   */
  private String Description                          = null;

    /**
   * Parameter or result value name.
   */
  private String ElementName                          = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPSessionList</code>
   */
  public SAP_ITSAM_IDPSessionList()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPSessionList</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IDPSessionList(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // IDPSessions and MessageKeys stay null until their setters are called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns a list of Message Keys describing this list object
   * 
   * @return a list of Message Keys describing this list object
   */
  public String[] getMessageKeys()
  {
    return MessageKeys;
  }

  /**
   * Sets a list of Message Keys describing this list object
   * 
   * @param MessageKeys
   */
  public void setMessageKeys(String[] MessageKeys)
  {
    this.MessageKeys = MessageKeys;
  }

  /**
   * Returns list of objects SAP_ITSAM_IDPSession 
   * 
   * @return list of objects SAP_ITSAM_IDPSession 
   */
  public SAP_ITSAM_IDPSession[] getIDPSessions()
  {
    // Returns null when no sessions have been set, not an empty array.
    return IDPSessions;
  }

  /**
  * Sets list of objects SAP_ITSAM_IDPSession 
  * 
  * @param IDPSessions
  */
  public void setIDPSessions(SAP_ITSAM_IDPSession[] IDPSessions)
  {
    // Keeps the caller's array without copying it.
    this.IDPSessions = IDPSessions;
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
