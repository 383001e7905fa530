package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

import java.util.Map;
import java.util.Set;

/**
 * The listener interface for receiving notifications about changes
 * in configuration files.<br>
 * To ensure data consistency the change has to happen in two phases:
 * <ul>
 * <li>In the first phase changes are just reviewed (method checkFileChanges()).</li>
 * <li>If all listeners agree to the changes, the change is applied (method applyFileChanges()).</li>
 * </ul>
 * The listener is notified of changes in UME configuration files <br>
 * <ul>
 * <li>coming from the global config file</li>
 * <li>or from a server instance config file</li>
 * <li>and which are general (not specific for a dispatcher instance).</li>
 * </ul>
 * Thus, the listener is <b>not</b> notified, when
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
 * If the listener is registered later, it is notified for no file at all.
 * It should unregister itself immediately, because otherwise there will be a memory leak
 * (although it would be very small).
 * 
 */
public interface IConfigFilesChangedListener {
    
    /**
     * Get the notification for changed files.<br>
     * Changes are divided
     * among internal parts of UME, which means:
     * For each notification event the listener is preferably only notified about
     * changes in files affecting the part of UME it is registered for.
     * Examples for different types of UME-listeners might be:
     * <ul>
     * <li>UIDGenerator</li>
     * <li>replication</li>
     * <li>JNDI & security provider</li>
     * <li>users database</li>
     * <li>groups database</li>
     * </ul>
     * 
     * @param read_only a Map with <String, com.sap.security.core.util.config.impl.protocols.FileContent> entries;
     *                  all files that were not added or changed
     * @param added_files a Map with <String, com.sap.security.core.util.config.impl.protoclos.FileContent> entries;
     *                    files that were newly added
     * @param changed_files a Map with <String, com.sap.security.core.util.config.impl.protoclos.FileContent> entries;
     *                      files that have been newly added or
     *                      changed since last application of changes (method applyFileChanges()),
     *                      thus these classes have to take care about files
     *                      that were changed or added before (and not only changes or additions
     *                      since last check)
     * @param removed_files a Set with String entries; files that were present, but not now
     * 
     * @return messages concerning a rejection of changes;
     *         cf. interface com.sap.security.core.util.config.IUMConfigExtended
     * 
     * @throws ConfigChangeRejectedException the changes were checked and rejected.
     */  
    public IMessage[] checkFileChanges( Map read_only, Map added_files, Map changed_files, Set removed_files)
      throws ConfigChangeRejectedException;
    
    /**
     * Prepare config file changes for application.
     * After all listeners have agreed on changes (methods checkFileChanges() return normally),
     * they are applied.
     * 
     * @param read_only a Map with <String, com.sap.security.core.util.config.impl.protocols.FileContent> entries;
     *                  all files that were not added or changed
     * @param added_files a Map with <String, com.sap.security.core.util.config.impl.protoclos.FileContent> entries;
     *                    files that were newly added
     * @param changed_files a Map with <String, com.sap.security.core.util.config.impl.protoclos.FileContent> entries;
     *                      files that have been newly added or
     *                      changed since last application of changes (method applyFileChanges()),
     *                      thus these classes have to take care about files
     *                      that were changed or added before (and not only changes or additions
     *                      since last check)
     * @param removed_files a Set with String entries; files that were present, but not now
     * 
     * @return messages about warnings regarding the application of changes that can be
     *         handled locally, e.g. using a default value when a set value could not be applied.
     *         cf. interface com.sap.security.core.util.config.IUMConfigExtended
     * 
     * @throws UMConfigurationException application of changes failed; cf. class com.sap.security.api.UMException 
     */
    public IMessage[] applyFileChanges(Map read_only, Map added_files, Map changed_files, Set removed_files)
      throws UMConfigurationException;
   
}
