/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): a protocol of the client protocol chain, called with each request
 * before it is sent and with each response or fault after it arrived.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;

public interface AbstractProtocol extends ClientFeatureProvider {

  void init(PropertyContext context);

  boolean isFeatureImplemented(String feature, PropertyContext featureConfig);

  boolean handleRequest(AbstractMessage message, PropertyContext context) throws ClientProtocolException;

  boolean handleResponse(AbstractMessage message, PropertyContext context) throws ClientProtocolException;

  boolean handleFault(AbstractMessage message, PropertyContext context) throws ClientProtocolException;
}
