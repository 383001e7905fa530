/*
 * Stand-in for the web-services runtime of the application server engine: makes a client-side
 * protocol instance for deployed proxies, registered under the protocol name.
 */
package com.sap.engine.interfaces.webservices.runtime.component;

import com.sap.engine.interfaces.webservices.client.ClientFeatureProvider;

public interface ClientProtocolFactory {

  ClientFeatureProvider newInstance();
}
