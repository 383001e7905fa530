/*
 * Defines the error messages of the web service security configuration screen. Each message is a
 * two-argument template with a numeric ID, bound to this class's name as bundle name and to a
 * fixed prefix.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.security.core.server.util0.IDMessage;

public class WSSecurityConfigurationPanelMessage extends IDMessage
{
  /**
   * messageClass starts null, so the first constant to initialize loads this class by name and
   * caches it, and the later constants reuse the cached class. Because messageClass has no
   * initializer, its later declaration does not reset the cached value.
   */
  public static final String BUNDLE = (WSSecurityConfigurationPanelMessage.messageClass == null ? WSSecurityConfigurationPanelMessage.messageClass = classForName("com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanelMessage") : WSSecurityConfigurationPanelMessage.messageClass).getName();
  public static final String PREFIX_IN_BUNDLE = "_WSSEC";
  public static final String PREFIX_IN_OUTPUT = "_WSSEC";
  /**
   * The panel's handlers fill {0} and {1} with the exception class name and its message.
   */
  public static final IDMessage.Msg2 ID0300_ERROR_PROFILE = 
    new com.sap.security.core.server.util0.IDMessage.Msg2("0300", "An error occurred while updating the profiles. Reason: {0} {1}", WSSecurityConfigurationPanelMessage.messageClass == null ? WSSecurityConfigurationPanelMessage.messageClass = classForName("com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanelMessage") : WSSecurityConfigurationPanelMessage.messageClass);
  public static final IDMessage.Msg2 ID0200_ERROR_SAVE = 
    new com.sap.security.core.server.util0.IDMessage.Msg2("0200", "An error occurred while updating the data. Reason: {0} {1}", WSSecurityConfigurationPanelMessage.messageClass == null ? WSSecurityConfigurationPanelMessage.messageClass = classForName("com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanelMessage") : WSSecurityConfigurationPanelMessage.messageClass);
  public static final IDMessage.Msg2 ID0100_ERROR_SAVE = 
    new com.sap.security.core.server.util0.IDMessage.Msg2("0100", "An error occurred while saving the data. Reason: {0} {1}", WSSecurityConfigurationPanelMessage.messageClass == null ? WSSecurityConfigurationPanelMessage.messageClass = classForName("com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanelMessage") : WSSecurityConfigurationPanelMessage.messageClass);
  static Class messageClass;

  public WSSecurityConfigurationPanelMessage(IDMessage.BaseMsg baseMsg, Object[] args)
  {
    // The same prefix is passed for lookup in the bundle and for output.
    super(baseMsg, args, BUNDLE, "_WSSEC", "_WSSEC");
  }
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, which is unchecked and so may be
   * thrown from the static field initializers above.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className); 
    } catch (ClassNotFoundException ex) { 
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
