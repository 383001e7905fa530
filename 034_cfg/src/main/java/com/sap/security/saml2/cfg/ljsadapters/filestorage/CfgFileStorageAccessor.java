package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.ljsadapters.SAML2LJSAdapters;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.io.File;

/**
 * Singleton, implements methods for read/writing of CfgNode
 *
 */
public class CfgFileStorageAccessor {
    private static final CfgFileStorageAccessor INSTANCE = new CfgFileStorageAccessor();

    static CfgFileStorageAccessor getInstance() {
        return INSTANCE;
    }

    private CfgFileStorageAccessor() {
    }

    /**
     * returns the Storage root node according the stroage root path
     * 
     * @param path Storage root path. Should be non-empty
     * @return
     */
    public CfgNode getReadableConfiguration(String... path) throws CfgStorageException {
        CfgNode result = null;
        
        // The root is resolved on every call. The CfgNode constructor throws if that directory
        // does not exist.
        File cfgRoot = SAML2LJSAdapters.getConfigurationRoot();
        CfgNode cfgRootNode = new CfgNode(cfgRoot);
        if(cfgRootNode.existsSubNode(path[0])) {
            result = cfgRootNode.getSubNode(path[0]);
        }
        
        return result;
    }
    
    /**
     * returns the Storage root node according the stroage root path. 
     * In case the sub node under the Storage root is absent, it is created
     * 
     * @param path Storage root path. Should be non-empty
     * @return
     */
    public CfgNode getWriteableConfiguration(String... path) throws CfgStorageException {
        CfgNode result = null;
       
        File cfgRoot = SAML2LJSAdapters.getConfigurationRoot();
        CfgNode cfgRootNode = new CfgNode(cfgRoot);
        
        if(cfgRootNode.existsSubNode(path[0])) {
            result = cfgRootNode.getSubNode(path[0]);
        }else {
            result = cfgRootNode.createSubNode(path[0]);
        }        
        return result;
    }

}
