package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IdPMapEntry</code> represents the IdP configuration entry's information under Web
 * Dynpro Monitoring framework.
 */
public class SAP_ITSAM_IdPMapEntry
{
    /**
   * Unique key identifying the IdP configuration entry
   */
  private String Key                                  = null;

   /**
   * IdP configuration value
   */
  private String Value                                = null;

  /**
   * Used to unique identify the method in a set of methods of the same agent. 
   * Method identifiers are assigned by the agent to refer to a particular method.
   */
  private String MethodParametersId = null;
  /**
   * Caption, Description and ElementName have no setters, so the constructor with four arguments
   * is their only source.
   */
  private String Caption            = null;
  private String Description        = null;
  private String ElementName        = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IdPMapEntry</code>
   */
  public SAP_ITSAM_IdPMapEntry()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IdPMapEntry</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IdPMapEntry(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // Key and Value are not set here and stay null until setKey and setValue are called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }
  
  /**
   * Gets the Key identifying the IdP configuration entry
   * 
   * @return the Key
   */
  public String getKey()
  {
    return Key;
  }

  /**
   * Sets the Key identifying the IdP configuration entry
   * 
   * @param Key
   *          identifying the IdP configuration entry
   */
  public void setKey(String Key)
  {
    // The key is stored as given. Nothing here checks that it is unique.
    this.Key = Key;
  }

  /**
   * Gets the configuration Value
   * 
   * @return the configuration Value
   */
  public String getValue()
  {
    return Value;
  }

  /**
   * Sets the configuration Value
   * 
   * @param Value
   */
  public void setValue(String Value)
  {
    // The value is stored as a plain String, whatever type the configuration setting has.
    this.Value = Value;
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
