package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.security.SAML2CfgSecurityManager;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

/**
 * Base for configuration objects that collect property changes in a setter and persist them in one
 * write or delete. The state field moves from an initial state (create or modify) to a final one,
 * and once final no further write is allowed.
 */
abstract class SAML2ModifiableCfgObjectBase extends SAML2CfgObject 
{
  private static final byte STATE_INITIAL_CREATE = 2;
  private static final byte STATE_INITIAL_MODIFY = 4;
  private static final byte STATE_FINAL_WRITTEN = 8;
  private static final byte STATE_FINAL_DELETED = 16;
  private byte state;
  private CfgPropertySetter propertySetter;
  private SAML2UpdateableCfgObjectBase originator;

  /**
   * Creates new objects that are not in database yet and stores property set to another form 
   */
  SAML2ModifiableCfgObjectBase(SAML2CfgObject parent, String propertySheetName)
  {
    setCfgPath(parent.getCfgPath());
    setCfgPropertySheet(propertySheetName);
    this.propertySetter = getPropertySetter();
    // Without an originator, writeCfgObject returns null and no cached instance is refreshed.
    state = STATE_INITIAL_CREATE;
  }

  /**
   * Creates initialization modifiable configuration objects for object that are already in database
   * by associating them with originator configuration object.
   * @param originator originator configuration instance 
   * @throws SAML2ConfigurationException thrown if originator is null
   */
  SAML2ModifiableCfgObjectBase(String cfgRootPath, String propertySheetName, SAML2UpdateableCfgObjectBase originator) throws SAML2ConfigurationException
  {
    // The originator is required so that a successful write or delete can refresh it.
    super(cfgRootPath, propertySheetName, true);
    if (originator == null)
    {
      throw new SAML2ConfigurationException("SAML2 originator could not be null");
    }
    this.originator = originator;
    this.propertySetter = getPropertySetter();
    state = STATE_INITIAL_MODIFY;
  }
  
  /**
   * Stores this object in database and updates the original configuration instance.
   * @return updated originator instance
   * @throws SAML2ConfigurationException in case of any error
   */
  public SAML2UpdateableCfgObjectBase writeCfgObject() throws SAML2ConfigurationException
  {
    // A modifiable object writes at most once; a second call fails instead of writing stale
    // changes again.
    if (state ==  STATE_FINAL_WRITTEN)
    {
      throw new SAML2ConfigurationException("This modifiable provider is already written");
    }
    if (state == STATE_FINAL_DELETED)
    {
      throw new SAML2ConfigurationException("This modifiable provider is already deleted");
    }
    // Permission is checked before any storage access, so a denied caller leaves the database
    // untouched.
    SAML2CfgSecurityManager.getInstance().checkWritePermission();

    if (state == STATE_INITIAL_CREATE)
    { 
      try
      {
        // New objects need their storage entry before properties can be written into it; existing
        // objects skip this step.
        createAndSetAnonymousSubCfg(); // creates entry in db but w/o properties
      }
      catch (CfgStorageException e)
      {
        throw new SAML2ConfigurationException("Could not create configuration object", e);
      }
    }
 
    try
    {
      super.write(propertySetter);
    }
    catch (CfgStorageException e)
    {
      throw new SAML2ConfigurationException("Could not write configuration object", e);
    }
    // The state is set only after a successful write, so after a storage failure the caller may
    // retry.
    state = STATE_FINAL_WRITTEN;
    return updateOriginator(); 
  }

  /**
   * Deletes this object in database and updates the original configuration instance.
   * @throws SAML2ConfigurationException in case of any error
   */
  public void deleteCfgObject() throws SAML2ConfigurationException
  {
    // Deleting after a write is allowed; only a second delete is rejected.
    if (state ==  STATE_FINAL_DELETED)
    {
      throw new SAML2ConfigurationException("This modifiable provider is already deleted");
    }

    SAML2CfgSecurityManager.getInstance().checkWritePermission();
    try
    {
      super.deleteCfgObject(this);
    }
    catch (CfgStorageException e)
    {
      throw new SAML2ConfigurationException("Could not delete configuration object", e);
    }
    // The originator is refreshed before the state changes, so it already reflects the deletion.
    updateOriginator();
    state = STATE_FINAL_DELETED;
  }

  protected SAML2UpdateableCfgObjectBase updateOriginator()
  {
    if (originator != null)
    {
      originator.update();
    }
    return originator;
  }

  protected void setProperty(String key, String value)
  {
    propertySetter.setProperty(key, value);
  }

  protected void setProperty(String key, String[] values)
  {
    propertySetter.setProperty(key, values);
  }

  /**
   * A null Boolean is stored as a null String, which lets callers clear the property instead of
   * writing "null".
   */
  protected void setProperty(String key, Boolean value)
  {
    if (value != null)
    {
      propertySetter.setProperty(key, value.toString());
    }
    else 
    {
      propertySetter.setProperty(key, (String) null);
    } 
  }

  /**
   * Same null handling as the Boolean overload, so an unset Integer clears the stored value.
   */
  protected void setProperty(String key, Integer value)
  {
    if (value != null)
    {
      propertySetter.setProperty(key,  value.toString());
    }
    else 
    {
      propertySetter.setProperty(key, (String) null);
    } 
  }
}
