package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeStatementType;
import com.sap.security.saml2.lib.jaxb.assertion.AudienceRestrictionType;
import com.sap.security.saml2.lib.jaxb.assertion.AuthnStatementType;
import com.sap.security.saml2.lib.jaxb.assertion.ConditionAbstractType;
import com.sap.security.saml2.lib.jaxb.assertion.ConditionsType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.assertion.OneTimeUseType;
import com.sap.security.saml2.lib.jaxb.assertion.ProxyRestrictionType;
import com.sap.security.saml2.lib.jaxb.assertion.StatementAbstractType;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectConfirmationType;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectType;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.SignatureType;
import com.sap.security.saml2.lib.jaxb.xmlenc.EncryptedDataType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignature;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;
import com.sap.tc.logging.Location;

import java.io.StringWriter;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is the concrete implementation for the {@link SAML2Assertion} interface, based on JAXB API.
 */
public class SAML2AssertionJxbImpl implements SAML2Assertion {
    // JAXB representation of the assertion after signing; null while the assertion has not been signed by this object.
    private AssertionType signedAssertionJxb;
    // The id of the assertion.
    private String id;
    // The version of the assertion
    private String version;
    // The time instant of issue in UTC
    private Date issueInstant;
    // The assertion issuer's name
    private SAML2NameID issuer;
    // The audience of the assertion
    private List<String> conditionsAudienceRestriction;
    // The OneTimeUse condition
    private boolean conditionsOneTimeUse;
    // The optional not before time stamp
    private Date conditionsNotBefore;
    // The optional not on or after time stamp
    private Date conditionsNotOnOrAfter;
    // The proxy restriction.
    private SAML2ProxyRestriction conditionsProxyRestriction;
    // The list of non standard defined conditions.
    private List<SAML2NonStandardDefinedCondition> conditionsNonStandardDefined;
    // The list of authentication statements
    private List<SAML2AuthnStatement> authnStatements;
    // The list of attribute statements
    private List<SAML2AttributeStatement> attributeStatements;
    // Subject name ID
    private SAML2NameID subjectNameId;
    // Encrypted subject name ID
    private SAML2EncryptedNameID encryptedSubjectNameId;
    // Subject confirmations
    private List<SAML2SubjectConfirmation> subjectConfirmations;
    // Flag defining whether the assertion is signed
    private boolean isSigned;
    // The signature key info of the assertion
    private SAML2SignatureKeyInfo signatureKeyInfo;
    // Contains the signed assertion after the validation or the signing.
    private Element signedAssertionElement;
    // Contains the XML string of the signed assertion after the signing.
    private String signedAssertionXML;
    // The original assertion XML (if provided).
    private String assertionXML;
    // XML representation for tracing (if needed).
    private String xmlRepresentationForTrace;
    // The digest algorithm for signing.
    private String digestAlgorithm;

    private static final Location LOCATION = Location.getLocation(SAML2AssertionJxbImpl.class);

    /**
     * Constructs an assertion from the specified parameters. It is used only for the generation of assertion( when the
     * parameter issurer is defined).
     * 
     * It is not encouraged to use all setters after creating an assertion, as the generation may fail.
     * 
     * @param id
     *            The mandatory assertion id.
     * @param version
     *            The mandatory assertion version.
     * @param issueInstant
     *            The mandatory time instant, at which the assertion is issued. It can be null in which case it will be
     *            set with the current time.
     * @param issuer
     *            The mandatory issuer name, which issued the assertion.
     * @param authnStatements
     *            The authentication statements. Required for assertions used for authentication.
     */
    public SAML2AssertionJxbImpl(final String id, final String version, final Date issueInstant,
            final SAML2NameID issuer, final List<SAML2AuthnStatement> authnStatements) {
        this.id = id;
        this.version = version;
        // A null issue instant defaults to the current time, taken at construction time rather
        // than at generation time.
        if (issueInstant != null) {
            this.issueInstant = issueInstant;
        } else {
            this.issueInstant = new Date();
        }
        this.issuer = issuer;
        this.authnStatements = authnStatements;
    }

    /**
     * This constructor can be used in case the assertion is already available as a string and it has to be parsed, so it
     * can be used in the various methods. Usually, can be used for the validation of a previously signed assertion or
     * deserialization.
     * 
     * @param assertionXML
     *            The non null string containing the XML encoding of the assertion.
     * @throws SAML2Exception
     *             when the parsing fails.
     */
    public SAML2AssertionJxbImpl(final String assertionXML) throws SAML2Exception {
        this.assertionXML = assertionXML;
        // Unmarshalling goes through the shared JAXB utilities, and only an Assertion root is
        // accepted. Any other root is rejected below.
        final JAXBElement jaxbElement = SAML2JAXBUtils.unmarshalAssertionTokenFromText(assertionXML);
        final Object object = jaxbElement.getValue();
        if (object instanceof AssertionType) {
            final AssertionType assertion = (AssertionType) object;
            parse(assertion);
        } else {
            throw new SAML2Exception("Invalid type. Must be \"Assertion\".");
        }
    }

    /**
     * This constructor is used for validation of the signature of an assertion contained in a DOM object. It is also
     * used for payload extraction during validate.
     * 
     * @param element
     *            A DOM object containing a signed assertion
     * @throws SAML2Exception
     *             If a parse error occured.
     */
    public SAML2AssertionJxbImpl(final Element element) throws SAML2Exception {
        // The given element is kept as the signed DOM so that signature validation runs on the
        // exact nodes received rather than on a re-marshalled copy.
        signedAssertionElement = element;
        final JAXBElement jaxbElement = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(element);
        final Object object = jaxbElement.getValue();
        if (object instanceof AssertionType) {
            final AssertionType assertion = (AssertionType) object;
            parse(assertion);
        } else {
            throw new SAML2Exception("Invalid type. Must be \"Assertion\".");
        }
    }

    /**
     * Constructs an assertion with the specified input data.
     * 
     * @param assertion
     *            the non-null assertion jaxb object.
     * @param signedAssertionElement
     *            the signed assertion or null (if it is not signed).
     * @throws SAML2Exception
     *             If a parse error occured.
     */
    public SAML2AssertionJxbImpl(final AssertionType assertion, final Element signedAssertionElement)
            throws SAML2Exception {
        // A null signedAssertionElement is allowed and means that no signed DOM is kept for this
        // assertion.
        if (assertion == null) {
            throw new SAML2Exception("The assertion cannot be null.");
        }
        this.signedAssertionElement = signedAssertionElement;
        parse(assertion);
    }

    /**
     * Parses the provided assertion to the fields of the assertion interface. This method will be called by the
     * constructors.
     * 
     * @param assertion
     *            the assertion to be parsed
     * @throws SAML2Exception
     *             error parsing the assertion
     */
    private void parse(final AssertionType assertion) throws SAML2Exception {
        // Parse ID and version
        this.id = assertion.getID();
        this.version = assertion.getVersion();
        // Parse issue instant
        this.issueInstant = SAML2Utils.convertXMLGregorianCalendarToDate(assertion.getIssueInstant());
        // Parse the name ID
        final NameIDType iss = assertion.getIssuer();
        if (iss != null) {
            this.issuer = new SAML2NameIDJxbImpl(iss);
        }
        // Parse all statement
        final List<StatementAbstractType> statements = assertion.getStatementOrAuthnStatementOrAuthzDecisionStatement();
        // Both lists are replaced whenever a statement list exists, even an empty one, so parsed
        // assertions have non-null, possibly empty lists. Statement types other than
        // authentication and attribute statements are dropped.
        if (statements != null) {
            this.authnStatements = new ArrayList<SAML2AuthnStatement>();
            this.attributeStatements = new ArrayList<SAML2AttributeStatement>();
            for (StatementAbstractType statement : statements) {
                if (statement instanceof AuthnStatementType) {
                    final SAML2AuthnStatementJxbImpl authn = new SAML2AuthnStatementJxbImpl(
                            (AuthnStatementType) statement);
                    this.authnStatements.add(authn);
                } else if (statement instanceof AttributeStatementType) {
                    final SAML2AttributeStatement attrStatement = new SAML2AttributeStatementJxbImpl(
                            (AttributeStatementType) statement);
                    this.attributeStatements.add(attrStatement);
                }
            }
        }
        // Parse the condition part
        final ConditionsType conditions = assertion.getConditions();
        if (conditions != null) {
            // Non-null but possibly empty lists are created whenever Conditions is present.
            // Standard conditions without a specific type are kept as non-standard defined
            // conditions.
            this.conditionsAudienceRestriction = new ArrayList<String>();
            this.conditionsNonStandardDefined = new ArrayList<SAML2NonStandardDefinedCondition>();
            final List<ConditionAbstractType> abstractConditions = conditions
                    .getConditionOrAudienceRestrictionOrOneTimeUse();
            for (ConditionAbstractType abstractCondition : abstractConditions) {
                if (abstractCondition instanceof AudienceRestrictionType) {
                    final AudienceRestrictionType restriction = (AudienceRestrictionType) abstractCondition;
                    final List<String> aududience = restriction.getAudience();
                    if (aududience != null) {
                        this.conditionsAudienceRestriction.addAll(aududience);
                    }
                } else if (abstractCondition instanceof OneTimeUseType) {
                    // OneTimeUse has no content, so its presence alone sets the flag. Repeated
                    // occurrences are collapsed into one.
                    this.conditionsOneTimeUse = true;
                } else if (abstractCondition instanceof ProxyRestrictionType) {
                    // Only one proxy restriction is kept. If several appear, the last one wins.
                    this.conditionsProxyRestriction = new SAML2ProxyRestrictionJxbImpl(
                            (ProxyRestrictionType) abstractCondition);
                } else {
                    this.conditionsNonStandardDefined.add(new SAML2NonStandardDefinedConditionJxbImpl(
                            abstractCondition));
                }
            }
            // Unknown conditions can appear as raw DOM elements or as JAXB elements, and both are
            // wrapped. Entries of any other kind are ignored.
            final List<Object> unknownConditions = conditions.getUnknownCondition();
            @SuppressWarnings("rawtypes")
            final Iterator it = unknownConditions.iterator();
            while (it.hasNext()) {
                final Object obj = it.next();
                if (obj instanceof Element) {
                    this.conditionsNonStandardDefined.add(new SAML2NonStandardDefinedConditionJxbImpl(
                            new AnyTypeImpl(((Element) obj))));
                } else if (obj instanceof JAXBElement) {
                    this.conditionsNonStandardDefined.add(new SAML2NonStandardDefinedConditionJxbImpl(
                            new AnyTypeImpl(((JAXBElement) obj))));
                }
            }

            this.conditionsNotBefore = SAML2Utils.convertXMLGregorianCalendarToDate(conditions.getNotBefore());
            this.conditionsNotOnOrAfter = SAML2Utils.convertXMLGregorianCalendarToDate(conditions.getNotOnOrAfter());
        }
        // Parse subject
        final SubjectType subject = assertion.getSubject();
        if (subject != null) {
            // NameID part
            final NameIDType nameId = subject.getNameID();
            if (nameId != null) {
                this.subjectNameId = new SAML2NameIDJxbImpl(nameId);
            }
            // Encrypted part
            final EncryptedElementType enType = subject.getEncryptedID();
            if (enType != null) {
                this.encryptedSubjectNameId = new SAML2EncryptedNameIDJxbImpl(enType);
            }
            // Subject confirmations
            final List<SubjectConfirmationType> confirmations = subject.getSubjectConfirmation();
            // Null confirmations are skipped, so the resulting list holds only non-null entries.
            if (confirmations != null) {
                this.subjectConfirmations = new ArrayList<SAML2SubjectConfirmation>();
                Iterator<SubjectConfirmationType> confIt = confirmations.iterator();
                while (confIt.hasNext()) {
                    final SubjectConfirmationType confirmation = confIt.next();
                    if (confirmation != null) {
                        this.subjectConfirmations.add(new SAML2SubjectConfirmationJxbImpl(confirmation));
                    }
                }
            }
        }
        // Parse signature
        final SignatureType signature = assertion.getSignature();
        // isSigned reflects only that a Signature element is present. The signature is not checked
        // until validateSignature runs.
        if (signature != null) {
            this.isSigned = true;

            final KeyInfoType jaxbKeyInfo = signature.getKeyInfo();
            if (jaxbKeyInfo != null) {
                signatureKeyInfo = new SAML2SignatureKeyInfoImpl(jaxbKeyInfo);
            }

        }
    }

    /**
     * Converts this jaxb assertion implementation to the specific jaxb implementation ready for use by the sap
     * generator.
     * 
     * @return The jaxb representation of the assertion. If the assertion has been signed, the jaxb representation
     *         created at the signing time is returned.
     * @throws SAML2Exception
     *             when the conversion fails.
     */
    public AssertionType convertToSAMLGenerator() throws SAML2Exception {
        // Once the assertion is signed, the cached signed form is returned and all setters are
        // ignored. Rebuilding from the fields would drop the Signature element and invalidate the
        // signed content.
        if (this.signedAssertionJxb != null) {
            return this.signedAssertionJxb;
        }

        final ObjectFactory factory = new ObjectFactory();
        final AssertionType assertion = factory.createAssertionType();
        try {
            // Set ID, version and issue instant
            assertion.setID(this.id);
            assertion.setVersion(this.version);
            if (this.issueInstant != null) {
                assertion.setIssueInstant(SAML2Utils.convertDateToXMLGregorianCalendar(this.issueInstant));
            }

            if (this.issuer != null) {
                // Set issuer
                assertion.setIssuer(this.issuer.convertToSAMLGenerator());
            }
            // Add all authn statements.
            if (this.authnStatements != null) {
                for (SAML2AuthnStatement statement : this.authnStatements) {
                    // The casts require the list elements to be the JAXB implementations. An
                    // element of any other SAML2AuthnStatement or SAML2AttributeStatement type
                    // fails with ClassCastException, which is wrapped in the SAML2Exception below.
                    final AuthnStatementType jaxbStatement = ((SAML2AuthnStatementJxbImpl) statement)
                            .convertToSAMLGenerator();
                    if (jaxbStatement != null) {
                        assertion.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(jaxbStatement);
                    }
                }
            }
            // Add attribute statements
            if (this.attributeStatements != null) {
                for (SAML2AttributeStatement statement : this.attributeStatements) {
                    final AttributeStatementType jaxbStatement = ((SAML2AttributeStatementJxbImpl) statement)
                            .convertToSAMLGenerator();
                    if (jaxbStatement != null) {
                        assertion.getStatementOrAuthnStatementOrAuthzDecisionStatement().add(jaxbStatement);
                    }
                }
            }
            // Add the conditions
            if ((this.conditionsAudienceRestriction != null) || (this.conditionsNotBefore != null)
                    || (this.conditionsOneTimeUse == true) || (this.conditionsNotOnOrAfter != null)
                    || (this.conditionsProxyRestriction != null) || (this.conditionsNonStandardDefined != null)) {
                final ConditionsType conditions = factory.createConditionsType();
                if (this.conditionsNotBefore != null) {
                    conditions.setNotBefore(SAML2Utils.convertDateToXMLGregorianCalendar(this.conditionsNotBefore));
                }
                if (this.conditionsNotOnOrAfter != null) {
                    conditions
                            .setNotOnOrAfter(SAML2Utils.convertDateToXMLGregorianCalendar(this.conditionsNotOnOrAfter));
                }
                if (this.conditionsOneTimeUse == true) {
                    final OneTimeUseType oneTimeUse = factory.createOneTimeUseType();
                    conditions.getConditionOrAudienceRestrictionOrOneTimeUse().add(oneTimeUse);
                }
                // An AudienceRestriction with no Audience children is skipped, so an empty list
                // produces no restriction element.
                if ((this.conditionsAudienceRestriction != null) && (this.conditionsAudienceRestriction.size() > 0)) {
                    final AudienceRestrictionType audience = factory.createAudienceRestrictionType();
                    audience.getAudience().addAll(this.conditionsAudienceRestriction);
                    conditions.getConditionOrAudienceRestrictionOrOneTimeUse().add(audience);
                }
                if (this.conditionsProxyRestriction != null) {
                    final ProxyRestrictionType proxyRestriction = this.conditionsProxyRestriction
                            .convertToSAMLGenerator();
                    conditions.getConditionOrAudienceRestrictionOrOneTimeUse().add(proxyRestriction);
                }
                // Non-standard conditions go back in the form parse found them in: a JAXB condition
                // or the unknown content of an AnyType.
                if (this.conditionsNonStandardDefined != null) {
                    for (SAML2NonStandardDefinedCondition condition : this.conditionsNonStandardDefined) {
                        final Object jaxbCondition = condition.getCondition();
                        if (jaxbCondition instanceof ConditionAbstractType) {
                            conditions.getConditionOrAudienceRestrictionOrOneTimeUse().add(
                                    (ConditionAbstractType) jaxbCondition);
                        } else if (jaxbCondition instanceof AnyType) {
                            conditions.getUnknownCondition().add(((AnyType) jaxbCondition).getContent());
                        }
                    }
                }
                assertion.setConditions(conditions);
            }
            // Set subject
            if ((this.subjectNameId != null) || (this.encryptedSubjectNameId != null)
                    || (this.subjectConfirmations != null)) {
                final SubjectType subject = factory.createSubjectType();
                if (this.subjectNameId != null) {
                    subject.setNameID(this.subjectNameId.convertToSAMLGenerator());
                }
                if (this.encryptedSubjectNameId != null) {
                    subject.setEncryptedID(((SAML2EncryptedNameIDJxbImpl) this.encryptedSubjectNameId)
                            .convertToSAMLGenerator());
                }
                if (this.subjectConfirmations != null) {
                    for (SAML2SubjectConfirmation confirmation : this.subjectConfirmations) {
                        if (confirmation != null) {
                            final SubjectConfirmationType jaxbConfirmation = ((SAML2SubjectConfirmationJxbImpl) confirmation)
                                    .convertToSAMLGenerator();
                            if (jaxbConfirmation != null) {
                                subject.getSubjectConfirmation().add(jaxbConfirmation);
                            }
                        }
                    }
                }
                assertion.setSubject(subject);
            }

        } catch (Exception e) {
            throw new SAML2Exception("Failed to convert to Assertion", e);
        }
        return assertion;
    }

    /**
     * Generates the current representation of the assertion to text( xml) format.
     * 
     * @return the assertion in xml format. If the assertion is signed, then the assertion in xml format at the signing
     *         time will be returned. Any further actions on this object will not have any effect on the result xml.
     * @throws SAML2Exception
     *             if fails.
     */
    public String generate() throws SAML2Exception {
        // A signed assertion always generates the exact XML captured at signing time, never a
        // fresh marshal of the fields.
        if (this.signedAssertionXML != null) {
            return this.signedAssertionXML;
        }
        // Convert to the specific jaxb instance for the sap generator
        final AssertionType jaxbAssertion = convertToSAMLGenerator();
        // Convert it to JaxbElement
        final JAXBElement<AssertionType> assertion = new ObjectFactory().createAssertion(jaxbAssertion);
        // Marshal
        final String result = SAML2JAXBUtils.marshalAssertionTokenToText(assertion);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getSignatureKeyInfo()
     */
    public SAML2SignatureKeyInfo getSignatureKeyInfo() {
        return signatureKeyInfo;
    }

    /**
     * Retreives the signed assertion (if any).
     * <p>
     * If the assertion was created by signing method, then the exact signed assertion will be returned as DOM object.
     * </p>
     * <p>
     * If the assertion was created from raw string, the string will be converted to DOM and this DOM representation will
     * be returned.
     * </p>
     * <p>
     * If the assertion was created from a DOM object, that DOM object will be returned.
     * </p>
     * 
     * @return the element of the document or null if none.
     */
    public Element getSignedAssertion() throws SAML2Exception {
        // The DOM is built lazily from the original string and cached, so repeated calls return
        // the same Element. An assertion made by the generation constructor and never signed
        // returns null.
        if ((this.assertionXML != null) && (this.signedAssertionElement == null)) {
            // Build the DOM from the original XML
            this.signedAssertionElement = SAML2Utils.transformXMLtoDOM(this.assertionXML).getDocumentElement();
        }
        return this.signedAssertionElement;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getSubjectConfirmations()
     */
    public List<SAML2SubjectConfirmation> getSubjectConfirmations() {
        return this.subjectConfirmations;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getSubjectNameID()
     */
    public SAML2NameID getSubjectNameID() {
        return this.subjectNameId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getEncryptedSubjectNameID()
     */
    public SAML2EncryptedNameID getEncryptedSubjectNameID() {
        return this.encryptedSubjectNameId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#setSubjectConfirmations(java.util.List)
     */
    public void setSubjectConfirmations(final List<SAML2SubjectConfirmation> confirmations) {
        this.subjectConfirmations = confirmations;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#setSubjectNameID(com.sap.security.saml2.lib.
     * interfaces.assertions.SAML2NameID)
     */
    public void setSubjectNameID(final SAML2NameID nameId) {
        /*
         * If you set a plain nameID, then any of the nameIds(encrypted or plain) previously set will be cleared and only
         * the nameId set in this method will be used.
         */
        if (nameId != null) {
            if (LOCATION.beDebug() && (this.encryptedSubjectNameId != null)) {
                LOCATION.debugT("The encrypted subject nameID: " + this.encryptedSubjectNameId
                        + " will be replaced by the plain subject nameId: " + nameId);
            }
            this.encryptedSubjectNameId = null;
            this.subjectNameId = nameId;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#setEncryptedSubjectNameID(com.sap.
     * security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID)
     */
    public void setEncryptedSubjectNameID(final SAML2EncryptedNameID encryptedNameId) {
        /*
         * If you set an encrypted nameID, then any of the nameIds(encrypted or plain) previously set will be cleared and
         * only the nameId set in this method will be used.
         */
        if (encryptedNameId != null) {
            if (LOCATION.beDebug() && (this.subjectNameId != null)) {
                LOCATION.debugT("The plain nameID: " + this.subjectNameId
                        + " will be replaced by the encrypted nameId: " + encryptedNameId);
            }
            this.subjectNameId = null;
            this.encryptedSubjectNameId = encryptedNameId;
        }

    }

    public List<SAML2AuthnStatement> getAuthnStatement() {
        return this.authnStatements;
    }

    public List<SAML2AttributeStatement> getAttributeStatements() {
        return attributeStatements;
    }

    public void setAttributeStatements(List<SAML2AttributeStatement> statements) {
        attributeStatements = statements;
    }

    public List<String> getConditionsAudienceRestriction() {
        return this.conditionsAudienceRestriction;
    }

    public Date getConditionsNotBefore() {
        return this.conditionsNotBefore;
    }

    public Date getConditionsNotOnOrAfter() {
        return this.conditionsNotOnOrAfter;
    }

    public String getID() {
        return this.id;
    }

    public Date getIssueInstant() {
        return this.issueInstant;
    }

    public SAML2NameID getIssuer() {
        return this.issuer;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConditionsOneTimeUse() {
        return this.conditionsOneTimeUse;
    }

    public void setConditionsAudienceRestriction(final List<String> audiences) {
        this.conditionsAudienceRestriction = audiences;

    }

    public void setConditionsNotBefore(final Date date) {
        this.conditionsNotBefore = date;

    }

    public void setConditionsNotOnOrAfter(final Date date) {
        this.conditionsNotOnOrAfter = date;

    }

    public void setConditionsOneTimeUse(final boolean oneTimeUse) {
        this.conditionsOneTimeUse = oneTimeUse;

    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#encrypt(java.security.Key, java.lang.String)
     */
    public SAML2EncryptedAssertion encrypt(final Key recepientPublicKey, final String algorithmURI)
            throws SAML2Exception {
        try {
            final ObjectFactory factory = new ObjectFactory();
            Element toEncrypt = null;
            // A signed assertion is encrypted from its signed DOM so that the signature stays
            // intact. For an assertion parsed from a string, getSignedAssertion first builds that
            // DOM from the original XML. An unsigned assertion is marshalled fresh from the
            // current fields.
            if (this.isSigned) {
                toEncrypt = getSignedAssertion();
            } else {
                // The assertion was not signed.
                final AssertionType assertionType = convertToSAMLGenerator();
                JAXBElement<AssertionType> assertionJaxbElement = factory.createAssertion(assertionType);

                Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(assertionJaxbElement);
                toEncrypt = doc.getDocumentElement();
            }
            Node encryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance().encrypt(toEncrypt,
                    recepientPublicKey, algorithmURI);

            // The encryption result is expected to be an EncryptedData element. Any other node
            // type leads to a cast or unmarshal error, which is reported as an encryption failure.
            JAXBElement<EncryptedDataType> jaxbElement = SAML2JAXBUtils
                    .unmarshalAssertionTokenFromDOM((Element) encryptedDOMNode);
            EncryptedElementType jaxbEncryptedElement = factory.createEncryptedElementType();
            jaxbEncryptedElement.setEncryptedData(jaxbElement.getValue());
            SAML2EncryptedAssertionJxbImpl encryptedAssertion = new SAML2EncryptedAssertionJxbImpl(jaxbEncryptedElement);
            return encryptedAssertion;
        } catch (Exception e) {
            throw new SAML2Exception("Failed to encrypt the SAML2 assertion", e);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#isSigned()
     */
    public boolean isSigned() {
        return this.isSigned;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#sign(java.security.PrivateKey)
     */
    public void sign(final PrivateKey key) throws SAML2Exception {
        sign(key, null);
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#sign(java.security.PrivateKey,
     * java.security.cert.Certificate)
     */
    public void sign(final PrivateKey key, final Certificate cert) throws SAML2Exception {
        final ObjectFactory factory = new ObjectFactory();
        // The assertion is rebuilt from the current fields and then signed, so signing again
        // re-signs the current state unless signedAssertionJxb is already set, in which case
        // convertToSAMLGenerator returns the previously signed JAXB object and the new signature
        // is placed on that object.
        try {
            // Convert the assertion into DOM.
            final AssertionType assertion = convertToSAMLGenerator();
            // An empty Signature element is set before marshalling so that the DOM already holds a
            // Signature node in the position the schema defines, for the signer to fill in.
            // Removing it changes where the signature lands in the marshalled DOM.
            final SignatureType dummySignature = (new com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory())
                    .createSignatureType();
            // Set the dummy signature
            assertion.setSignature(dummySignature);
            final JAXBElement<AssertionType> assertionJaxbElement = factory.createAssertion(assertion);

            final Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(assertionJaxbElement);
            final Element parent = doc.getDocumentElement();

            final XMLSignature signer = XMLSignatureManager.getXMLSignatureInstance();
            final StringWriter signedXML = new StringWriter(2000);
            // The assertion ID is passed as the reference the signature covers. If the ID is null
            // or does not match the marshalled ID attribute, the signature reference cannot
            // resolve. A null digestAlgorithm is passed through unchanged when setDigestAlgorithm
            // was never called.
            signer.sign(parent, getID(), key, cert, signedXML, this.digestAlgorithm);
            this.signedAssertionXML = signedXML.toString();
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Signed assertion: " + this.signedAssertionXML);
            }
            this.signedAssertionElement = parent;
            // Will be passed to the jaxb assertion implementation the unseriallized( generated) assertion.
            final JAXBElement<AssertionType> jaxbElement = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(parent);
            final AssertionType signedAssertion = jaxbElement.getValue();

            // Set the fields
            this.signedAssertionJxb = signedAssertion;
            // isSigned is set only after every step has succeeded. On failure, the caught
            // exception leaves isSigned false, although signedAssertionXML and
            // signedAssertionElement may already hold values from the partial run.
            this.isSigned = true;
        } catch (Exception e) {
            throw new SAML2Exception("Failed to sign the Assertion", e);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#validateSignature(java.security.cert.Certificate)
     */
    public void validateSignature(final Certificate senderCert) throws SAML2Exception {
        // Only signature presence is checked here, taken from parsing or from a successful sign.
        // The verifier then checks the DOM returned by getSignedAssertion, which may be null for
        // an assertion that was never given XML or DOM.
        if (!this.isSigned) {
            throw new SAML2Exception("The assertion is not signed.");
        } else {
            final XMLSignature verifier = XMLSignatureManager.getXMLSignatureInstance();
            // Verify the signature
            if (!verifier.verify(getSignedAssertion(), senderCert)) {
                if (LOCATION.beWarning()) {
                    LOCATION.warningT("Signature verification for Assertion with id: " + this.id + " failed.");
                }
                throw new SAML2Exception("Signature not valid!");
            } else if (LOCATION.beDebug()) {
                LOCATION.debugT("Signature for Assertion with id: " + this.id + " verified successfuly.");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getConditionsProxyRestriction()
     */
    public SAML2ProxyRestriction getConditionsProxyRestriction() {
        return conditionsProxyRestriction;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#setConditionsProxyRestriction(com.sap.
     * security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction)
     */
    public void setConditionsProxyRestriction(SAML2ProxyRestriction conditionsProxyRestriction) {
        this.conditionsProxyRestriction = conditionsProxyRestriction;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getConditionsNonStandardDefined()
     */
    public List<SAML2NonStandardDefinedCondition> getConditionsNonStandardDefined() {
        return conditionsNonStandardDefined;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#
     * setConditionsNonStandardDefined(java.util.List)
     */
    public void setConditionsNonStandardDefined(
            List<SAML2NonStandardDefinedCondition> conditionsNonStandardDefined) {
        this.conditionsNonStandardDefined = conditionsNonStandardDefined;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion#getXMLRepresentation()
     */
    public String getXMLRepresentation() {
        // The trace text is computed once and cached. It can stay null when no XML or DOM exists,
        // and is then recomputed on every call. If sign runs after the text has been cached, the
        // cached text is not refreshed.
        if (xmlRepresentationForTrace == null) {
            obtainXMLRepresenationForTrace();
        }
        return xmlRepresentationForTrace;
    }

    private void obtainXMLRepresenationForTrace() {

        if (assertionXML != null) {
            // Line breaks are inserted between adjacent tags for readability in traces. For
            // example, "<a><b/>" becomes "<a>" followed by a newline and "<b/>". The original XML
            // takes precedence over the signed XML and the DOM.
            xmlRepresentationForTrace = assertionXML.replaceAll("\\>\\<", ">\n<");
        } else if (signedAssertionXML != null) {
            xmlRepresentationForTrace = signedAssertionXML.replaceAll("\\>\\<", ">\n<");
        } else if (signedAssertionElement != null) {
            xmlRepresentationForTrace = SAML2Utils.transformDOMForTrace(signedAssertionElement);
        }

    }

    /**
     * When set, this value must be in place before sign is called, because sign reads it only
     * during signing.
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

}
