/*
 * Stand-in for the web-services runtime of the application server engine: a message as the transport binding holds it.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface RawMessage {
}
