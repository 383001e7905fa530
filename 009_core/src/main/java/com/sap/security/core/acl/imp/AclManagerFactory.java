package com.sap.security.core.acl.imp;

import com.sap.security.api.IConfigurable;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.acl.IAclManager;
import com.sap.security.api.acl.IAclManagerFactory;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Implements the factory to create ACL manager instances
 * 
 */
public class AclManagerFactory implements IAclManagerFactory {

  /**
   * Loaded once in the constructor; every manager this factory creates is a new instance of this
   * class.
   */
  private Class         _aclManagerClass = null;
  /**
   * Caches one manager per application id, so repeated calls for the same id return the same
   * instance.
   */
  private IPersistenceMap    _aclManagers = null;
  private Category mCategory;
  private Location mLocation;
  /**
   * Read only when a manager is first created, so changing it later does not affect managers
   * already cached.
   */
  private boolean mTxSupport = false;  

  /**
   * Constructor - Creates a new AclManagerFactory.
   * 
   * Sets the tx support property to false.
   * 
   * @param aclManagerClass defines the ACL manager class, ie the class for
   *        which a factory is to be created.
   * @param category the SAP category to log to.
   * @param location the location for the ACL manager factory.
   * @throws UMException thrown in case the class defined in the parameter
   *         could not be found.
   */
  public AclManagerFactory(String aclManagerClass, Category category, Location location) throws UMException {
    this.mCategory = category;
    this.mLocation = location;
    
    try {
      // Failing here stops construction, so a factory never exists without a loadable manager
      // class.
      _aclManagerClass = Class.forName(aclManagerClass);
    } catch (ClassNotFoundException ex) {
      this.mCategory.fatal(location, "An internal error occurred. UME cannot be started.");
      String msg = MessageFormat.format("Could not find ACL manager class ''{0}''!", aclManagerClass);
      this.mLocation.traceThrowableT(Severity.ERROR, "<init>", msg, ex);
      throw new UMException(ex, msg);
    }
    // Created only after the class lookup succeeds.
    _aclManagers = new PersistenceMap();
  }

  /**
   * Returns the ACL manager for a specific application.
   *
   * @param applicationID the id defining the application for which the manager is required.
   * @return the ACL manager for the application.
   */
  public IAclManager getAclManager(String applicationID) {
    // A null id is passed straight to the map lookup, so its handling depends on PersistenceMap.
    IAclManager aclManager = (IAclManager)_aclManagers.get(applicationID);
    if (aclManager == null) {
      try {
        // The class must have a public no-argument constructor and implement both IAclManager and
        // IConfigurable, otherwise a cast fails here.
        aclManager = (IAclManager)_aclManagerClass.newInstance();
        ((IConfigurable)aclManager).initialize(UMFactory.getProperties().getProperties());
        // The class must declare a public init(String) method; it runs after initialize() so the
        // manager is configured before it is bound to the application id.
        Method m = _aclManagerClass.getMethod("init", new Class[] {String.class});
        m.invoke(aclManager, new Object[] { applicationID });
        Method m2;
        // setTxSupport(boolean) is looked up only when support is on, so classes without that
        // method still work while it is off.
        if (this.mTxSupport) {
          m2 = _aclManagerClass.getMethod("setTxSupport", new Class[] {boolean.class});
          m2.invoke(aclManager, new Object[] { Boolean.TRUE });
        }
        // Put only after every setup step succeeds, so a manager that failed partway is never
        // cached and the next call retries.
        _aclManagers.put(applicationID, aclManager);
      } catch (Exception ex) {
        this.mCategory.errorT(this.mLocation, "An internal error occurred in UME ACL processing.");
        String msg = MessageFormat.format("An error occurred while creating a new ACL manager for application ''{0}''.", applicationID);
        this.mLocation.traceThrowableT(Severity.ERROR, "getAclManager(String)", msg, ex);
        throw new UMRuntimeException(ex, msg);
      }
    }
    return aclManager;
  }

  /**
   * Returns the application ids of all currently registered acl managers.
   * 
   * @return the application ids
   */
  public String[] getAllAclManagers() {
      // The array is sized from the map first, so the loop below assumes the map does not change
      // while it is copied.
      int size = this._aclManagers.size();
      // An empty map yields a zero-length array, never null.
      String[] result = new String[size];
      
      if(size > 0) {
          Iterator it = this._aclManagers.keySet().iterator();
          int i=0;
          while (it.hasNext()) {
              result[i++] = (String) it.next();
          }    
      }
      return result;
    }

  /**
   * Turns transaction support on/ off.
   *
   * @param onOff true: transaction support on, false: transaction support off.
   */
  public void setTxSupport(boolean onOff) {
      // Affects only managers created after this call.
      this.mTxSupport = onOff;
  }

}
