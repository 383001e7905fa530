/*
 * Interface for a SubjectConfirmation. It holds the confirmation Method, which can only be read,
 * the subject as either a plain SAML2NameID or a SAML2EncryptedNameID, and a
 * SAML2SubjectConfirmationData. It converts to the JAXB SubjectConfirmationType, and that
 * conversion can fail with SAML2Exception.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationType;
import java.util.Date;

/**
 * Defines the SAML 2.0 SubjectConfirmation element.
 */
public interface SAML2SubjectConfirmation {

    public SubjectConfirmationType convertToSAMLGenerator() throws SAML2Exception;

    public String getMethod();

    public SAML2NameID getNameID();

    public SAML2EncryptedNameID getEncryptedNameID();

    public SAML2SubjectConfirmationData getSubjectConfirmationData();

    public void setSubjectConfirmationData(SAML2SubjectConfirmationData confirmationData);

    /**
     * The SubjectConfData accessors mirror the Address, InResponseTo, NotBefore, NotOnOrAfter and
     * Recipient fields of SAML2SubjectConfirmationData, but they sit on this element itself, each
     * with a getter and a setter.
     */
    public String getSubjectConfDataAddress();

    public String getSubjectConfDataInResponseTo();

    public Date getSubjectConfDataNotBefore();

    public Date getSubjectConfDataNotOnOrAfter();

    public String getSubjectConfDataRecipient();

    public void setNameID(SAML2NameID nameId);

    public void setEncryptedNameID(SAML2EncryptedNameID encryptedNameId);

    public void setSubjectConfDataAddress(String address);

    public void setSubjectConfDataInResponseTo(String inResponseTo);

    public void setSubjectConfDataNotBefore(Date date);

    public void setSubjectConfDataNotOnOrAfter(Date date);

    public void setSubjectConfDataRecipient(String anyURI);

    public String toString();

}
