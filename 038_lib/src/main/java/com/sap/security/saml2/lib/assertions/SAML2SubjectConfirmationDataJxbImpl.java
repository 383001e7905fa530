/*
 * Holds the subject confirmation data of a SAML assertion: address, InResponseTo, recipient, and a
 * validity window made of notBefore and notOnOrAfter. The JAXB constructor reads a parsed
 * SubjectConfirmationDataType and converts its XML calendars to Dates through SAML2Utils.
 * convertToSAMLGenerator goes the other way: it creates an empty JAXB object and hands it to
 * fillSubjectConfirmationData. The setters change fields without checks, and each conversion reads
 * the field values at the time of the call.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationDataType;
import com.sap.tc.logging.Location;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class SAML2SubjectConfirmationDataJxbImpl implements SAML2SubjectConfirmationData {
  private String address;
  private String inResponseTo;
  private Date notBefore;
  private Date notOnOrAfter;
  private String recipient;
  private static final Location LOCATION = Location.getLocation(SAML2SubjectConfirmationDataJxbImpl.class);
  
  public SAML2SubjectConfirmationDataJxbImpl() {
    
  }
  
  public SAML2SubjectConfirmationDataJxbImpl(SubjectConfirmationDataType subjectConfirmationData)
    throws SAML2Exception {
    // Fails early with a SAML2Exception instead of a NullPointerException on the first getter.
    if (subjectConfirmationData == null) {
      throw new SAML2Exception("The SubjectConfirmationData cannot be null.");
    }

    this.address = subjectConfirmationData.getAddress();
    this.inResponseTo = subjectConfirmationData.getInResponseTo();
    this.notBefore = SAML2Utils.convertXMLGregorianCalendarToDate(subjectConfirmationData.getNotBefore());
    this.notOnOrAfter = SAML2Utils.convertXMLGregorianCalendarToDate(subjectConfirmationData.getNotOnOrAfter());
    this.recipient = subjectConfirmationData.getRecipient();
  }

  public SubjectConfirmationDataType convertToSAMLGenerator()
    throws SAML2Exception 
  {
    ObjectFactory factory = new ObjectFactory();
    
    SubjectConfirmationDataType subjConfData = factory.createSubjectConfirmationDataType();
    
    // Creating and filling are separate steps, so the filling step can also run on a JAXB object
    // made elsewhere.
    return fillSubjectConfirmationData(subjConfData);
  } 

  /**
   * Protected so subclasses can copy these five fields into a JAXB object of their own, possibly a
   * subtype, before adding their own fields. It returns the same object it was given.
   */
  protected SubjectConfirmationDataType fillSubjectConfirmationData(SubjectConfirmationDataType subjConfData)
    throws SAML2Exception {
    
    try {
      subjConfData.setAddress(this.address);
      subjConfData.setInResponseTo(this.inResponseTo);
      XMLGregorianCalendar notBeforeGregorian = SAML2Utils.convertDateToXMLGregorianCalendar(this.notBefore);
      subjConfData.setNotBefore(notBeforeGregorian);      
      
      XMLGregorianCalendar notAfterGregorian = SAML2Utils.convertDateToXMLGregorianCalendar(this.notOnOrAfter);
      subjConfData.setNotOnOrAfter(notAfterGregorian);
      subjConfData.setRecipient(this.recipient);
       
      return subjConfData;
    } catch (Exception e) {   
      throw new SAML2Exception("Failed to set data", e);
    }
    
  }
  
  public String getAddress() {
    return this.address;
  }

  public String getInResponseTo() {
    return this.inResponseTo;
  }

  public Date getNotBefore() {
    return this.notBefore;
  }

  public Date getNotOnOrAfter() {
    return this.notOnOrAfter;
  }

  public String getRecipient() {
    return this.recipient;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setInResponseTo(String inResponseTo) {
    this.inResponseTo = inResponseTo;
  }

  public void setNotBefore(Date date) {
    this.notBefore = date;
  }

  public void setNotOnOrAfter(Date date) {
    this.notOnOrAfter = date;
  }

  public void setRecipient(String anyURI) {
    this.recipient = anyURI;
  }
}
