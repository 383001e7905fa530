/*
 * Joins the destination service API with RMI's Remote marker and the engine's management interface
 * into one type, declaring no methods.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.rmi.Remote;

public interface RemoteDestinationServiceWrapperInterface extends Remote, DestinationService, ManagementInterface {
}
