// Stand-in for the application server engine's security service: a login configuration made at
// run time from login stacks by name.
package com.sap.engine.services.security.login;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class RuntimeLoginContextConfiguration extends Configuration {

  private final Map<String, AppConfigurationEntry[]> stacks;

  public RuntimeLoginContextConfiguration(Map<String, AppConfigurationEntry[]> stacks) {
    this.stacks = new HashMap<>(stacks);
  }

  public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    AppConfigurationEntry[] stack = stacks.get(name);
    return stack == null ? null : stack.clone();
  }
}
