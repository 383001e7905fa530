package com.sap.security.core.server.destinations.api;

import com.sap.engine.frame.ApplicationServiceContext;

import java.io.Serializable;
import java.util.Properties;

/**
 * This is the super type for all destination implementations.
 */
public interface Destination extends Serializable {

  /**
   * Sets the properties of this destination.
   *
   * @param destinationProperties the properties of the destination.
   * @see #publishToLCR
   */
  public abstract void setDestinationProperties(Properties destinationProperties);

  /**
   * Initializes this destination.
   *
   * @param destinationType the properties of the destination.
   * @see #setName
   */
  public abstract void init(ApplicationServiceContext asc, Properties destinationType);

  /**
   * Returns the properties of this destination.
   *
   * @return the properties of the destination (name/value pairs).
   * @see #isPublishedToLCR()
   */
  public abstract Properties getDestinationProperties();

  /**
   * Returns the destination name.
   *
   * @return the logical name of this destination.
   */
  public abstract String getName();

  /**
   * Specify the logical name.
   *
   * @param destinationName the name of the destination.
   */
  public abstract void setName(String destinationName);

  /**
   * Checks whether this destination is published to LCR.
   *
   * @return True, if the destination is published to LCR.
   */
  public abstract boolean isPublishedToLCR();

  /**
   * Sets whether this destination is published to LCR.
   * @param publishToLCR True, if the destination is published to LCR, false if it's not.
   */
  public abstract void publishToLCR(boolean publishToLCR);
}
