/*
 * Keeps one lazily built JAXBContext over seven packages (SAML assertion, protocol and metadata,
 * XML signature and encryption, ECP and PAOS). It converts tokens to XML text or DOM and back.
 * Apart from getMetadataMarshaller, each public method delegates to one of four private routines,
 * so the variants for each token group behave identically. Text input is first parsed to DOM by
 * SAML2Utils.transformXMLtoDOM and then unmarshalled from its root element. DOM output borrows a
 * builder from SAML2DocumentBuilderPool and returns it afterwards. The context is shared, but each
 * call creates its own Marshaller or Unmarshaller, so none is shared between concurrent callers.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.common.reusables.SAML2DocumentBuilderPool;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals and unmarshals the JAXB representation of SAML 2.0 tokens (assertions, protocol
 * messages, metadata, PAOS/ECP header blocks) to and from text and DOM.
 * 
 * One JAXBContext is kept for all the SAML 2.0 packages, as the tokens of each group reference
 * each other (protocol messages hold assertions, both hold signatures and encrypted data).
 */
public final class SAML2JAXBUtils {

  private static final Location LOCATION = Location.getLocation(SAML2JAXBUtils.class);

  /**
   * Colon-separated package list, as JAXBContext.newInstance expects. A token class from a package
   * missing here can be neither marshalled nor unmarshalled.
   */
  private static final String CONTEXT_PATH = "com.sap.security.saml2.lib.jaxb.assertion"
    + ":com.sap.security.saml2.lib.jaxb.protocol"
    + ":com.sap.security.saml2.lib.jaxb.metadata"
    + ":com.sap.security.saml2.lib.jaxb.xmldsig"
    + ":com.sap.security.saml2.lib.jaxb.xmlenc"
    + ":com.sap.security.saml2.lib.jaxb.profiles.sso.ecp"
    + ":com.sap.security.saml2.lib.jaxb.liberty.paos";

  /**
   * Declared volatile so the double-checked creation in getContext hands a fully built context to
   * other threads.
   */
  private static volatile JAXBContext context;

  private SAML2JAXBUtils() {
  }

  private static JAXBContext getContext() throws SAML2Exception {
    // The outer check skips the lock once the context exists. The inner check stops two threads
    // that both saw null from each building a context. If creation fails, context stays null and
    // the next call tries again.
    if (context == null) {
      synchronized (SAML2JAXBUtils.class) {
        if (context == null) {
          try {
            // The package list is resolved with this class's own class loader, not the thread's
            // context loader.
            context = JAXBContext.newInstance(CONTEXT_PATH, SAML2JAXBUtils.class.getClassLoader());
          } catch (JAXBException e) {
            throw new SAML2Exception("Could not create the JAXB context of the SAML2 library", e);
          }
        }
      }
    }
    return context;
  }

  private static Marshaller createMarshaller() throws SAML2Exception {
    try {
      Marshaller marshaller = getContext().createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      // With JAXB_FRAGMENT set, no XML declaration is written, so the text starts directly with
      // the root element and can be placed inside other XML.
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      return marshaller;
    } catch (JAXBException e) {
      throw new SAML2Exception("Could not create JAXB marshaller", e);
    }
  }

  private static Unmarshaller createUnmarshaller() throws SAML2Exception {
    try {
      return getContext().createUnmarshaller();
    } catch (JAXBException e) {
      throw new SAML2Exception("Could not create JAXB unmarshaller", e);
    }
  }

  private static String marshalToText(Object jaxbElement) throws SAML2Exception {
    // Null is rejected up front with a SAML2Exception, so callers only ever see that one exception
    // type.
    if (jaxbElement == null) {
      throw new SAML2Exception("The token to marshal cannot be null");
    }
    try {
      StringWriter writer = new StringWriter();
      createMarshaller().marshal(jaxbElement, writer);
      return writer.toString();
    } catch (JAXBException e) {
      throw new SAML2Exception("Could not marshal token " + jaxbElement, e);
    }
  }

  private static Document marshalToDOM(Object jaxbElement) throws SAML2Exception {
    if (jaxbElement == null) {
      throw new SAML2Exception("The token to marshal cannot be null");
    }
    // Declared outside the try so the finally block can hand it back. If acquiring fails, it is
    // still null when released.
    DocumentBuilder builder = null;
    try {
      builder = SAML2DocumentBuilderPool.getInstance().acquireDocumentBuilder();
      Document doc = builder.newDocument();
      createMarshaller().marshal(jaxbElement, doc);
      return doc;
    } catch (Exception e) {
      throw new SAML2Exception("Could not marshal token " + jaxbElement + " to DOM", e);
    } finally {
      // Runs on success and on failure, so each builder taken from the pool is returned.
      SAML2DocumentBuilderPool.getInstance().releaseDocumentBuilder(builder);
    }
  }

  private static JAXBElement unmarshalFromText(String xml) throws SAML2Exception {
    if (xml == null) {
      throw new SAML2Exception("The XML to unmarshal cannot be null");
    }
    try {
      // parsed through the pooled, DOCTYPE-free document builders
      Document doc = SAML2Utils.transformXMLtoDOM(xml);
      // Only the root element is unmarshalled, so the whole document must be a single token.
      return unmarshalFromDOM(doc.getDocumentElement());
    } catch (SAML2Exception e) {
      throw e;
    } catch (Exception e) {
      throw new SAML2Exception("Could not unmarshal token", e);
    }
  }

  private static JAXBElement unmarshalFromDOM(Element element) throws SAML2Exception {
    if (element == null) {
      throw new SAML2Exception("The DOM element to unmarshal cannot be null");
    }
    try {
      Object result = createUnmarshaller().unmarshal(element);
      // Only a JAXBElement is accepted. Any other object the unmarshaller returns is reported by
      // namespace and local name. That SAML2Exception is not caught by the JAXBException handler
      // below.
      if (result instanceof JAXBElement) {
        return (JAXBElement) result;
      }
      throw new SAML2Exception("Unexpected token: " + element.getNamespaceURI() + ":"
        + element.getLocalName());
    } catch (JAXBException e) {
      // The stack trace goes to the debug trace only when debug is on. The exception is thrown
      // either way.
      if (LOCATION.beDebug()) {
        LOCATION.traceThrowableT(Severity.DEBUG, "Could not unmarshal token", e);
      }
      throw new SAML2Exception("Could not unmarshal token " + element.getLocalName(), e);
    }
  }

  /**
   * Serializes an assertion-namespace token (Assertion, NameID, Attribute, EncryptedAssertion ...).
   */
  public static String marshalAssertionTokenToText(JAXBElement<?> token) throws SAML2Exception {
    // Every ToText method in this class runs the same routine. The method name only states which
    // token group is expected; the namespace is not checked.
    return marshalToText(token);
  }

  public static Document marshalAssertionTokenToDOM(JAXBElement<?> token) throws SAML2Exception {
    return marshalToDOM(token);
  }

  public static JAXBElement unmarshalAssertionTokenFromText(String xml) throws SAML2Exception {
    // Accepts a token from any of the seven packages, not only assertions. A caller that needs a
    // specific type must check the returned element's name or declared type.
    return unmarshalFromText(xml);
  }

  public static JAXBElement unmarshalAssertionTokenFromDOM(Element element) throws SAML2Exception {
    return unmarshalFromDOM(element);
  }

  /**
   * Serializes a protocol message (Response, AuthnRequest, LogoutRequest ...).
   */
  public static String marshalProtocolTokenToText(JAXBElement<?> token) throws SAML2Exception {
    return marshalToText(token);
  }

  public static Document marshalProtocolTokenToDOM(JAXBElement<?> token) throws SAML2Exception {
    return marshalToDOM(token);
  }

  public static JAXBElement unmarshalProtocolTokenFromXMLText(String xml) throws SAML2Exception {
    return unmarshalFromText(xml);
  }

  public static JAXBElement unmarshalProtocolTokenFromDOM(Element element) throws SAML2Exception {
    return unmarshalFromDOM(element);
  }

  /**
   * Serializes a metadata token (EntityDescriptor, EntitiesDescriptor).
   */
  public static String marshalMetadataTokenToText(JAXBElement<?> token) throws SAML2Exception {
    return marshalToText(token);
  }

  public static JAXBElement unmarshalMetadataTokenFromXMLText(String xml) throws SAML2Exception {
    return unmarshalFromText(xml);
  }

  /**
   * @return a new marshaller for metadata tokens.
   */
  public static Marshaller getMetadataMarshaller() throws SAML2Exception {
    // Each call returns a new marshaller with UTF-8 and fragment output set. The caller owns it
    // and may change its properties without affecting other calls.
    return createMarshaller();
  }

  /**
   * Serializes a PAOS or ECP SOAP header block.
   */
  public static String marshalPAOSorECPTokenToText(JAXBElement<?> token) throws SAML2Exception {
    // Produces the text of one SOAP header block, without an XML declaration, ready to be placed
    // inside a SOAP envelope.
    return marshalToText(token);
  }
}
