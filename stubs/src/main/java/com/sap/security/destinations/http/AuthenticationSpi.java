/*
 * Stand-in for the authentication SPI of the HTTP destinations of the cloud platform: the
 * members its implementations provide. An implementation is registered as an OSGi service with
 * the property "Authentication" naming its type, and called for each outgoing connection of a
 * destination of that authentication type.
 */
package com.sap.security.destinations.http;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Properties;

public interface AuthenticationSpi {

  /**
   * Authenticates the connection before it is sent.
   * 
   * @param connection
   *          the not yet connected connection.
   * @param properties
   *          the properties of the destination.
   * @throws SecurityException
   *           if the connection cannot be authenticated.
   */
  void authenticate(HttpURLConnection connection, Properties properties) throws SecurityException;

  /**
   * @return the authentication type the implementation serves.
   */
  String getType();

  /**
   * @return the names of the destination properties the implementation reads.
   */
  Collection<String> getAcceptedAttributeNames();
}
