package com.sap.security.core.util.config;

import java.util.Map;

/**
 * Interface for easy access of a properties value in dynamic and static and
 * access for additional informations about a property.
 * 
 */
public interface IProperty {

    /**
     * @return name of the property
     */
    public String getName();

    /**
     * @return <code>String</code> dynamic value of the property
     */
    public String getGlobalValue();

    /**
     * @return <code>String</code> static default value of the property
     */
    public String getDefaultValue();

    /**
     * @return <code>Map&ltint, String&gt;</code> instanceID to instance's
     *         property value mapping
     */
    public Map getDifferingInstanceValues();

    /**
     * @return <code>boolean</code> is set, if property is changeable during
     *        runtime
     */
    public boolean isOnlineModifiable();
    
    /**
     * @return <code>boolean</code> flag saying whether it is a secure property
     */
    public boolean isSecure();
}
