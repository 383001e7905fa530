/*
 * Represents a named group of scan parameters with a description. Key and parameter changes are
 * forwarded to the runtime object returned by getUsrObject when one is set; without it, the
 * setters only change local fields. Runtime errors from setParameters, and the first parameter
 * error found while reading the parameters, are kept as text in a last-error field that callers
 * read through getLastError.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;

import java.io.Serializable;

public final class VSIGroup extends VSIConfigurationProxy
    implements Serializable {
    static final long serialVersionUID = 5712299812240438974L;

    private static final String DESCRIPTION = "Description";
    private static final String PARAMETERS = "Parameters";

    private String _key;
    private VSIParameter[] _VSIParameters;
    private String _Description = "";
    private String _lastError = "";

    /**
     * Starts with an empty parameter array so getParameters can loop over it without a null check.
     */
    public VSIGroup() {
        super();
        _VSIParameters = new VSIParameter[0];
    }

    public VSIGroup(String key) {
        this();
        if (key != null) {
            _key = key;
        }
    }

    public VSIGroup(String key, String description) {
        this(key);
        if (description != null) {
            _Description = description;
        }
    }

    public String getKey() {
        return (_key);
    }

    /**
     * The key is stored before the runtime is asked to add this group, so the runtime sees the new
     * key. Any exception from addGroup is ignored and leaves no last error.
     */
    public void setKey(String key) {
        _key = key;
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.addGroup(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The runtime is updated before the local array is replaced. The array is stored even when the
     * runtime call fails, and in that case the exception's localized message replaces the last
     * error.
     */
    public void setParameters(VSIParameter[] vsiParameters) {
        VSIServiceRuntimeInterfaceImpl tmpBiObj =
            (VSIServiceRuntimeInterfaceImpl)getUsrObject();
        if (tmpBiObj != null) {
            try {
                tmpBiObj.setParameter(this, vsiParameters);
            } catch (VSIServiceException e) {
                _lastError = e.getLocalizedMessage();
            } catch (Exception e) {
                _lastError = e.getLocalizedMessage();
            }
        }
        _VSIParameters = vsiParameters;
    }

    /**
     * Copies a parameter's error into the last error only while the last error is empty, so an
     * earlier error is kept. For example, with parameter errors empty, A and B and no prior error,
     * the last error becomes A.
     */
    public VSIParameter[] getParameters() {
        for (int i = 0; i < _VSIParameters.length; i++) {
            if ((_VSIParameters[i].getParamError().length() > 0) &&
                (_lastError.length() == 0)) {
                _lastError = _VSIParameters[i].getParamError();
            }
        }
        return (_VSIParameters);
    }

    public String getDescription() {
        return (_Description);
    }

    public void setDescription(String description) {
        _Description = description;
    }

    public String getLastError() {
        return (_lastError);
    }


    @Override
    public String toString() {
        return (_key);
    }

    /**
     * Wraps the key in an HTML fragment after an Info label, followed by a line break; a null key
     * appears as the text null.
     */
    public String getInfoString() {
        StringBuffer b = new StringBuffer("<html>");
        b.append("Info : ").append(getKey()).append("<br>");
        b.append("</html>");
        return b.toString();

    }

    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // The names Description and Parameters map to getDescription and setDescription, and to
        // getParameters and setParameters. The parameter array class is loaded by its binary name,
        // which has a leading bracket, and is cached after the first call.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(DESCRIPTION,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(PARAMETERS,
                                                                  (vsiParameterArrayClass ==
                                                                   null) ?
                                                                  (vsiParameterArrayClass =
                                                                      loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIParameter;")) :
                                                                  vsiParameterArrayClass) });
    }

    // class loader - begin
    static Class stringClass;
    static Class vsiParameterArrayClass;

    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // class loader - end
}
