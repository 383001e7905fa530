// Stand-in for the engine's file-system secure store (secstorefs): thrown when a key is not in
// the store.
package com.sap.security.core.server.secstorefs;

public class NotFoundException extends Exception {

  public NotFoundException(String message) {
    super(message);
  }
}
