/*
 * Describes one configuration field by its name and type, plus the names of its setter and getter
 * methods. The two-argument constructor builds the accessor names from the field name, while the
 * four-argument one takes them as given. The four accessors only return what a constructor stored.
 */
package com.sap.security.core.server.saml.service.configuration;

public class FieldDescriptor
{
    private String _fieldName;
    private Class _fieldType;
    private String _setterMethodName;
    private String _getterMethodName;

    public FieldDescriptor(String fieldName, Class fieldType)
    {
        super();
        _fieldName = fieldName;
        _fieldType = fieldType;

        // The field name is used exactly as written, so "Timeout" gives "setTimeout" and
        // "getTimeout".
        _setterMethodName = new StringBuffer()
            .append("set")
            .append(fieldName)
            .toString();

        // Only primitive boolean (Boolean.TYPE) gets the "is" prefix, so "Enabled" with
        // boolean.class gives "isEnabled", while the wrapper Boolean.class gives "getEnabled".
        if(fieldType == Boolean.TYPE)
            _getterMethodName = new StringBuffer()
                .append("is")
                .append(fieldName)
                .toString();
        else
            _getterMethodName = new StringBuffer()
                .append("get")
                .append(fieldName)
                .toString();
    }

    /**
     * Use this constructor when the accessor names do not follow the set/get/is pattern; the names
     * are stored unchanged.
     */
    public FieldDescriptor(String fieldName, Class fieldType, String setterMethodName, String getterMethodName)
    {
        super();
        _fieldName = fieldName;
        _fieldType = fieldType;
        _setterMethodName = setterMethodName;
        _getterMethodName = getterMethodName;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    public Class getFieldType()
    {
        return _fieldType;
    }

    public String getGetterMethodName()
    {
        return _getterMethodName;
    }

    public String getSetterMethodName()
    {
        return _setterMethodName;
    }
}
