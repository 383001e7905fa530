/*
 * Interface for SubjectConfirmationData. It holds Address, InResponseTo and Recipient, plus a
 * NotBefore and NotOnOrAfter time window as Date values, each with a getter and a setter. It
 * converts to the JAXB SubjectConfirmationDataType and can throw SAML2Exception.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationDataType;
import java.util.Date;

/**
 * Defines the SAML 2.0 SubjectConfirmationData element.
 */
public interface SAML2SubjectConfirmationData {

    public SubjectConfirmationDataType convertToSAMLGenerator() throws SAML2Exception;

    public String getAddress();

    public String getInResponseTo();

    public Date getNotBefore();

    public Date getNotOnOrAfter();

    public String getRecipient();

    public void setAddress(String address);

    public void setInResponseTo(String inResponseTo);

    public void setNotBefore(Date date);

    public void setNotOnOrAfter(Date date);

    /**
     * Takes the recipient as a URI string.
     */
    public void setRecipient(String anyURI);

}
