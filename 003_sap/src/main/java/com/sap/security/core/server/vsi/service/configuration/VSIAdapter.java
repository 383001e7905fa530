package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The configuration class for the virus scan adapter
 */
public final class VSIAdapter extends VSIConfigurationProxy implements Serializable {
	
	static final long serialVersionUID = 3767523016721905301L;
    
	
    /**
     * Field names under which the configuration values are bound; they must match the descriptor
     * names returned by getFieldDescriptors.
     */
    private static final String ACTIVE = "Active";
    private static final String DESCRIPTION = "Description";
    private static final String GROUP = "Group";
    private static final String AdapterPath = "AdapterPath";
    private static final String PoolMaxInstances = "PoolMaxInstances";
    private static final String PoolInstanceTimeOut = "PoolInstanceTimeOut";
    private static final String ReInitTime = "ReInitTime";
    private static final String PARAMETERS = "Parameters";

    
    
    private String  _key;
    private String  _AdapterPath = "";
    private String  _Description = "";
    private String  _Group= "";
    private int 	_PoolMaxInstances  = 10;
    private int 	_PoolInstanceTimeOut = 3600;
    private int		_ReInitTime = 0;
    private VSIParameter[] _VSIParameters;
    private VSITrace _vsitrace;
    private boolean _active = false;
    private boolean _available = false;
    private String _lastError = "";
    
    /**
     * The logger location is taken from VSIConfigurationProxy, so messages from this class are
     * reported under that location.
     */
    private static final Location LOCATION = Location.getLocation(VSIConfigurationProxy.class);


    public VSIAdapter() {
      super();
      // Starts with an empty array rather than null, so getParameters never returns null for a
      // freshly built adapter.
      _VSIParameters = new VSIParameter[0];
    }
    
    /**
     * A null key is ignored and the key stays unset.
     */
    public VSIAdapter(String key) {
        this();
        if (key != null) {
            _key = key;
        }
    }

    public VSIAdapter(String key, String Description) {
        this(key);
        if (Description != null) {
            _Description = Description;
        }
    }
    
    /**
     * Lists the bound fields with their types; the key itself is not among them.
     */
    public VSIFieldDescriptor[] getFieldDescriptors() {
    	return new VSIFieldDescriptor[] { 
    		new VSIFieldDescriptor(DESCRIPTION, String.class),
    		new VSIFieldDescriptor(GROUP, String.class),    			
    		new VSIFieldDescriptor(AdapterPath, String.class),
    		new VSIFieldDescriptor(PoolMaxInstances, int.class),
    		new VSIFieldDescriptor(PoolInstanceTimeOut, int.class),
    		new VSIFieldDescriptor(ReInitTime, int.class),
    		new VSIFieldDescriptor(PARAMETERS, VSIParameter[].class),
    		new VSIFieldDescriptor(ACTIVE, boolean.class) };
    }
    

    /**
     * Only the adapter name is checked; an empty result means the configuration is accepted.
     */
    protected List checkInternal() {
      List errors = new LinkedList();
      errors.addAll(VSIConfiguration.checkVsaName(_key, "VSA_NAME", getPath()));
      return errors;
    }
    
    /**
     * Returns the re-initialisation time of this adapter.
     */
    public int getReInitTime() {
    	return _ReInitTime;
    }
    
    /**
     * Sets the re-initialisation time and passes it to the runtime, if one is attached.
     * On failure the error is remembered and the adapter is marked as not available.
     */
    public void setReInitTime(int value) {
      // The value is stored even when the runtime rejects it; only availability and the last error
      // record the failure.
      VSIServiceRuntimeInterfaceImpl impl = (VSIServiceRuntimeInterfaceImpl) getUsrObject();
      if (impl != null) {
    	  try {
    		impl.setReInitTime(this, value);
    	} catch (Exception ex) {
    		_lastError = ex.getLocalizedMessage();
    		_available = false;
    		}
      }
      _ReInitTime = value;	
    }

    /**
     * Defines if the virus scan interface should be active or not
     */
    public boolean isActive() {
      return _active;
    }
    /**
     * Defines if the virus scan interface should be active or not
     */
    public void setActive(boolean value) {
      VSIServiceRuntimeInterfaceImpl impl = (VSIServiceRuntimeInterfaceImpl) getUsrObject();
      // The runtime is called only while no error is pending; after a failure, setActive(false)
      // clears the error so a later activation reaches the runtime again.
      if (impl != null && _lastError != null && _lastError.length() == 0) {
		try {
			_available = impl.setActive(this, value);
			// Deactivation always ends as not available, whatever the runtime returned.
			if (value == false) {
				_available = false;
			} else {
				// Activation also validates the group parameters; an exception here lands in the
				// catch below even after setActive succeeded.
				impl.checkGroupParameters(_Group, _key);
			}
		} catch (Exception ex) {
			// A failed deactivation leaves the adapter marked available, and a failed activation
			// marks it unavailable.
			if (value) {
				_available = false;
			} else {
				_available = true;
			}			
			_lastError = ex.getLocalizedMessage();
			// Only failed activations are logged as system errors.
			if (value && !_available) {
					Category.SYS_SERVER.errorT(LOCATION, _lastError);
			} 
		}
      }
      // Deactivating clears any remembered error, whether or not the runtime was called.
      if (value == false) {
    	  _lastError = "";
      }
      // The requested state is kept even when the runtime call failed.
      _active = value;
      
    }

    /**
     * The path of the adapter.
     */
    public String getAdapterPath() {
      return _AdapterPath;
    }
    /**
     * The path of the adapter.
     */			    
    public void setAdapterPath(String AdapterPath) {
      _AdapterPath = AdapterPath;
    }


    public String getKey() {
      return _key;
    }

    public void setKey(String key) {
      _key = key;
    }

    /**
     * Defines the maximal number of parallel running virus scan interface instances.
     */
    public int getPoolMaxInstances() {
      return _PoolMaxInstances;
    }
    
    /**
     * Returns the stored array itself, so changes by the caller affect this adapter.
     */
    public VSIParameter[] getParameters() {
      return _VSIParameters;
    }

    /**
     * Defines the maximal number of parallel running virus scan interface instances.
     */
    public void setPoolMaxInstances(int PoolMaxInstances) {
      _PoolMaxInstances = PoolMaxInstances;
    }
    
    /**
     * Passes the parameters to the runtime, if one is attached. On failure the
     * error is remembered and the adapter is deactivated.
     */
    public void setParameters(VSIParameter[] value) {
    	// The new parameters are stored even if the runtime rejects them.
    	VSIServiceRuntimeInterfaceImpl impl = (VSIServiceRuntimeInterfaceImpl) getUsrObject();
        if (impl != null) {
          try {
        	  impl.setParameter(this, value);
          } catch (Exception ex) {
      		_lastError = ex.getLocalizedMessage();
      		_available = false;
          // After a rejected parameter set the adapter is also switched off in the runtime; the
          // first exception message is kept as the last error.
          try {
    		impl.setActive(this, false);
      		} catch (Exception e) {
      		_lastError = ex.getLocalizedMessage();
      		}
      		}
        }
    	_VSIParameters = value;
    }

    /**
    * Defines the time out in seconds of a pooled virus scan interface instance.
    */
    public int getPoolInstanceTimeOut() {
      return _PoolInstanceTimeOut;
    }

    /**
     * Defines the time out in seconds of a pooled virus scan interface instance.
     */
    public void setPoolInstanceTimeOut(int PoolInstanceTimeOut) {
      _PoolInstanceTimeOut = PoolInstanceTimeOut;
    }

    public boolean isAvailable() {
      return _available;
    }
    /**
     * A free text describing this adapter.
     */
    public String getDescription() {
      return _Description;
    }
    
    /**
     * A free text describing this adapter.
     */			    
    public void setDescription(String Description) {
      _Description = Description;
    }
    

    public String getGroup() {
      return _Group;
    }
    /**
     * Sets the group and adds this adapter to it in the runtime, if one is attached.
     * On failure the error is remembered and the adapter is deactivated.
     */			    
    public void setGroup(String Group) {
      // The group is stored before the runtime call, so it stays set even if adding to the group
      // fails.
      _Group = Group;
      VSIServiceRuntimeInterfaceImpl impl = (VSIServiceRuntimeInterfaceImpl) getUsrObject();
      if (impl != null) {
        try {
			impl.add2Group(Group, this);
		} catch (Exception ex) {
			_lastError = ex.getLocalizedMessage();
			_available = false;
	        try {
	  		impl.setActive(this, false);
	    		} catch (Exception e) {
	    		_lastError = ex.getLocalizedMessage();
	    		}
		}	
      }
    }
    
    /**
     * With no trace setting, a new default instance is returned on every call and is not stored.
     */
    public VSITrace getTraceSetting() {
    	if ( _vsitrace == null) {
    		return new VSITrace();
    	}
    	return _vsitrace;
    }
    
    public void setTraceSetting(VSITrace vsitrace) {    	
    	_vsitrace = vsitrace;
    }
    
    public String getLastError() {
    	return _lastError;
    }
    
      
    /**
     * May return null when no key was given.
     */
    public String toString() {
      return _key;
    }
    
    /**
     * Builds a small HTML fragment holding the adapter key, for example "<html>Info :
     * VSA_X<br></html>".
     */
    public String getInfoString() {
      StringBuffer info = new StringBuffer("<html>");
      info.append("Info : ").append(getKey()).append("<br>");
      info.append("</html>");
      return info.toString();
    }


}
