/*
 * Mutable holder that implements LoginModuleConfiguration, so a login module entry can be built in
 * memory and adjusted later. The constructor fills every field at once, and each getter returns
 * the stored reference as it is. Nothing is copied or checked, so the arrays and the options map
 * are shared with whoever passed them in, and later changes to them show through the getters.
 */
package com.sap.security.core.server.jaas.spnego.cfg.server;

import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;

import java.util.Hashtable;
import java.util.Map;

public class RuntimeLoginModuleConfiguration implements LoginModuleConfiguration{
    private String description;
    private String name;
    /**
     * These empty defaults are always overwritten by the constructor, which stores the given
     * arrays even when they are null.
     */
    private String[] suitableAuthMechs = new String[]{};
    private String[] nonSuitableAuthMechs = new String[]{};
    private String loginModuleClassName;
    private Map options = new Hashtable();
    private String optionsEditor;
    
    public RuntimeLoginModuleConfiguration(String name, String description, String loginModuleClassName, Map options, String[] suitableAuthMechs, String[] nonSuitableAuthMechs, String optionsEditor){
        this.name = name;
        this.description = description;
        this.loginModuleClassName = loginModuleClassName;
        // The caller's map is kept by reference, so entries that other code adds to it or removes
        // from it also change this configuration's options.
        this.options = options;
        this.suitableAuthMechs = suitableAuthMechs;
        this.nonSuitableAuthMechs = nonSuitableAuthMechs;
        this.optionsEditor = optionsEditor;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getDescription()
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }
    
    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getName()
     */
    public String getName() {
        return name;
    }
    
    
    public void setName(String name){
        this.name=name;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getNotSuitableAuthenticationMechanisms()
     */
    public String[] getNotSuitableAuthenticationMechanisms() {
        // The getter says "Not" and the setter below says "Non", but both use the same field.
        return nonSuitableAuthMechs;
    }
    
    public void setNonSuitableAuthenticationMechanisms(String[] nonSuitableAuthMechs){
        this.nonSuitableAuthMechs = nonSuitableAuthMechs;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getLoginModuleClassName()
     */
    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }
    
    public void setLoginModuleClassName(String loginModuleClassName){
        this.loginModuleClassName= loginModuleClassName;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getOptions()
     */
    public Map getOptions() {
        return options;
    }
    
    /**
     * The map replaces the current one by reference, and no entries are merged.
     */
    public void setOptions(Map options){
        this.options = options;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getSuitableAuthenticationMechanisms()
     */
    public String[] getSuitableAuthenticationMechanisms() {
        return suitableAuthMechs;
    }
    
    public void setSuitableAuthenticationMechanisms(String[] suitableAuthMechs) {
        this.suitableAuthMechs = suitableAuthMechs;
    }

    /* (non-Javadoc)
     * @see com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration#getOptionsEditor()
     */
    public String getOptionsEditor() {
        return optionsEditor;
    }
    
    public void setOptionsEditor(String optionsEditor){
        this.optionsEditor=optionsEditor;
    }
}
