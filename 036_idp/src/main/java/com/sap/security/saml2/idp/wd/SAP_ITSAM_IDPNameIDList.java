package com.sap.security.saml2.idp.wd;

/**
 * <code>SAP_ITSAM_IDPNameIDList</code> represents a list of SAP_ITSAM_IDPNameID objects under Web
 * Dynpro Monitoring framework.
 */
public class SAP_ITSAM_IDPNameIDList
{

    /**
   * List of message keys describing this list
   */
  private String[] MessageKeys = null;

    /**
   * List of SAP_ITSAM_IDPNameID objects
   */
  private SAP_ITSAM_IDPNameID[] IDPNameIDs;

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
   * Creates an instance of <code>SAP_ITSAM_IDPNameIDList</code>
   */
  public SAP_ITSAM_IDPNameIDList()
  {
  }

  /**
   * Creates an instance of <code>SAP_ITSAM_IDPNameIDList</code>
   * 
   * @param MethodParametersId
   * @param Caption
   * @param Description
   * @param ElementName
   */
  public SAP_ITSAM_IDPNameIDList(String MethodParametersId, String Caption, String Description, String ElementName)
  {
    // IDPNameIDs and MessageKeys are not set here and stay null until their setters are called.
    this.MethodParametersId = MethodParametersId;
    this.Caption = Caption;
    this.Description = Description;
    this.ElementName = ElementName;
  }

  /**
   * Returns a list of Message Keys describing this list object
   * 
   * @return the list of Message Keys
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
   * Returns list of SAP_ITSAM_IDPNameID objects
   * 
   * @return the list of SAP_ITSAM_IDPNameID objects
   */
  public SAP_ITSAM_IDPNameID[] getIDPNameIDs()
  {
    // Returns null when setIDPNameIDs has never been called, not an empty array.
    return IDPNameIDs;
  }

  /**
   * Sets list of SAP_ITSAM_IDPNameID objects
   * 
   * @param IDPNameIDs
   * 
   */
  public void setIDPNameIDs(SAP_ITSAM_IDPNameID[] IDPNameIDs)
  {
    // The array reference is kept as passed; it is not copied.
    this.IDPNameIDs = IDPNameIDs;
  }

  /**
   * Returns the Method Parameters Id
   * 
   * @return the Method Parameters Id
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
   * Gets the ElementName
   * 
   * @return the ElementName
   */
  public String getElementName()
  {
    return ElementName;
  }

}
