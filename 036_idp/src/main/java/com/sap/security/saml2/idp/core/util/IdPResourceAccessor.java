package com.sap.security.saml2.idp.core.util;

import java.util.Locale;
import java.util.MissingResourceException;

import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Category;

/**
 * Resource accessor of the identity provider's messages; also the log category its messages
 * are written to.
 */
public class IdPResourceAccessor extends ResourceAccessor {

  /**
   * Kept fixed for serialized instances.
   */
  private static final long serialVersionUID = 2174403551693312270L;

  public static final String BUNDLE_NAME = "com.sap.security.saml2.idp.core.util.IdPResources";

  public static final Category CATEGORY = Util._cat;

  /**
   * Built once through the private constructor; every caller shares this bundle accessor.
   */
  private static final IdPResourceAccessor INSTANCE = new IdPResourceAccessor();

  private IdPResourceAccessor() {
    super(BUNDLE_NAME);
  }

  public static IdPResourceAccessor getInstance() {
    return INSTANCE;
  }

  /**
   * Text of the message key for traces and logs; the key itself when the bundle has no text for it.
   */
  public static String getTraceMessage(String msgKey) {
    // English is used so that traces do not depend on the locale of the user or the server.
    try {
      return INSTANCE.getMessageText(Locale.ENGLISH, msgKey);
    } catch (MissingResourceException e) {
      // For example, a key missing from the bundle is logged as the key itself instead of failing
      // the trace.
      return msgKey;
    }
  }
}
