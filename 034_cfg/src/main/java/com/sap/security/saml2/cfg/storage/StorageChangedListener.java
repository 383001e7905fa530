package com.sap.security.saml2.cfg.storage;

/**
 * Represents listener, which receives notifications when configuration is
 * changed.
 * <p />
 * This notification contains these following set of information: <li />
 * up-to-date state of configuration that is being listened for <li />
 * change key <li /> change action
 *
 */
public interface StorageChangedListener {

    /**
     * Method which is being called from configuration adapter when a change has
     * occured.
     * @param event
     *            Configuration change event
     */
    public void storageChanged(CfgChangeEvent event);

}
