/*
 * Keeps an in-memory index of the trusted SAML2 service providers stored under the parent
 * configuration's trusted_sps node, and keeps that index in step with storage. The constructor
 * registers the object as a storage listener and then loads every sub-node into four maps. Those
 * maps are keyed by name, by hex ID and by configuration path, and they must always be added to or
 * removed from together. Lookups, creation and deletion go through these maps under the instance
 * lock. Storage change events are routed to create, delete or update handlers according to the
 * path and action of the last detailed event.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2ProviderAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.SAML2CfgDeletionReport;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedSPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataTrustedSP;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML2 trusted Service Providers configuration implementation
 */
public final class SAML2TrustedSPsConfigImpl extends SAML2TrustedProvidersConfigBase
                                              implements SAML2TrustedSPsConfig, StorageChangedListener
{
  private static final long serialVersionUID = 1L;
    
    /**
     * Appended to the parent's configuration path to form this object's own path, under which each
     * trusted SP is one sub-node.
     */
    static final String CFG_NODE_TRUSTED_SPS_REL_PATH = "/trusted_providers/trusted_sps";
    
    private static final Logger logger = LoggerFactory.getLogger(SAML2TrustedSPsConfigImpl.class);
    
    private SAML2ConfigImpl parent;
    /**
     * Name index that backs lookups, duplicate checks on creation, and the lists returned by
     * getAllTrustedSPs and getAllTrustedSPNames.
     */
    private Map<String,SAML2TrustedSP> trustedSPsByName = new HashMap<String,SAML2TrustedSP>();
    /**
     * Keyed by the hex text of the provider ID rather than by the byte array itself, because Java
     * arrays use identity for equals and hashCode and would never match a lookup made with a fresh
     * array.
     */
    private Map<String,SAML2TrustedSP> trustedSPsByID = new HashMap<String,SAML2TrustedSP>();
    /**
     * Keyed by each provider's configuration path, because storage events identify a provider only
     * by its path.
     */
    private Map<String,SAML2UpdateableProviderBase> updateableProviders = new HashMap<String,SAML2UpdateableProviderBase>();
    /**
     * Reverse map from configuration path to provider name, so a delete event that carries only a
     * path can still clear the name and ID indexes.
     */
    private Map<String,String> trustedSPNames = new HashMap<String,String>();
    
    
    public SAML2TrustedSPsConfigImpl(SAML2ConfigImpl parent) throws SAML2ConfigurationException
    {
        // The null sheet and false flag are passed through to the base class unchanged.
        super(parent.getCfgPath() + SAML2TrustedSPsConfigImpl.CFG_NODE_TRUSTED_SPS_REL_PATH,
              null, false);
          
        this.parent = parent;
        
        try
        {
          // Registration happens before the initial load, so changes made in storage during
          // loading still reach storageChanged.
          this.registerAsStorageListener(this);
        }catch(CfgStorageException e)
        {
          // A failed registration is only logged and construction goes on, but the maps will then
          // not follow later storage changes made elsewhere.
          SAML2TrustedSPsConfigImpl.logger.error(
             "Could not register storage listener for trusted Service Providers with path: {}", 
             this.getCfgPath(), e);
        }
        
        // A CfgStorageException during loading surfaces from the constructor as a
        // SAML2ConfigurationException, so no half-built instance is returned.
        this.loadAllTrustedSPs();
    }
    
    
    /**
     * Every index is written in one place so that the four maps stay consistent; a second provider
     * with the same name, ID or path silently replaces the first in that map.
     */
    private void addTrustedSP(String name, byte[] id, String cfgPath, SAML2TrustedSPImpl trustedSP)
    {
        this.trustedSPsByName.put(name, trustedSP);
        
        String key = SAML2Utils.byteArrayToHEXString(id);
        
        this.trustedSPsByID.put(key, trustedSP);
        this.updateableProviders.put(cfgPath, trustedSP);
        this.trustedSPNames.put(cfgPath, name);
    }
    
    /**
     * Used by storage delete events, which supply only a path. If the path was never indexed,
     * trustedSPNames returns null and only the updateable entry is removed.
     */
    private void removeTrustedSP(String cfgPath)
    {
        this.updateableProviders.remove(cfgPath);
        String trustedSPName = this.trustedSPNames.remove(cfgPath);
        
        if(trustedSPName != null)
        {
            this.trustedSPsByName.remove(trustedSPName);
            try
            {
                // The ID key is rebuilt here as the hex SHA-1 hash of the name, because only the
                // name is known at this point. If hashing fails, the ID entry is left behind and a
                // warning is logged.
                byte[] id = SAML2Utils.calculateSha1Hash(trustedSPName);
                String key = SAML2Utils.byteArrayToHEXString(id);
                this.trustedSPsByID.remove(key);
            }
            catch(SAML2Exception e)
            {
                if(SAML2TrustedSPsConfigImpl.logger.isWarnEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.warn(
                            "Could not calculate the ID of the trusted SP. It could not be cleaned now.", e);  
                }
            }
        }  
    }
    
    /**
     * Used when the provider object is at hand, so the stored ID is converted directly and nothing
     * has to be recomputed.
     */
    private void removeTrustedSP(String name, byte[] id, String cfgPath)
    {
        this.trustedSPsByName.remove(name);
        this.trustedSPNames.remove(cfgPath);
        this.updateableProviders.remove(cfgPath);
        
        String key = SAML2Utils.byteArrayToHEXString(id);
        this.trustedSPsByID.remove(key);
    }
    
    
    private synchronized void loadAllTrustedSPs() throws SAML2ConfigurationException
    {
        try
        {
            // The local provider is fetched once and shared by every trusted SP built in the loop
            // below.
            SAML2LocalProvider localProvider = this.getParent().getLocalProvidersConfiguration().getLocalProvider();
            String[] trustedSPPaths = this.getSubCfgPaths();
            if(trustedSPPaths != null)
            {
                if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.debug("Trusted Service Providers paths are: {}",
                            Arrays.asList(trustedSPPaths));
                }

                for(String trustedSPPath : trustedSPPaths)
                {
                    // Null or empty sub-paths are skipped. A provider whose name is null or empty
                    // is built but not indexed, so it cannot be found by any lookup.
                    if((trustedSPPath != null) && (trustedSPPath.length() > 0))
                    {
                        SAML2TrustedSPImpl trustedSP = new SAML2TrustedSPImpl(trustedSPPath, localProvider);
                        String trustedSPName = trustedSP.getName();
                        byte[] trustedSPId = trustedSP.getID();
                        
                        if((trustedSPName != null) && (trustedSPName.length() > 0))
                        {
                            this.addTrustedSP(trustedSPName, trustedSPId, trustedSPPath, trustedSP);
                        }else
                        {
                            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
                            {
                                SAML2TrustedSPsConfigImpl.logger.debug(
                                        "Trusted Service Provider with path: {} does not have a name. It cannot be added to the trusted providers list",
                                        trustedSPPath);
                            } 
                        }
                    }
                }

            }else
            {
                if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.debug("There are not any trusted Service Providers to load");
                }  
            }
        }catch(CfgStorageException e)
        {
            throw new SAML2ConfigurationException("Could not load trusted Service Providers", e);
        } 
    }

    
    /**
     * Package-private teardown that stops storage notifications. A failure is logged, not thrown,
     * so callers can always finish their own cleanup.
     */
    void destroy()
    {
        try
        {
            this.unregisterAsStorageListener(this);
        }catch(CfgStorageException e)
        {
          SAML2TrustedSPsConfigImpl.logger.error(
                  "Could not unregister storage listener for trusted SAML2 service providers with path: {}",
                  this.getCfgPath(), e);
        }
    }


    @Override
    public synchronized SAML2TrustedSP getTrustedSP(String name)
    {
       return this.trustedSPsByName.get(name);
    }


    @Override
    public synchronized SAML2TrustedSP getTrustedSPByID(byte[] id)
    {
       // Uses the same hex conversion as addTrustedSP, so a byte array with the same contents
       // finds the entry even though it is a different array object.
       String key = SAML2Utils.byteArrayToHEXString(id);
       return this.trustedSPsByID.get(key);
    }


    @Override
    public synchronized SAML2ModifiableTrustedSP createTrustedSP(String name)
            throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException
    {
        // Passing false makes an existing name an error. The returned object is not placed in any
        // index here; it only records the name.
        return this.getModifiableTrustedSP(name, false);
    }


    /**
     * Shared by both creation paths. An empty name throws. An existing name either throws or, when
     * couldUseExisting is true, returns the stored provider's modifiable form so it can be
     * overwritten. Otherwise a new modifiable SP bound to this config is created.
     */
    private synchronized SAML2ModifiableTrustedSP getModifiableTrustedSP(String name,
                                                                         boolean couldUseExisting)
                throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException
    {
        if((name == null) || (name.length() < 1))
        {
            throw new SAML2ConfigurationException("Provider name cannot be empty");
        }
        
        SAML2ModifiableTrustedSP modifiableTrustedSP = null;
        
        if(this.trustedSPsByName.containsKey(name))
        {
            if(!couldUseExisting)
            {
                throw new SAML2ProviderAlreadyExistsException(
                        "Trusted Service Provider with name: " + name + " already exists");
            }else
            {
                SAML2TrustedSP trustedSP = this.trustedSPsByName.get(name); 
                modifiableTrustedSP = trustedSP.getModifiableTrustedSP();
            }
        }else
        {
            modifiableTrustedSP = new SAML2ModifiableTrustedSPImpl(this);
            modifiableTrustedSP.setName(name);
        }
        
        return modifiableTrustedSP;
    }


    @Override
    public void createTrustedSP(SAML2MetadataTrustedSP trustedSP)
                throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException
    {
        // Defaults to a manual import: the provider is created disabled and an existing name is
        // rejected.
        this.createTrustedSP(trustedSP, false, false);
    }


    @Override
    public void createTrustedSP(SAML2MetadataTrustedSP trustedSP,
                                boolean automatic,
                                boolean overwrite)
                throws SAML2ProviderAlreadyExistsException, SAML2ConfigurationException
    {
        // The name is checked here as well, so an empty metadata name fails with its own message
        // before any lookup.
        String providerName = trustedSP.getName();
        if((providerName == null) || (providerName.length() < 1))
        {
            throw new SAML2ConfigurationException("Trusted provider name cannot be empty");
        }
        
        // With overwrite true, an existing provider of the same name is reused rather than causing
        // SAML2ProviderAlreadyExistsException.
        SAML2ModifiableTrustedSP modifiableTrustedSP = this.getModifiableTrustedSP(providerName, overwrite);
        
        // The enabled flag simply mirrors automatic. For example, automatic=false with
        // overwrite=true re-imports over an existing SP and leaves it disabled.
        if(automatic)
        {
            modifiableTrustedSP.setEnabled(true);
        }else
        {
            modifiableTrustedSP.setEnabled(false);
        }
        
        String keystoreView = this.getParent().getLocalProvidersConfiguration().
        		getLocalProvider().getKeyStoreViewName();
        
        // The metadata fills in the modifiable configuration using the local provider's keystore
        // view; the automatic flag is passed on to it as well.
        trustedSP.fillInModifiableCfg(modifiableTrustedSP, keystoreView, automatic);
        
        // Nothing is persisted until this write, so a failure while filling in the metadata leaves
        // storage untouched.
        modifiableTrustedSP.writeProvider();
    }


    @Override
    public synchronized void deleteTrustedSP(String name) throws SAML2ConfigurationException
    {
        // The cast assumes every indexed provider is a SAML2TrustedSPImpl, which holds for the
        // entries added in this class.
        SAML2TrustedSPImpl trustedSP = (SAML2TrustedSPImpl) this.trustedSPsByName.get(name);
        if(trustedSP != null)
        {
            String trustedSPForTrace = null;
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                // The debug text is built before deleteProvider runs, so the log shows the
                // provider as it was before removal.
                trustedSPForTrace = trustedSP.toString();
            }  
            
            // The path and ID are read before deletion because removeTrustedSP needs both to clear
            // the path and ID indexes.
            String cfgPath = trustedSP.getCfgPath();
            byte[] id = trustedSP.getID();
            
            SAML2ModifiableTrustedSPImpl modifiableTrustedSP =
                (SAML2ModifiableTrustedSPImpl) trustedSP.getModifiableTrustedSP();
            
            modifiableTrustedSP.deleteProvider();
            
            // The maps are cleared here directly instead of waiting for the storage delete event.
            // If that event comes later, removeTrustedSP(cfgPath) finds nothing and does no harm.
            this.removeTrustedSP(name, id, cfgPath);
            
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.debug("Deleted trusted SP: {}", trustedSPForTrace);
            } 
            
            SAML2TrustedSPsConfigImpl.logger.info(
                    "ASJ.saml20_cfg.001010#SAML2 trusted service provider with name: [{}] was deleted.", name);
            
        }else
        {
            // An unknown name is an error rather than a no-op, and the overload that returns a
            // report passes this error on to its caller.
            throw new SAML2ConfigurationException("Trusted SP with name: " + name + " does not exists");
        }
    }


    @Override
    public synchronized SAML2CfgDeletionReport deleteTrustedSP(String name,
                                                               boolean deleteCertificates,
                                                               boolean deleteDestinations)
                throws SAML2ConfigurationException
    {
        Set<String> usedCertificates = null;
        Set<String> usedDestinations = null;
        
        // Certificates and destinations must be collected while the SP still exists, because
        // deleting it removes the configuration they are read from.
        SAML2TrustedSP trustedSP = this.trustedSPsByName.get(name);
        if(trustedSP != null)
        {
            //get all used certificates and destinations before the trusted SP is deleted
            if(deleteCertificates)
            {
                usedCertificates = SAML2CfgInternalUtils.getUsedCertificates(trustedSP);
            }
            
            if(deleteDestinations)
            {
                usedDestinations = SAML2CfgInternalUtils.getUsedDestinations(trustedSP);
            }
        }
       
        //delete the trusted SP
        this.deleteTrustedSP(name);
        
        // The report is filled in by the certificate and destination cleanup calls; it stays empty
        // if both flags are false.
        SAML2CfgDeletionReportImpl result = new SAML2CfgDeletionReportImpl();
        
        if(deleteCertificates)
        {
            String keystoreView = this.getParent().getLocalProvidersConfiguration().
            		getLocalProvider().getKeyStoreViewName();
            // Certificate deletion needs a keystore view. If the view is null or empty, the
            // certificates are kept and only a warning is logged, and the report gets no
            // certificate entries.
            if((keystoreView != null) && (keystoreView.length() > 0))
            {
                if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.debug(
                            "Used certificate(s): {} for trusted SP: {} will be deleted",
                            usedCertificates, name);
                }
                
                //delete the used certificates
                SAML2CfgInternalUtils.deleteCertificates(keystoreView, usedCertificates, result);
            }else
            {
                if(SAML2TrustedSPsConfigImpl.logger.isWarnEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.warn(
                            "Could not delete the used certificates for trusted SP: {}, " +
                            "because there is not configured keystore view: {}",
                            name, keystoreView);
                }
            }
        }
        
        if(deleteDestinations)
        {
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.debug(
                        "Used destination(s): {} for trusted SP: {} will be deleted",
                        usedDestinations, name);
            }
            
            //delete the used destinations
            SAML2CfgInternalUtils.deleteDestinations(usedDestinations, result);
        }
        
        return result;
    }


    @Override
    public synchronized Collection<SAML2TrustedSP> getAllTrustedSPs()
    {
        // These are copies of the name index, not live views, so they do not change as providers
        // are added or removed.
        return new ArrayList<SAML2TrustedSP>(this.trustedSPsByName.values());
    }


    @Override
    public synchronized Collection<String> getAllTrustedSPNames()
    {
       // A copy of the name key set, so callers can iterate over it while SPs are added or
       // removed.
       return new ArrayList<String>(this.trustedSPsByName.keySet());
    }


    @Override
    public void storageChanged(CfgChangeEvent event)
    {
        // Earlier detailed events are logged but not acted on; only the last one decides what
        // happens.
        CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();
        
        if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
        {
            SAML2TrustedSPsConfigImpl.logger.debug("Received detailed change events: {}",
                    Arrays.asList(detailedEvents));
        } 
        
        //NOTE: handle only the last detailed event
        CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
        String lastEventPath = lastEvent.getPath();
        int action = lastEvent.getAction();
        
        // Reduces the event path to the trusted-SP sub-node it belongs to, which is the key used
        // in updateableProviders.
        String pathToTrustedSP = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath,
                                                                            this.getCfgPath());
            
        // A delete counts as an SP deletion only when the event path is exactly one level below
        // this node. A created node ending in trusted_sp counts as a new SP. Every other event,
        // including a deletion deeper inside an SP, is treated as an update of the containing SP.
        if(CfgUtils.isOneSubNode(lastEventPath, this.getCfgPath()) &&
           (action == CfgChangeEvent.ACTION_DELETED)) //trusted SP is deleted
        {
            this.handleEventForDeletedTrustedSP(pathToTrustedSP);   
        }else if(lastEventPath.endsWith("trusted_sp") &&
                (action == CfgChangeEvent.ACTION_CREATED)) //new trusted SP is created
        {
            this.handleEventForCreatedTrustedSP(pathToTrustedSP);
        }else
        {
            this.handleEventForUpdatedTrustedSP(pathToTrustedSP);
        }
    }
    
    
    /**
     * Adds an already built provider to the indexes. Like the loader, it skips and warns on a
     * provider without a name.
     */
    protected synchronized void createdNewTrustedSP(SAML2TrustedSPImpl trustedSP)
    {
        String name = trustedSP.getName();
        byte[] id = trustedSP.getID();
        
        if((name != null) && (name.length() > 0))
        {
            this.addTrustedSP(name, id, trustedSP.getCfgPath(), trustedSP);
            
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.debug("Created trusted SP: {}", trustedSP);
            } 
        }else
        {
            if(SAML2TrustedSPsConfigImpl.logger.isWarnEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.warn(
                        "Service provider does not have a name. Could not be added to the trusted Service Providers list");   
            } 
        }
    }
    
    private synchronized void handleEventForCreatedTrustedSP(String cfgPath)
    {
        // An already indexed path is ignored, so a create event for a provider this instance
        // already holds does not replace it with a second object.
        if(!this.updateableProviders.containsKey(cfgPath))
        {
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.debug(
                        "Received event for created trusted SP with path: {}",
                        cfgPath);
            } 
            
            SAML2LocalProvider localProvider = this.getParent().getLocalProvidersConfiguration().getLocalProvider();
            // The provider is built fresh from storage at the event path, using the current local
            // provider.
            SAML2TrustedSPImpl trustedSP = new SAML2TrustedSPImpl(cfgPath, localProvider);
            String name = trustedSP.getName();
            byte[] id = trustedSP.getID();
            
            if((name != null) && (name.length() > 0))
            {
                this.addTrustedSP(name, id, trustedSP.getCfgPath(), trustedSP);
            }else
            {
                if(SAML2TrustedSPsConfigImpl.logger.isWarnEnabled())
                {
                    SAML2TrustedSPsConfigImpl.logger.warn(
                            "Service provider does not have a name. Could not be added to the trusted Service Providers list");   
                } 
            }
        }
    }
    
    private synchronized void handleEventForDeletedTrustedSP(String cfgPath)
    {
        if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
        {
            SAML2TrustedSPsConfigImpl.logger.debug("Received event for deleted trusted SP with path: {}",
                                                   cfgPath);
        }  
        
        // Delegates to the path-only removal, since the deleted node can no longer be read for its
        // name or ID.
        this.removeTrustedSP(cfgPath); 
    }
    
    private synchronized void handleEventForUpdatedTrustedSP(String cfgPath)
    {
        // Only indexed paths are updated; events for paths not in the index are just logged at
        // debug level.
        SAML2UpdateableProviderBase updateableObject = this.updateableProviders.get(cfgPath);
        if(updateableObject != null)
        {
            updateableObject.update();
        }else
        {
            if(SAML2TrustedSPsConfigImpl.logger.isDebugEnabled())
            {
                SAML2TrustedSPsConfigImpl.logger.debug("There is not trusted SP to update with path: {}", cfgPath);  
            }  
        }
    }


    /**
     * Gives this class access to the parent's local provider settings, such as the keystore view
     * name.
     */
    protected SAML2ConfigImpl getParent()
    {
        return this.parent;
    }
    
}
