package com.sap.security.api.saml.jaas;

import java.io.Serializable;
import java.util.Date;

/**
 * Immutable holder: fields are set only in the constructor and no setters exist. It is
 * Serializable, so changing fields affects stored or transferred instances.
 */
public class SAMLAuthenticationData implements Serializable
{
  /**
   * Keep this value fixed while the serialized form stays compatible; changing it makes earlier
   * serialized instances fail to deserialize.
   */
  static final long serialVersionUID = 1883564539081494154L;
  /**
   * Key under which this object can be stored, e.g. in a shared map; readers and writers must use
   * the same string.
   */
  public static final String KEY_AUTH_DATA = "SAMLAuthenticationData";

  private Date _authenticationInstant;
  private String _authenticationMethod, _issuer, _nameIdentifier, _nameFormat, _nameQualifier, _partnerKey;

  /**
   * No argument is checked, so any of them may be null and the getters then return null.
   */
  public SAMLAuthenticationData (Date authenticationInstant, String authenticationMethod, String issuer,
      String nameIdentifier, String nameFormat, String nameQualifier, String partnerKey)
  {
    // The Date is stored by reference, not copied, so later changes by the caller to that Date
    // show through getAuthenticationInstant.
    _authenticationInstant = authenticationInstant;
    _authenticationMethod = authenticationMethod;
    _issuer = issuer;
    _nameIdentifier = nameIdentifier;
    _nameFormat = nameFormat;
    _nameQualifier = nameQualifier;
    _partnerKey = partnerKey;
  }

  /**
   * Possible persistent information about the original authentication of the subject.
   * 
   * @return Possible persistent information about the original authentication of the subject.
   */
  public Date getAuthenticationInstant ()
  {
    return _authenticationInstant;
  }

  /**
   * Possible persistent information about the authentication method used to originally authenticate the subject.
   * 
   * @return Possible persistent information about the authentication method used to originally authenticate the
   *         subject.
   */
  public String getAuthenticationMethod ()
  {
    return _authenticationMethod;
  }

  /**
   * Returns the issuer of the SAML subject assertion.
   * 
   * @return The issuer of the SAML subject assertion.
   */
  public String getIssuer ()
  {
    return _issuer;
  }

  /**
   * Possible persistent, non-logically protected name identifier.
   * 
   * @return Possible persistent, non-logically protected name identifier.
   */
  public String getNameIdentifier ()
  {
    return _nameIdentifier;
  }

  /**
   * Possible persistent, non-logically protected name (name identifier format).
   * 
   * @return Possible persistent, non-logically protected name (name identifier format).
   */
  public String getNameFormat ()
  {
    return _nameFormat;
  }

  /**
   * Possible persistent, non-logically protected name (name identifier issuer).
   * 
   * @return Possible persistent, non-logically protected name (name identifier issuer).
   */
  public String getNameQualifier ()
  {
    return _nameQualifier;
  }

  /**
   * Returns the partner key.
   * 
   * @return The partner key.
   */
  public String getPartnerKey ()
  {
    return _partnerKey;
  }

  /**
   * Returns a string representation of this instance.
   * 
   * @return String representation of current instance in string
   */
  @Override
  public String toString ()
  {
    // Null fields print as "null". The name identifier and partner key appear in clear text, so
    // log this string with care.
    return "SAMLAuthenticationData: PartnerKey=" + _partnerKey + ", Issuer=" + _issuer + ", AuthMethod="
        + _authenticationMethod + ", AuthInstant=" + _authenticationInstant + ", NameFormat=" + _nameFormat
        + ", NameQualifier=" + _nameQualifier + ", NameIdentifier=" + _nameIdentifier;
  }

}
