package com.sap.security.api.saml.toolkit.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Messages used for the exception classes of the SAML functionality.
 */

public class SAMLToolkitMessage extends IDMessage {

  /**
   * The serial version number.
   */

  static final long serialVersionUID = 3562530032444952099L;

  /**
   * Lazily resolved class object of this message class.
   */

  static Class messageClass;

  /**
   * Bundle to be used for the generation of each message.
   */

  public static final String BUNDLE = (messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage"))).getName();

  /**
   * Prefix for message-id in message bundle (after language has been removed).
   */

  public static final String PREFIX_IN_BUNDLE = "security.class_saml_toolkit_";

  /**
   * Prefix for message-id in produced message (after language has been removed).
   */

  public static final String PREFIX_IN_OUTPUT = "security.class_saml_toolkit_";


  /**
   * Creates a message from a base message and its parameters.
   */

  public SAMLToolkitMessage(BaseMsg baseMsg, Object[] params) {
    // Every message built here uses the same bundle and the same two prefixes, so an id such as
    // "0013" is looked up with the key prefix "security.class_saml_toolkit_" put in front of it.
    // Both prefixes are equal, so the id in the output matches the key in the bundle. If either
    // prefix changes, the properties file must change with it, or lookups will no longer find
    // their entries.
    super(baseMsg, params, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }


  /**
   * This resolves the class of this message type by name, for BUNDLE and for every message
   * constant. The static initializers run in textual order, so BUNDLE is the first to set
   * messageClass, and each later constant reuses the cached value through the null check instead
   * of loading the class again. Any new constant must repeat the same guarded expression, or it
   * must come after BUNDLE, so that the cache is filled before it is read.
   */
  private static Class classForName(String name) {
    try {
      // The name given here is this class's own fully qualified name. If the class is renamed or
      // moved to another package, this string must be changed to match, because the compiler does
      // not check it and the lookup would fail while the class is being initialized.
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // The checked exception cannot escape a static field initializer, so it is turned into an
      // Error. This makes a failed lookup stop the initialization of this class instead of leaving
      // BUNDLE or a message constant null. Only the message text of the original exception is
      // kept, and its stack trace is lost.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * The built-in properties file cannot be loaded.
   * <ul>
   * <li>{0} = location which was searched for the built-in properties file</li>
   * </ul>
   * Technical name: PROPERTIES_NOT_FOUND
   */

  public static final Msg1 ID0000_PROPERTIES_NOT_FOUND =
    new Msg1("0000", "Failed to load the built-in properties file from location {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The properties do not contain a class name denoting the SAML factory.
   * <ul>
   * <li>{0} = the key for the class name which was tried</li>
   * </ul>
   * Technical name: PROPERTIES_NO_CLASS_NAME
   */

  public static final Msg1 ID0001_PROPERTIES_NO_CLASS_NAME =
    new Msg1("0001", "The properties currently in use do not contain the key {0} which denotes the SAMLFactory to instantiate.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * An instance of the SAML factory implementation could not be created.
   * <ul>
   * <li>{0} = the name of the class which was searched for</li>
   * </ul>
   * Technical name: FACTORY_INSTANCE_NOT_FOUND
   */

  public static final Msg1 ID0002_FACTORY_INSTANCE_NOT_FOUND =
    new Msg1("0002", "Failed to create an instance of the SAMLFactory implementation (searched for class {0}).", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The object entered in the configuration data (map) for key "Mapping" cannot be used.
   * <ul>
   * <li>{0} = the faulty key</li>
   * <li>{1} = the type of the object found for the key</li>
   * </ul>
   * Technical name: PROPERTIES_MAPPING_OBJECT
   */

  public static final Msg2 ID0003_PROPERTIES_MAPPING_OBJECT =
    new Msg2("0003", "The object with key {0} in the configuration data cannot be assigned to \"Mapping\". It has type {1}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * When instantiating the address mapping as configured, an error occurred.
   * <ul>
   * <li>{0} = the filename for the address mapping</li>
   * <li>{1} = the key from the configuration data map whose object was used as the filename</li>
   * </ul>
   * Technical name: PROPERTIES_MAPPING_FILE
   */

  public static final Msg2 ID0004_PROPERTIES_MAPPING_FILE =
    new Msg2("0004", "The mapping file {0} with key {1} in the configuration data cannot be loaded.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * No location for the address mapping as either the configuration data map, nor was a file name given.
   * Technical name: NO_MAPPING
   */

  public static final Msg0 ID0005_NO_MAPPING =
    new Msg0("0005", "No mapping data could be determined (no object in cofig, no filename given).", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The DigitialSignature object needed to be used in a different sequence of calls.
   * Correct sequence of calls:
   * <ol>
   * <li>setPublicKey() if desired</li>
   * <li>isValid()</li>
   * <li>getPublicKey() if desired</li>
   * </ol>
   * Technical name: DSIG_WRONG_CALL_SEQUENCE
   */

  public static final Msg0 ID0006_DSIG_WRONG_CALL_SEQUENCE =
    new Msg0("0006", "Wrong calling sequence for digital signature. Correct: [setPublicKey()] --> isValid() --> [getPublicKey()].", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * A method is called on a DigitalSigntaure object that is not available in the current context.
   * For example, when called on an incoming DigitalSignature object, the method <code>getPrivateKey()</code>
   * cannot be called. This is because no private key has been supplied (as it must not be supplied).
   * Technical name: DSIG_METHOD_NOT_AVAILABLE
   */

  public static final Msg0 ID0007_DSIG_METHOD_NOT_AVAILABLE =
    new Msg0("0007", "The method called on the signature object is not available in the current context, e.g. for an incoming signature \"getPrivateKey()\" cannot be called.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * An exception occurred during validation of a digital signature.
   * This is usually an indicator of a malformed or wrong signature to be validated.
   * <ul>
   * <li>{0} = the name of the parent element to which the validated signature belongs</li>
   * </ul>
   * Technical name: DSIG_VERIFICATION_EXCEPTION
   */

  public static final Msg1 ID0008_DSIG_VERIFICATION_EXCEPTION =
    new Msg1("0008", "The XML Signature Tookkit has thrown an exception when validating the signature in element {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * A class called as external object handler for a digital signature received an object
   * of a class it does not support.
   * <ul>
   * <li>{0} = the class of the object handler</li>
   * <li>{1} = the class which is supported</li>
   * <li>{2} = the actual class of the given object that is not supported</li>
   * </ul>
   * Technical name: DSIG_HANDLER_WRONG_OBJECT
   */

  public static final Msg3 ID0009_DSIG_HANDLER_WRONG_OBJECT =
    new Msg3("0009", "Class {0} has been called as external object handler for a digital signature, but the given object is not class {1}, but class {2}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * Creating or verifiying digital signatures is not supported for this kind of XML element.
   * <ul>
   * <li>{0} = the local name of the element that cannot be signed or validated</li>
   * </ul>
   * Technical name: DSIG_ELEMENT_NOT_SUPPORTED
   */

  public static final Msg1 ID0010_DSIG_ELEMENT_NOT_SUPPORTED =
    new Msg1("0010", "Application of digital signatures only supported for \"Assertion\", \"Request\" and \"Response\", but not for {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The element that is to be signed has an empty ID attribute.
   * <ul>
   * <li>{0} = local name of the element whose signing is requested</li>
   * <li>{1} = name of the ID-typed attribute which is empty</li>
   * </ul>
   * Technical name: DSIG_SIGNED_ELEMENT_NO_ID
   */

  public static final Msg2 ID0011_DSIG_SIGNED_ELEMENT_NO_ID =
    new Msg2("0011", "For a signature of element {0}, the attribute {1} must contain an ID, but is currently empty.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The method used for creating a signature did not actually generate a signature (so there is no signature to be returned).
   * <ul>
   * <li>{0} = the ID of the element to be signed</li>
   * </ul>
   * Technical name: DSIG_NOT_GENERATED
   */

  public static final Msg1 ID0012_DSIG_NOT_GENERATED =
    new Msg1("0012", "Method XMLSigner.generate({0}) did not generate a signature.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * An exception occurred during unmarshalling of an XML element to a Java object.
   * This is usually an indicator of an ill-formed XML input.
   * <ul>
   * <li>{0} = name of the element that shall be umarshalled</li>
   * </ul>
   * Technical name: UNMARSHAL_ERROR
   */

  public static final Msg1 ID0013_UNMARSHAL_ERROR =
    new Msg1("0013", "Failed to unmarshal element {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * An exception occurred during marshalling of a Java object. This is usually an indicator that
   * the Java object does not provide the necessary data to build a valid SAML element.
   * <ul>
   * <li>{0} = name of the Java class whose object shall be marshalled</li>
   * <li>{1} = name of the XML element parent element for the marshalling (resulting name of the marshalled element)</li>
   * </ul>
   * Technical name: MARSHALLING_ERROR
   */

  public static final Msg2 ID0014_MARSHALLING_ERROR =
    new Msg2("0014", "Failed to marshal an object of class {0} into a DOM Element underneath {1}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * During unmarshalling it has been detected that the conversion to the selected Java class cannot be performed
   * as the unmarshalled object is of an unsuitable class.
   * <ul>
   * <li>{0} = the name of the XML element</li>
   * <li>{1} = the name of the expected Java class</li>
   * <li>{2} = the name of the class of the unmarshalled object that cannot be converted to the target</li>
   * </ul>
   * Technical name: UNMARSHAL_WRONG_TARGET
   */

  public static final Msg3 ID0015_UNMARSHAL_WRONG_TARGET =
    new Msg3("0015", "When unmarshalling element {0}, an object of class {1} was expected, but class {2} was found which cannot be converted to the target class.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * SAML specifies certain XML elements to have content in order to be valid. But here an element of that kind is lacking content.
   * <ul>
   * <li>{0} = the name of the element requiring content</li>
   * </ul>
   * Technical name: MISSING_CONTENT
   */

  public static final Msg1 ID0016_MISSING_CONTENT =
    new Msg1("0016", "The element {0} requires the presence of content.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * A required field of an element has no value(s).
   * <ul>
   * <li>{0} = the name of the element</li>
   * <li>{1} = the field whose value is missing</li>
   * </ul>
   * Technical name: MISSING_FIELD
   */

  public static final Msg2 ID0017_MISSING_FIELD =
    new Msg2("0017", "The required field {1} of element {0} has no value(s).", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The Authorization decision statement does not have an allowed decision.
   * <ul>
   * <li>{0} = the actually set decision value</li>
   * </ul>
   * Technical name: DECISION_VALUE
   */

  public static final Msg1 ID0018_DECISION_VALUE =
    new Msg1("0018", "Field \"Decision\" of element \"AuthorizationDecisionStatement\" can only have one of the values \"Permit\", \"Deny\"  or \"Indeterminate\". Current value is {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
  * Element "Evidence" needs at least one of "AssertionIDReference" or "Assertion".
  */

  public static final Msg0 ID0019_EVIDENCE_WITHOUT_CONTENT =
    new Msg0("0019", "Element \"Evidence\" needs at least one of \"AssertionIDReference\" or \"Assertion\".", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * Element "Subject" must have at least one of "NameIdentifer" and "SubjectConfirmation".
   */

  public static final Msg0 ID0020_SUBJECT_STRUCTURE =
    new Msg0("0020", "Element \"Subject\" must have at least one of \"NameIdentifer\" and \"SubjectConfirmation\".", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * Element "Request" must have exactly one type of query set.
   * <ul>
   * <li>{0} = the number of queries set</li>
   * </ul>
   * Technical name: REQUEST_QUERY_STRUCTURE.
   */

  public static final Msg1 ID0021_REQUEST_QUERY_STRUCTURE =
    new Msg1("0021", "Element \"Request\" must have exactly one type of query set, but currently has {0}.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The requested security algorithm is not available. Typically a security provider has not been installed or not been configured.
   * <ul>
   * <li>{0} = the requested algorithm which could not be found</li>
   * </ul>
   * Technical name: SECURITY_ALGORITHM_NOT_AVAILABLE
   */

  public static final Msg1 ID0022_SECURITY_ALGORITHM_NOT_AVAILABLE =
    new Msg1("0022", "Algorithm {0} is not available. A suitable security provider must be installed and configured for usage of the SAML functionality.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * For generation of an assertion artifact of type 1, the SourceID always must be 20 bytes long.
   * <ul>
   * <li>{0} = the length of the input data for the SourceID as received</li>
   * </ul>
   * Technical name: ARTIFACT1_SOURCEID
   */

  public static final Msg1 ID0024_ARTIFACT1_SOURCEID =
    new Msg1("0024", "The SourceID for an assertion artifact of type 1 must have a length of 20 bytes. Received {0} bytes.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The value for the typecode of an assertion artifact is not valid. No assertion artifact with this value is defined.
   * <ul>
   * <li>{0} = the given byte sequence (for reference)</li>
   * <li>{1} = the first byte of the typecode in the given byte sequence</li>
   * <li>{2} = the second byte of the typecode in the given byte sequence</li>
   * </ul>
   * Technical name: UNKONWN_TYPECODE
   */

  public static final Msg3 ID0025_UNKONWN_TYPECODE =
    new Msg3("0025", "Cannot create an assertion artifact from {0} because the first two bytes are ({1},{2}): Unknown typecode.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * When creating an assertion artifact from a byte sequence, the input must be at least
   * 2 bytes long so the typecode can be retrieved.
   * <ul>
   * <li>{0} = the given byte sequence</li>
   * </ul>
   * Technical name: BYTESEQUENCE_TOO_SHORT
   */

  public static final Msg1 ID0026_BYTESEQUENCE_TOO_SHORT =
    new Msg1("0026", "Cannot create an assertion artifact from {0} because it is shorter than 2 bytes which contain the type code.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * If using an assertion artifact of type 1, then exactly 40 bytes, neither more nor less, must be used.
   * <ul>
   * <li>{0} = the length of the input byte array</li>
   * </ul>
   * Technical name: ARTIFACT_LENGTH
   */

  public static final Msg1 ID0027_ARTIFACT_LENGTH =
    new Msg1("0027", "For assertion artifact type 1 exactly 40 bytes must be present,  but the current input has {0} bytes.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * When trying to process a QName, it has been detected that the defined namespace
   * prefix is not resolvable in the given XML element context.
   * <ul>
   * <li>{0} = the QName "prefix:localname" which cannot be used here</li>
   * </ul>
   * Technical name: PREFIX_UNRESOLVEABLE
   */

  public static final Msg1 ID0028_PREFIX_UNRESOLVEABLE =
    new Msg1("0028", "The namespace prefix of the QName \"{0}\" cannot be resolved in the current XML element context.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The mapping file cannot be read.
   * Maybe the path is wrong or it cannot be read.
   * <ul>
   * <li>{0} = the file that cannot be read</li>
   * </ul>
   * Technical name: FILE_NOT_FOUND
   */

  public static final Msg1 ID0029_FILE_NOT_FOUND =
    new Msg1("0029", "The mapping file \"{0}\" cannot be read.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * The length of the payload which has been provided to the implementation class exceeds what
   * this implementation can store.
   * <ul>
   * <li>{0} = the assertion artifact implementation</li>
   * <li>{1} = maximum size for this implementation, in number of bytes</li>
   * <li>{2} = the length of the byte sequence which has been provided</li>
   * </ul>
   * Technical name: ASSERTION_PAYLOAD_TOO_LONG
   */

  public static final Msg3 ID0030_ASSERTION_PAYLOAD_TOO_LONG =
    new Msg3("0030", "The artifact implementation {0} can only store {1} bytes as payload, but should store {2} bytes.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));


  /**
   * For assertion artifact type 2, the first two bytes are reserved for the type code,
   * and at least 20 bytes must follow.
   * <ul>
   * <li>{0} = the number of bytes following the type code</li>
   * </ul>
   * Technical name: ARTIFACT2_LENGTH
   */

  public static final Msg1 ID0031_ARTIFACT2_LENGTH =
    new Msg1("0031", "For assertion artifact type 2 at least 20 bytes must follow the type code, but there are only {0} bytes.", messageClass != null ? messageClass:(messageClass = classForName("com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage")));

}
