/*
 * Holds the log message templates for applying and verifying a security policy on a SOAP message.
 * Each template pairs a four-digit ID with a text whose numbered placeholders are filled from the
 * arguments given when a message is created. Msg2 templates take a message ID and one SOAP message
 * text, either plain or base64. Msg4 templates take a message ID and three attachment fields. All
 * of them are tied to this class through their third argument.
 */
package com.sap.security.core.ws.wss;

import com.sap.security.core.server.util0.IDMessage;

public class WSSecurityMessage extends IDMessage {

  /**
   * Derived from the fully qualified class name, so moving or renaming the class changes this
   * value.
   */
  public static final String BUNDLE = WSSecurityMessage.class.getName();
  public static final String PREFIX_IN_BUNDLE = "_WSSEC";
  public static final String PREFIX_IN_OUTPUT = "_WSSEC";

  /**
   * IDs follow a pattern: 01xx/02xx are apply messages and 05xx/06xx are verify messages, with the
   * x50/x60 entries logged after processing.
   */
  public static final Msg2 ID0150_APPLY_POST = new Msg2("0150", "Apply" + ": PID= {0} Processed SOAP message: {1}.", WSSecurityMessage.class) ;
  public static final Msg2 ID0560_VERIFY_BASE64_POST = new Msg2("0560", "Verify" + ": PID= {0} Processed SOAP message (base64): {1}", WSSecurityMessage.class) ;
  public static final Msg2 ID0500_VERIFY = new Msg2("0500", "Verify" + ": PID= {0} Original SOAP message: {1}", WSSecurityMessage.class) ;
  public static final Msg2 ID0160_APPLY_BASE64_POST = new Msg2("0160", "Apply" + ": PID= {0} Processed SOAP message (base64): {1}", WSSecurityMessage.class) ;
  public static final Msg2 ID0800_LOG_ERROR = new Msg2("0800", "Error during logging. Error was {0} {1}.", WSSecurityMessage.class) ;
  public static final Msg2 ID0550_VERIFY_POST = new Msg2("0550", "Verify" + ": PID= {0} Processed SOAP message: {1}.", WSSecurityMessage.class) ;
  public static final Msg4 ID0260_APPLY_ATTACHMENT_DATA_POST = new Msg4("0260", "Apply" + ": PID= {0} Processed attachment cid: {1} Attachment type: {2} Attachment data: {3}", WSSecurityMessage.class) ;
  public static final Msg2 ID0110_APPLY_BASE64 = new Msg2("0110", "Apply" + ": PID= {0} Original SOAP message (base64): {1}", WSSecurityMessage.class) ;
  public static final Msg2 ID0100_APPLY = new Msg2("0100", "Apply" + ": PID= {0} Original SOAP message: {1}", WSSecurityMessage.class) ;
  public static final Msg4 ID0210_APPLY_ATTACHMENT_DATA = new Msg4("0210", "Apply" + ": PID= {0} Original attachment cid: {1} Attachment type: {2} Attachment data: {3}", WSSecurityMessage.class) ;
  public static final Msg4 ID0610_VERIFY_ATTACHMENT_DATA = new Msg4("0610", "Verify" + ": PID= {0} Original attachment number: {1} Attachment cid: {2} Attachment data: {3}", WSSecurityMessage.class) ;
  public static final Msg2 ID0510_VERIFY_BASE64 = new Msg2("0510", "Verify" + ": PID= {0} Original SOAP message (base64): {1}", WSSecurityMessage.class) ;
  public static final Msg4 ID0660_VERIFY_ATTACHMENT_DATA_POST = new Msg4("0660", "Verify" + ": PID= {0} Processed attachment number: {1} Attachment cid: {2} Attachment data: {3}", WSSecurityMessage.class) ;

  /**
   * Hands the template and its arguments to IDMessage together with this class's bundle and both
   * prefixes.
   */
  public WSSecurityMessage(BaseMsg baseMsg, Object[] args) {
    super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }

}
