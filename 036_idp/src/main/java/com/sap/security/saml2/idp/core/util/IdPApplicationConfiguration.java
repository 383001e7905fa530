/*
 * Holds one process-wide flag, useAllTypeOfUserAttributes, read from the application properties
 * service found in JNDI under ApplicationConfiguration. The single instance looks the service up,
 * reads the properties once, and then registers a listener that rereads them on each change;
 * unregisterChangeListener removes that listener. If the lookup fails or returns null, the flag
 * stays false and no listener is registered. Values pass through readProperty, which trims them
 * and rejects non-strings and blanks, and then through readBooleanProperty, which accepts only
 * true or false in any case; anything else leaves the current value untouched.
 */
package com.sap.security.saml2.idp.core.util;

import com.sap.engine.services.configuration.appconfiguration.ApplicationPropertiesAccess;
import com.sap.engine.services.configuration.appconfiguration.ApplicationPropertiesChangeListener;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class represents the SAML2 IdP application configuration.
 */
public final class IdPApplicationConfiguration
{
  private static final String                 APP_PROPERTY_USE_ALL_TYPE_OF_USER_ATTRIBUTES        = "useAllTypeOfUserAttributes";                              //$NON-NLS-1$
  
  private static final String                 TRUE                            = "true";                                            //$NON-NLS-1$
  private static final String                 FALSE                           = "false";                                           //$NON-NLS-1$

  /**
   * Must stay declared before INSTANCE: static initializers run in text order, and the constructor
   * logs through LOCATION, so moving INSTANCE above this line would leave LOCATION null during
   * construction.
   */
  private static final Location LOCATION = Location.getLocation(IdPApplicationConfiguration.class);

  /**
   * Starts false and keeps its last accepted value; a later change that removes the key or sets it
   * to invalid text does not reset it.
   */
  private boolean useAllTypeOfUserAttributes      = false;

  private ApplicationPropertiesAccess appPropertiesService;
  private ApplicationPropertiesChangeListener changeListener;

  /**
   * Created eagerly during class initialization, so the JNDI lookup and first read happen the
   * first time the class is used.
   */
  private static final IdPApplicationConfiguration INSTANCE = new IdPApplicationConfiguration();

  private IdPApplicationConfiguration()
  {
    try
    {
      InitialContext ctx = new InitialContext();
      this.appPropertiesService = (ApplicationPropertiesAccess) ctx.lookup("ApplicationConfiguration");
      // A null lookup result is handled like a failed lookup, because every later step checks
      // appPropertiesService and does nothing when it is null.
      if ((this.appPropertiesService == null) && (LOCATION.beWarning()))
      {
        LOCATION.warningT("ApplicationConfiguration not found in JNDI. Default SAML2 IdP configuration will be used");
      }
    }
    catch (NamingException e)
    {
      if (LOCATION.beWarning())
      {
        LOCATION.traceThrowableT(Severity.WARNING, "Could not lookup ApplicationConfiguration. Default SAML2 IdP configuration will be used", e);
      }
    }
    // Initial read, so the flag reflects the current settings without waiting for a change event.
    readApplicationProperties();

    registerChangeListener();
  }

  public static final IdPApplicationConfiguration getInstance()
  {
    return INSTANCE;
  }

  private void registerChangeListener()
  {
    if (appPropertiesService != null)
    {
      // Each change rereads the whole property set and runs the same checks as the initial read.
      this.changeListener = new ApplicationPropertiesChangeListener()
      {        
        @Override
        public void propertiesChanged()
        {
          readApplicationProperties();          
        }
      };
      appPropertiesService.addApplicationPropertiesChangedListener(changeListener);
    }
  }

  public void unregisterChangeListener()
  {
    // Acts only when the service was found; in that case registerChangeListener set
    // changeListener, so this removes the listener that was added.
    if (appPropertiesService != null)
    {
      appPropertiesService.removeApplicationPropertiesChangedListener(changeListener);
    }
  }
  
  public boolean isToUseAllTypeOfUserAttributes()
  {
    return this.useAllTypeOfUserAttributes;
  }

  private void readApplicationProperties()
  {    
    if (this.appPropertiesService != null)
    {
      final Properties applicationProperties = this.appPropertiesService.getApplicationProperties();
      
      // A null or empty property set is logged at debug level and leaves the flag as it is.
      if (applicationProperties != null && !applicationProperties.isEmpty())
      {
         final Boolean useAllTypeOfUserAttributes = readBooleanProperty(APP_PROPERTY_USE_ALL_TYPE_OF_USER_ATTRIBUTES, applicationProperties);         
         // Null means the key was missing, blank, not a string, or not true or false, so the
         // current value is kept; for example, a change setting the key to "yes" logs a warning
         // and keeps the previous flag.
         if (useAllTypeOfUserAttributes != null)
         {
           this.useAllTypeOfUserAttributes = useAllTypeOfUserAttributes;
         }
      }
      else
      {
        LOCATION.debugT("No application properties configured.");
      }
    }      
  }

  /**
   * Returns TRUE or FALSE for a matching value and null otherwise; invalid text is reported only
   * when warning level is enabled.
   */
  private final Boolean readBooleanProperty(final String propertyName, final Properties appProps) 
  {
    final String value = readProperty(propertyName, appProps);
    
    if (value != null)
    {
      // Example: " True " is trimmed by readProperty to "True", which matches here ignoring case
      // and yields Boolean.TRUE.
      if (TRUE.equalsIgnoreCase(value))
      {
        if (LOCATION.beDebug())
        {
          LOCATION.debugT("Configuration property [{0}] overrided by application setting [{1}]. New value: [{2}]", new Object[]
                                                                                                                 {
                                                                                                                   propertyName,
                                                                                                                   propertyName,
                                                                                                                   value
                                                                                                                 });
        }
        return Boolean.TRUE;
      }
      else if (FALSE.equalsIgnoreCase(value))
      {
        if (LOCATION.beDebug())
        {
          LOCATION.debugT("Configuration property [{0}] overrided by application setting [{1}]. New value: [{2}]", new Object[]
                                                                                                                 {
                                                                                                                   propertyName,
                                                                                                                   propertyName,
                                                                                                                   value
                                                                                                                 });
        }
        return Boolean.FALSE;
      }
      else if (LOCATION.beWarning())
      {
        LOCATION.warningT("Incorrect value: [{0}] for application property: [{1}]. Only \"true\" or \"false\" is accepted.", new Object[]
                                                                                                                            {
                                                                                                                              value, propertyName
                                                                                                                            });
      }
    }
    
    return null;
  }

  private final String readProperty(final String propertyName, final Properties props)
  {
    String result = null;
    
    // Uses get rather than getProperty, so defaults are not consulted, and a non-String value
    // stored through put is treated as absent.
    final Object value = props.get(propertyName);
    
    if (value instanceof String)
    {
      final String str = ((String) value).trim();
      
      // A value made only of whitespace trims to empty and counts as absent.
      if (str.length() > 0)
      {
        result = str;
      }
    }
    
    return result;
  }
}
