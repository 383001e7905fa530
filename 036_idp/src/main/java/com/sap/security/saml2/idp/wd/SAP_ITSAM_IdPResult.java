package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IdPResult</code> represents the result of an action on a method under Web Dynpro
 * Monitoring framework.
 */
public class SAP_ITSAM_IdPResult
{

    /**
   * List of message keys describing this result
   */
  private String[] MessageKeys = null;

  /**
   * Used to unique identify the method in a set of methods of the same agent. 
   * Method identifiers are assigned by the agent to refer to a particular method.
   */
  private String MethodParametersId = null;

  /**
   * Creates an instance of <code>SAP_ITSAM_IdPResult</code>
   */
  public SAP_ITSAM_IdPResult()
  {
  }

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
   * Creates an instance of <code>SAP_ITSAM_IdPResult</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IdPResult(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // MessageKeys is not set here; it can be set only through setMessageKeys.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns the parameter ID value
   * 
   * @return the parameter ID value
   */
  public String getMethodParametersId()
  {
    // Set only through the constructor with four arguments; the no-argument constructor leaves it
    // null.
    return MethodParametersId;
  }

  /**
   * Returns the list of Message Keys describing this result
   * 
   * @return the list of Message Keys describing this result
   */
  public String[] getMessageKeys()
  {
    return MessageKeys;
  }

  /**
   * Sets the list of Message Keys describing this result
   * 
   * @param MessageKeys
   *          describing this result
   */
  public void setMessageKeys(String[] MessageKeys)
  {
    // The array is kept as passed; it is not copied.
    this.MessageKeys = MessageKeys;
  }

  /**
   * Returns the Caption
   * 
   * @return the Caption
   */
  public String getCaption()
  {
    // The field is declared after the no-argument constructor, but field initializers still run
    // before any constructor body.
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
