/*
 * Interface for a mutable record of one assertion, handed to external attribute suppliers. It
 * holds the authenticated user's logon ID, the subject NameID value and format, the issuing IdP
 * name and the recipient SP name.
 */
package com.sap.security.saml2.lib.interfaces.extensions;

/**
 * Details of an assertion passed to external attributes suppliers.
 */
public interface SAML2AssertionDetails {

    public String getAuthenticatedUserLogonId();

    public String getSubjectNameId();

    public String getSubjectNameIdFormat();

    public String getIssuerIdPName();

    public String getRecipientSPName();

    public void setAuthenticatedUserLogonId(String authenticatedUserLogonId);

    public void setSubjectNameId(String subjectNameId);

    public void setSubjectNameIdFormat(String subjectNameIdFormat);

    public void setIssuerIdPName(String issuerIdPName);

    public void setRecipientSPName(String recipientSPName);

}
