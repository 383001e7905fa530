/*
 * Defines the numbered error and warning messages that the destination GUI can report, built on
 * the IDMessage base class. Each constant pairs an ID string with a default text containing
 * numbered {n} placeholders. An instance binds one such message to its parameters and passes them
 * to IDMessage along with this class's bundle name and prefixes. The static helper classForName
 * loads this class by name while its own static fields are being initialized, and turns a missing
 * class into an Error.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.security.core.server.util0.IDMessage;

/*****************************************************************************
 * This class contains error messages that can be produced by the
 * destination GUI classes.
 *****************************************************************************
 */
public class DestinationGUIMessages extends IDMessage {

  /**
   * Class.forName on this very class returns its Class object even while its static initializer is
   * still running. BUNDLE is therefore the fully qualified class name as a string.
   */
  public static final String BUNDLE = classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages").getName();

  /**
   * Both prefixes hold the same string. The constructor passes one as the prefix in the bundle and
   * the other as the prefix in output.
   */
  public static final String PREFIX_IN_BUNDLE = "destination_";

  public static final String PREFIX_IN_OUTPUT = "destination_";

  /**
   * Each message constant is built from an ID string, a default text with {n} placeholders, and
   * this class's Class object.
   */
  public static final IDMessage.Msg1 ID0000_NO_CONFIGURATION_FILE = new IDMessage.Msg1("0000", "No configuration file {0} found in classpath.", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg1 ID0001_ERROR_LOADING_CONFIGURATION = new IDMessage.Msg1("0001", "Error while loading the configuration: {1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0002_PANEL_INSTANTIATION_EXCEPTION = new IDMessage.Msg2("0002", "Error instantiating panel class {0}:{1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0003_WARNING_LOCATIN_STORAGE_CONFIGURATION = new IDMessage.Msg2("0003", "Error while locating the configuration properties {0} for storage {1}:{2}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0004_STORAGE_INSTANTIATION_EXCEPTION = new IDMessage.Msg2("0004", "Error instantiating storage class {0}:{1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg1 ID0005_ERROR_LOADING_LIST = new IDMessage.Msg1("0005", "Error loading the list of destinations from the storage:{0}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0006_ERROR_LOADING_DESTINATION = new IDMessage.Msg2("0006", "Error loading the destinations {0} from the storage:{1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0007_ERROR_CREATING_DESTINATION = new IDMessage.Msg2("0007", "Error creating the destinations {0}:{1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0008_ERROR_CREATING_DESTINATION_OF_TYPE = new IDMessage.Msg2("0008", "Error creating a new destination of type {0}:{1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0009_ERROR_STORING_DESTINATION = new IDMessage.Msg2("0009", "Error storing a new destination. Error was {0} {1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  public static final IDMessage.Msg2 ID0010_ERROR_DELETING_DESTINATION = new IDMessage.Msg2("0010", "Error deleting a destination. Error was {0} {1}", classForName("com.sap.security.core.server.destinations.gui.DestinationGUIMessages"));

  /**
   * Constructor of the DestinationGUIMessages class
   * 
   * @param base_msg base message.
   * @param params message parameters.
   */
  public DestinationGUIMessages(IDMessage.BaseMsg base_msg, Object params[]) {
    // Every instance is tied to the same BUNDLE and prefixes, so only the base message and its
    // parameters vary between instances.
    super(base_msg, params, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }

  /**
   * Wraps Class.forName so it can be called from static field initializers, which cannot throw the
   * checked ClassNotFoundException.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Keeps the message of the original exception. Because NoClassDefFoundError is an Error, it
      // propagates unwrapped even when thrown during static initialization.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
