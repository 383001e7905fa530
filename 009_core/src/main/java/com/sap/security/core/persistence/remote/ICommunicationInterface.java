package com.sap.security.core.persistence.remote;

public interface ICommunicationInterface {
    /**
     * Sends a request and waits for its response, with the time limit given in timeOut.
     */
    IResponse send(IRequest request, long timeOut) throws CommunicationException;
    void shutdown() throws CommunicationException;
}
