// Stand-in for the application server engine's security service: changes between
// beginModifications() and commitModifications() are written together.
package com.sap.engine.interfaces.security;

public interface ModificationContext {

  public void beginModifications();

  public void commitModifications();
}
