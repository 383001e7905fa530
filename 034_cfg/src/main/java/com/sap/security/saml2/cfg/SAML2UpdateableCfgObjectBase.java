package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for {@link SAML2CfgObject}s which are used by a listener to refresh automatically their values.
 * <p>
 * Note:
 * Reading properties of a deleted {@link SAML2UpdateableCfgObjectBase} throws an {@link IllegalStateException}.
 */
abstract class SAML2UpdateableCfgObjectBase extends SAML2CfgObject
{
    
  /**
   * Cached values are stored as String, Integer or List under the property key. The same key read
   * through different typed methods would cause a ClassCastException.
   */
  private static final Logger logger = LoggerFactory.getLogger(SAML2UpdateableCfgObjectBase.class);
    
  private Map<String,Object> cache = new HashMap<String,Object>();
  /**
   * Once set, this flag is never reset, so a deleted object stays unusable for good.
   */
  private boolean isStateDeleted = false;
    
    
  /**
   * @param cfgPath   Path of configuration node for that object
   * @param cfgSheet  Configuration sheet for that object
   */
  SAML2UpdateableCfgObjectBase(String cfgPath, String cfgSheet)
  {
    super(cfgPath, cfgSheet, true);
  }
  

  /**
   * Should be called when the represented object is deleted.
   * After this the {@link SAML2CfgObject} is not usable any more.
   */
  synchronized void delete()
  {
    // The flag is set before the caches are cleared, so a later read throws instead of reloading
    // deleted data.
    this.isStateDeleted = true;
    this.cache.clear();
    this.cleanCachedObjects();
  }

  
  /**
   * Called from configuration storage which is aware of configuration changes.
   * Updates the state of this {@link SAML2UpdateableCfgObjectBase} respectively. 
   */
  synchronized void update()
  {
    // Clearing the cache forces the next read to go back to storage, which is how storage changes
    // become visible.
    this.cache.clear();
    this.cleanCachedObjects();
  }
  
  
  /**
   * Called when the object is modified in order to clear the cached objects.
   */
  protected abstract void cleanCachedObjects();
  

  /**
   * Reads the String value of a property with specified name from the underlying datasource
   * If the property is not set the value is set to null. The read value is kept in a local cache.
   * 
   * @param key - Name of the property which value is queried (must not be <code>null</code>)
   * @return     - Value of the property or <code>null</code> if the property is not set
   */
  protected String readProperty(String key)
  {
      return this.readProperty(key, null);
  }
  

  /**
   * Reads the String value of a property with specified name from the underlying datasource
   * If the property is not set the default value is assigned. The read value is kept in a local cache.
   * 
   * @param key          - Name of the property which value is queried (must not be <code>null</code>)
   * @param defaultValue - Default value which should be set if the property is not set.
   * @return             - Value of the property or the default value the if property is not set
   */
  protected synchronized String readProperty(String key, String defaultValue)
  {
    if(this.isStateDeleted)
    {
      throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. " +
                                      "Configuration path: " + this.getCfgPath());
    }
       
    String result;
    
    // containsKey is used rather than a null check, so a null value (property not set) is also
    // cached and is not read again.
    if(this.cache.containsKey(key))
    {
       result = (String) this.cache.get(key);
    }else
    {
      result = this.getPropertyValue(key, defaultValue).getValue();
      this.cache.put(key, result);
    }
    
    return result;
  }
  
  
  /**
   * Reads the int value of a property with specified name from the underlying datasource. If the property
   * is not set, the default value is assigned. This
   * method is a convenience one, throwing no checked {@link Exception} when the property could not be parsed as int.
   * In such case a message is logged on DEBUG level and the default value is returned.
   * 
   * @param key - Name of the property which value is queried (must not be <code>null</code>)
   * @param defaultValue - Default value which should be set if the property is not set.
   * @return     - Value of the property or the default value if the property is not set or cannot be parsed
   */
  protected synchronized int readIntProperty(String key, int defaultValue)
  {
    if(this.isStateDeleted)
    {
      throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. " +
                                      "Configuration path: " + this.getCfgPath());
    } 
    
    Integer result;
    
    // Both parse failures and missing values cache the default, so a bad value is logged only once
    // per cache cycle.
    if(this.cache.containsKey(key))
    {
       result = (Integer) this.cache.get(key);
    }else
    {
      String dbValue = this.getPropertyValue(key, null).getValue();
            
      if((dbValue != null) && (dbValue.length() >= 1))
      {
        //try to parse the value of the property
        try
        {
          // For example, "42" is parsed to 42, while "4x" or an overflowing value falls back to
          // the default.
          result = Integer.parseInt(dbValue);
        }catch(Exception e)
        {
          result = new Integer(defaultValue);
          if(logger.isDebugEnabled())
          {
            logger.debug("Could not parse configured property: {}. Use default value: {}",
                         key, defaultValue);  
          }
        }  
      }else
      {
        //there is no configured property. The default value is set.
        if(logger.isDebugEnabled())
        {
          logger.debug("There is not configured property: {}. Use default value: {}",
                       key, defaultValue);  
        }
        
        result = new Integer(defaultValue);
      }
      
      this.cache.put(key, result);
    }
    
    return result;  
  }
  
  
  /**
   * Reads the Integer value of a property with specified name from the underlying datasource. If the property
   * is not set, null is returned. This
   * method is a convenience one, throwing no checked {@link Exception} when the property could not be parsed as Integer.
   * In such case a message is logged on DEBUG level and null is returned.
   * 
   * @param key - Name of the property which value is queried (must not be <code>null</code>)
   * @return     - Value of the property or <code>null</code> if the property cannot be parsed to an Integer nor is set
   */
  protected Integer readIntegerProperty(String key)
  {
    // Not synchronized itself, but the read goes through the synchronized readProperty, which also
    // checks the deleted state. Parse failures return null and are not cached as Integer.
    Integer result = null;

    // This caches the raw String under the key, so the same key must not also be read through
    // readIntProperty.
    String dbValue = this.readProperty(key);

    if(!CfgUtils.isEmpty(dbValue))
    {
      //try to parse the value of the property
      try
      {
        result = Integer.parseInt(dbValue);
      }
      catch (NumberFormatException e)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Could not parse the value:{} of the configured property: {} as Integer",
                       dbValue, key);
        }
      }
    }

    return result;
  }


  /**
   * Reads values of multi value properties with specified name from the underlying datasource
   * The returned list is unmodifiable.
   * If the property is not set, an empty list is returned.
   * 
   * @param key - Name of the property which value is queried (must not be <code>null</code>)
   * 
   * @return - Value of multi value property or an empty list if the property is not set
   */
  protected synchronized List<String> readMultiValueProperty(String key)
  {
    if(this.isStateDeleted())
    {
      throw new IllegalStateException("Configuration for SAML2 object is deleted. " +
          "Configuration path: " + this.getCfgPath());
    } 

    List<String> result;

    if(this.getCache().containsKey(key))
    {
      result = (List) this.getCache().get(key);
    }
    else
    {
      String[] values = this.getPropertyValue(key, null).getValues();

      if((values == null) || (values.length < 1))
      {
        // Missing and empty values both give an empty unmodifiable list, never null.
        result = Collections.unmodifiableList(new ArrayList<String>(0));        
      }
      else
      {
        result = Collections.unmodifiableList(Arrays.asList(values));
      }
      
      this.getCache().put(key, result);
    }

    return result;
  } 


  protected boolean isStateDeleted()
  {
    return isStateDeleted;
  }


  /**
   * The live cache map is returned, so subclasses that write to it share it with these readers.
   */
  protected Map<String, Object> getCache()
  {
    return cache;
  }
  
}
