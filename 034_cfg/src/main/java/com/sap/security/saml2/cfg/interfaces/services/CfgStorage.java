/*
 * Declares a storage contract for a tree of configuration objects addressed by full-name strings.
 * Callers start at getCfgRoot, walk down with getSubCfgNames and getCfgPropertySheetNames, and
 * read values with getPropertyValue. They change the tree through write, deleteCfgObject and the
 * two create methods, and can watch a subtree through listeners registered per full name. Import
 * and export move the configuration to or from a file path. Every navigating and mutating method
 * is declared to throw CfgStorageException; getCfgRoot, getPropertyValue and getPropertySheetKeys
 * are not.
 */
package com.sap.security.saml2.cfg.interfaces.services;

import com.sap.security.saml2.cfg.storage.CfgObject;
import com.sap.security.saml2.cfg.storage.CfgProperty;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgPropertyValue;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;

public interface CfgStorage
{
    String getCfgRoot();

    String[] getSubCfgNames(String cfgFullName) throws CfgStorageException;

    String[] getCfgPropertySheetNames(String cfgFullName, String className) throws CfgStorageException;

    CfgPropertyValue getPropertyValue(CfgProperty property, String propertySheetName);

    void deleteCfgObject(CfgObject cfgObject) throws CfgStorageException;

    void write(CfgPropertySetter setter) throws CfgStorageException;

    String createAnonymousSubCfg(String cfgFullName, String className) throws CfgStorageException;

    String createAnonymousPropertySheet(String className, String embeddedIn) throws CfgStorageException;

    void registerStorageChangedListener(StorageChangedListener listener, String cfgFullName) throws CfgStorageException;

    void unregisterStorageChangedListener(StorageChangedListener listener, String cfgFullName) throws CfgStorageException;

    void unregisterAllConfigurationChangedListener() throws CfgStorageException;

    void exportConfiguration(String filePath) throws CfgStorageException;

    void importConfiguration(String filePath) throws CfgStorageException;

    String[] getPropertySheetKeys(CfgObject cfgObject);
}
