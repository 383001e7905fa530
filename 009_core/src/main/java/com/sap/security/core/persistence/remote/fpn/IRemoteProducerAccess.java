/*
 * Access to remote producers, each known by an ID and an alias. It lists producers, maps IDs to
 * aliases and back, checks connectivity, manages role assignments of principals on a producer,
 * sends requests to one, and registers listeners that are told of producer changes.
 */
package com.sap.security.core.persistence.remote.fpn;

import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;

import java.util.Collection;
import java.util.Locale;

public interface IRemoteProducerAccess {
    public Collection getAvailabeProducers();
    public String[] getProducerAliases(String [] producerIds);
    public String[] getProducerIDs(String [] producerAliases);
    public void checkConnectivity(String producerID, Locale locale) throws Exception;
    public void createRoleAssignment(String producerID, String principal, String role);
    public void removeRoleAssignment(String producerID, String principal, String role);
    public void registerListener(IRemoteProducerAccessListener listener);
    public void deregisterListener(IRemoteProducerAccessListener listener);
    /**
     * A failure to deliver is reported as a CommunicationException.
     */
    public IResponse send(String producerID, IRequest request) 
        throws CommunicationException;
}
