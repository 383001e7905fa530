package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.assertions.SAML2AssertionJxbImpl;
import com.sap.security.saml2.lib.assertions.SAML2EncryptedAssertionJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.protocol.ResponseType;
import com.sap.security.saml2.lib.jaxb.protocol.StatusResponseType;
import com.sap.security.saml2.lib.jaxb.xmldsig.SignatureType;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JAXB implementation of {@link SAML2Response} interface.
 */
public class SAML2ResponseJxbImpl extends SAML2ResponseBaseJxbImpl
      implements SAML2Response {
  /**
   * List of parsed assertions for a parsed response.
   */
  private List<SAML2Assertion> assertions;

  /**
   * List of parsed encrypted assertions for a parsed response.
   */
  private List<SAML2EncryptedAssertion> encryptedAssertions;

  // Initialization of the location
  private static final Location LOCATION = Location
        .getLocation(SAML2ResponseJxbImpl.class);

  /**
   * Constructs an instance of {@code SAML2ResponseJxbImpl} using a JAXB object.
   *
   * @param jaxbResponse
   *            a JAXB response.
   * @param domForSecOperations
   *            a reference DOM element for later signing or encryption
   *            operations.
   * @throws SAML2Exception
   *             if there's an error during the construction.
   */
  public SAML2ResponseJxbImpl(ResponseType jaxbResponse,
        Element domForSecOperations) throws SAML2Exception {
    super(jaxbResponse, domForSecOperations);
  }

  /**
   * Constructs an instance of {@code SAML2ResponseJxbImpl} using its XML
   * representation.
   *
   * @param responseElement
   *            XML representation of the response.
   * @throws SAML2Exception
   *             if there's an error during the parsing or construction.
   */
  public SAML2ResponseJxbImpl(Element responseElement) throws SAML2Exception {
    super(responseElement, (new ObjectFactory()).createResponseType());
  }

  /**
   * Creates an instance of {@code SAML2ResponseJxbImpl} using its XML contents.
   *
   * @param xmlResponse
   *            XML contents of the response (as a String).
   * @throws SAML2Exception
   *             if there's an error during the parsing or construction.
   */
  public SAML2ResponseJxbImpl(String xmlResponse) throws SAML2Exception {
    super(xmlResponse, (new ObjectFactory()).createResponseType());
  }

  /**
   * Creates an instance of {@code SAML2ResponseJxbImpl} using specified
   * identifier, status code, SAML version, timestamp of creation and a set of
   * assertions.
   *
   * @param id
   *            a {@code non null} identifier for the response.
   * @param topLevelStatusCode
   *            a {@code non null} top level status code.
   * @param samlVersion
   *            a {@code non null} SAML version.
   * @param issueInstant
   *            a timestamp.
   * @param assertions
   *            a <code>List</code> of assertions provided in plain form
   *            ({@link SAML2Assertion}) or encrypted form
   *            ({@link SAML2EncryptedAssertion}); may be <code>null</code>.
   * @throws SAML2Exception
   *             if there's an error when building the response or an invalid
   *             assertion supplied.
   */
  public SAML2ResponseJxbImpl(String id, String topLevelStatusCode,
        String samlVersion, Date issueInstant, List assertions)
        throws SAML2Exception {
    super(id, topLevelStatusCode, samlVersion, issueInstant,
          (new ObjectFactory()).createResponseType());

    // Add the assertions to the jaxb response
    if (assertions != null) {
      // Both lists exist only when an assertion list is passed; with null they stay null and their
      // getters return null.
      this.assertions = new ArrayList<SAML2Assertion>();
      this.encryptedAssertions = new ArrayList<SAML2EncryptedAssertion>();

      Iterator assertionsIterator = assertions.iterator();
      while (assertionsIterator.hasNext()) {
        Object assertion = assertionsIterator.next();
        // Each element goes to one of the two lists and is appended to the JAXB list in input
        // order, so the plain assertions keep the same relative order as the Assertion elements in
        // the marshalled XML, which generate() relies on.
        if (assertion instanceof SAML2Assertion) {
          this.assertions.add((SAML2Assertion) assertion);
          // Convert it to JAXB form and add it to the response.
          AssertionType jaxbAssertion = ((SAML2AssertionJxbImpl) assertion)
                .convertToSAMLGenerator();
          // When the conversion yields null, the assertion is still recorded in this.assertions
          // but nothing is added to the response, which shifts the index mapping used in
          // generate().
          if (jaxbAssertion != null) {
            this.getJaxbResponse().getAssertionOrEncryptedAssertion().add(
                  jaxbAssertion);
          }
        }
        else if (assertion instanceof SAML2EncryptedAssertion) {
          this.encryptedAssertions.add((SAML2EncryptedAssertion) assertion);
          // Convert it to JAXB form and add it to the response
          EncryptedElementType jaxbEncryptedAssertion = ((SAML2EncryptedAssertionJxbImpl) assertion)
                .convertToSAMLGenerator();

          if (jaxbEncryptedAssertion != null) {
            this.getJaxbResponse().getAssertionOrEncryptedAssertion().add(
                  jaxbEncryptedAssertion);
          }
        }
        else {
          // Input is validated element by element, so elements accepted before the bad one have
          // already been added to the lists and to the JAXB response.
          throw new SAML2Exception("Invalid assertion found: " + assertion
                + "Must be either instance of SAML2Assertion or"
                + " SAML2EncryptedAssertion types.");
        }
      }
    }
  }

  /**
   * Generates a string of the XML representation of the response from supplied
   * data. The response is signed if signing has been scheduled; signed
   * assertions are included in their signed form.
   * <p>
   * If the response has already been generated, the previously generated XML
   * is returned.
   * <p>
   * If you use this method after initializing object with one of the
   * constructors {@link SAML2ResponseJxbImpl#SAML2ResponseJxbImpl(Element)}
   * or {@link SAML2ResponseJxbImpl#SAML2ResponseJxbImpl(String)} then you will
   * get an exception.
   *
   * @return an XML representation of the response, which may be signed.
   * @throws SAML2Exception
   *             if tokens creation fails.
   */
  @Override
  public String generate() throws SAML2Exception {

    // Already generated: return the stored XML
    if (this.getMode() == 8) {
      // Mode 8 is set only at the end of a successful generate(), so later calls return the same
      // string and never sign or marshal twice.
      return this.xmlResponse;
    }

    if (this.getMode() != 2) {
      throw new SAML2Exception(
            "Wrong mode. Generate can be executed only if you "
                  + "initialized this with constructor "
                  + "(String, String, String, Date)");
    }

    // check if IssueInstant is set.
    if (this.getJaxbResponse().getIssueInstant() == null) {
      // The timestamp is filled in at generation time, not at construction, and only when the
      // caller left it unset.
      this.setIssueInstantToCurrentTime();
    }

    boolean someAssertionReplaced = false;

    // The DOM representation of the Response element.
    Element responseElement = null;

    // Replace assertions with their signed versions.
    try {
      if(isSigningScheduled()) {
        // The signature element is put into the JAXB model before marshalling so that it is
        // present in the DOM that gets signed.
        SignatureType dummySignature = createDummySignature();
        getJaxbResponse().setSignature(dummySignature);
      }

      Document doc = marshalToDOM();
      responseElement = doc.getDocumentElement();
      if (this.assertions != null) {
        // We need to get the actual assertion elements to replace originals
        // with signed ones.
        NodeList nl = responseElement.getElementsByTagNameNS(
              "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");

        // The index assumes the n-th entry of this.assertions matches the n-th Assertion element
        // in document order; any extra or missing Assertion element shifts the mapping.
        int index = 0;
        // Index advances for every assertion, signed or not, so that unsigned entries keep their
        // slot in the mapping.
        for (SAML2Assertion assertion : this.assertions) {
          if (assertion.isSigned()) {
            Node oldElement = nl.item(index);
            Node parent = oldElement.getParentNode();
            Element newElement = ((SAML2AssertionJxbImpl) assertion)
                  .getSignedAssertion();

            /**
             * Since SAML2Assertion objects can be obtained via the
             * SAML2Response.getAssertions() method, the DOM used significantly
             * can vary. Let's import this signed assertion into our working DOM
             * to prevent possible WrongDocumentErrors.
             */
            Node replacing = doc.importNode(newElement, true);
            if (LOCATION.beDebug()) {
              String oldElementAsString = SAML2Utils
                  .transformDOMForTrace(oldElement);
              String newElementAsString = SAML2Utils
                  .transformDOMForTrace(replacing);
              LOCATION.debugT(
                  "The assertion \"{0}\" will be replaced with signed assertion \"{1}\"",
                  new Object[] {oldElementAsString, newElementAsString});

            }
            // Replacing in place keeps the signed assertion at the same position among its
            // siblings.
            parent.replaceChild(replacing, oldElement);
            // This flag decides later whether the modified DOM must be reused, because marshalling
            // again from JAXB would lose the signed assertions.
            someAssertionReplaced = true;
          }
          index++;
        }
      }

    } catch (Exception e) {
      // Any failure while marshalling or swapping nodes is wrapped, and the mode stays unchanged,
      // so generate() can be called again.
      throw new SAML2Exception("Failed to replace the signed assertions", e);
    }

    // Sign the response if necessary and serialize it.
    String result = null;
    try {
      // Sign the response only if necessary.
      if (isSigningScheduled()) {
        if(someAssertionReplaced) {
          // The DOM with the swapped-in signed assertions is the one signed; signing a freshly
          // marshalled DOM would drop them.
          result = sign(responseElement);
        } else {
          // With no replaced assertion the response is marshalled a second time, so the DOM from
          // the first pass is thrown away.
          Document doc = marshalToDOM();
          Element parent = doc.getDocumentElement();
          result = sign(parent);
        }
        // If no signing requested and one or more assertions have been signed,
        // then only transformation has to be done.
      } else if (someAssertionReplaced) {
        // The DOM is serialized directly, because marshalling the JAXB model again would bring
        // back the unsigned assertions.
        result = SAML2Utils.transformDOMtoXML(responseElement);
        // If no signing requested and no assertion has been signed,
        // then transform the response object.
      } else {
        result = marshalToXMLText();
      }

    } catch (Exception e) {
      throw new SAML2Exception("SAML creation failed.", e);
    }

    this.xmlResponse = result;
    // Mode 8 is set only after a result exists; an exception above leaves the object still able to
    // generate.
    this.setMode(8);

    return result;
  }

  /**
   * Parses the response and extracts the plain and encrypted assertions it
   * contains.
   *
   * @throws SAML2Exception
   *             if an error occurred in processing.
   */
  @Override
  public void parse() throws SAML2Exception {

    super.parse();

    // Now, parse one or more assertions contained in the response
    List assertionList = getJaxbResponse().getAssertionOrEncryptedAssertion();
    // If the JAXB list is null, both assertion lists stay null and the getters return null.
    if (assertionList != null) {
      this.assertions = new ArrayList<SAML2Assertion>();
      this.encryptedAssertions = new ArrayList<SAML2EncryptedAssertion>();

      List<Element> assertionElements = new ArrayList<Element>();
      // It is necessary to obtain the DOM elements representing the assertion.
      // JAXB model doesn't keep any reference to XML representations, so these
      // are absolutely necessary for signature verification.
      try {
        // Plain assertions are built from DOM elements, not from JAXB objects, because signature
        // checks need the original XML.
        Element domForSecOperations = getDomForSecOperations();
        if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(domForSecOperations.getNamespaceURI())
              || !"Response".equals(domForSecOperations
              .getLocalName())) {
          throw new SAML2Exception("Element is not a SAML 2.0 Response: "
              + domForSecOperations);
        }

        NodeList nl = domForSecOperations.getChildNodes();
        // Only direct children are scanned, so Assertion elements nested deeper, for example
        // inside an Advice, are not collected.
        for (int i = 0; i < nl.getLength(); i++) {
          Node node = nl.item(i);
          if (node instanceof Element) {
            Element element = (Element) node;
            if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(element
                  .getNamespaceURI())
                  && "Assertion".equals(element.getLocalName())) {
              assertionElements.add(element);
            }
          }

        }
      } catch (Exception e) {
        throw new SAML2Exception(
              "Failed to obtain the Assertion elements", e);
      }

      // The plain assertion list follows document order of the DOM children, independent of the
      // JAXB list.
      for (Element assertionElement : assertionElements) {
        assertions.add(new SAML2AssertionJxbImpl(assertionElement));
      }

      // Parse assertions so they can be obtained later
      Iterator it = assertionList.iterator();
      while (it.hasNext()) {
        Object object = it.next();
        /**
         * Plain assertions have already been taken from the DOM above; only
         * the encrypted ones are collected here.
         */
        if (object instanceof EncryptedElementType) {
          this.encryptedAssertions.add(new SAML2EncryptedAssertionJxbImpl(
                (EncryptedElementType) object));
        }
      }
    }
  }

  /**
   * Converts the SAML response to {@link Document} representation of it.
   *
   * @return {@link Document} representation of the response.
   * @throws SAML2Exception
   *             if marshalling fails.
   */
  @Override
  protected Document marshalToDOM() throws SAML2Exception {
    // Create JAXBElement from the response object.
    JAXBElement<ResponseType> res = (new ObjectFactory())
          .createResponse(getJaxbResponse());

    // Marshall JAXBElement to a DOM Document.
    Document doc = SAML2JAXBUtils.marshalProtocolTokenToDOM(res);

    return doc;
  }

  /**
   * Converts the SAML response to it's plain text representation.
   *
   * @return plain text representation of the response.
   * @throws SAML2Exception
   *             if marshalling fails.
   */
  @Override
  protected String marshalToXMLText() throws SAML2Exception {
    // Create JAXBElement from the response object.
    JAXBElement<ResponseType> res = (new ObjectFactory())
          .createResponse(getJaxbResponse());

    // Marshall JAXBElement to String.
    String result = SAML2JAXBUtils.marshalProtocolTokenToText(res);

    return result;
  }

  /**
   * Internal utility function to extract response from given DOM element. Used
   * for parsing via {@link #SAML2ResponseJxbImpl(Element)} constructor.
   *
   * @param parent
   *            a DOM element representation of the XML.
   * @return response separated from the envelope.
   * @throws SAML2Exception if an exceptions occurs during the extraction.
   */
  @Override
  protected StatusResponseType unmarshalFromDOM(Element parent)
        throws SAML2Exception {
    JAXBElement jaxbElement = SAML2JAXBUtils
          .unmarshalProtocolTokenFromDOM(parent);

    // Any token that unmarshals to another protocol type is rejected, so this class only ever
    // holds a ResponseType.
    Object jaxbValue = jaxbElement.getValue();
    if (jaxbValue instanceof ResponseType) {
      return (ResponseType) jaxbValue;
    }

    throw new SAML2Exception("Invalid protocol type. Must be \"Response\".");
  }

  /**
   * Internal utility function to extract response from given XML text. Used for
   * parsing via {@link #SAML2ResponseJxbImpl(String)} constructor.
   *
   * @param xml
   *            a plain text representation of the XML.
   * @return response separated from the envelope.
   * @throws SAML2Exception if an exceptions occurs during the extraction.
   */
  @Override
  protected StatusResponseType unmarshalFromXMLText(String xml)
        throws SAML2Exception {
    JAXBElement jaxbElement = SAML2JAXBUtils
          .unmarshalProtocolTokenFromXMLText(xml);

    Object jaxbValue = jaxbElement.getValue();
    if (jaxbValue instanceof ResponseType) {
      return (ResponseType) jaxbValue;
    }

    throw new SAML2Exception("Invalid protocol type. Must be \"Response\".");
  }

  /**
   * Returns {@code SAML2Assertion} objects parsed form the response.
   *
   * @return {@code SAML2Assertion} objects.
   */
  public List<SAML2Assertion> getAssertions() {
    return assertions;
  }

  /**
   * Returns {@code SAML2EncryptedAssertion} objects parsed form the response.
   *
   * @return {@code SAML2EncryptedAssertion} objects.
   */
  public List<SAML2EncryptedAssertion> getEncryptedAssertions() {
    return encryptedAssertions;
  }

  /**
   * Replacement for the super class' getJaxbResponse method; does the necessary
   * casting.
   *
   * @return the jaxbResponse.
   */
  protected ResponseType getJaxbResponse() {
    // The cast is valid because every constructor passes a ResponseType and the unmarshal methods
    // return only ResponseType.
    return (ResponseType) super.getJaxbResponseBase();
  }

}
