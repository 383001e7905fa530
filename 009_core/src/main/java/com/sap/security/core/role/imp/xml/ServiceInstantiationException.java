package com.sap.security.core.role.imp.xml;

import com.sap.security.api.UMException;
import com.sap.security.core.role.imp.GroupDefinition;
import com.sap.security.core.role.imp.RoleTemplate;
import com.sap.security.core.role.imp.ScopeDefinition;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.role.imp.ServiceAction;

/**
 * An <CODE>ServiceInstantiationException</CODE> is thrown if 
 * there is a exception during the instantiation of a service, like 
 * a service action, a role template, a group or a scope definition.
 */
public class ServiceInstantiationException extends UMException {

    static final long serialVersionUID = 3735977508125529133L;
    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param serviceObject <CODE>Object</CODE> The object which failed to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(Object serviceObject, String errorMsg) {
        // The message reads the runtime class name and toString() of the object, so a null
        // serviceObject throws a NullPointerException here instead of building this exception.
        super("Instantiation of " + serviceObject.getClass().getName() + " "
            + serviceObject.toString() + " failed: " + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param service <CODE>Service</CODE> The service which failed to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(Service service, String errorMsg) {
        // String concatenation turns a null service into the text "null", so this constructor
        // never fails on a null argument.
        super("Instantiation of service " + service + " failed: " + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param sa <CODE>ServiceAction</CODE> The service action object which failed
     *     to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(ServiceAction sa, String errorMsg) {
        super(
            "Instantiation of service action " + sa + " failed: " + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param roleTemplate <CODE>RoleTemplate</CODE> The role template object which
     *     failed to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(RoleTemplate roleTemplate, String errorMsg) {
        // Role templates built from XML report themselves through this overload once their own
        // constructor has passed the name check, so toString() may show a partly filled object.
        super("Instantiation of role template " + roleTemplate + " failed: "
            + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param groupDef <CODE>GroupDefinition</CODE> The group definition object
     *     which failed to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(GroupDefinition groupDef, String errorMsg) {
        // No space is put between the fixed text and the definition, so the message reads "group
        // definition" directly followed by the object text.
        super("Instantiation of group definition" + groupDef + " failed: "
            + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param scopeDef <CODE>ScopeDefinition</CODE> The scope definition object
     *     which failed to instantiate
     * @param errorMsg <CODE>String</CODE> The error message
     */
    public ServiceInstantiationException(ScopeDefinition scopeDef, String errorMsg) {
        // As with the group overload, the scope definition text follows the fixed words without a
        // separating space.
        super("Instantiation of scope definition" + scopeDef + " failed: "
            + errorMsg);
    }

    /**
     * This constructor initializes a new instance of class
     * <CODE>ServiceInstantiationException</CODE>.
     * @param className <CODE>String</CODE> The class name
     * @param e <CODE>Exception</CODE> The exception
     */
    public ServiceInstantiationException(String className, Exception e) {
        // Used when a class named in the XML cannot be loaded or created; the cause is only
        // embedded as text through its toString(), not chained as a cause.
        super(
            "Instantiation of class " + className + " failed: " + e);
    }
}
