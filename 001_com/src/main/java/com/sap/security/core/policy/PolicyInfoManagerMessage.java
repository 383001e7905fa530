/*
 * Defines the message bundle key, the prefixes and the message constants for this package's log
 * output. Each constant pairs a four-digit ID with a text, and the constructor binds one message
 * to its arguments, bundle and prefixes through IDMessage. In the IDs shown, error messages use
 * the 01xx–02xx codes and info messages use the 03xx codes.
 */
package com.sap.security.core.policy;

import com.sap.security.core.server.util0.IDMessage;

public class PolicyInfoManagerMessage extends IDMessage {

  /**
   * The bundle name is this class's fully qualified name, so the resource bundle lookup depends on
   * this class keeping its package and name.
   */
  public static final String BUNDLE = PolicyInfoManagerMessage.class.getName();
  public static final String PREFIX_IN_BUNDLE = "_policy";
  public static final String PREFIX_IN_OUTPUT = "_policy";

  /**
   * The number of args should match the placeholders in msg; for example ID0110 needs three: the
   * application, then the two reason parts.
   */
  public PolicyInfoManagerMessage(BaseMsg msg, Object[] args) {
    super(msg, args, PolicyInfoManagerMessage.BUNDLE, PolicyInfoManagerMessage.PREFIX_IN_BUNDLE, PolicyInfoManagerMessage.PREFIX_IN_OUTPUT);
  }

  /**
   * The digit in each MsgN type matches the number of placeholders in its text, for example Msg3
   * with {0} to {2}. Every error text ends in "Reason: " with two slots for the cause.
   */
  public static final Msg3 ID0110_ERROR_ADDING_TO_LIST = new Msg3 ("0110", "An error occurred while adding application {0} to list. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0160_ERROR_ADDING_TIMESTAMP = new Msg3 ("0160", "An error occurred while adding timestamp for application {0}. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg2 ID0300_INFO_SETTING_TIMESTAMP = new Msg2 ("0300", "Timestamp with value {0} set for application {1}.", PolicyInfoManagerMessage.class);
  public static final Msg1 ID0310_INFO_ADDED_TO_LIST = new Msg1 ("0310", "Added application {0} successfully to list.", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0170_ERROR_GET_TIMESTAMP = new Msg3 ("0170", "An error occurred while getting timestamp of application {0}. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg1 ID0340_INFO_TIMESTAMP_NOT_YET_CREATED = new Msg1 ("0340", "Could not find timestamp. This timestamp will be set when application {0} is removed for the first time.", PolicyInfoManagerMessage.class);
  /**
   * "occured" is in the text as it stands; changing it changes the logged output.
   */
  public static final Msg4 ID0180_ERROR_RENAMING_CONFIG = new Msg4 ("0180", "An error occured during renaming of configuration {0} in application {1}. Reason: {2} {3}", PolicyInfoManagerMessage.class);
  public static final Msg4 ID0130_ERROR_ADDING_CONFIG_TO_LIST = new Msg4 ("0130", "An error occurred while adding configuration {0} of application {1} to list. Reason: {2} {3}", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0330_INFO_CONFIGURATION_RENAMED = new Msg3 ("0330", "Configuration name {0} in application {1} has an old format and was renamed to {2}.", PolicyInfoManagerMessage.class);
  public static final Msg4 ID0150_ERROR_EXISTENCE_IN_LIST = new Msg4 ("0150", "An error occurred while checking existence of configuration {0} in {1}. Reason: {2} {3}", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0120_ERROR_REMOVING_FROM_LIST = new Msg3 ("0120", "An error occurred while removing application {0} from list. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0200_ERROR_ACCESSING_CONFIG_MANAGER = new Msg3 ("0200", "An error occurred while accessing the configuration manager in method {0}. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg4 ID0140_ERROR_REMOVING_CONFIG_FROM_LIST = new Msg4 ("0140", "An error occurred while removing configuration {0} of application {1} from list. Reason: {2} {3}", PolicyInfoManagerMessage.class);
  public static final Msg3 ID0100_ERROR_WHILE_COPYING_CONFIG = new Msg3 ("0100", "An error occured while copying configurations for application {0}. Reason: {1} {2}", PolicyInfoManagerMessage.class);
  public static final Msg1 ID0320_INFO_REMOVED_FROM_LIST = new Msg1 ("0320", "Removed application {0} successfully from list.", PolicyInfoManagerMessage.class);
}
