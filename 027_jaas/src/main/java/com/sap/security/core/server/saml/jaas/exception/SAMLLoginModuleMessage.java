/*
 * Defines the numbered, parameterised messages that the SAML login module reports, each a template
 * with {n} placeholders tied to this class as its owner. All messages share one bundle name, taken
 * from this class's own fully qualified name, and the two prefixes passed to the IDMessage
 * superclass. The class object is loaded by name once, cached in a static field and reused by
 * every later initializer. A message instance is built by pairing one of these templates with its
 * argument array.
 */
package com.sap.security.core.server.saml.jaas.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * <p>Title: <code>SAMLLoginModuleMessage</code></p>
 *
 * <p>Description: Messages related to exceptions that occur in the SAMLLoginModule.</p>
 */

public class SAMLLoginModuleMessage
  extends IDMessage
{

  static final long serialVersionUID = 1150547924855308723L;

  // Lazily resolved class of this message type, used as the owner of the messages below.
  static Class messageClass;

  /**
   * Static initializers run in textual order, so messageClass is still null here and this first
   * use loads and caches it; the bundle name is therefore this class's own name.
   */
  public static final String BUNDLE =
    (messageClass == null ? (messageClass =
                             loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
     messageClass).getName();

  /**
   * The prefixes are compile-time constants, so they are inlined here and already usable even
   * though they are declared below; aObjects supplies the values for the template's placeholders.
   */
  public SAMLLoginModuleMessage(BaseMsg aMessage, Object[] aObjects)
  {
    super(aMessage, aObjects, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }

  /**
   * Both prefixes are the same string, so keys in the bundle and identifiers in output share one
   * prefix.
   */
  public static final String PREFIX_IN_BUNDLE = "security.class_saml_jaas_";
  public static final String PREFIX_IN_OUTPUT = "security.class_saml_jaas_";

  /**
   * The digit in each MsgN type matches the number of placeholders in its template; here there are
   * three: the option name, its value and the allowed values. Each later constant reuses the
   * cached class rather than loading it again.
   */
  public static final IDMessage.Msg3 ID0000_WRONG_MODE =
    new Msg3("0000",
             "Option \"{0}\" for the SAMLLoginModule has value \"{1}\". " +
             "Allowed are: [{2}].",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg0 ID0001_SAMLLOGINMODULE_NO_SERVICE =
    new Msg0("0001",
             "The SAMLLoginModule was called for an application, but the " +
             "SAML service is not active.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg2 ID0002_TOO_MANY_ASSERTIONS =
    new Msg2("0002",
             "The SAMLLoginModule has received {0} assertions from the source site. " +
             "In mode {1}, exactly one is expected.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg2 ID0003_CONDITION_ELEMENT =
    new Msg2("0003",
             "The SAMLLoginModule found a Condition element of type {0} in the " +
             "received assertion. In mode {1}, no such conditions are allowed.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg1 ID0004_ASSERTION_NUMBER_AUTH =
    new Msg1("0004",
             "The SAMLLoginModule found more than one AuthenticationStatement in the " +
             "received assertion. In mode {0}, only single one is allowed.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg1 ID0005_NO_NAMEIDENTIFIER =
    new Msg1("0005",
             "The SAMLLoginModule did not find a NameIdentifier element in  the " +
             "received assertion. In mode {0} it is required.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  /**
   * Two placeholders: the option key that was not found and the current mode.
   */
  public static final IDMessage.Msg2 ID0006_NO_AUTH_METHODS =
    new Msg2("0006",
             "The SAMLLoginModule did not find the option with key \"{0}\". " +
             "In the current mode \"{1}\" it must be specified. " +
             "Set the value to \"*\" to indicate that all methods are allowed.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  public static final IDMessage.Msg3 ID0007_AUTH_METHOD_NOT_ACCEPTED =
    new Msg3("0007",
             "The SAMLLoginMethod received an assertion with AuthenticationMethod \"{0}\" " +
             "which is not allowed according to option {1} with value \"{2}\".",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  /**
   * Takes one argument, the name of the principal that could not be removed.
   */
  public static final IDMessage.Msg1 ID0008_LOGOUT_FAILED =
    new Msg1("0008",
             "The \"logout()\" method of the SAMLLoginModule was called to remove the principal with name " +
             "\"{0}\", but the subject  is READ-ONLY.",
             (messageClass == null ? (messageClass =
                                      loadClass("com.sap.security.core.server.saml.jaas.exception.SAMLLoginModuleMessage")) :
              messageClass));

  /**
   * Class.forName locates and initialises the named class; the checked ClassNotFoundException is
   * rethrown as NoClassDefFoundError because static field initializers may not throw checked
   * exceptions, and an error raised there surfaces as a failed class initialization.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
