package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.KeyInfoConfirmationDataType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationDataType;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationType;
import com.sap.tc.logging.Location;

import java.util.Date;

/**
 * A subject confirmation: its method, a plain or an encrypted NameID, and optional confirmation
 * data. The setters keep at most one of the two NameIDs, but the JAXB constructor copies both if
 * both are present.
 */
public class SAML2SubjectConfirmationJxbImpl
  implements SAML2SubjectConfirmation {
  
  private static final Location LOCATION = Location.getLocation(SAML2SubjectConfirmationJxbImpl.class);
  private String method;
  private SAML2NameID nameId;
  private SAML2EncryptedNameID encryptedNameId;

  private SAML2SubjectConfirmationData subjectConfirmationData;

  /**
   * Only the method is set. The name IDs and the confirmation data stay null until set.
   */
  public SAML2SubjectConfirmationJxbImpl(String method) {
    this.method = method;
  }

  public SAML2SubjectConfirmationJxbImpl(SubjectConfirmationType subjConfirmation)
      throws SAML2Exception {
  
    if (subjConfirmation == null) {
      throw new SAML2Exception("The SubjectConfirmation cannot be null.");
    }

    this.method = subjConfirmation.getMethod();

    
    NameIDType nameId = subjConfirmation.getNameID();
    if (nameId != null) {
      this.nameId = new SAML2NameIDJxbImpl(nameId);
    }
    
    EncryptedElementType enType = subjConfirmation.getEncryptedID();
    if (enType != null) {
      this.encryptedNameId = new SAML2EncryptedNameIDJxbImpl(enType); 
    }

    SubjectConfirmationDataType confData = subjConfirmation.getSubjectConfirmationData();
    // The KeyInfo subtype is tested first so it keeps its own wrapper and is not treated as plain
    // data. instanceof is false for null, and the null check below also leaves the field unset for
    // null.
    if (confData instanceof KeyInfoConfirmationDataType) {
       this.subjectConfirmationData = new SAML2KeyInfoConfirmationDataJxbImpl((KeyInfoConfirmationDataType)confData);
    } else if (confData != null) {
      
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl(confData);
    }
  }
  
  /**
   * @explanation This method takes the data from the SAML2SubjectConfirmation
   *  object and converts it to the SAMLGenerator version of
   *  SAML2SubjectConfirmation.
   *
   * @return the SAML2SubjectConfirmation object from SAMLGenerator
   *
   * @exception SAML2Exception
   */
  public SubjectConfirmationType convertToSAMLGenerator()
    throws SAML2Exception
  {
    ObjectFactory factory = new ObjectFactory();
    SubjectConfirmationType subjConf = factory.createSubjectConfirmationType();

    // The method is written even when null.
    subjConf.setMethod(this.method);
    if (this.nameId != null) {
      subjConf.setNameID(this.nameId.convertToSAMLGenerator());
    }
    if (this.encryptedNameId != null) {
      // This cast requires an encrypted NameID of SAML2EncryptedNameIDJxbImpl. Any other
      // implementation of the interface throws ClassCastException here.
      subjConf.setEncryptedID(((SAML2EncryptedNameIDJxbImpl)this.encryptedNameId).convertToSAMLGenerator());
    }

    if (this.subjectConfirmationData != null) {
      // This cast requires confirmation data that is a SAML2SubjectConfirmationDataJxbImpl. Data
      // passed to setSubjectConfirmationData of any other type fails here.
      subjConf.setSubjectConfirmationData(((SAML2SubjectConfirmationDataJxbImpl)this.subjectConfirmationData).convertToSAMLGenerator());
    }
    return subjConf;
  }

  /**
   * @explanation This method returns the method of the subject confirmation.
   *
   * @return a value of the Method of the subject confirmation.
   */
  public String getMethod() {
    return this.method;
  }

  /**
   * @explanation This method returns the nameID, contained in the subject
   *  confirmation.
   *
   * @return the NameID for the subject confirmation.
   */
  public SAML2NameID getNameID() {
    return this.nameId;
  }
  
  /**
   * @explanation This method returns the encrypted nameID, contained in the subject
   *  confirmation.
   *
   * @return the encrypted NameID for the subject confirmation.
   */
  public SAML2EncryptedNameID getEncryptedNameID() {
    return this.encryptedNameId;
  }
  

  /**
   * @explanation This method returns the subject confirmation data.
   *
   * @return the subject confirmation data.
   */
  public SAML2SubjectConfirmationData getSubjectConfirmationData() {
    return this.subjectConfirmationData;
  }

  public void setSubjectConfirmationData(SAML2SubjectConfirmationData confirmationData) {
    this.subjectConfirmationData = confirmationData;
  }

  /**
   * These shortcut getters return null when there is no confirmation data. They never create it.
   */
  public String getSubjectConfDataAddress() {
    if (this.subjectConfirmationData != null) {
      return this.subjectConfirmationData.getAddress();
    }
    return null;
  }

  public String getSubjectConfDataInResponseTo() {
    if (this.subjectConfirmationData != null) {
      return this.subjectConfirmationData.getInResponseTo();
    }
    return null;
  }

  public Date getSubjectConfDataNotBefore() {
    if (this.subjectConfirmationData != null) {
      return this.subjectConfirmationData.getNotBefore();
    }
    return null;
  }

  public Date getSubjectConfDataNotOnOrAfter() {
    if (this.subjectConfirmationData != null) {
      return this.subjectConfirmationData.getNotOnOrAfter();
    }
    return null;
  }

  public String getSubjectConfDataRecipient() {
    if (this.subjectConfirmationData != null) {
      return this.subjectConfirmationData.getRecipient();
    }
    return null;
  }

  /**
   * @explanation This method sets the nameID for the subjectConfirmation,
   *  replacing any encrypted nameID. A null value is ignored.
   *
   * @param nameId
   */
  public void setNameID(SAML2NameID nameId) {
    if (nameId != null) {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("The encrypted nameID: " + this.encryptedNameId
            + " will be replaced by the plain nameId: " + nameId);
      }
      
      // The encrypted NameID is cleared first, so only one identifier ends up in the converted
      // output.
      this.encryptedNameId = null;
      this.nameId = nameId;
    }
  }
  
  /**
   * @explanation This method sets the encrypted nameID for the subjectConfirmation,
   *  replacing any plain nameID. A null value is ignored.
   *
   * @param encryptedNameId
   */
  public void setEncryptedNameID(SAML2EncryptedNameID encryptedNameId) {
    if (encryptedNameId != null) {
      if (LOCATION.beDebug()) {
        LOCATION.debugT("The plain nameID: " + this.nameId
            + " will be replaced by the encrypted nameId: " + encryptedNameId);
      }
      
      // The plain NameID is cleared, so convertToSAMLGenerator emits only the encrypted
      // identifier.
      this.nameId = null;
      this.encryptedNameId = encryptedNameId;
    }
  }
  

  public void setSubjectConfDataAddress(String address) {
    // The first shortcut setter creates empty confirmation data. From then on the
    // SubjectConfirmationData element is always emitted, even if the value set was null.
    if (this.subjectConfirmationData == null) {
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl();
    }
    this.subjectConfirmationData.setAddress(address);
  }

  public void setSubjectConfDataInResponseTo(String inResponseTo) {
    if (this.subjectConfirmationData == null) {
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl();
    }
    this.subjectConfirmationData.setInResponseTo(inResponseTo);
  }

  public void setSubjectConfDataNotBefore(Date date) {
    if (this.subjectConfirmationData == null) {
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl();
    }
    this.subjectConfirmationData.setNotBefore(date);
  }

  public void setSubjectConfDataNotOnOrAfter(Date date) {
    if (this.subjectConfirmationData == null) {
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl();
    }
    this.subjectConfirmationData.setNotOnOrAfter(date);
  }

  public void setSubjectConfDataRecipient(String anyURI) {
    if (this.subjectConfirmationData == null) {
      this.subjectConfirmationData = new SAML2SubjectConfirmationDataJxbImpl();
    }
    this.subjectConfirmationData.setRecipient(anyURI);
  }

  
  /**
   * Returns the recipient, the in-response-to value and the confirmation method
   * of this subject confirmation, one per line.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(128);
    
    // Without confirmation data only the method line is printed. Null values print as empty text,
    // e.g. "  Recipient: " followed by a newline.
    if (this.subjectConfirmationData != null) {
      builder.append("  Recipient: ").append((this.subjectConfirmationData.getRecipient() != null) ?
          this.subjectConfirmationData.getRecipient() : "").append("\n");
      builder.append("  In Response To: ").append((this.subjectConfirmationData.getInResponseTo() != null) ?
          this.subjectConfirmationData.getInResponseTo() : "").append("\n");
    }
    
    builder.append("  Subject Confirmation Method: ").append((this.method != null) ? this.method : "").append("\n");
    return builder.toString();
  }
  
}
