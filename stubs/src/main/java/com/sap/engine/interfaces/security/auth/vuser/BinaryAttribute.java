// Stand-in for the application server engine's security service: a binary attribute of a virtual
// user.
package com.sap.engine.interfaces.security.auth.vuser;

public interface BinaryAttribute {

  public String getNamespace();

  public String getName();

  public byte[] getValue();
}
