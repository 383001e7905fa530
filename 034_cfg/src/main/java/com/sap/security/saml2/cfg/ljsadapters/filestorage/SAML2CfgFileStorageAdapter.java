package com.sap.security.saml2.cfg.ljsadapters.filestorage;

import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;

/**
 * File-based storage for SAML2 services.
 * <br>
 * CfgStorage root: saml2
 */
public class SAML2CfgFileStorageAdapter extends CfgFileStorage implements SAML2CfgStorage {
    public SAML2CfgFileStorageAdapter() {
        // All configuration for this adapter lives in the "saml2" directory under the
        // configuration root.
        super("saml2");
    }
}
