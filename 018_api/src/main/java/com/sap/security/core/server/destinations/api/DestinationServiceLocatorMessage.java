package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDMessage;

/**
 * This class gives access to the messages used by DestinationServiceLocator.
 */
public class DestinationServiceLocatorMessage extends IDMessage
{
  /**
   * The bundle is looked up under this class's own fully qualified name.
   */
  public static final String
      BUNDLE = DestinationServiceLocatorMessage.class.getName();
  public static final String
      PREFIX_IN_BUNDLE = "destination_",
      PREFIX_IN_OUTPUT = "destination_";

  /**
   * Thrown by both getters of DestinationServiceLocator while no implementation is registered.
   */
  public static final Msg0 ID0051_INSTANCE_NOT_INITIALIZED_ERROR =
      new Msg0(
          "0051",
          "Destination service locator is not initialized: no implementation has been set.",
          DestinationServiceLocatorMessage.class);

  public DestinationServiceLocatorMessage(BaseMsg baseMsg, Object[] args)
  {
    // The same prefix serves for the keys in the bundle and for the IDs in the output.
    super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }
}
