// Stand-in for the application server engine's security service: a text attribute of a virtual
// user (one that exists only in its login session).
package com.sap.engine.interfaces.security.auth.vuser;

import java.util.List;

public interface ProfileAttribute {

  public String getNamespace();

  public String getName();

  public List<String> getValues();
}
