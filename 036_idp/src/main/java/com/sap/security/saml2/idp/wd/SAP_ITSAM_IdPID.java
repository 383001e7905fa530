package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IdPID</code> represents the IdP ID information under Web Dynpro Monitoring framework.
 */
public class SAP_ITSAM_IdPID
{
    /**
   * IdP ID
   */
  private String ID                                   = null;

  /**
   * The message keys and the four fields below have no comments of their own. Only MessageKeys has
   * a setter among them.
   */
  private String[] MessageKeys = null;

  /**
   * These four fields are set only by the constructor with four arguments.
   */
  private String MethodParametersId = null;
  private String Caption            = null;
  private String Description        = null;
  private String ElementName        = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IdPID</code>
   */
  public SAP_ITSAM_IdPID()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IdPID</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IdPID(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // The ID and MessageKeys are not set here and stay null until setID or setMessageKeys is
    // called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns the IDP ID
   * 
   * @return the IDP ID
   */
  public String getID()
  {
    return ID;
  }

  /**
   * Sets the IDP ID
   * 
   * @param ID
   *          of the IdP
   */
  public void setID(String ID)
  {
    // The ID is held as a String, while Util.getIdPIDForPersistence returns a byte array; any
    // conversion happens outside this class.
    this.ID = ID;
  }

  /**
   * Gets a list of Message Keys describing this bean
   * 
   * @return list of Message Keys describing this bean
   */
  public String[] getMessageKeys()
  {
    return MessageKeys;
  }

  /**
   * Sets a list of Message Keys describing this bean
   * 
   * @param MessageKeys
   *          describing this bean
   */
  public void setMessageKeys(String[] MessageKeys)
  {
    this.MessageKeys = MessageKeys;
  }

  /**
   * Gets the Method Parameter Id
   * 
   * @return the Method Parameter Id
   */
  public String getMethodParametersId()
  {
    return MethodParametersId;
  }

  /**
   * Gets the Caption
   * 
   * @return the Caption
   */
  public String getCaption()
  {
    return Caption;
  }

  /**
   * Gets the Description
   * 
   * @return the Description
   */
  public String getDescription()
  {
    return Description;
  }

  /**
   * Gets the Element Name
   * 
   * @return the Element Name
   */
  public String getElementName()
  {
    return ElementName;
  }
  
}
