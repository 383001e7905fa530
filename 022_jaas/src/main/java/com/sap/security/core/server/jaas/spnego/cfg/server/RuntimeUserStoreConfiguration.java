/*
 * Overlay on an existing UserStoreConfiguration that lets callers override single attributes while
 * inheriting the rest. Each getter returns the locally set value when it is not null and otherwise
 * delegates to the wrapped configuration. Setting an attribute back to null restores delegation
 * for it. The wrapped configuration may be null; the getters then return null, except the login
 * module list, which becomes an empty array.
 */
package com.sap.security.core.server.jaas.spnego.cfg.server;

import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;

import java.util.Properties;

public class RuntimeUserStoreConfiguration implements UserStoreConfiguration {
    private String description;
    private String name;
    private LoginModuleConfiguration[] loginModules;
    private String userSpi;
    private String groupSpi;
    private Properties userStoreProperties;
    /**
     * Holds the configuration editor class name read by getConfigurationEditorClassName.
     */
    private String optionsEditor;
    
    /**
     * Base configuration consulted for every attribute without a local override.
     */
    private UserStoreConfiguration configuration;


    /**
     * Only the base is taken here, and every override starts as null, so a new instance reports
     * exactly the base's values.
     */
    public RuntimeUserStoreConfiguration(UserStoreConfiguration configuration) {
        this.configuration = configuration;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getDescription()
     */
    public String getDescription() {
        // Example: after setDescription("x") this returns "x", and after setDescription(null) it
        // returns the base's description again.
        if(description!=null){
            return description;
        }else if(configuration!=null){
            return configuration.getDescription();
        }
        
        return null;
    }
    
    public void setDescription(String description){
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getName()
     */
    public String getName() {
        if(name!=null){
            return name;
        }else if(configuration!=null){
            return configuration.getName();
        }
        return null;
    }
    
    public void setName(String name){
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getLoginModules()
     */
    public LoginModuleConfiguration[] getLoginModules() {
        // A local array replaces the base's list as a whole, so to add one module the caller must
        // pass the base's modules plus the new one.
        if(loginModules!=null){
            return loginModules;
        }else if(configuration!=null){
            return configuration.getLoginModules();
        }
        
        // An empty array instead of null lets callers loop over the result without a check; this
        // happens only when there is neither an override nor a base.
        return new LoginModuleConfiguration[]{};
    }
    
    public void setLoginModules(LoginModuleConfiguration[] loginModules){
        this.loginModules = loginModules;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getUserSpiClassName()
     */
    public String getUserSpiClassName() {
        if(userSpi!=null){
            return userSpi;
        }else if (configuration!=null){
            return configuration.getUserSpiClassName();
        }
        
        return null;
    }
    
    public void setUserSpiClassName(String userSpi){
        this.userSpi = userSpi;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getGroupSpiClassName()
     */
    public String getGroupSpiClassName() {
        if(groupSpi!=null){
            return groupSpi;
        }else if(configuration!=null){
            return configuration.getGroupSpiClassName();
        }
        
        return null;
    }
    
    public void setGroupSpiClassName(String groupSpi){
        this.groupSpi = groupSpi;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getUserStoreProperties()
     */
    public Properties getUserStoreProperties() {
        // An override replaces the base properties entirely, and no entries from the base are
        // merged in.
        if(userStoreProperties!=null){
            return userStoreProperties;
        }else if(configuration!=null){
            return configuration.getUserStoreProperties();
        }
        
        return null;
    }
    
    public void setUserStoreProperties(Properties userStoreProperties){
        this.userStoreProperties = userStoreProperties;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration#getConfigurationEditorClassName()
     */
    public String getConfigurationEditorClassName() {
        if(optionsEditor!=null){
            return optionsEditor;
        }else if(configuration!=null){
            return configuration.getConfigurationEditorClassName();
        }
        
        return null;
    }
    
    public void setConfigurationEditorClassName(String optionsEditor){
        this.optionsEditor = optionsEditor;
    }

}
