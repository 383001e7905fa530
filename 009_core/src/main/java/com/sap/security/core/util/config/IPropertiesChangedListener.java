package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

import java.util.Properties;
import java.util.Set;

/**
 * The listener interface for receiving notifications about changes
 * in configuration properties.
 * To ensure data consistency the change has to happen in two phases:<br>
 * <ul>
 * <li>In the first phase changes are just reviewed (method checkPropertiesChanges()).</li>
 * <li>If all listeners agree to the changes, the change is applied (method applyPropertiesChanges()).</li>
 * </ul>
 * The listener is notified of changes of <b>general</b> configuration properties, which means:
 * <ul>
 * <li>changes come from a general config file (not dispatcher-specific)
 *     or from programmatic interface of UME configuration manager
 *     (but <b>not</b> from dispatcher-specific config file)
 * </li>
 * <li>a general config file is changed or an entry in general config file is changed</li>
 * <li>instance-specific values differing from the general value change</li>
 * <li>a property that was only specified as or from a default value is now specified
 *     (in general config or as instance-specific difference), which means
 *     the property is removed from the default properties store</li>
 * <li>a property that was only specified as or from a default value <b>changes</b>
 *     - this only happens when the default value handed over to method
 *     com.sap.security.core.util.config.IUMConfigExtended.getXXXDynamic()
 *     changes with an update of UME package, as there will be a default value
 *     given by UME itself.
 *     It is, however, possible to hand over a default value,
 *     which changes due to reasons independent of UME;
 *     in that case, too, the listener will be notified.
 * </li>
 * <li>a property that was specified <b>changes</b> in any of the following cases:
 *     <ul>
 *     <li>it is instance-specific in new value and has not been instance-specific
 *         before (all other values equal)</li>
 *     <li>it is not instance-specific in new value and has been instance-specific
 *         before (all other values equal)</li>
 *     <li>it is instance-specific in both old and new value, but the value has changed</li>
 *     <li>it is general in both old and new value, but the value has changed</li>
 *     <li>it is now to be read from secure property storage instead of configuration file</li>
 *     <li>it is now to be read from configuration file instead of secure property storage</li>
 *     </ul>
 * </li>
 * </ul>
 * The listener is <b>not</b> notified, when
 * <ul>
 * <li>a dispatcher config file changes</li>
 * <li>the changes come from the programmatic write interface</li>
 * </ul>
 * Listeners should be notified very early in the server startup process,
 * which means:<br>
 * They have to be registered before any changed or removed config files are read: 
 * At the earliest after the platform's ConfigManager has been initialized, at the latest in
 * method com.sap.security.api.IUMFactory.init(Object[]).<br>
 *  
 * If a listener is registered later, it is notified for no property at all.
 * It should unregister itself immediately, because otherwise there will be a memory leak
 * (although it would be very small).
 * 
 */
public interface IPropertiesChangedListener {
    
    /**
     * Get the notification for changed properties. Changes of secure properties
     * are divided from changes of non-secure properties.
     * 
     * Changes are divided
     * among internal parts of UME, which means:
     * For each notification event the listener is preferably only notified about
     * changes in files affecting the part of UME it is registered for.
     * Examples for different types of UME-listeners might be:
     * <ul>
     * <li>UIDGenerator: "um.uidgenerator.length"</li>
     * <li>replication</li>
     * <li>JNDI & security provider</li>
     * <li>users database</li>
     * <li>groups database</li>
     * </ul>
     * 
     * @param properties non-secure properties that were not added or changed
     * @param added_properties non-secure properties that were newly added
     * @param changed_properties non-secure properties that have changed
     * @param removed_properties names of non-secure properties that were removed
     * @param secure_properties secure properties that were not added or changed
     * @param added_secure_properties secure properties that were newly added
     * @param changed_secure_properties secure properties that have changed
     * @param removed_secure_properties names of secure properties that were removed
     * 
     * @return messages concerning a rejection of changes;
     *         cf. interface com.sap.security.core.util.config.IUMConfigExtended
     * 
     * @throws ConfigChangeRejectedException the changes were checked and rejected.
     */  
    public IMessage[] checkPropertiesChanges( Properties properties, Properties added_properties, Properties changed_properties, Set removed_properties,
                                              Properties secure_properties, Properties added_secure_properties,
                                              Properties changed_secure_properties, Set removed_secure_properties )
                      throws ConfigChangeRejectedException;
    
    /**
     * Prepare changes for application.
     * After all listeners have agreed on changes (methods checkPropertiesChanges() return normally),
     * they are applied.
     * 
     * @param properties non-secure properties that were not added or changed
     * @param added_properties non-secure properties that were newly added
     * @param changed_properties non-secure properties that have changed
     * @param removed_properties names of non-secure properties that were removed
     * @param secure_properties secure properties that were not added or changed
     * @param added_secure_properties secure properties that were newly added
     * @param changed_secure_properties secure properties that have changed
     * @param removed_secure_properties names of secure properties that were removed
     * 
     * @return messages about warnings regarding the application of changes that can be
     *         handled locally, e.g. using a default value when a set value could not be applied.
     *         cf. interface com.sap.security.core.util.config.IUMConfigExtended
     * 
     * @throws UMConfigurationException application of changes failed; cf. class com.sap.security.api.UMException
     */
    public IMessage[] applyPropertiesChanges( Properties properties, Properties added_properties, Properties changed_properties, Set removed_properties,
                                               Properties secure_properties, Properties added_secure_properties,
                                               Properties changed_secure_properties, Set removed_secure_properties )
                      throws UMConfigurationException;
    
    
    
}
