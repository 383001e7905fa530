/*
 * Describes one configurable field by its name and type, together with the names of its setter and
 * getter, which are either derived from the field name or given explicitly.
 */
package com.sap.security.core.server.vsi.service.configuration;

public final class VSIFieldDescriptor {
    private String _fieldName;
    private Class _fieldType;
    private String _setterMethodName;
    private String _getterMethodName;

    /**
     * Only the primitive boolean type gets the is prefix; for example ("Active", boolean.class)
     * gives setActive and isActive, while ("ProfileLinkage", int.class) gives setProfileLinkage
     * and getProfileLinkage.
     */
    public VSIFieldDescriptor(String fieldName, Class fieldType) {
        _fieldName = fieldName;
        _fieldType = fieldType;
        _setterMethodName = new StringBuffer().append("set").append(fieldName).toString();
        if (fieldType == boolean.class) {
            _getterMethodName = new StringBuffer().append("is").append(fieldName).toString();
        } else {
            _getterMethodName = new StringBuffer().append("get").append(fieldName).toString();
        }
    }

    public VSIFieldDescriptor(String fieldName, Class fieldType, String setterMethodName, String getterMethodName) {
        _fieldName = fieldName;
        _fieldType = fieldType;
        _setterMethodName = setterMethodName;
        _getterMethodName = getterMethodName;
    }

    public String getFieldName() { return (_fieldName); }
    public Class getFieldType() { return (_fieldType); }
    public String getGetterMethodName() { return (_getterMethodName); }
    public String getSetterMethodName() { return (_setterMethodName); }
}
