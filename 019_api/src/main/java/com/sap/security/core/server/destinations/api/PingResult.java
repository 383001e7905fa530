package com.sap.security.core.server.destinations.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * This interface is used to describe the abstract result of a ping operation.
 * The information transported may be organised into categories, depending on
 * different aspects of this ping operation of the destination. The actual export
 * of data has to be implementaion specific, but this interface should help in
 * exporting and representing data in a common way, once implemented for a specific type.
 */
public interface PingResult extends Serializable {

  /**
   * This method transforms the information contained in the ping result into a human readable string.
   */
  public abstract String toString();

  /**
   * This method transforms the information contained to a properties object.
   *
   * @return A copy of this objects internal attributes as properties.
   */
  public abstract Properties toProperties();
}
