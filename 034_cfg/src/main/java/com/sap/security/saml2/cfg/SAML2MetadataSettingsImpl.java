/*
 * Holds the organization, contact-person, public-access and digest settings used for metadata as
 * plain fields. The fields are filled either by readConfiguration from the "metadata_settings"
 * node under a parent configuration object, or by the setters. Setters change only the in-memory
 * fields. Nothing reaches storage until createAndWriteConfiguration creates the node under a
 * parent, copies every field into a property and calls writeConfiguration. Enum fields are stored
 * by name and parsed back on read.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2MetadataContactPersonType;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2MetadataSettingsSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.Locale;

public class SAML2MetadataSettingsImpl extends SAML2SubCfgObjectBase implements SAML2MetadataSettings,
    SAML2MetadataSettingsSetter {

  /**
   * Placeholders {0} to {11} match the toString arguments by position, so reordering either side
   * mislabels the output; the organization URL has no slot.
   */
  private static final String TOSTRING_PATTERN =
      "Public Access Enabled: {0}\nOrg Language: {1}\nOrg Name: {2}\nOrg DisplayName: {3}\nContact Type: {4}\n" +
          "Contact Company: {5}\nContact GivenName: {6}\nContact Surname: {7}\nContact Email: {8}\n"+
    "Contact Phone: {9}\nDigest Algorithm: {10}\nCfg path: {11}";
  /**
   * Node name placed under the parent's path, used both when binding for reading and when creating
   * the configuration.
   */
  private static final String RELATIVE_PATH = "metadata_settings";

  private static final String KEY_IS_PUBLIC_ACCESS_ENABLED = "public_access_enabled";
  private static final String KEY_ORG_LANGUAGE = "org_language";
  private static final String KEY_ORG_NAME = "org_name";
  private static final String KEY_ORG_DISPLAY_NAME = "org_display_name";
  private static final String KEY_ORG_URL = "org_url";
  private static final String KEY_CONTACT_TYPE = "contact_type";
  private static final String KEY_CONTACT_COMPANY = "contact_company";
  private static final String KEY_CONTACT_GIVEN_NAME = "contact_given_name";
  private static final String KEY_CONTACT_SURNAME = "contact_surname";
  private static final String KEY_CONTACT_EMAIL = "contact_email";
  private static final String KEY_CONTACT_PHONE = "contact_phone";
  private static final String KEY_DIGEST_ALGORITHM = "digest_algorithm";

  /**
   * In-memory copies of the stored properties; with the no-argument constructor they stay at Java
   * defaults (false or null) until setters fill them.
   */
  private boolean isPublicAccessEnabled;
  private String orgLanguage;
  private String orgName;
  private String orgDisplayName;
  private String orgURL;
  private SAML2MetadataContactPersonType contactType;
  private String contactCompany;
  private String contactGivenName;
  private String contactSurname;
  private String contactEmail;
  private String contactPhone;
  private DigestAlgorithm digestAlgorithm;

  /**
   * Creates a detached instance with no configuration path, for building settings in memory before
   * createAndWriteConfiguration attaches them to a parent.
   */
  public SAML2MetadataSettingsImpl() {

  }

  /**
   * Binds the object to the metadata_settings node below the given parent through the base
   * constructor.
   */
  public SAML2MetadataSettingsImpl(SAML2CfgObject parent) {
    super(parent, RELATIVE_PATH);
  }

  @Override
  protected void readConfiguration() {
    // A missing public access flag falls back to "false", and only "true" in any case enables it.
    isPublicAccessEnabled = Boolean.parseBoolean(readProperty(KEY_IS_PUBLIC_ACCESS_ENABLED, "false"));
    orgLanguage = readProperty(KEY_ORG_LANGUAGE);
    orgName = readProperty(KEY_ORG_NAME);
    orgDisplayName = readProperty(KEY_ORG_DISPLAY_NAME);
    orgURL = readProperty(KEY_ORG_URL);
    String contactTypeString = readProperty(KEY_CONTACT_TYPE);
    if (!CfgUtils.isEmpty(contactTypeString)) {
  	  // Stored names are upper-cased with a fixed English locale before Enum.valueOf, so a stored
  	  // "abc" is looked up as "ABC" whatever the default locale is; an unknown name makes valueOf
  	  // throw IllegalArgumentException.
  	  contactTypeString = contactTypeString.toUpperCase(Locale.ENGLISH);
      contactType =  SAML2MetadataContactPersonType.valueOf(contactTypeString);
    }
    contactCompany = readProperty(KEY_CONTACT_COMPANY);
    contactGivenName = readProperty(KEY_CONTACT_GIVEN_NAME);
    contactSurname = readProperty(KEY_CONTACT_SURNAME);
    contactEmail = readProperty(KEY_CONTACT_EMAIL);
    contactPhone = readProperty(KEY_CONTACT_PHONE);
    // Starts from the default digest and replaces it only when a non-empty stored name resolves
    // through getDigestAlgorithm; an unrecognized name keeps the default instead of failing.
    digestAlgorithm = CfgConstants.DEFAULT_DIGEST;
    String digestAlgorithmString = readProperty(KEY_DIGEST_ALGORITHM);
    if (digestAlgorithmString != null && digestAlgorithmString.length() > 0) {
      DigestAlgorithm digAlgorithm = DigestAlgorithm.getDigestAlgorithm(digestAlgorithmString);
      if (digAlgorithm != null) {
        digestAlgorithm = digAlgorithm;
      }
    }
  }

  @Override
  protected void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
    // Creates the node first so the following setProperty calls have a target; writeConfiguration
    // then persists them together.
    createConfiguration(parent, RELATIVE_PATH);
    setProperty(KEY_IS_PUBLIC_ACCESS_ENABLED, isPublicAccessEnabled);
    setProperty(KEY_ORG_DISPLAY_NAME, orgDisplayName);
    setProperty(KEY_ORG_NAME, orgName);
    setProperty(KEY_ORG_LANGUAGE, orgLanguage);
    setProperty(KEY_ORG_URL, orgURL);
    setProperty(KEY_CONTACT_COMPANY, contactCompany);
    setProperty(KEY_CONTACT_EMAIL, contactEmail);
    setProperty(KEY_CONTACT_GIVEN_NAME, contactGivenName);
    setProperty(KEY_CONTACT_SURNAME, contactSurname);
    // Written by name(), whose upper-case form reads back through the valueOf path in
    // readConfiguration; a null field is written as null.
    setProperty(KEY_CONTACT_TYPE, contactType == null ? null : contactType.name());
    setProperty(KEY_CONTACT_PHONE, contactPhone);
    // Written as getName() so that readConfiguration can resolve it again with
    // DigestAlgorithm.getDigestAlgorithm.
    setProperty(KEY_DIGEST_ALGORITHM, digestAlgorithm == null ? null : digestAlgorithm.getName());
    writeConfiguration();
  }

  @Override
  public boolean isPublicAccessEnabled() {
    return isPublicAccessEnabled;
  }

  @Override
  public void setPublicAccessEnabled(boolean isEnabled) {
    // This and the setters below change only the in-memory field; createAndWriteConfiguration must
    // be called to persist them.
    isPublicAccessEnabled = isEnabled;
  }

  @Override
  public String toString() {
    return MessageFormat.format(TOSTRING_PATTERN, isPublicAccessEnabled, orgLanguage, orgName,
        orgDisplayName, contactType, contactCompany, contactGivenName, contactSurname,
        contactEmail, contactPhone, digestAlgorithm, super.toString());
  }



  @Override
  public String getContactCompany() {
    return contactCompany;
  }

  @Override
  public String getContactEmail() {
    return contactEmail;
  }

  @Override
  public String getContactGivenName() {
    return contactGivenName;
  }

  @Override
  public String getContactPhone() {
    return contactPhone;
  }

  @Override
  public String getContactSurname() {
    return contactSurname;
  }

  @Override
  public SAML2MetadataContactPersonType getContactType() {
    return contactType;
  }

  @Override
  public String getOrganizationDisplayName() {
    return orgDisplayName;
  }

  @Override
  public String getOrganizationLanguage() {
    return orgLanguage;
  }

  @Override
  public String getOrganizationName() {
    return orgName;
  }

  @Override
  public String getOrganizationURL() {
    return orgURL;
  }

  @Override
  public void setContactCompany(String contactCompany) {
    this.contactCompany = contactCompany;
  }

  @Override
  public void setContactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
  }

  @Override
  public void setContactGivenName(String contactGivenName) {
    this.contactGivenName = contactGivenName;
  }

  @Override
  public void setContactPhone(String contactPhone) {
    this.contactPhone = contactPhone;
  }

  @Override
  public void setContactSurname(String contactSurname) {
    this.contactSurname = contactSurname;
  }

  @Override
  public void setContactType(SAML2MetadataContactPersonType contactType) {
    this.contactType = contactType;
  }

  @Override
  public void setOrgDisplayName(String orgDisplayName) {
    this.orgDisplayName = orgDisplayName;
  }

  @Override
  public void setOrgLanguage(String orgLanguage) {
    this.orgLanguage = orgLanguage;
  }

  @Override
  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  @Override
  public void setOrgURL(String orgURL) {
    this.orgURL = orgURL;
  }

  @Override
  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
	// Null is accepted here and is written as a null property by createAndWriteConfiguration.
	this.digestAlgorithm = digestAlgorithm;
  }

  @Override
  public DigestAlgorithm getDigestAlgorithm() {
	return this.digestAlgorithm;
  }
}
