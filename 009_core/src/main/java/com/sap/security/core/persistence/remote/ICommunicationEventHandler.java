/*
 * Server side of remote calls: turns each received request into a response.
 */
package com.sap.security.core.persistence.remote;

public interface ICommunicationEventHandler {
    IResponse handleRequest(IRequest request);
}
