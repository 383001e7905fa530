package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IDPNameID</code> represents the NameID information of an IdPSession, SPSession, or IdPUser
 * under Web Dynpro Monitoring
 */
public class SAP_ITSAM_IDPNameID
{
    /**
   * Name of the service provider
   */
  private String ServProvider                         = null;

    /**
   * PersistentID
   */
  private String PersistentID                         = null;

    /**
   * SpProvidedID
   */
  private String SpProvidedID                         = null;

  /**
   * MessageKeys and the four fields below have no comments of their own. The constructor with four
   * arguments sets all of those fields except MessageKeys.
   */
  private String[] MessageKeys = null;

  /**
   * These four fields have getters but no setters, so they can be set only through the
   * constructor.
   */
  private String MethodParametersId = null;
  private String Caption            = null;
  private String Description        = null;
  private String ElementName        = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPNameID</code>
   */
  public SAP_ITSAM_IDPNameID()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPNameID</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IDPNameID(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // The constructor sets only the descriptive fields. ServProvider, PersistentID, SpProvidedID
    // and MessageKeys stay null until their setters are called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns the Service Provider name
   * 
   * @return the Service Provider name
   */
  public String getServProvider()
  {
    return ServProvider;
  }

  /**
   * Sets the Service Provider name
   * 
   * @param ServProvider
   *          the SP name
   */
  public void setServProvider(String ServProvider)
  {
    this.ServProvider = ServProvider;
  }

  /**
   * Returns the Persistent ID
   * 
   * @return the Persistent ID
   */
  public String getPersistentID()
  {
    return PersistentID;
  }

  /**
   * Sets the Persistent ID
   * 
   * @param PersistentID
   *          the Persistent ID
   */
  public void setPersistentID(String PersistentID)
  {
    this.PersistentID = PersistentID;
  }

  /**
   * Gets the SP Provided ID
   * 
   * @return the SP Provided ID
   */
  public String getSpProvidedID()
  {
    return SpProvidedID;
  }

  /**
   * Sets the SP Provided ID
   * 
   * @param SpProvidedID
   */
  public void setSpProvidedID(String SpProvidedID)
  {
    this.SpProvidedID = SpProvidedID;
  }  

  /**
   * Returns the list of Message Keys describing this bean
   * 
   * @return the list of Message Keys
   */
  public String[] getMessageKeys()
  {
    return MessageKeys;
  }

  /**
   * Sets the list of Message Keys describing this bean
   * 
   * @param MessageKeys
   *          describing this bean
   */
  public void setMessageKeys(String[] MessageKeys)
  {
    // The array is stored as passed, so later changes to it by the caller show in this bean.
    this.MessageKeys = MessageKeys;
  }

  /**
   * Returns the Method Parameters Id
   * 
   * @return the Method Parameter Id
   */
  public String getMethodParametersId()
  {
    return MethodParametersId;
  }

  /**
   * Returns the Caption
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
