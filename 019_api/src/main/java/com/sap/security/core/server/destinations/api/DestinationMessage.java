/*
 * Declares the messages the destination service reports, each with a fixed id and a default text
 * tied to this class. The class's fully qualified name is also the bundle name. Instances are
 * built from one of these constants plus an argument array and carry "destination_" as both the
 * bundle prefix and the output prefix. Unlike ConfigurationMessage, this class has no logging
 * helpers.
 */
package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDMessage;

/**
 * This class defines the messages that the destination service can send back.
 */
public class DestinationMessage extends IDMessage {
  /**
   * The fixed serialVersionUID keeps serialized instances compatible across recompilation for as
   * long as the value is left unchanged.
   */
  public static final long serialVersionUID = -8291855561994211805L;
  /**
   * Loads the class once through loadClass, caches it in destinationMessageClass and takes its
   * name. The message constants below reuse the cached object.
   */
  public static final String BUNDLE = DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")).getName() : DestinationMessage.destinationMessageClass.getName();
  public static final String PREFIX_IN_BUNDLE = "destination_";
  public static final String PREFIX_IN_OUTPUT = "destination_";
  public static final Msg1 ID0000_NO_SUCH_DESTINATION_TYPE = new Msg1("0000", "No such destination of type {0} exists.", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  /**
   * In this text, {0} is the destination type and {1} is the destination name, the reverse of the
   * order they appear in the sentence.
   */
  public static final Msg2 ID0001_NO_DESTNATION_PROPERTIES = new Msg2("0001", "The properties for destination {1} of type {0} could not be located.", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  public static final Msg1 ID0002_DESTINATION_INSTANTIATION_EXCEPTION = new Msg1("0002", "Error during instantiation of destination type {0}", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  public static final Msg1 ID0003_DESTINATION_LIST_EXCEPTION = new Msg1("0003", "Error during reading list of destinations of type {0}.", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  /**
   * This message takes three values: {0} is the store, {1} is the destination type and {2} is the
   * destination name.
   */
  public static final Msg3 ID0004_DESTINATION_IO_EXCEPTION = new Msg3("0004", "Error during access of destination store {0} of destinations type {1} for destination {2}.", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  public static final Msg1 ID0005_DESTINATION_PROVIDER_INIT_EXCEPTION = new Msg1("0005", "Error initializing destination provider. The error was {0}", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  public static final Msg1 ID0006_DESTINATION_PING_EXCEPTION = new Msg1("0006", "Error during ping operation: {0}", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);
  /**
   * This message has no placeholders, and its text contains an embedded newline, so it prints on
   * two lines.
   */
  public static final Msg0 ID0007_DESTINATION_PING_SSO2_EXCEPTION = new Msg0("0007", "Ping is not supported when SAP logon tickets are used for authentication.\nPlease consider using SAP Authentication Assertion Tickets instead.", DestinationMessage.destinationMessageClass == null ? (DestinationMessage.destinationMessageClass = loadClass("com.sap.security.core.server.destinations.api.DestinationMessage")) : DestinationMessage.destinationMessageClass);

  /**
   * Passes BUNDLE and the literal "destination_" for both prefixes to IDMessage, matching
   * PREFIX_IN_BUNDLE and PREFIX_IN_OUTPUT by value only.
   */
  public DestinationMessage(BaseMsg baseMessage, Object[] objects) {
    super(baseMessage, objects, BUNDLE, "destination_", "destination_");
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, which, being an Error, escapes static
   * initialization unwrapped.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
  
  /**
   * This field is declared after the initializers that use it and has no initializer, so the value
   * they assign survives. Adding an initializer would overwrite it, because static initializers
   * run in textual order.
   */
  static Class destinationMessageClass;
}
