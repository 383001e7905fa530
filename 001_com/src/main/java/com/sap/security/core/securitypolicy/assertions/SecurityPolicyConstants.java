package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.ws.mapping.WSMappingUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The namespace and type URIs of one WS-Security version. Each version is named by the string the
 * policies use ("WS Security SAP NW 04 Stack 02": the 2002/07 draft namespaces with QName value
 * types; "WS Security SAP NW 04 Stack 04": OASIS WS-Security 1.0), and has its own mapping of the
 * header XML, selected by the wsse namespace of a message.
 */
public class SecurityPolicyConstants {

  /** XML encryption namespace, the same in every version. */
  public static final String XENC_URI = "http://www.w3.org/2001/04/xmlenc#";

  public static final String VERSION_STACK_02 = "WS Security SAP NW 04 Stack 02";
  public static final String VERSION_STACK_04 = "WS Security SAP NW 04 Stack 04";

  public final String VERSION;
  public final String WSSE_URI;
  public final String WSU_URI;
  public final String WSSE_BASE64_BINARY_URI;
  public final String WSSE_X509V3_URI;
  public final String WSSE_X509PKIPATH_URI;
  public final String WSSE_PKCS7_URI;
  public final String WSSE_SUBJECT_KEY_IDENTIFIER_URI;
  public final String WSSE_SWA_ATTACHMENT_CONTENT_ONLY;
  private final String passwordTextTypeURI;
  private final String passwordDigestTypeURI;
  private final String mappingResource;

  /**
   * Keyed by version name. All four collections are filled only in the static block and are only
   * read afterwards.
   */
  private static final Map versions = new HashMap();
  /**
   * Keyed by wsse namespace URI.
   */
  private static final Map namespaces = new HashMap();
  /**
   * Linked sets keep registration order, which the search order relies on.
   */
  private static final Set wsseNamespaces = new LinkedHashSet();
  private static final Set wsuNamespaces = new LinkedHashSet();

  static {
    String oasisWsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    String oasisWsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    String x509Profile = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#";
    String messageSecurity = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#";
    String usernameProfile = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#";
    // OASIS 1.0 first: a message is searched for a Security header in this order
    register(new SecurityPolicyConstants(VERSION_STACK_04, oasisWsse, oasisWsu,
        messageSecurity + "Base64Binary", x509Profile + "X509v3", x509Profile + "X509PKIPathv1",
        x509Profile + "PKCS7", x509Profile + "X509SubjectKeyIdentifier",
        "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only",
        usernameProfile + "PasswordText", usernameProfile + "PasswordDigest",
        "/mapping/WSSecurityMapping_OASIS.xml"));
    register(new SecurityPolicyConstants(VERSION_STACK_02, "http://schemas.xmlsoap.org/ws/2002/07/secext",
        "http://schemas.xmlsoap.org/ws/2002/07/utility", "wsse:Base64Binary", "wsse:X509v3", "wsse:X509PKIPathv1",
        "wsse:PKCS7", "wsse:X509SubjectKeyIdentifier", "wsse:Attachment-Content-Only",
        "wsse:PasswordText", "wsse:PasswordDigest", "/mapping/WSSecurityMapping_2002.xml"));
  }

  /**
   * A second version with the same name or wsse URI would replace the first in both maps, while
   * the sets would keep a single entry.
   */
  private static void register(SecurityPolicyConstants constants) {
    versions.put(constants.VERSION, constants);
    namespaces.put(constants.WSSE_URI, constants);
    wsseNamespaces.add(constants.WSSE_URI);
    wsuNamespaces.add(constants.WSU_URI);
  }

  /**
   * Private constructor: the registered versions are the only instances.
   */
  private SecurityPolicyConstants(String version, String wsse, String wsu, String base64Binary, String x509v3,
      String x509PkiPath, String pkcs7, String subjectKeyIdentifier, String swaContentOnly, String passwordText,
      String passwordDigest, String mappingResource) {
    this.VERSION = version;
    this.WSSE_URI = wsse;
    this.WSU_URI = wsu;
    this.WSSE_BASE64_BINARY_URI = base64Binary;
    this.WSSE_X509V3_URI = x509v3;
    this.WSSE_X509PKIPATH_URI = x509PkiPath;
    this.WSSE_PKCS7_URI = pkcs7;
    this.WSSE_SUBJECT_KEY_IDENTIFIER_URI = subjectKeyIdentifier;
    this.WSSE_SWA_ATTACHMENT_CONTENT_ONLY = swaContentOnly;
    this.passwordTextTypeURI = passwordText;
    this.passwordDigestTypeURI = passwordDigest;
    this.mappingResource = mappingResource;
  }

  /**
   * @param version the version name, as given in the WSSecurityVersionAssertion of a policy
   * @throws IllegalArgumentException for an unknown version
   */
  public static SecurityPolicyConstants getInstance(String version) {
    // A null or unknown version name gets no entry and fails below.
    SecurityPolicyConstants constants = (SecurityPolicyConstants) versions.get(version);
    if (constants == null) {
      throw new IllegalArgumentException("Unknown WS Security version: " + version);
    }
    return constants;
  }

  /**
   * @param wsseNamespace the namespace of a wsse:Security element
   * @throws IllegalArgumentException for a namespace of no known version
   */
  public static SecurityPolicyConstants getConstantsByNamespace(String wsseNamespace) {
    SecurityPolicyConstants constants = (SecurityPolicyConstants) namespaces.get(wsseNamespace);
    if (constants == null) {
      throw new IllegalArgumentException("Unknown WS Security namespace: " + wsseNamespace);
    }
    return constants;
  }

  /**
   * The XML mapping of the security header elements of the version with this wsse namespace.
   */
  public static WSMappingUtil getMappingUtilByNamespace(String wsseNamespace) throws Exception {
    // Each version has its own mapping resource, chosen through its wsse namespace.
    return WSMappingUtil.get(getConstantsByNamespace(wsseNamespace).mappingResource);
  }

  /**
   * This returns the registry's own set. Changing it changes what isValidWSSENamespace accepts.
   */
  public static Set getWSSENamespaces() {
    return wsseNamespaces;
  }

  public static Set getWSUNamespaces() {
    return wsuNamespaces;
  }

  public static boolean isValidWSSENamespace(String namespace) {
    return wsseNamespaces.contains(namespace);
  }

  public String getPasswordTextTypeURI() {
    return passwordTextTypeURI;
  }

  public String getPasswordDigestTypeURI() {
    return passwordDigestTypeURI;
  }

  /** True when the type is the password text type of any version. */
  public static boolean isPasswordTextType(String type) {
    // Every version is checked, so a type of either version is accepted whichever wsse namespace
    // the message uses. A null type gives false.
    Iterator it = versions.values().iterator();
    while (it.hasNext()) {
      if (((SecurityPolicyConstants) it.next()).passwordTextTypeURI.equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** True when the type is the password digest type of any version. */
  public static boolean isPasswordDigestType(String type) {
    Iterator it = versions.values().iterator();
    while (it.hasNext()) {
      if (((SecurityPolicyConstants) it.next()).passwordDigestTypeURI.equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** True when the encoding type is the base64 binary encoding of any version. */
  public static boolean isBase64BinaryEncoding(String encodingType) {
    Iterator it = versions.values().iterator();
    while (it.hasNext()) {
      if (((SecurityPolicyConstants) it.next()).WSSE_BASE64_BINARY_URI.equals(encodingType)) {
        return true;
      }
    }
    return false;
  }
}
