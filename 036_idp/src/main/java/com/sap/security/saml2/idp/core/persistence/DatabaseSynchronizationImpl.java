package com.sap.security.saml2.idp.core.persistence;

import javax.transaction.Synchronization;

/**
 * Base class for synchronization objects concerning database access.
 */
public abstract class DatabaseSynchronizationImpl implements Synchronization {

    /**
     * @see javax.transaction.Synchronization#afterCompletion(int)
     */
    public abstract void afterCompletion(int status);

    /**
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public abstract void beforeCompletion();

}
