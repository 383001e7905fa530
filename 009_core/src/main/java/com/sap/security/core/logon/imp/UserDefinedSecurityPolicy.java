/*
 * Keeps a logon security policy's settings as attributes of a user-management principal, which is
 * found by its unique ID. Reads go through getFirstElementFromArray, which uses the cached mutable
 * delegate if there is one and otherwise fetches a read-only principal loaded with
 * SP_DEFAULT_ATTRIBUTES. Writes go to a mutable principal that is fetched on first use and then
 * kept, so later reads in the same instance see values that have not yet been saved. The typed
 * getters fall back to their defaults, and the setters trace failures instead of throwing. Only
 * save, commit and rollback pass changes on to the principal.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Date;

public class UserDefinedSecurityPolicy extends AbstractSecurityPolicy
  implements ISecurityPolicy
{
  public static final String VERSIONSTRING = "$Id: //engine/j2ee.ume/ApplDev_stream/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/logon/imp/SecurityPolicy.java#3 $ from $DateTime: 2008/10/14 18:40:05 $ ($Change: 221632 $)";
  private static final IUMTrace mTrace = InternalUMFactory.getTrace("$Id: //engine/j2ee.ume/ApplDev_stream/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/logon/imp/SecurityPolicy.java#3 $ from $DateTime: 2008/10/14 18:40:05 $ ($Change: 221632 $)");
  /**
   * These are the attributes requested whenever a read-only principal is fetched; the static block
   * at the end of the class fills in one value per policy key, and uniquename is included.
   */
  public static AttributeList SP_DEFAULT_ATTRIBUTES = new AttributeList(false);
  /**
   * Holds the same attribute name that save writes as a literal, with TRUE as its value.
   */
  protected static final String IS_SECURITYPOLICY = "ume.logon_security_policy_asserted";
  protected static final String TRUE = "true";
  /**
   * Null until the first write when the read-only constructor was used; once it is set, reads are
   * also served from it.
   */
  private IPrincipalMaint mDelegate;
  private String mUniqueID;

  /**
   * Only the ID is kept, so while no write has happened, each read fetches the principal again
   * through the factory.
   */
  public UserDefinedSecurityPolicy(IPrincipal readonlyPrincipal)
  {
    this.mUniqueID = readonlyPrincipal.getUniqueID();
  }

  /**
   * The given principal serves both reads and writes; its unique ID is kept for getUniqueID.
   */
  public UserDefinedSecurityPolicy(IPrincipalMaint mutablePrincipal)
  {
    this.mDelegate = mutablePrincipal;
    this.mUniqueID = mutablePrincipal.getUniqueID();
  }

  public String getUniqueID()
  {
    return this.mUniqueID;
  }

  public String getUniqueName()
  {
    return getFirstElementFromArray("uniquename");
  }

  /**
   * Returns false when the mutable principal cannot be obtained or setAttribute throws; the error
   * is traced rather than passed on.
   */
  public boolean setUniqueName(String uniqueName)
  {

    String methodName = "setUniqueName ";
    try
    {
      getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", "uniquename", new String[] { uniqueName });

      return true;
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("setUniqueName ", umex.getLocalizedMessage(), umex); 
    }
    return false;
  }

  public void commit()
    throws UMException
  {
    getMutablePrincipal().commit();
  }

  public void rollback()
  {
    try
    {
      getMutablePrincipal().rollback();
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("rollback", umex.getLocalizedMessage(), umex); 
    }
  }

  public void save()
    throws UMException
  {
    // mark the principal as carrying a security policy before saving
    getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", "ume.logon_security_policy_asserted", new String[] { "true" });

    // The flag is set before saving so that it is written in the same save as the other pending
    // changes.
    getMutablePrincipal().save();
  }

  private IPrincipalMaint getMutablePrincipal()
    throws UMException
  {
    if (this.mDelegate == null)
    {
      // The first call fetches the mutable principal and caches it; after that,
      // getReadonlyPrincipal returns this same object.
      this.mDelegate = UMFactory.getPrincipalFactory().getMutablePrincipal(this.mUniqueID);
    }

    return this.mDelegate;
  }

  private IPrincipal getReadonlyPrincipal() throws UMException
  {
    if (this.mDelegate != null)
    {
      return this.mDelegate;
    }

    // The cast needs the factory to be a PrincipalFactory, or a ClassCastException is thrown; it
    // is not caught as a UMException.
    return ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(this.mUniqueID, SP_DEFAULT_ATTRIBUTES);
  }

  /**
   * A missing or empty attribute returns defaultValue, for example "12" becomes 12 and "abc"
   * traces the NumberFormatException and returns defaultValue.
   */
  protected int getIntegerValue(String spProperty, int defaultValue)
  {
    String methodName = "getIntegerValue";

    String requiredValue = getFirstElementFromArray(spProperty);

    if (null == requiredValue) return defaultValue;
    try
    {
      return Integer.parseInt(requiredValue);
    }
    catch (NumberFormatException nfe)
    {
      // Unlike the other methods, this error trace is not guarded by beError.
      mTrace.errorT("getIntegerValue", nfe.getLocalizedMessage());
    }return defaultValue;
  }

  protected String getStringValue(String spProperty, String defaultValue)
  {
    String requiredValue = getFirstElementFromArray(spProperty);

    if (null == requiredValue) return defaultValue;

    return requiredValue;
  }

  /**
   * Only a missing or empty value uses defaultValue; any other text goes through Boolean.valueOf.
   */
  protected boolean getBooleanValue(String spProperty, boolean defaultValue)
  {
    String methodName = "getBooleanValue";

    String requiredValue = getFirstElementFromArray(spProperty);

    if (null == requiredValue) {
      if (mTrace.beDebug()) mTrace.debugT("getBooleanValue", new StringBuffer().append("take default value for ").append(spProperty).toString()); 
      return defaultValue;
    }
    if (mTrace.beDebug()) mTrace.debugT("getBooleanValue", new StringBuffer().append("take principal.getAttribute()]0] value for ").append(spProperty).toString());
    // Boolean.valueOf ignores case, so "TRUE" gives true while "yes" or "1" gives false rather
    // than the default.
    return Boolean.valueOf(requiredValue).booleanValue();
  }

  protected void setIntegerValue(String spProperty, int value)
  {
    String methodName = "setIntegerValue";
    try
    {
      getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", spProperty, new String[] { String.valueOf(value) });
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("setIntegerValue", umex.getLocalizedMessage(), umex); 
    }
  }

  protected void setStringValue(String spProperty, String value)
  {
    String methodName = "setStringValue";
    try
    {
      getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", spProperty, new String[] { value });
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("setStringValue", umex.getLocalizedMessage(), umex); 
    }
  }

  protected void setBooleanValue(String spProperty, boolean value)
  {
    String methodName = "setBooleanValue";
    try
    {
      getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", spProperty, new String[] { String.valueOf(value) });
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("setBooleanValue", umex.getLocalizedMessage(), umex); 
    }
  }

  /**
   * The default is a string and is parsed with the same shared format df as stored values, so both
   * must match that format.
   */
  protected Date getDateValue(String spProperty, String defaultValue)
  {
    String methodName = "getDateValue";

    String requiredValue = getFirstElementFromArray(spProperty);

    if (null == requiredValue) requiredValue = defaultValue;
    try
    {
      // When the attribute is missing and defaultValue is null or does not parse, the exception is
      // caught and dateForConfig from the superclass is returned.
      return AbstractSecurityPolicy.df.parse(requiredValue);
    }
    catch (Exception ex)
    {
      if (mTrace.beError()) mTrace.errorT("getDateValue", ex.getLocalizedMessage()); 
    }
    return dateForConfig;
  }

  protected void setDateValue(String spProperty, Date value)
  {
    String methodName = "setDateValue";
    try
    {
      // The date is formatted with the same df that getDateValue parses with, so a stored value
      // can be read back.
      getMutablePrincipal().setAttribute("com.sap.security.core.usermanagement", spProperty, new String[] { AbstractSecurityPolicy.df.format(value) });
    }
    catch (UMException umex)
    {
      if (mTrace.beError()) mTrace.errorT("setDateValue", umex.getLocalizedMessage(), umex); 
    }
  }

  // returns the first non-empty value of the attribute, or null if there is none
  private String getFirstElementFromArray(String spProperty)
  {
    try
    {
      IPrincipal principal = getReadonlyPrincipal();

      String[] values = principal.getAttribute("com.sap.security.core.usermanagement", spProperty);
      // Only values[0] is examined, so an empty first element gives null even when later elements
      // are filled.
      if ((values == null) || (values.length == 0)) return null;

      String requiredValue = values[0];
      if ((requiredValue == null) || (requiredValue.length() == 0)) return null;
      return requiredValue;
    }
    catch (UMException umex) {
      // A failure is traced only at debug level and then reported as null, so the calling getter
      // quietly uses its default.
      if (mTrace.beDebug()) mTrace.debugT("getFirstElementFromArray", umex); 
    }
    return null;
  }

  /**
   * Runs once when the class is loaded, before any instance can read, and asks for a single value
   * per attribute, which matches the getters reading only the first element.
   */
  static
  {
    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.useridminlength", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.useridmaxlength", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.userid_digits", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.userid_special_char_required", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.userid_lowercase", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_min_length", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_max_length", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_mix_case_required", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_alpha_numeric_required", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_special_char_required", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_history", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_impermissible", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.userid_in_password_allowed", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.oldpass_in_newpass_allowed", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_change_allowed", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.lock_after_invalid_attempts", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.auto_unlock_time", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.password_expire_days", 1);

    SP_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "ume.logon.security_policy.enforce_policy_at_logon", 1);
  }
}
