package com.sap.security.core.server.likey;

import com.sap.security.core.server.likey.utils.Base64;
import com.sap.security.core.server.likey.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class LicenseKey {
  private static final String Version = "2.0";
  private String systemId;
  private String hwKey;
  private String swProduct;
  private String swPLimit;
  /**
   * This is the numeric form of swPLimit. It is 0 when the field is absent or cannot be parsed,
   * and Integer.MAX_VALUE means unlimited.
   */
  private int _swPLimit;
  // Type of LicenseKey: T = Temporary, P = Permanent
  private String type;
  // Signature of the LicenseKey
  private String signature;
  private String installNo;
  private String beginDate;
  private String endDate;
  private String systemNo;
  /**
   * Neither constructor sets this. It is only set through setLastSuccessfulCheck.
   */
  private String lastSuccessfulCheck;
  private LogAndTrace lat;
  // Reason for failed check
  private String reason;

  /**
   * Return the version of the Licensing package.
   *
   * @return String The version
   */
  public static String getVersion() {
    return Version;
  }

  /**
   * Convert a date of the format YYYYMMDD into DD/MMM/YYYY.
   *
   * @param dateIn The date in the format of YYYYMMDD. If the dateIn is not in this format it does
   *     nothing with it.
   * @return String The date in the format of DD/MMM/YYYY. If the date is incorrect returns the
   *     original.
   */
  static String convertDate(String dateIn) {
    // Only the length is checked. Any 8-character input is split by position, and the day is never
    // validated. A null input throws.
    if (dateIn.length() != 8) return dateIn;

    String result = dateIn.substring(6, 8) + "/";
    String month = dateIn.substring(4, 6);

    if (month.equals("01")) result = result + "Jan";
    else if (month.equals("02")) result = result + "Feb";
    else if (month.equals("03")) result = result + "Mar";
    else if (month.equals("04")) result = result + "Apr";
    else if (month.equals("05")) result = result + "May";
    else if (month.equals("06")) result = result + "Jun";
    else if (month.equals("07")) result = result + "Jul";
    else if (month.equals("08")) result = result + "Aug";
    else if (month.equals("09")) result = result + "Sep";
    else if (month.equals("10")) result = result + "Oct";
    else if (month.equals("11")) result = result + "Nov";
    else if (month.equals("12")) result = result + "Dec";
    else return dateIn;

    result = result + "/" + dateIn.substring(0, 4);
    return result;
  }

  /**
   * Calculate a fingerprint for use as signature in a TEMPORARY license key.
   *
   * @param s Data string that is to be hashed.
   * @param lat The logging and tracing object to use.
   * @return String The fingerprint of the data.
   */
  public static String calculateFingerPrint(String s, LogAndTrace lat) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // The salt is appended after the data. Changing it invalidates every stored temporary key
      // signature and every "LC" fingerprint.
      String salt = "FINGERPRINT_SALT_PLACEHOLDER";
      // getBytes() uses the platform default charset, so non-ASCII input can hash differently on
      // another platform.
      byte[] textBytes = (s + salt).getBytes();
      byte[] digest = md.digest(textBytes);
      return Base64.encode(digest);
    } catch (NoSuchAlgorithmException ex) {
      lat.writeError("Message Digest Algorithm MD5 not found. Please update your JRE.");
      lat.writeError(ex.toString());
      // The caller receives null, which no signature string equals.
      return null;
    }
  }

  /**
   * Construct a LicenseKey from its individual fields and a LogAndTrace object to use for logging.
   */
  public LicenseKey(
      String psystemId,
      String pHwKey,
      String pSwProduct,
      String pSwPLimit,
      String pBeginDate,
      String pEndDate,
      String pType,
      String pSignature,
      String pInstallNo,
      String pSystemNo,
      LogAndTrace pLat) {
    systemId = psystemId;
    hwKey = pHwKey;
    swProduct = pSwProduct;
    // pSwPLimit must be non-null and at most 10 characters, because a negative count makes
    // substring throw. For example, "42" gives 8 zeroes and "0000000042".
    int requiredZeroes = 10 - pSwPLimit.length();
    swPLimit = "0000000000".substring(0, requiredZeroes) + pSwPLimit;
    try {
      // The unpadded text is parsed, and the error goes to pLat because lat is only assigned
      // below. On failure _swPLimit keeps its default of 0.
      _swPLimit = Integer.parseInt(pSwPLimit, 10);
    } catch (NumberFormatException ex) {
      pLat.writeError("Invalid value read for the sw product limit: " + ex);
    }
    beginDate = pBeginDate;
    endDate = pEndDate;
    type = pType;
    signature = pSignature;
    installNo = pInstallNo;
    systemNo = pSystemNo;
    lat = pLat;
    reason = null;
  }

  /**
   * Construct a LicenseKey from its key string (= 4 first fields) and value string (= remaining
   * fields) and a LogAndTrace object to use for logging.
   */
  public LicenseKey(String key, String value, LogAndTrace pLat) {
    // On any early return below, lat and all fields not yet set stay null. A later call on such an
    // object dereferences them.
    Vector vKey = Utils.parseLiKeyString(key, pLat);
    if (vKey.size() < 4) {
      pLat.writeError(
          "The key \""
              + key
              + "\" has incorrect format. There are "
              + vKey.size()
              + " fields in it (4 reqired).");
      return;
    }

    if (!((String) vKey.elementAt(0)).equals("LK")) {
      pLat.writeError(
          "The key \"" + key + "\" has incorrect format. It doesn't start with \"LK\"!");
      return;
    }

    systemId = (String) vKey.elementAt(1);
    hwKey = (String) vKey.elementAt(2);
    swProduct = (String) vKey.elementAt(3);

    Vector vValue = Utils.parseLiKeyString(value, pLat);
    if (vValue.size() < 7) {
      pLat.writeError(
          "The value \""
              + value
              + "\" has incorrect format. There are "
              + vValue.size()
              + " fields init (7 required), Key = \""
              + key
              + "\".");
      return;
    }

    // swPLimit is kept exactly as read, not padded, because checkSignature signs this exact text.
    swPLimit = (String) vValue.elementAt(0);
    try {
      // If parsing fails, _swPLimit stays 0, which the checks treat as a key without a limit.
      _swPLimit = new Integer(swPLimit).intValue();
    } catch (NumberFormatException ex) {
      pLat.writeError(
          "The license key for system \""
              + systemId
              + "\", hardware key \""
              + hwKey
              + "\",  product \""
              + swProduct
              + "\" contains an incorrect swPLimit field (not a valid integer).");
    }
    type = (String) vValue.elementAt(1);
    signature = (String) vValue.elementAt(2);
    installNo = (String) vValue.elementAt(3);
    beginDate = (String) vValue.elementAt(4);
    endDate = (String) vValue.elementAt(5);
    systemNo = (String) vValue.elementAt(6);
    lat = pLat;
    reason = null;
  }

  /**
   * Check the expiration date of the license.
   *
   * @return boolean Whether license has expired or not.
   */
  private boolean expired() {
    String today = LicenseChecker.dateformatter.format(new Date());
    // Comparing YYYYMMDD strings gives chronological order, as long as dateformatter yields the
    // same 8-digit form. The end date is inclusive, so the key expires only on the day after
    // endDate.
    return endDate.compareTo(today) < 0;
  }

  /**
   * Check the date of the current license key.
   *
   * @return boolean is beginDate <= now <= endDate? A beginDate of "00000000" has no lower limit.
   */
  private boolean validDate() {
    String today = LicenseChecker.dateformatter.format(new Date());
    // Both bounds are inclusive.
    return ((beginDate.compareTo(today) <= 0) || (beginDate.compareTo("00000000") == 0))
        && (endDate.compareTo(today) >= 0);
  }

  /**
   * Verify if the signature of the license is valid. Permanent keys are verified by signature,
   * temporary keys by fingerprint.
   *
   * @return boolean Whether license has been signed or not
   */
  boolean checkSignature() {
    String toBeSigned;
    // A permanent key whose begin date is "00000000" is signed without the begin date, and every
    // other key includes it. Field order and the 20-wide product must match the signed text
    // exactly, or every existing key fails verification.
    if (isPermanent() && beginDate.equals("00000000")) {
      toBeSigned =
          systemId
              + hwKey
              + Utils.fillup(swProduct, 20)
              + swPLimit
              + endDate
              + installNo;
    } else {
      toBeSigned =
          systemId + hwKey + Utils.fillup(swProduct, 20) + swPLimit + beginDate + endDate + installNo;
    }
    if (isPermanent()) {
      lat.writeTrace("Verifying signature of \"" + toBeSigned + "\"");
      boolean verify_ok;
      try {
        // Any Throwable from the verifier counts as an unverified key instead of propagating to
        // the caller.
        verify_ok = P7Verifier.verify(signature.getBytes(), toBeSigned, lat);
      } catch (Throwable ex) {
        lat.writeError("Error during signature verification:");
        Utils.logException(ex, lat, false);
        return false;
      }
      if (!verify_ok) {
        lat.writeTrace(
            "Permanent license key is not properly signed for system \""
                + systemId
                + "\", hardware key \""
                + hwKey
                + "\", product \""
                + swProduct
                + "\".");
      }
      return verify_ok;
    } else {
      lat.writeTrace("Verifying fingerprint of \"" + toBeSigned + "\"");
      // If the fingerprint cannot be computed it is null, and the comparison fails. A null
      // signature throws here.
      if (!signature.equals(calculateFingerPrint(toBeSigned, lat))) {
        lat.writeTrace(
            "Temporary license key is not properly signed for system \""
                + systemId
                + "\", hardware key \""
                + hwKey
                + "\", product \""
                + swProduct
                + "\".");
        return false;
      }
      return true;
    }
  }

  /**
   * Precheck the license for its own validity (= no expiration date check, it might be expired when
   * we come to validation) and compare its system ID and hardware key with the given ones. On
   * failure, it stores the reason string for retrieval by getCheckReason() and sends a message to
   * trace.
   *
   * @param systemId The ID of the current system or null if the current one is unknown
   * @param hwKey The hardware key of the current system or null if the current one is unknown
   * @return boolean Whether the license sounds a valid one (needs validation, expiration check)
   */
  public boolean preCheckWithoutExpiration(String systemId, String hwKey) {
    // The fixed widths checked here (3, 11, at most 20, 10, 18) are what the concatenated signed
    // text in checkSignature relies on. A key from a failed string parse has null fields and
    // throws here.
    if (this.systemId.length() != 3) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the system Id is not 3 characters long.");
      reason = "System Id not 3 chars long";
      return false;
    }
    if (this.hwKey.length() != 11) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the hardware key is not 11 characters long.");
      reason = "Hardware key not 11 chars long";
      return false;
    }
    if (swProduct.length() > 20) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the SW product is longer than 20 characters.");
      reason = "SW product longer than 20 chars";
      return false;
    }
    if (installNo.length() != 10) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the installation number is not 10 characters long.");
      reason = "Installation number not 10 chars long";
      return false;
    }
    if (systemNo.length() != 18) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the system number is not 18 characters long.");
      reason = "Sytem number not 18 chars long";
      return false;
    }
    // The limit is re-parsed so that a key whose constructor logged a bad limit is rejected here
    // with a reason.
    try {
      _swPLimit = new Integer(swPLimit).intValue();
    } catch (NumberFormatException ex) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" contains an incorrect swPLimit field (not a valid integer).");
      reason = "SW product limit not numeric";
      return false;
    }
    try {
      LicenseChecker.dateformatter.parse(beginDate);
    } catch (ParseException ex) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" contains an incorrect beginDate field.");
      reason = "Bad format of validity date";
      return false;
    }
    try {
      LicenseChecker.dateformatter.parse(endDate);
    } catch (ParseException ex) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" contains an incorrect endDate field.");
      reason = "Bad format of validity date";
      return false;
    }

    // A null parameter means the current system is unknown, and this always fails, even for a key
    // that is otherwise valid. The parameters shadow the fields, so this.* refers to the key's own
    // values.
    if (systemId == null) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the system Id of the current system is unknown.");
      reason = "System Id unknown";
      return false;
    }
    if (!(this.systemId.equals(systemId))) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the system ID doesn't match \""
              + systemId
              + "\".");
      reason = "Wrong system ID";
      return false;
    }
    if (hwKey == null) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the hardware key of the current system is unknown.");
      reason = "Hardware key unknown";
      return false;
    }
    if (!(this.hwKey.equals(hwKey))) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: the hardware key doesn't match \""
              + hwKey
              + "\".");
      reason = "Wrong hardware key";
      return false;
    }
    // The signature is verified last, only after all format and match checks pass.
    if (!checkSignature()) {
      reason = "Signature not verified";
      return false;
    } else {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" passed the preCheckWithoutExpiration.");
      // reason is cleared on success, so getCheckReason() returns "" after a passing check.
      reason = null;
      return true;
    }
  }

  /**
   * Precheck the license for its own validity including the expiration date check, and compare its
   * system ID and hardware key with the given ones. On failure, it stores the reason string for
   * retrieval by getCheckReason() and sends a message to trace.
   *
   * @param systemId The ID of the current system or null if the current one is unknown
   * @param hwKey The hardware key of the current system or null if the current one is unknown
   * @return boolean Whether the license sounds a valid one
   */
  public boolean preCheck(String systemId, String hwKey) {
    if (!preCheckWithoutExpiration(systemId, hwKey)) return false;
    // The expiration check runs only after the precheck passed, so "Expired" never hides a format
    // or signature reason.
    if (expired()) {
      lat.writeTrace(
          "The license key for system \""
              + this.systemId
              + "\", hardware key \""
              + this.hwKey
              + "\",  product \""
              + swProduct
              + "\" is invalid: it has expired.");
      reason = "Expired";
      return false;
    }
    lat.writeTrace(
        "The license key for system \""
            + this.systemId
            + "\", hardware key \""
            + this.hwKey
            + "\",  product \""
            + swProduct
            + "\" passed the preCheck (with expiration check).");
    reason = null;
    return true;
  }

  /**
   * Check the time limits of the license key. On failure, a reason is stored unless one is already
   * set.
   *
   * @return boolean Whether the License Key has passed the check (otherwise, failed). In the case
   *     of a failure, tracing information is already written.
   */
  public boolean check() {
    if (!validDate()) {
      lat.writeTrace("License key for " + swProduct + " not yet valid or not valid any more.");
      // An existing reason, for example from a precheck, is kept. A date that is not valid and not
      // expired means the begin date lies ahead.
      if (reason == null) {
        if (expired()) reason = "Expired";
        else reason = "Not valid yet";
      }
      return false;
    }
    lat.writeTrace("License key for " + swProduct + " passed check (without product).");
    return true;
  }

  /**
   * Check the license key for the given product. This method examines the time limits but expects
   * the swPLimit to be zero or unlimited.
   *
   * @param swProduct The name of the product for which the license is checked
   * @return boolean Whether the License Key has passed the check (otherwise, failed). In the case
   *     of a failure, tracing information is already written.
   */
  public boolean check(String swProduct) {
    if (!(this.swProduct.equals(swProduct))) {
      lat.writeTrace(
          "This is a license key for product "
              + this.swProduct
              + ". Check on product "
              + swProduct
              + " not passed.");
      return false;
    }
    // This overload accepts only keys without a limit (0) or with an unlimited one
    // (Integer.MAX_VALUE). Any other limit must be checked with the int overload. This overload
    // never sets reason.
    if ((_swPLimit != 0) && (_swPLimit != Integer.MAX_VALUE)) {
      lat.writeError(
          "Illegal license key check without swPLimit parameter for product " + swProduct + ".");
      return false;
    }
    if (!validDate()) {
      lat.writeTrace("License key for " + swProduct + " not yet valid or not valid any more.");
      return false;
    }
    lat.writeTrace("License key for " + swProduct + " passed check (without swPLimit).");
    return true;
  }

  /**
   * Check the license key for the given product. This method examines the time limits and checks
   * the swPLimit against the input parameter e.g. if the maximum number of users is exceeded.
   *
   * @param swProductParam The name of the product for which the license is checked
   * @param swPLimitParam The utilized maximum (for example the actual number of users)
   * @return boolean Whether the License Key has passed the check (otherwise, failed). In the case
   *     of a failure, tracing information is already written.
   */
  public boolean check(String swProductParam, int swPLimitParam) {
    if (!(this.swProduct.equals(swProductParam))) {
      lat.writeTrace(
          "This is a license key for product "
              + this.swProduct
              + ". Check on product "
              + swProductParam
              + " not passed.");
      return false;
    }
    // A key without a limit (0) must go through check(String) instead.
    if (_swPLimit == 0) {
      lat.writeError(
          "Illegal license check with swPLimit "
              + swPLimitParam
              + " for product "
              + swProductParam
              + ".");
      return false;
    }
    // The limit is inclusive. With a limit of 50, a check with 50 passes and one with 51 fails.
    if (_swPLimit < swPLimitParam) {
      lat.writeError(
          "This is a license key for product "
              + this.swProduct
              + " with swPLimit "
              + _swPLimit
              + ". Limit exceeded on check with "
              + swPLimitParam
              + ".");
      return false;
    }
    if (!validDate()) {
      lat.writeTrace("License key for " + swProduct + " not yet valid or not valid any more.");
      return false;
    }
    lat.writeTrace(
        "License key for " + swProduct + " passed check (with swPLimit " + swPLimitParam + ").");
    return true;
  }

  /**
   * Return the reason of the failed check. If the last check of this LicenseKey passed (or it was
   * the first one), returns an empty string.
   *
   * @return String The reason string.
   */
  public String getCheckReason() {
    if (reason == null) return "";
    return reason;
  }

  /**
   * Returns the key fields of this license key as a string to be stored physically later.
   *
   * @param type The type of string to be returned. Possible values are "LK" or "LC".
   * @return String The key string, or null if the type is invalid.
   */
  public String createKey(String type) {
    // An invalid type is rejected before anything is built, and null is returned.
    if (!"LK".equals(type) && !"LC".equals(type)) {
      lat.writeError(
          "Internal error during creation of a key by LicenseKey: parameter type is \""
              + type
              + "\", must be either \"LK\" or \"LC\".");
      return null;
    }
    Vector vKey = new Vector();
    // Field order matches what the string constructor reads: type marker, system ID, hardware key,
    // product. The constructor accepts only "LK" as the first field.
    vKey.addElement(type);

    vKey.addElement(systemId);
    vKey.addElement(hwKey);
    vKey.addElement(swProduct);
    return Utils.createLiKeyString(vKey, lat);
  }

  /**
   * Returns the value fields of this license key as a string to be stored physically later.
   *
   * @param type The type of string to be returned. Possible values are "LK" or "LC".
   * @return String The value string, or null if the type is invalid.
   */
  public String createValue(String type) {
    Vector vValue = new Vector();
    if ("LK".equals(type)) {
      // Field order must match indices 0 to 6 read by the string constructor.
      vValue.addElement(swPLimit);
      vValue.addElement(this.type);
      vValue.addElement(signature);
      vValue.addElement(installNo);
      vValue.addElement(beginDate);
      vValue.addElement(endDate);
      vValue.addElement(systemNo);
    } else if ("LC".equals(type)) {
      vValue.addElement(lastSuccessfulCheck);
      // Unlike checkSignature, the product is not passed through Utils.fillup here, so the text is
      // not fixed-width.
      String toBeSigned = systemId + hwKey + swProduct + lastSuccessfulCheck;
      vValue.addElement(calculateFingerPrint(toBeSigned, lat));
    } else {
      lat.writeError(
          "Internal error during creation of a value by LicenseKey: parameter type is \""
              + type
              + "\", must be either \"LK\" or \"LC\".");
      return null;
    }
    return Utils.createLiKeyString(vValue, lat);
  }

  /**
   * Sets the date string of the last successful check and returns the previous one. The caller
   * must take care of the correct (YYYYMMDD) format of the parameter. It does not check if it is
   * after the current date returned by the getLastSuccessfulCheck() method.
   */
  public String setLastSuccessfulCheck(String date) {
    String _lastSuccessfulCheck = lastSuccessfulCheck;
    lastSuccessfulCheck = date;
    return _lastSuccessfulCheck;
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(systemId);
    result.append("|");
    result.append(hwKey);
    result.append("|");
    result.append(Utils.fillup(swProduct, 20));
    result.append(":");
    // A limit of 0 is shown as ten blanks to keep the column width. Other limits are zero-padded
    // to 10, so 25 gives "0000000025". Integer.MAX_VALUE already has 10 digits.
    if (_swPLimit == 0) result.append("          ");
    else {
      String numString = new Integer(_swPLimit).toString();
      int requiredZeroes = 10 - numString.length();
      result.append("0000000000".substring(0, requiredZeroes));
      result.append(numString);
    }
    result.append("|");
    result.append(endDate);
    result.append("|");
    result.append(type);
    result.append("|");
    result.append(installNo);
    result.append("|");
    result.append(systemNo);
    result.append("|");
    // Ten blanks keep the column width when no check date is set.
    if (lastSuccessfulCheck == null) result.append("          ");
    else result.append(lastSuccessfulCheck);
    return result.toString();
  }

  public boolean isPermanent() {
    return "P".equals(type);
  }

  public String getSystemId() {
    return systemId;
  }

  public String getHwKey() {
    return hwKey;
  }

  public String getSwProduct() {
    return swProduct;
  }

  public String getSwProductLimit() {
    // Integer.MAX_VALUE marks an unlimited key. Otherwise the text is returned as stored, padded
    // or not depending on the constructor used.
    if (_swPLimit == 0) {
      return "None";
    } else if (_swPLimit == Integer.MAX_VALUE) {
      return "Unlimited";
    } else {
      return swPLimit;
    }
  }

  public String getType() {
    if (type.equals("T")) {
      return "Temporary";
    } else if (type.equals("P")) {
      return "Permanent";
    } else {
      return type;
    }
  }

  public String getInstNo() {
    return installNo;
  }

  public String getBeginDate() {

    // "00000000" means the key has no lower date limit, and this is reported as null.
    if (beginDate.equals("00000000")) {
      return null;
    } else {
      return convertDate(beginDate);
    }
  }

  public String getEndDate() {
    return convertDate(endDate);
  }

  public Date getEndDateDate() {
    Date date;
    try {
      date = LicenseChecker.dateformatter.parse(endDate);
    } catch (ParseException ex) {
      // An end date that cannot be parsed gives null rather than an exception.
      return null;
    }
    return date;
  }

  public String getSysNo() {
    return systemNo;
  }

  public String getLastSuccessfulCheck() {
    // The date must have been set first, because convertDate dereferences its argument.
    return convertDate(lastSuccessfulCheck);
  }
}
