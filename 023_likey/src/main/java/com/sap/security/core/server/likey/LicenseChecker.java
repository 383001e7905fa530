package com.sap.security.core.server.likey;

import java.text.SimpleDateFormat;

/**
 * Holds what the licence checks share.
 */
public class LicenseChecker {

  /**
   * Format of the dates in a licence key (YYYYMMDD). It stays lenient, so the begin date
   * "00000000" (no lower limit) parses.
   */
  static final SimpleDateFormat dateformatter = new SimpleDateFormat("yyyyMMdd");
}
