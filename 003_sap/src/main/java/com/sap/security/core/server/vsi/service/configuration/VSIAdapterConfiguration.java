/*
 * Holds the virus scan adapters and one trace setting shared with them. setAdapters hands each
 * adapter the trace object held at that moment and switches off adapters whose key lacks the
 * required prefix. setTraceSetting pushes a changed trace level to VirusScanAdapter only when
 * there are adapters.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.service.VirusScanAdapter;

/**
 * The configuration class for the virus scan adapters
 */
public final class VSIAdapterConfiguration extends VSIConfigurationProxy {
    
	static final long serialVersionUID = 5411681379440106843L;
	public static final String	ADAPTERS = "Adapters";
    private static final String TRACESETTING = "TraceSetting";
	     
    
    private String _Key;
	private VSIAdapter[]	_adapters = new VSIAdapter[0];	
	private VSITrace	_vsitrace = new VSITrace();
	/**
	 * Static, so the last level sent to VirusScanAdapter is shared by every instance; 0 means no
	 * level has been sent yet.
	 */
	private static long _vsitracelevel = 0;
    
    public VSIAdapterConfiguration() {
      super();
    }
    
    public VSIFieldDescriptor[] getFieldDescriptors() {
    	return new VSIFieldDescriptor[] { new VSIFieldDescriptor(TRACESETTING, VSITrace.class),new VSIFieldDescriptor(ADAPTERS, VSIAdapter[].class) };
    }
    
    public VSIAdapter[] getAdapters() {
      return _adapters;
    }

    public String getKey() {
      return _Key;
    }

    public void setKey(String _Key) {
      this._Key = _Key;
    }
    
    /**
     * A key must start with exactly "VSA_" or "vsa_": "Vsa_x" is switched off through
     * setActive(false), which also clears that adapter's last error.
     */
    public void setAdapters(VSIAdapter[] _adapters) {
      for (int i = 0; i < _adapters.length; i++) {
        _adapters[i].setTraceSetting(_vsitrace);
        if (!(_adapters[i].getKey().startsWith("VSA_")
            || _adapters[i].getKey().startsWith("vsa_"))
            ) {
          _adapters[i].setActive(false);
        }
      }
      this._adapters = _adapters;     
    }
    
    public VSITrace getTraceSetting() {
    	return _vsitrace;
    }
    
    public void setTraceSetting(VSITrace vsitrace) {
    	long new_tracelevel = vsitrace.getTraceLevel();
    	// Going from 0 to 2 calls VsiSetTrace(null, 2), while 2 to 5 or 5 to 0 calls
    	// VsiSetTraceLevel; the new object is stored either way.
    	if (_adapters != null && _adapters.length > 0 && _vsitracelevel != new_tracelevel) {
    		if (_vsitracelevel == 0 && new_tracelevel > 0) {
    			VirusScanAdapter.VsiSetTrace(null, new_tracelevel);
    		} else {
    			VirusScanAdapter.VsiSetTraceLevel(new_tracelevel);	
    		}
    		_vsitracelevel = new_tracelevel;
    	}
    	_vsitrace = vsitrace;
    }

}
