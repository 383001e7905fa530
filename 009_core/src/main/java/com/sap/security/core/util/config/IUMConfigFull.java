package com.sap.security.core.util.config;

/**
 * Combines the extended read access {@link IUMConfigExtended}
 * with the administrative configuration interface {@link IUMConfigAdmin}.
 */
public interface IUMConfigFull 
               extends IUMConfigExtended,
                       IUMConfigAdmin {

}
