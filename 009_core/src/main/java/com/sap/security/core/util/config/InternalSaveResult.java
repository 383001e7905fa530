package com.sap.security.core.util.config;

/**
 * Container object returned after a configuration has been saved storing
 * information about the save process.
 * 
 */
public class InternalSaveResult {
    
    /**
     * Set once by the constructor; the fields are public and not copied anywhere else here.
     */
    public boolean _isCacheUpdateRequired;
    public boolean _isServerRestartRequired;
    
    public InternalSaveResult( boolean isCacheUpdateRequired, boolean isServerRestartRequired ) {
     _isCacheUpdateRequired = isCacheUpdateRequired;  
     _isServerRestartRequired = isServerRestartRequired;  
    }
}
