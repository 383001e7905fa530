package com.sap.security.core.util.config;

import java.util.Properties;

/**
 * Administrative access for reading and setting user managements configuration
 * parameters.
 * Methods varying from the general pattern API method -- internal method with
 * suffix are done, to ensure that the normal API is used and to only
 * allow changes over the extended interface or {@link IUMConfigAdmin}.
 * Only methods not already declared in the {@link IUMConfiguration}
 * or having an additional functionality are having <em>Extended</em> suffix.
 * 
 */
public interface IUMConfigExtended 
                 extends IUMConfiguration {

    
    /**
     * Access to <b>all</b> secure properties having names global, local
     * instance-specific or library access properties. <b>Direct access</b> is
     * possible, so the <code>char[]</code> representing the property can be
     * modified directly -- this should be avoided. Furthermore, the property
     * object may repeatedly delivers the same data object for one property and
     * has got only one URL per property. If any change may cause the secure
     * properties to be persistent over the life time of UME or JVM or
     * repeated modifications happen with the same object in
     * <code>Properties</code> delivered this object should copy the
     * <code>char[]</code> (and reuse it)
     * 
     * @return <code>Properties</code> containing all relevant
     *         <code>char[]</code>s for a global level
     */
    public Properties getAllSecurePropertiesDynamic();

    /**
     * Access to all properties independent of global, local instance-specific
     * or library access properties. This does not include any secure property
     * 
     * @return properties containing set of (name/value) pairs for each property
     *         defined.
     */
    public Properties getAllPropertiesDynamic();

    /**
     * static version of {@link #getAllPropertiesDynamic() getAllPropertiesDynamic()}
     * @return static version of {@link #getAllPropertiesDynamic() getAllPropertiesDynamic()}
     */
    public Properties getAllPropertiesStatic();

    /**
     * Test whether the property is a secure property.
     * @param a_name name of read property
     * @return true, if the property is a secure property
     */
    public boolean isPropertySecure(String a_name);
    
    /**
     * Access to all available configuration names
     * 
     * @return set containing all file names
     */
    public String[] getAllConfigFileNames();
    
    /**
     * Register a listener for notification about changes in general configuration properties;
     * cf. {@link IPropertiesChangedListener IUMConfigExtended#IPropertiesChangedListener}
     * 
     * @param a_listener class instance implementing interface IPropertiesChangedListener
     *                   registered listener
     */
    public void registerPropertiesChangedListener(IPropertiesChangedListener a_listener);
    
    /**
     * Unregister a listener for notification about changes in general configuration properties;
     * cf. {@link IPropertiesChangedListener IUMConfigExtended#IPropertiesChangedListener}
     * 
     * @param a_listener class instance implementing interface IPropertiesChangedListener
     *                   registered listener
     */
    public void unregisterPropertiesChangedListener(IPropertiesChangedListener a_listener);
    
    /**
     * Register a listener for notification about changes in general configuration files;
     * cf. {@link IConfigFilesChangedListener IUMConfigExtended#IConfigFilesChangedListener}
     * 
     * @param a_listener class instance implementing interface IConfigFilesChangedListener
     *                   registered listener
     */
    public void registerConfigFileChangedListener(IConfigFilesChangedListener a_listener);
    
    /**
     * Unregister a listener for notification about changes in general configuration files;
     * cf. {@link IConfigFilesChangedListener IUMConfigExtended#IConfigFilesChangedListener}
     * 
     * @param a_listener class instance implementing interface IConfigFilesChangedListener
     *                   registered listener
     */
    public void unregisterConfigFileChangedListener(IConfigFilesChangedListener a_listener);
    
    /**
     * Download UME configuration files as ZIP file.<br>
     * The file package contains the configuration files read in file representation
     * (if read from files).
     * 
     * @return byte[] array containing the ZIP file
     * @throws UMConfigurationException if the download fails
     * 
     */
    public byte[] downloadConfiguration()
      throws UMConfigurationException;
    
    /**
     * Force UME to read general configuration files.
     * This is an extra action for additional modules
     * that will not be informed of any changes to files
     * until new changes occour.
     * 
     * 
     */
    public void forceRefresh()
      throws UMConfigurationException;

}
