/*
 * Declares an empty class with no members or behavior.
 */
package com.sap.security.core.server.destinations.io;

public class WebServiceDestinationStorage {
}
