/*
 * Holds one typed scan parameter as key, type and value strings, along with a validity flag and an
 * error text that other classes set and read. Any field not given defaults to key SCANBESTEFFORT,
 * type BOOL and value false. Only Type and Value appear in the field descriptors, so the key is
 * not described as a configurable field.
 */
package com.sap.security.core.server.vsi.service.configuration;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public final class VSIParameter extends VSIConfigurationProxy
    implements Serializable {
    static final long serialVersionUID = -8326626358019030842L;

    private static final String Parameter_Type = "Type";
    private static final String Parameter_Value = "Value";

    /**
     * The no-argument constructor leaves these defaults in place, and the three-argument
     * constructor keeps them for any null argument.
     */
    private String _key = "SCANBESTEFFORT";
    private String _Type = "BOOL";
    private String _Value = "false";
    /**
     * Empty means no error. VSIGroup.getParameters copies the first non-empty value into its own
     * last error.
     */
    private String _paramErr = "";

    private boolean _isValid = true;

    public VSIParameter() {
    }

    public VSIParameter(String key, String type, String value) {
        super();
        if (key != null) {
            _key = key;
        }
        if (type != null) {
            _Type = type;
        }
        if (value != null) {
            _Value = value;
        }
    }

    /**
     * Every call yields a fresh empty list, so a caller can add to it without affecting other
     * calls.
     */
    protected List checkInternal() {
        List l = new LinkedList();
        return (l);
    }

    public String getKey() {
        return (_key);
    }

    public void setKey(String key) {
        _key = key;
    }

    public String getType() {
        return (_Type);
    }

    public String getValue() {
        return (_Value);
    }

    public void setType(String type) {
        _Type = type;
    }

    public void setValue(String value) {
        _Value = value;
    }

    @Override
    public String toString() {
        return (_key);
    }


    public boolean isValid() {
        return (_isValid);
    }

    public void setValid(boolean isValid) {
        _isValid = isValid;
    }

    public String getParamError() {
        return (_paramErr);
    }

    public void setParamError(String err) {
        _paramErr = err;
    }

    /**
     * Lists the key, type and value in an HTML fragment, one per line. With the defaults it shows
     * Info, SCANBESTEFFORT, BOOL and false on separate lines.
     */
    public String getInfoString() {
        StringBuffer b = new StringBuffer("<html>");
        b.append("Info : ").append("<br>");
        b.append(_key).append("<br>");
        b.append(_Type).append("<br>");
        b.append(_Value).append("<br>");
        b.append("</html>");
        return b.toString();

    }

    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // Type and Value map to getType and setType, and to getValue and setValue, through the
        // derived accessor names.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(Parameter_Type,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(Parameter_Value,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass) });
    }

    // class loader - begin
    static Class stringClass;

    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // class loader - end
}
