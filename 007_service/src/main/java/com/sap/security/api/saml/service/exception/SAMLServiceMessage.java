/*
 * Defines the catalogue of coded messages that the SAML service reports, as a subclass of
 * IDMessage. The messages cover configuration loading, incoming and outgoing SOAP and HTTP
 * exchanges, artifact resolution, the assertion store, cluster messaging and service start and
 * stop. Each public constant pairs a four-digit code with a default English text and a reference
 * to this class, and the digit in its Msg type equals the number of distinct {n} placeholders in
 * that text. All constants and BUNDLE obtain the class reference through the shared static field
 * selfClass, which the first initializer to run fills via loadClass and every later one reuses, so
 * static initialization runs strictly top to bottom. An instance is built from one definition plus
 * its argument values and forwards both, together with the bundle name and the two prefixes, to
 * the superclass constructor.
 */
package com.sap.security.api.saml.service.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * An instance stands for one concrete occurrence of a message: one of the definition constants
 * below together with the values that fill its placeholders. The constants are the shared part,
 * built once during class initialization, while instances are created per occurrence through the
 * constructor.
 */
public class SAMLServiceMessage extends IDMessage
{
  /**
   * Fixes the stream version identifier that Java serialization uses for this class, so that
   * changing members does not by itself alter the identifier computed for serialized instances.
   */
  static final long serialVersionUID = 1667248459141593004L;

  // Lazily loaded reference to this class, passed to every message definition
  static Class selfClass;
  
  /**
   * Evaluates to the fully qualified name of this class,
   * "com.sap.security.api.saml.service.exception.SAMLServiceMessage". Since selfClass has no
   * initializer it is still null here, so this is the initializer that actually calls loadClass;
   * the assignment inside the conditional stores the result for every definition below.
   * Class.forName on a class whose static initialization is already running on the same thread
   * returns that Class object at once instead of waiting for initialization to finish.
   */
  public static final String BUNDLE = (selfClass != null ? selfClass :
          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage"))).getName();

  /**
   * Both prefixes hold the same string and are passed unchanged, as separate arguments, to the
   * superclass constructor.
   */
  public static final String PREFIX_IN_BUNDLE = "tc/sec/saml/service_";
  /**
   * Has the same value as PREFIX_IN_BUNDLE; the two are kept as separate constants, and each is
   * passed in its own parameter position of the superclass constructor.
   */
  public static final String PREFIX_IN_OUTPUT = "tc/sec/saml/service_";

  /**
   * Every definition repeats the same conditional: take selfClass if it is set, otherwise load the
   * class and store it. Because BUNDLE has already stored it, the first branch is taken from here
   * on, and whichever initializer happens to run first does the loading. Msg3 matches the three
   * placeholders {0}, {1} and {2} in the text.
   */
  public static final Msg3 ID0000_CONFIG_UNSUPPORTED_TYPE = new Msg3("0000", "Configuration class {0} has field {1} with type {2} which is not supported.",
                                                              selfClass != null ? selfClass :
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The text mentions {1} before {0}, but numbering, not position, identifies the argument: the
   * class name is expected as {0} and the field name as {1}, followed by the two method names as
   * {2} and {3}, four in all, hence Msg4.
   */
  public static final Msg4 ID0001_CONFIG_REFLECTION_ERROR = new Msg4("0001", "Reflection error during access to field {1} in class {0} with methods {2} and {3}.",
                                                              selfClass != null ? selfClass : 
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Argument order differs from ID0001: here {1} is the field and {2} the class that declares it,
   * while {0} is the class that was being instantiated.
   */
  public static final Msg3 ID0002_CONFIG_CLASS_INSTANTIATION = new Msg3("0002", "Exception when creating an instance of class {0} (field {1} in class {2}).",
                                                              selfClass != null ? selfClass :
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Two arguments, field first and class second, which is the reverse of ID0001, where the class
   * is {0}.
   */
  public static final Msg2 ID0003_CONFIG_FILE_ERROR = new Msg2("0003", "During processing of field {0} in class {1} (byte array) a stream exception has occurred.",
                                                              selfClass != null ? selfClass :
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes only the URL itself; ID0005 below covers a malformed URL in a partner's configuration
   * and adds the partner key.
   */
  public static final Msg1 ID0004_MALFORMED_REQUEST_URL = new Msg1("0004", "The URL {0} cannot be evaluated because it is malformed.",
                                                          selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg2 ID0005_MALFORMED_PARTNER_URL = new Msg2("0005", "The URL {0} that is entered for the partner with key {1} is malformed.",
                                                              selfClass != null ? selfClass :
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the incoming URL and the keys of the first two partners whose entries matched; any
   * further matches have no placeholder of their own.
   */
  public static final Msg3 ID0006_MULTIPLE_MATCHING_URL = new Msg3("0006", "For the incoming URL {0} multiple matching configuration entries were found. First occurrence for partner {1}, second occurrence for partner {2}.",
                                                              selfClass != null ? selfClass :
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Msg0 definitions carry no placeholders, so their text is complete as written.
   */
  public static final Msg0 ID0007_START_SERVICE_FAILED = new Msg0("0007", "Failed to start the SAML Service.",
                                                                         selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The hard variant of the secure-connection check; ID0014 is the softer variant, whose text says
   * unsecure access is tolerated because a named configuration setting allows it.
   */
  public static final Msg1 ID0008_SSL_REQUIRED = new Msg1("0008", "The access to \"{0}\" must use a secure connection.",
                                                              selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0009_URL_PARAMETER_ERROR = new Msg1("0009", "URL parameter {0} must be present with a single value.",
                                                              selfClass != null ? selfClass : 
                                                              (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the accessed resource, the name of the configuration setting and its current value, in
   * that order.
   */
  public static final Msg3 ID0014_SSL_RECOMMENDED = new Msg3("0014", "The access to \"{0}\" should use a secure connection, but was done using an unsecure connection. This is currently possible because configuration setting \"{1}\"is set to \"{2}\".",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The text itself states the consequence, deletion of the database entry, once a stored field
   * type differs from the expected one.
   */
  public static final Msg4 ID0015_WRONG_FIELD_TYPE = new Msg4("0015", "Configuration entry {0} in node {1} has field type {2}, but expected is {3}. The database entry will be deleted.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Twenty bytes come to 40 characters in hexadecimal or 28 characters in Base64 (the last one a
   * '=' pad), each after its four-character prefix. ID0103 and ID0105 report the prefix and length
   * failures for configuration parameters separately.
   */
  public static final Msg2 ID0016_SOURCEID_FORMAT = new Msg2("0016", "Field SourceID for the partner with key {0} must specify the 20 bytes of the source ID encoded in hexadecimal or Base64 notation (start with \"Hex:\"or \"B64:\") in correct format. Current value: {1}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The SourceID is {0} here, followed by two partner keys; ID0207 reports the same situation with
   * the partner keys first and the SourceID as {2}, so arguments must be ordered per definition.
   */
  public static final Msg3 ID0018_SOURCEID_DUPLICATE = new Msg3("0018", "SourceID {0} is entered for multiple incominig partners (example: keys {1} and {2}).",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0019_SOURCEID_UNKNOWN = new Msg1("0019", "No customizing entry for extracted sourceID {0}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the assertion key, the partner key, the expiry time and the storage time in seconds, in
   * that order.
   */
  public static final Msg4 ID0020_ASSERTION_EXPIRED = new Msg4("0020", "Assertion with key \"{0}\" (issued to partner with key \"{1}\") was deleted from the assertion store because it has expired at {2} after a storage time of {3} seconds.",
                                                              selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0023_PARTNER_NOT_FOUND = new Msg1("0023", "Outbound partner with key {0} cannot be found in the configuration.",
                                                              selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * With ID0025 and ID0052 this forms a set of checks on the SOAP body: more than one element, the
   * wrong element, and no element at all, each naming the element through a placeholder.
   */
  public static final Msg1 ID0024_SOAP_NUMBER_BODY_ELEMENTS = new Msg1("0024", "The incoming SOAP message contains more than a single \"{0}\" element. Only one is permitted.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The offending element is passed as prefix {0} and local name {1}, which the text joins with a
   * colon; {2} names the permitted element.
   */
  public static final Msg3 ID0025_SOAP_WRONG_BODY_ELEMENT = new Msg3("0025", "The incoming SOAP message contains element \"{0}:{1}\". Only {2} or \"Status...\" is permitted.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg2 ID0026_HTTP_CONNECT_EXC = new Msg2("0026", "Failed to connect to destination \"{0}\" with URL \"{1}\".",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The version is split into two arguments that the text joins with a dot, so a major of 1 and a
   * minor of 0 show as "1.0"; {0} names the message or element that carries it.
   */
  public static final Msg3 ID0027_VERSION_MISMATCH = new Msg3("0027", "The {0} specifies version {1}.{2} which is  not supported.",
                                                              selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg4 ID0028_SOAP_FAULT_RECEIVED = new Msg4("0028", "The response to a SOAP call contained a SOAP Fault element: FaultCode: {0}, FaultString: {1}, FaultActor: {2}, Detail: {3}",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the ID of the request that was sent and the InResponseTo value actually received, so the
   * two can be compared in the text.
   */
  public static final Msg2 ID0029_WRONG_RESPONSE_ID = new Msg2("0029", "The response to request {0} has InResponseTo as {1}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg2 ID0030_SAML_RESPONSE_STATUS = new Msg2("0030", "Incoming SAML response has error status. StatusCode: {0}, StatusMessage: {1}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the response ID, the number of Assertion elements found and the number requested, so a
   * count of 0 against 1 requested reads directly from the text.
   */
  public static final Msg3 ID0031_RESPONSE_NUMBER_ASSERTION = new Msg3("0031", "The SAML Response with ID {0} contains {1} Assertion elements, but {2} were requested.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The text states that only HTTP codes 200 and 500 are expected; ID0033 and ID0041 use the same
   * destination, headers and data layout for other failures of the same call.
   */
  public static final Msg4 ID0032_HTTP_RESPONSE_STATUS = new Msg4("0032", "SOAP call to destination \"{0}\" resulted in HTTP ResponseCode {1}. Expected are only 200 and 500. HTTP-Headers: -->{2}<--. Data: -->{3}<--.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg4 ID0033_HTTP_CONTENT_TYPE = new Msg4("0033", "SOAP call to destination \"{0}\" resulted in a response with content-type \"{1}\". Expected is \"text/xml\". HTTP-Headers: -->{2}<--. Data: -->{3}<--.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg3 ID0034_EXC_READ_HTTP = new Msg3("0034", "An exception occurred when reading the response of SOAP call to destination \"{0}\" at location \"{1}\". HTTP-Headers: -->{2}<--.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the assertion ID, the start and end of its validity interval and the current time, four
   * arguments in all.
   */
  public static final Msg4 ID0035_ASSERTION_OUTDATED = new Msg4("0035", "Received assertion with ID {0} specifies a validity interval {1} to {2} that does not contain the current time {3}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0036_STATUS_IN_BODY = new Msg1("0036", "The incominig SOAP message has a status element as child of the SOAP body. This indicates that the processing was not successfully carried out. Error element: \"{0}\".",
                                                                         selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Has no placeholders; the text itself tells the reader to check that the service is started.
   */
  public static final Msg0 ID0039_SAML_SERVICE_LOOKUP = new Msg0("0039", "The SAML Service could not be accessed. Make sure the service is started.",
                                                                         selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg3 ID0041_SOAP_UNMARSHAL_FAILED = new Msg3("0041", "SOAP call to destination \"{0}\" resulted in data that cannot be unmarshalled into a SOAP message. HTTP-Headers: -->{1}<--. Data: -->{2}<--.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg3 ID0043_SOURCEID_DIFFERING = new Msg3("0043", "The list of artifacts {0} contains differing SourceIDs {1} and {2}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0044_NUMBER_SSO_ASSERTIONS = new Msg1("0044", "The SAML Response with ID {0} contains no SSO assertion (Conditions element with validity dates and at least one AuthenticationStatement).",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0052_SOAP_NO_BODY = new Msg1("0052", "The incoming SOAP message contains no {0} element.",
                                                              selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * ID0053 and ID0054 describe single causes for an unresolvable artifact, while ID0055 is the
   * summary form that lists possible causes and carries the ID of a log entry holding details.
   */
  public static final Msg1 ID0053_UNKNOWN_ARTIFACT = new Msg1("0053", "The assertion artifact \"{0}\" cannot be found in the assertion store.",
                                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the artifact, the query user name the assertion was issued for and the user name that
   * actually queried, in that order.
   */
  public static final Msg3 ID0054_WRONG_CALLER_ID = new Msg3("0054", "The assertion with artifact \"{0}\" was issued to destination site with expected query user name \"{1}\", but the actual query user name is \"{2}\".",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg2 ID0055_ARTIFACT_UNRESOLVABLE = new Msg2("0055", "The assertion artifact \"{0}\" cannot be resolved. Possible reasons are: (a) Artifact unknown, (b) Assertion was issued to another destination, (c) Assertion expired. Details were written to a log entry with ID \"{1}\".",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg3 ID0056_ASSERTIONSTORE_WRONG_FIELD = new Msg3("0056", "The entry with key {0} in the assertion store does not have a field {1} with the expected type {2}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes only the partner key; the inactive status is fixed in the text.
   */
  public static final Msg1 ID0059_PARTNER_NOT_ACTIVE = new Msg1("0059", "An artifact from the partner with key \"{0}\" should be resolved, but this partner is currently in status \"inactive\" in the SAML configuration.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * ID0060 and ID0061 both name a cluster node, as {1} in each case.
   */
  public static final Msg2 ID0060_REMOTE_RETRIEVE_EXC = new Msg2("0060", "An exception occurred when trying to resolve artifact {0} at cluster node {1}.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg2 ID0061_UNKNOWN_MESSAGE_TYPE = new Msg2("0061", "An inter cluster message with type {0} was received from cluster node {1}. This message type is unknown.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0062_CONFIG_HANDLER_EXC = new Msg1("0062", "The configuration handler for path {0} has thrown an exception.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0063_DESTINATIONS_SERVICE_NOT_FOUND = new Msg1("0063", "The service \"{0}\" could not be accessed.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg1 ID0064_DESTINATIONS_SERVICE_EXC = new Msg1("0064", "The destination with key \"{0}\" could not be read from the destinations service.",
                                                              selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * In the configuration parameter family ID0100 to ID0107, the configuration path is always the
   * last placeholder, so the number of arguments before it varies with the message.
   */
  public static final Msg2 ID0100_CONFIG_PARAM_EMPTY = new Msg2("0100", "Configuration parameter {0} must have a value (path: {1}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The parameter name is {0}, the offending value {1} and the path {2}.
   */
  public static final Msg3 ID0101_CONFIG_PARAM_NEGATIVE = new Msg3("0101", "Configuration parameter {0} must have a non-negative value. Current value is {1} (path: {2}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * {2} carries the reason the value is not a valid URL, between the value {1} and the path {3}.
   */
  public static final Msg4 ID0102_MALFORMED_URL = new Msg4("0102", "Configuration parameter {0} has value \"{1}\" which is no valid URL: {2} (path: {3}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Checks only the prefix; a value with a correct prefix that still cannot be decoded is reported
   * by ID0104, and one of the wrong length by ID0105.
   */
  public static final Msg3 ID0103_SOURCEID_PREFIX = new Msg3("0103", "Configuration parameter {0} has value \"{1}\" which does not start with either \"Hex:\" or \"B64:\" (path: {2}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg4 ID0104_SOURCEID_PARSING = new Msg4("0104", "Configuration parameter {0} has value \"{1}\" which cannot be evaluated: {2} (path: {3}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * {2} is the decoded byte count, compared in the text with the expected 20, for example 16 when
   * 32 hexadecimal digits were entered.
   */
  public static final Msg4 ID0105_SOURCEID_LENGTH = new Msg4("0105", "Configuration parameter {0} has value \"{1}\" which corresponds to {2} bytes. Expected are 20 bytes (path: {3}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The only configuration parameter message whose single placeholder is the path; the text states
   * that a proposal follows once IssuerName is filled, which ID0107 then delivers.
   */
  public static final Msg1 ID0106_SOURCEID_EMPTY_NO_PROPOSAL = new Msg1("0106", "The parameter SourceID is not properly filled. For outbound partners: If parameter IssuerName is filled, the system will calculate a proposal (path: {0}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the IssuerName, the proposed SourceID and the path, in that order.
   */
  public static final Msg3 ID0107_SOURCEID_EMPTY_WITH_PROPOSAL = new Msg3("0107", "The parameter SourceID is empty. According to IssuerName \"{0}\", the system proposes to use \"{1}\" (path: {2}).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0111_CLEANUP_DAEMON_EXC = new Msg0("0111", "During execution of the Assertion Store Cleanup Daemon process an exception occurred.",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the artifact, the payload size found and the payload size expected, the larger payload
   * carrying the cluster ID according to the text.
   */
  public static final Msg3 ID0112_ASSERTION_WITHOUT_CLUSTERID = new Msg3("0112", "The assertion artifact {0} contains a payload of {1} bytes, but {2} bytes are expected (carrying the cluster ID).",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes the received artifact and the responder URI encoded in it.
   */
  public static final Msg2 ID0113_ASSERTIONTYPE2_UNSUPPORTED = new Msg2("0113", "The server does not support the alternative SAML Artifact with typecode 2. Received artifact: {0}, encoded responder URI: {1}.",
                                                                selfClass != null ? selfClass :
                                                                  (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * ID0200 to ID0205 form the start and stop messages of the service; none of them has
   * placeholders.
   */
  public static final Msg0 ID0200_SERVICE_STARTING = new Msg0("0200", "SAML Service starting.",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0201_SERVICE_STARTED = new Msg0("0201", "SAML Service started.",
                                                                selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0202_SERVICE_STOPPING = new Msg0("0202", "SAML Service stopping.",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0203_SERVICE_STOPPED = new Msg0("0203", "SAML Service stopped.",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0204_START_EXCEPTION = new Msg0("0204", "The SAML Service could not be started because an exception occurred.",
                                                                selfClass != null ? selfClass : 
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  public static final Msg0 ID0205_STOP_EXCEPTION = new Msg0("0205", "When stopping the SAML Service an exception occurred.",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes only the logging category name; the individual errors it refers to are logged elsewhere.
   */
  public static final Msg1 ID0206_CONFIG_ERROR = new Msg1("0206", "The SAML configuration has errors. Detailed messages were written to logging category \"{0}\".",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * Takes both inbound partner keys first and the shared SourceID as {2}, unlike ID0018.
   */
  public static final Msg3 ID0207_DUPLICATE_SOURCEID = new Msg3("0207", "The SAML inbound partners \"{0}\" and \"{1}\" both specify the same SourceID \"{2}\".",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));


  /**
   * The outbound counterpart of ID0207, naming two partners and the shared URL pattern.
   */
  public static final Msg3 ID0208_DUPLICATE_OUTBOUND_URL = new Msg3("0208", "The SAML outbound partners \"{0}\" and \"{1}\" both specify the same URL pattern \"{2}\".",
                                                                selfClass != null ? selfClass :
                                                          (selfClass = loadClass("com.sap.security.api.saml.service.exception.SAMLServiceMessage")));

  /**
   * Builds one concrete message from a definition constant and the values for its placeholders;
   * every instance gets the same bundle name and prefixes, taken from the static constants of this
   * class.
   */
  public SAMLServiceMessage(IDMessage.BaseMsg baseMsg, Object[] args)
  {
    // BUNDLE, PREFIX_IN_BUNDLE and PREFIX_IN_OUTPUT are already set when any instance is
    // constructed, because static initialization finishes before a constructor can be called from
    // outside.
    super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }
  
  /**
   * Wraps Class.forName for use in static field initializers, where a checked exception such as
   * ClassNotFoundException cannot be thrown.
   */
  static Class loadClass(String className)
  {
    try {
        // Uses the defining class loader of this class and initializes the named class; for this
        // class's own name during its static initialization that request returns at once.
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        // Converts the checked exception into an Error that carries only the original message
        // text. Thrown during static initialization, an Error propagates as is rather than being
        // wrapped in ExceptionInInitializerError, and the class then counts as failed, so later
        // uses raise NoClassDefFoundError.
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
