// Stand-in for the application server engine's security service: the principal of a virtual user,
// carrying its groups, roles and attributes.
package com.sap.engine.interfaces.security.auth.vuser;

import java.security.Principal;
import java.util.Collection;

public interface VirtualUserPrincipal extends Principal {

  public Collection<String> getGroups();

  public Collection<String> getRoles();

  public Collection<ProfileAttribute> getPlainAttributes();

  public Collection<BinaryAttribute> getBinaryAttributes();
}
