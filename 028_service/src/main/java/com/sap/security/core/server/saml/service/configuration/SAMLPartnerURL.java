package com.sap.security.core.server.saml.service.configuration;

import java.util.LinkedList;
import java.util.List;

//---------------------------------------------------------------------------
/**
 * Proxy for the SAML partner URL configuration.
 */
public class SAMLPartnerURL extends ConfigurationProxy
{
  //-------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public SAMLPartnerURL()
  {
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the field descriptors of this proxy.
   * @return The field descriptors.
   */
  public FieldDescriptor[] getFieldDescriptors()
  {
    // There is a single descriptor for the URL field. The String class is resolved once and cached
    // in stringClass.
    FieldDescriptor[] fieldDescriptors = {
        new FieldDescriptor(URL, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)
      };
    return fieldDescriptors;
  }
  //-------------------------------------------------------------------------
  /**
   * Checks the proxied configuration.
   */
  protected List checkInternal()
  {
    List messages;
    messages = new LinkedList();
    // Unlike the outbound artifact receiver URL, this URL is always checked, even when empty. So
    // the default "" is reported until a value is set.
    messages.addAll(SAMLConfiguration.checkURL(_URL, URL, getPath()));
    return messages;
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the key.
   * @return The key.
   */
  public String getKey()
  {
    synchronized (_lock) {
      return _key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Returns the URL.
   * @return The URL.
   */
  public String getURL()
  {
    synchronized (_lock) {
      return _URL;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the key.
   * @param key The key to be set.
   */
  public void setKey(String key)
  {
    synchronized (_lock) {
      _key = key;
    }
  }
  //-------------------------------------------------------------------------
  /**
   * Sets the URL.
   * @param URL The URL.
   */
  public void setURL(String URL)
  {
    // Stored as given, with no validation; checkInternal reports invalid values later.
    synchronized (_lock) {
      _URL = URL;
    }
  }
  //-------------------------------------------------------------------------
  // Names of the configuration fields.
  //-------------------------------------------------------------------------
  private static final String URL = "URL";
  //-------------------------------------------------------------------------
  // Members used to save the configuration.
  //-------------------------------------------------------------------------
  private String _key;
  //-------------------------------------------------------------------------
  // Values of the SAML partner URL configuration.
  //-------------------------------------------------------------------------
  private String _URL = "";
  //-------------------------------------------------------------------------
  static Class stringClass;

  /**
   * A ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, carrying only the
   * message.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
//---------------------------------------------------------------------------
