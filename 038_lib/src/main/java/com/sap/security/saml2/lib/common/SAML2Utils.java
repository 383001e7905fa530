package com.sap.security.saml2.lib.common;

import com.sap.engine.lib.xml.parser.tokenizer.XMLTokenReader;
import com.sap.engine.lib.xml.parser.tokenizer.XMLTokenReaderFactory;
import com.sap.engine.lib.xml.util.BASE64Decoder;
import com.sap.engine.lib.xml.util.BASE64Encoder;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.reusables.SAML2DocumentBuilderPool;
import com.sap.security.saml2.lib.common.reusables.SAML2TransformerPool;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class contains various utility methods for: Conversion methods, XML related
 * methods, JAXB related methods.
 */

public class SAML2Utils {

  // SAML protocol token type constants
  public static final int SAML_TYPE_UNKNOWN = 0;
  public static final int SAML_TYPE_AUTHN_REQUEST = 2;
  public static final int SAML_TYPE_LOGOUT_REQUEST = 4;
  public static final int SAML_TYPE_RESPONSE = 8;
  public static final int SAML_TYPE_LOGOUT_RESPONSE = 16;
  public static final int SAML_TYPE_ARTIFACT_RESOLVE = 32;
  public static final int SAML_TYPE_ARTIFACT_RESPONSE = 64;
  public static final int SAML_TYPE_MANAGE_NAME_ID_REQUEST = 128;
  public static final int SAML_TYPE_MANAGE_NAME_ID_RESPONSE = 256;

  private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT+00:00");
  private static final SecureRandom numberGenerator = new SecureRandom();

  private static final Location LOCATION = Location.getLocation(SAML2Utils.class);

  private static DatatypeFactory datatypeFactory;

  /**
   * Resolves the SAML protocol token type from the given string representation of a
   * XML element which is either a SAML protocol message element or an embedded SAML
   * assertion element.
   *
   * @param inputXMLString The string representation of the XML element which is either
   *          a SAML protocol message element or an embedded SAML assertion element.
   *
   * @return the SAML protocol token type according to the given XML string;
   *         {@link #SAML_TYPE_UNKNOWN} if the given XML string does not represent a SAML
   *         protocol token, i.e. the namespace of the root element is different than
   *         the SAML 2.0 protocol namespace.
   */
  public static int resolveSAMLProtocolTokenType(String inputXMLString) {

    if (inputXMLString != null)
      inputXMLString = inputXMLString.trim();

    // Whitespace-only input is caught here because the value was trimmed first. A null or blank
    // string yields unknown rather than an exception.
    if (inputXMLString == null || inputXMLString.length() < 1)
      // strange argument supplied
      return SAML_TYPE_UNKNOWN;

    StringReader reader = new StringReader(inputXMLString);
    // create a reader for the input string
    XMLTokenReader xmlReader = XMLTokenReaderFactory.getInstance().createReader(reader);

    // try to resolve the SAML protocol token type
    try {
      // initialize the XMLTokenReader
      xmlReader.begin();

      // check whether the XMLTokenReader has parsed some part of the input string
      // (state 6: end of document)
      if (xmlReader.getState() == XMLTokenReader.EOF)
        return SAML_TYPE_UNKNOWN;

      // move the cursor to the next element if necessary (state 1: element start)
      if (xmlReader.getState() != XMLTokenReader.STARTELEMENT)
        xmlReader.moveToNextElementStart();

      // check whether the XMLTokenReader has reached the end of the document
      if (xmlReader.getState() == XMLTokenReader.EOF)
        return SAML_TYPE_UNKNOWN;

      // read the namespace URI and the local name of the current(root) token
      // element
      String namespaceURI = xmlReader.getURI();
      String elementName = xmlReader.getLocalName();
      if (LOCATION.beDebug()) {
        LOCATION.debugT("Namespace URI of the root element is: " + namespaceURI);
        LOCATION.debugT("Local name of the root element is: " + elementName);
      }

      // Only the protocol namespace is accepted. An element in any other namespace yields unknown
      // even when its local name matches one of the message names.
      if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceURI))
        return SAML_TYPE_UNKNOWN;

      return resolveTypeFromElementName(elementName);

    } catch (Exception e) {
      LOCATION.debugT("Failed to resolve the SAML protocol token type. Reason: " + e.toString());
    }

    return SAML_TYPE_UNKNOWN;

  } // end resolveSAMLProtocolTokenType(String inputXMLString)

  /**
   * Resolves the SAML protocol token type from the given XML element, which represents
   * a SAML protocol message element or an embedded SAML assertion element.
   *
   * @param inputElement The XML element, which represents a SAML protocol message
   *          element or an embedded SAML assertion element.
   *
   * @return the SAML protocol token type according to the given XML element;
   *         {@link #SAML_TYPE_UNKNOWN} if the given XML element is null.
   */
  public static int resolveSAMLProtocolTokenType(Element inputElement) {

    if (inputElement == null)
      return SAML_TYPE_UNKNOWN;

    String namespaceURI = inputElement.getNamespaceURI();
    String elementName = inputElement.getLocalName();
    if (LOCATION.beDebug()) {
      LOCATION.debugT("Namespace URI of the given DOM element is: " + namespaceURI);
      LOCATION.debugT("Local name of the given DOM element is: " + elementName);
    }

    if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceURI))
      return SAML_TYPE_UNKNOWN;

    return resolveTypeFromElementName(elementName);

  } // end resolveSAMLProtocolTokenType(Element inputElement)

  /**
   * Resolves the SAML protocol token type from the given JAXB element, which represents
   * a SAML protocol message element or an embedded SAML assertion element.
   *
   * @param inputElement The JAXB element, which represents a SAML protocol message
   *          element or an embedded SAML assertion element.
   *
   * @return the SAML protocol token type according to the given JAXBelement;
   *         {@link #SAML_TYPE_UNKNOWN} if the given JAXB element is null.
   */
  public static int resolveSAMLProtocolTokenType(JAXBElement inputElement) {

    if (inputElement == null)
      return SAML_TYPE_UNKNOWN;

    QName qname = inputElement.getName();
    String namespaceURI = qname.getNamespaceURI();
    String elementName = qname.getLocalPart();
    if (LOCATION.beDebug()) {
      LOCATION.debugT("Namespace URI of the given JAXBElement element is: " + namespaceURI);
      LOCATION.debugT("Local name of the given JAXBElement element is: " + elementName);
    }

    if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceURI))
      return SAML_TYPE_UNKNOWN;

    return resolveTypeFromElementName(elementName);

  } // end resolveSAMLProtocolTokenType(JAXBElement inputElement)

  /**
   * Private helper method, which resolves the SAML protocol token type, according to
   * the given local name of the XML element, which represents a SAML protocol message
   * element or an embedded SAML assertion element.
   *
   * @param elementName The local name of the XML element, which represents a SAML
   *          protocol message element or an embedded SAML assertion element.
   * @return the SAML protocol token type according to the given local name of the XML
   *         element.
   */
  private static int resolveTypeFromElementName(String elementName) {

    // Names are compared case-sensitively and exactly. The type constants are distinct powers of
    // two, so callers can combine them in a bit mask.
    if ("AuthnRequest".equals(elementName))
      return SAML_TYPE_AUTHN_REQUEST;

    if ("LogoutRequest".equals(elementName))
      return SAML_TYPE_LOGOUT_REQUEST;

    if ("Response".equals(elementName))
      return SAML_TYPE_RESPONSE;

    if ("LogoutResponse".equals(elementName))
      return SAML_TYPE_LOGOUT_RESPONSE;

    if ("ArtifactResolve".equals(elementName))
      return SAML_TYPE_ARTIFACT_RESOLVE;

    if ("ArtifactResponse".equals(elementName))
      return SAML_TYPE_ARTIFACT_RESPONSE;

    if ("ManageNameIDRequest".equals(elementName))
      return SAML_TYPE_MANAGE_NAME_ID_REQUEST;

    if ("ManageNameIDResponse".equals(elementName))
      return SAML_TYPE_MANAGE_NAME_ID_RESPONSE;

    return SAML_TYPE_UNKNOWN;

  } // end resolveTypeFromElementName(String elementName)

  /**
   * Encodes the given string value to a Base64 encoded string.
   *
   * @param value the string to be Base64 encoded.
   *
   * @return The result Base64 encoded string.
   * @throws SAML2Exception
   */
  public static String encodeBase64AsString(String value) throws SAML2Exception {
    if (value == null)
      return null;
    try {
      String encValue = SAML2Utils.encodeBase64(value.getBytes("UTF-8"));
      return encValue;
    } catch (UnsupportedEncodingException e) {
      throw new SAML2Exception("Unsupported encoding", e);
    }
  }

  /**
   * Decodes the given Base64 encoded string to a string value using the UTF-8
   * encoding.
   *
   * @param value the Base64 encoded string to be decoded.
   *
   * @return The result string.
   * @throws SAML2Exception
   */
  public static String decodeBase64AsString(String value) throws SAML2Exception {
    if (value == null)
      return null;
    try {
      // Decoded bytes are read as UTF-8. Bytes that are not valid UTF-8 become replacement
      // characters rather than raising an error.
      String decValue = new String(SAML2Utils.decodeBase64(value), "UTF-8");
      return decValue;
    } catch (UnsupportedEncodingException e) {
      throw new SAML2Exception("Unsupported encoding", e);
    }
  }

  /**
   * Encodes the given byte array to a Base64 encoded string.
   *
   * @param bytes the byte array to be Base64 encoded.
   *
   * @return The result Base64 encoded string.
   * @throws SAML2Exception
   */
  public static String encodeBase64(byte[] bytes) throws SAML2Exception {
    if (bytes == null)
      return null;
    try {
      String encValue = new String(BASE64Encoder.encodeN(bytes), "UTF-8");
      return encValue;
    } catch (Exception e) {
      // On failure the message contains the array's default toString, not its contents.
      throw new SAML2Exception("Failed to Base64 encode given value: " + bytes, e);
    }
  }

  /**
   * Decodes the given Base64 encoded string to a byte array.
   *
   * @param value the Base64 encoded string to be decoded.
   *
   * @return The result byte array.
   * @throws SAML2Exception
   */
  public static byte[] decodeBase64(String value) throws SAML2Exception {
    if (value == null)
      return null;
    try {
      // The encoded text is converted to UTF-8 bytes before decoding; Base64 characters are ASCII,
      // so this does not change the input.
      byte[] result = BASE64Decoder.decode(value.getBytes("UTF-8"));
      return result;
    } catch (Exception e) {
      throw new SAML2Exception("Failed to Base64 decode the given value: " + value, e);
    }
  }

  /**
   * Returns a string representation of a randomly generated UUID (universally unique
   * identifier) according to IETF RFC 4122.
   *
   * @return A 37 character long string consisting of "S" followed by the string
   *         representation of a randomly generated UUID (universally unique
   *         identifier) according to IETF RFC 4122.
   */
  public static String generateUUID() {
    // The UUID string is 36 characters; the leading "S" makes 37. It also makes the value start
    // with a letter instead of a possible digit.
    return "S" + UUID.randomUUID().toString();
  }

  /**
   * Returns a byte array of the given length, which is filled with random
   * cryptographically strong bytes.
   *
   * @param length the length of the returned byte array.
   *
   * @return A byte array filled with random cryptographically strong bytes.
   */
  public static byte[] generateUUID(int length) {
    // A negative length throws NegativeArraySizeException, and zero gives an empty array. The
    // bytes come from the shared SecureRandom, not from a UUID layout.
    byte[] result = new byte[length];
    SAML2Utils.numberGenerator.nextBytes(result);
    return result;
  }

  /**
   * Transforms a DOM tree to XML document writing the result to the given stream
   * result. If specified, provides an option to add indent to the resulting
   * XML-ducument.
   *
   * @param root the root node of the DOM tree.
   * @param result the place to output the document
   * @param omitXMLDeclaration boolean value specifing if the XML declaration shall be
   *          omitted from the result document.
   * @param addIndent boolean value specifing if the the resulting XML document shall
   *          have indent.
   *
   * @throws SAML2Exception
   */
  public static void transformDOMtoXML(Node root, StreamResult result, boolean omitXMLDeclaration, boolean addIndent) throws SAML2Exception {

    Transformer transformer = null;

    try {
      // The transformer comes from a shared pool, so both output properties are set on every call;
      // otherwise settings from an earlier user of the same instance would carry over.
      transformer = SAML2TransformerPool.getInstance().acquireTransformer();

      if (omitXMLDeclaration)
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      else
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

      if (addIndent)
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      else
        transformer.setOutputProperty(OutputKeys.INDENT, "no");

      Source source = new DOMSource(root);
      transformer.transform(source, result);

    } catch (Exception e) {
      throw new SAML2Exception("Failed to transform DOM tree to XML", e);
    } finally {
      // The transformer goes back to the pool even when acquiring or transforming fails. In that
      // case it may still be null when handed to the pool.
      SAML2TransformerPool.getInstance().releaseTransformer(transformer);
    }
  }

  /**
   * Transforms a DOM tree to XML document stored as string.
   *
   * @param root the root node of the DOM tree.
   *
   * @return The result XML document in a string format.
   * @throws SAML2Exception
   */
  public static String transformDOMtoXML(Node root) throws SAML2Exception {
    StringWriter writer = new StringWriter(2000);
    // The XML declaration is omitted and indentation is off, so the string holds only the element
    // markup. The 2000 is just the writer's starting capacity.
    transformDOMtoXML(root, new StreamResult(writer), true, false);
    return writer.toString();
  }

  /**
   * Transforms a XML to a DOM tree using a document builder from the document builder
   * pool.
   *
   * @param xml input XML document in a string format.
   *
   * @return The constructed DOM document.
   * @throws SAML2Exception
   */
  public static Document transformXMLtoDOM(String xml) throws SAML2Exception {

    DocumentBuilder builder = null;

    try {
      builder = SAML2DocumentBuilderPool.getInstance().acquireDocumentBuilder();
      // A null string reaches the parser and is reported as a wrapped SAML2Exception rather than
      // returned as null.
      InputSource source = new InputSource(new StringReader(xml));
      Document document = builder.parse(source);
      return document;
    } catch (Exception e) {
      throw new SAML2Exception("Failed to transform XML to DOM tree", e);
    } finally {
      // The builder is returned to the pool on every path, including parse failures; if acquiring
      // fails, null is passed to the release call.
      SAML2DocumentBuilderPool.getInstance().releaseDocumentBuilder(builder);
    }
  }

  /**
   * Returns a string representation of the given DOM node. Extracts the entire
   * sub-tree in indented XML format; if that fails, returns the string representation
   * of the node.
   *
   * @param node The root node of the tree.
   *
   * @return The string representation of the given DOM node.
   */
  public static String transformDOMForTrace(Node node) {
    // The node's own toString is kept as the fallback. A failed transformation, including errors,
    // is swallowed so tracing can never break the caller.
    String resultAsString = "" + node;

    try {
      StringWriter writer = new StringWriter(2000);
      transformDOMtoXML(node, new StreamResult(writer), true, true);
      resultAsString = writer.toString();
    }
    // protecting against exceptions
    catch (Throwable ie) {}

    return resultAsString;
  }

  /**
   * Returns the hex data of a byte array.
   *
   * @param bytes the byte array to be presented as a HEX string.
   *
   * @return The hex data of a byte array.
   */
  public static String byteArrayToHEXString(byte[] bytes) {
    if (bytes == null)
      return null;
    else {
      StringBuilder builder = new StringBuilder(64);
      for (byte b : bytes) {
        // Masking with 0xFF turns negative bytes into 0 to 255; single digits get a leading zero,
        // so each byte gives exactly two lowercase hex characters. For example {0x0A, (byte)0xFF}
        // gives "0aff".
        String hex = Integer.toHexString(0xFF & b);
        if (hex.length() == 1) {
          builder.append('0');
        }
        builder.append(hex);
      }
      return builder.toString();
    }
  }

  /**
   * 
   * Calculates the SHA-1 Hash value of a string.
   * 
   * @param value The string value to calculate the SHA-1 hash.
   * 
   * @return The SHA-1 digest of the UTF-8 bytes of the string. If the "SHA-1"
   *         algorithm is not available a SAML2Exception is thrown.
   */
  public static byte[] calculateSha1Hash(String value) throws SAML2Exception {
    byte[] bytes;
    try {
      // A null value fails here with a NullPointerException, not a SAML2Exception. The hash is
      // taken over the UTF-8 bytes, so equal strings always give equal 20-byte digests.
      bytes = value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException err) {
      throw new SAML2Exception("Could not calculate SHA-1 hash from value: " + value, err);
    }

    byte[] result;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      result = md.digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      if (LOCATION.beError())
        LOCATION.traceThrowableT(Severity.ERROR, "Could not calculate SHA-1 hash from value: {0}, because \"SHA-1\" algorithm is not available", new Object[] { value }, e);
      throw new SAML2Exception("Could not calculate SHA-1 hash from value: " + value + ", because \"SHA-1\" algorithm is not available", e);
    }

    if (LOCATION.beDebug())
      LOCATION.debugT("SHA-1 hash of value: {0} is: {1}", new Object[] { value, byteArrayToHEXString(result) });

    return result;
  }

  // ********************************
  // DoS threat handling methods
  // ********************************

  /**
   * Checks whether the given requestContentLength does not exceed the value for maximum
   * accepted HTTP content length, obtained via
   * SAML2Configuration#getMaxHTTPContentLength().
   *
   * @param requestContentLength the value from the request content length HTTP header.
   *
   * @throws SAML2Exception if the given requestContentLength exceeds the configured
   *           value for maximum accepted SAML HTTP content length
   */
  public static void checkRequestContentLengthHeader(int requestContentLength) throws SAML2Exception {

    int maxContentLength = SAML2Configuration.getInstance().getMaxHTTPContentLength();

    // The check is strict, so a length equal to the configured maximum passes. A missing header
    // passed as -1 also passes.
    if (requestContentLength > maxContentLength)
      throw new SAML2Exception("The request content lenght (" + requestContentLength + ") exceed the max allowed content length (" + maxContentLength + ")");
  }

  /**
   * Checks whether the length of the given request parameter does not exceed the value
   * for maximum accepted HTTP content length, obtained via
   * SAML2Configuration#getMaxHTTPContentLength().
   *
   * @param parameter the request parameter to be checked for max content length.
   *
   * @throws SAML2Exception if the given parameter exceeds the configured value for
   *           maximum accepted SAML HTTP content length.
   */
  public static void checkRequestParameterLength(String parameter) throws SAML2Exception {
    if (parameter != null) {
      // The length is counted in characters, not bytes, so multibyte text may be larger on the
      // wire than the number compared here. A null parameter is not checked.
      int actualContentLength = parameter.length();
      int maxContentLength = SAML2Configuration.getInstance().getMaxHTTPContentLength();
      if (actualContentLength > maxContentLength)
        throw new SAML2Exception("The request parameter lenght (" + actualContentLength + ") exceed the max allowed content length (" + maxContentLength + ")");
    }
  }

  // ********************************
  // TIME HANDLING
  // ********************************

  /**
   * 
   * Returns the current date and time as an XMLGregorianCalendar assuming GMT+0
   * timezone of the time.
   * 
   * @return The current date and time (converted to GMT+0) as an XMLGregorianCalendar
   *         value.
   * @throws SAML2Exception
   */
  public static XMLGregorianCalendar currentXMLGregorianCalendar() throws SAML2Exception {
    // A new calendar holds the current instant, and fixing it to GMT makes the XML value carry a
    // zero offset, for example 2000-01-01T10:00:00.000Z instead of a local offset.
    GregorianCalendar cal = new GregorianCalendar(GMT_TIMEZONE);
    try {
      XMLGregorianCalendar xmlCal = getDatatypeFactory().newXMLGregorianCalendar(cal);
      return xmlCal;
    } catch (DatatypeConfigurationException e) {
      throw new SAML2Exception("Failed to obtain the current time as an XMLGregorianCalendar", e);
    }
  }

  /**
   * 
   * Converts a Date object to an XMLGregorianCalendar assuming the Date object
   * represents a UTC or GMT+0 timezone date.
   * 
   * @param date The Date value to be converted into an XMLGregorianCalendar value.
   * 
   * @return The corresponding XMLGregorianCalendar value.
   * @throws SAML2Exception
   */
  public static XMLGregorianCalendar convertDateToXMLGregorianCalendar(Date date) throws SAML2Exception {
    if (date == null)
      return null;

    // setTime keeps the instant of the Date, and the GMT zone only sets how its fields are
    // expressed, so the lexical value ends in Z.
    GregorianCalendar cal = new GregorianCalendar(GMT_TIMEZONE);
    cal.setTime(date);

    try {
      XMLGregorianCalendar xmlCal = getDatatypeFactory().newXMLGregorianCalendar(cal);
      return xmlCal;
    } catch (DatatypeConfigurationException e) {
      throw new SAML2Exception("Failed to convert the XMLGregorianCalendar", e);
    }
  }

  /**
   * Lazily initializes the DatatypeFactory and returns the cached instance for future
   * usages.
   * 
   * @return A DatatypeFactory instance, cached from one of the previous method calls of
   *         this method.
   * @throws DatatypeConfigurationException
   */
  private synchronized static DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException {
    if (datatypeFactory == null) {
      datatypeFactory = DatatypeFactory.newInstance();
    }
    return datatypeFactory;
  }

  /**
   * 
   * Converts an XMLGregorianCalendar value representing either UTC date or a GMT+0
   * timezone date to the corresponding Date value.
   * 
   * @param calendar The XMLGregorianCalendar object to be converted into a Date object.
   * 
   * @return The corresponding Date value to the given XMLGregorianCalendar.
   */
  public static Date convertXMLGregorianCalendarToDate(XMLGregorianCalendar calendar) {
    if (calendar == null) {
      return null;
    }

    // The calendar's own offset, if present, still decides the instant; GMT only fills in a
    // missing timezone. Passing null for the locale and defaults keeps the platform defaults for
    // the remaining fields.
    Date result = calendar.toGregorianCalendar(GMT_TIMEZONE, null, null).getTime();

    return result;
  }

  // ********************************
  // IP ADDRESS HANDLING
  // ********************************

  /**
   * Returns true if the given DN name or IP address represents an IP address and false
   * otherwise.
   *
   * @param dnNameOrIPAddress the value to be checked.
   *
   * @return Returns true if the given DN name or IP address represents an IP address,
   *         false otherwise.
   */
  public static boolean isIPAddress(String dnNameOrIPAddress) {
    // IPv4 is tried first; because that check looks only at the last dotted part, a value can be
    // reported as an IP address without being a valid IPv4 or IPv6 literal.
    return (SAML2Utils.isIPv4Address(dnNameOrIPAddress) || SAML2Utils.isIPv6Address(dnNameOrIPAddress));
  }

  /**
   * Returns true if the given DN name or IP address represents an IPv4 address and
   * false otherwise.
   *
   * @param dnNameOrIPAddress the value to be checked.
   *
   * @return Returns true if the given DN name or IP address represents an IP v4 address,
   *         false otherwise.
   */
  public static boolean isIPv4Address(String dnNameOrIPAddress) {
    boolean isIP = false;
    if (dnNameOrIPAddress != null) {
      isIP = true;
      // only the part after the last dot is checked for digits
      for (int i = dnNameOrIPAddress.lastIndexOf('.') + 1; i < dnNameOrIPAddress.length(); i++)
        if ("1234567890".indexOf(dnNameOrIPAddress.charAt(i)) == -1) {
          isIP = false;
          break;
        }
    }
    return isIP;
  }

  /**
   * Returns true if the given DN name or IP address represents an IPv6 address and
   * false otherwise.
   *
   * @param dnNameOrIPAddress the value to be checked.
   *
   * @return Returns true if the given DN name or IP address represents an IP v6 address,
   *         false otherwise.
   */
  public static boolean isIPv6Address(String dnNameOrIPAddress) {
    boolean isIP = false;
    if (dnNameOrIPAddress != null) {
      // Any colon marks the value as IPv6, so "::1" and "fe80::1" both pass, but so would any
      // other text holding a colon.
      isIP = dnNameOrIPAddress.indexOf(':') != -1;
    }
    return isIP;
  }

  // ********************************
  // XML ELEMENT OBJECT HANDLING
  // ********************************

  /**
   * Gets a descendant element with the given tag name. If there is more than one
   * descendant that matches the given tag name, then the first is chosen.
   *
   *
   * @param parent the parent element from which we start searching for the descendant.
   * @param localName the tag name that we are searching for.
   *
   * @return the first descendant that matches the tag name. The result could be null,
   *         if the given parent element is null, or there is no such descendant element.
   */
  public static Element getFirstChildElementByTagName(Element parent, String localName) {
    if (parent != null) {
      NodeList nodeList = parent.getElementsByTagName(localName);
      // The search covers all descendants in document order, not just direct children, and matches
      // the qualified tag name including any prefix.
      if (nodeList.getLength() > 0)
        return (Element) nodeList.item(0);
    }
    return null;
  }

  /**
   * Gets a descendant element with the given tag name and namespace. If there is more
   * than one descendant that matches the given tag name and namesapace, then the first
   * is chosen.
   *
   *
   * @param parent the parent element from which we start searching for the descendant.
   * @param namespace the namespace that we are searching for.
   * @param localName the tag name that we are searching for.
   *
   * @return the first descendant that matches the tag name and namespace. The result
   *         could be null, if the given parent element is null, or there is no such
   *         descendant element.
   */
  public static Element getFirstChildElementByTagNameNS(Element parent, String namespace, String localName) {
    if (parent != null) {
      // The namespace-aware lookup matches the local name regardless of prefix, and still searches
      // all descendants.
      NodeList nodeList = parent.getElementsByTagNameNS(namespace, localName);
      if (nodeList.getLength() > 0)
        return (Element) nodeList.item(0);
    }
    return null;
  }

  /**
   * Gets the whole text value of the child text node of the given element. The text
   * node is the first child of the given element.
   *
   * @param parent the parent element.
   *
   * @return the value (the first child text node) of the given element, or null if the
   *         first child is not a text node.
   */
  public static String getElementValueAsChildText(Element parent) {
    if (parent != null) {
      Node child = parent.getFirstChild();
      // Only the first child is examined. If it is a comment or an element, null is returned even
      // when text follows; getWholeText joins adjacent text nodes.
      if (child instanceof Text) {
        return ((Text) child).getWholeText();
      }
    }
    return null;
  }

  // ********************************
  // IDP ENTRY HANDLING
  // ********************************

  /**
   * Maps a list of IdP name strings into a list of SAML2 IDP Entry interface objects.
   * If an IDP Entry cannot be created for an IdP name, it is not added, but the process
   * proceeds with the rest of the IDP names in the input list.
   *
   * @param idpNames The list of IdP names to create entries for.
   *
   * @return The list of SAML2 IdP Entry objects, corresponding to the given IdP names.
   */
  public static List<SAML2IDPEntry> convertIdPNamesToIdPEntries(List<String> idpNames) {

    if (idpNames == null)
      return null;

    List<SAML2IDPEntry> result = new ArrayList<SAML2IDPEntry>(idpNames.size());

    // A name that fails to convert is logged at warning level and skipped, so the result can be
    // shorter than the input list and is never null for non-null input.
    for (String idpName : idpNames) {
      try {
        SAML2IDPEntry idpEntry = SAML2DataFactory.getInstance().createSAML2IDPEntry(idpName);

        result.add(idpEntry);

      } catch (SAML2Exception e) {
        if (LOCATION.beWarning()) {
          LOCATION.warningT("IdP with name: [{0}] could not be added to the SAML2 IDP Entry list. Reason: {1}", new Object[] { idpName, e.getMessage() });
        }
      }
    }

    return result;
  }

  /**
   * Retrives the list of IdP names from the list of given IdPEntries. Empty or missing
   * provider IDs are skipped.
   *
   * @param idpEntries the IDPEntry list.
   * @return the list of IdP names read from the IdP Entries.
   */
  public static List<String> convertIdPEntriesToIdPNames(List<SAML2IDPEntry> idpEntries) {

    if (idpEntries == null)
      return null;

    List<String> result = new ArrayList<String>(idpEntries.size());

    for (SAML2IDPEntry idpEntry : idpEntries) {
      // A null entry in the list fails with a NullPointerException. Entries with a null or empty
      // provider ID are left out.
      String idpName = idpEntry.getProviderID();
      if (idpName != null && idpName.length() > 0) {
        result.add(idpName);
      }
    }

    return result;
  }

  // ********************************
  // SAML2 ASSERTION EXTRA METHODS
  // ********************************

  /**
   * Extracts all attributes from the AttributeStatement elements in the given assertion.
   * The attribute names and attribute values are extracted as are - decrypted if
   * necessery. No manipulations are made on the extracted attribute names and/or
   * attribute values.
   *
   * @param assertion the SAMLv2 assertion.
   * @param recipientPrivateKey the private key to use to decrypt encrypted attributes
   *          from the given assertion.
   *
   * @return the extracted attribute names and values
   *
   * @throws SAML2Exception if the assertion contains encrypted attributes, but no
   *           private key is provided
   */
  public static AttributeValues extractAttributeValues(SAML2Assertion assertion, PrivateKey recipientPrivateKey) throws SAML2Exception {

    if (assertion == null)
      return null;

    AttributeValues result = new AttributeValues();
    // get the assertion attribute statements
    List<SAML2AttributeStatement> statements = assertion.getAttributeStatements();
    if (statements != null) {
      for (SAML2AttributeStatement attrStatement : statements) {
        // extract the plain text attributes
        List<SAML2Attribute> attributes = attrStatement.getAttributes();
        if (attributes != null) {
          for (SAML2Attribute attribute : attributes) {
            updateAttributeValues(result, attribute, false);
          }
        }

        // extract the encrypted attributes
        List<SAML2EncryptedAttribute> encAttributes = attrStatement.getEncryptedAttributes();
        // The private key is required only when a statement actually holds encrypted attributes.
        // An assertion with only plain attributes is processed without a key, and the check is
        // made per statement, so attributes from earlier statements are already collected when the
        // exception is thrown.
        if (encAttributes != null && encAttributes.size() > 0) {
          if (recipientPrivateKey == null) {
            throw new SAML2Exception("There is no private key to decrypt encrypted attribute.");
          }

          for (SAML2EncryptedAttribute encryptedAttribute : encAttributes) {
            // The plain attributes of this statement are always merged before its encrypted ones.
            // This order decides which occurrence creates the pair and sets its flags.
            SAML2Attribute attribute = encryptedAttribute.decrypt(recipientPrivateKey);

            updateAttributeValues(result, attribute, true);
          }
        }
      }
    }

    return result;
  }

  /**
   * Updates the attribute results with the values of the given attribute.
   *
   * @param result the attribute values result.
   * @param attribute the processed attribute.
   * @param isEncrypted whether the attribute was encrypted in the assertion.
   *
   * @throws SAML2Exception
   */
  public static final void updateAttributeValues(AttributeValues result, SAML2Attribute attribute, boolean isEncrypted) throws SAML2Exception {
    // The attribute must not be null. A null name is passed through unchanged to the lookup and to
    // the new pair.
    String attributeName = attribute.getName();
    List<Object> attributeValues = attribute.getAttributeValues();

    AttributeValuePair pair = result.get(attributeName);
    // Statements may repeat an attribute name, plain or encrypted. The first occurrence fixes the
    // pair's name format and encrypted flag, and later occurrences only add their values, so a
    // plain attribute seen before an encrypted one of the same name leaves the pair marked as not
    // encrypted.
    if (pair != null) {
      // the values for this attribute have already been processed
      // add the new values to the existing pair
      if (attributeValues != null && attributeValues.size() > 0) {
        pair.addValues(attributeValues);
      }
    } else {
      // for a new attribute name create a new pair
      pair = new AttributeValuePair(attributeName, attributeValues, attribute.getNameFormat(), isEncrypted);
      result.put(pair);
    }
  }

}
