package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.destinations.api.DestinationService;

/**
 * Combines the destination service with the ManagementInterface.
 */
public interface LocalDestinationServiceWrapperInterface extends DestinationService, ManagementInterface
{
}
