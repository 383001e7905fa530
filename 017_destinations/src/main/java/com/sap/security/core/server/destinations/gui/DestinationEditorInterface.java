/*
 * Declares three methods an editor implements: one to initialize it with a destination service and
 * properties, and a getter and setter for the destination being edited.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.util.Properties;

public interface DestinationEditorInterface {

  abstract public void init(DestinationService dstService, Properties props);

  abstract public Destination getDestination();

  abstract public void setDestination(Destination destination);
}
