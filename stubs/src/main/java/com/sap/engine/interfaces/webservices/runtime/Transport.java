/*
 * Stand-in for the web-services runtime of the application server engine: the transport of the call.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface Transport {
}
