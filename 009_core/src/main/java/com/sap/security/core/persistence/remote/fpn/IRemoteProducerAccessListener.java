/*
 * Callbacks fired when a remote producer is added, removed or given a new alias; each may throw
 * any exception.
 */
package com.sap.security.core.persistence.remote.fpn;

public interface IRemoteProducerAccessListener {
    public void producerAdded(String producerID) throws Exception;
    public void producerRemoved(String producerID) throws Exception;
    public void producerAliasRenamed(String producerID, String oldProducerAlias, String newProducerAlias) throws Exception;
}
