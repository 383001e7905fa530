/*
 * Remote-callable destination service that also exposes engine management operations, merging
 * three interfaces without adding members.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.rmi.Remote;

public interface DestinationServiceWrapperInterface
  extends Remote, DestinationService, ManagementInterface
{
}
