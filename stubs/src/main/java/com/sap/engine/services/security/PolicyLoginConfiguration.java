// Stand-in for the application server engine's security service: the JVM's login configuration
// while the service runs -- a login by a policy configuration's name uses that policy
// configuration's stack, any other the entry of the configuration installed before (the boot's
// file).
package com.sap.engine.services.security;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

class PolicyLoginConfiguration extends Configuration {

  private final SecurityContextImpl security;

  PolicyLoginConfiguration(SecurityContextImpl security) {
    this.security = security;
  }

  public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    return security.getAppConfigurationEntry(name);
  }
}
