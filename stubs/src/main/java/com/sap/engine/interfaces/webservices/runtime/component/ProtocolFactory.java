/*
 * Stand-in for the web-services runtime of the application server engine: makes a server-side protocol
 * instance, registered under the protocol name.
 */
package com.sap.engine.interfaces.webservices.runtime.component;

import com.sap.engine.interfaces.webservices.runtime.Protocol;

public interface ProtocolFactory {

  Protocol newInstance();
}
