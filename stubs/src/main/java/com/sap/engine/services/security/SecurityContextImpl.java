// Stand-in for the application server engine's security service: the security context, its
// policy configurations and roles, and the user store of the service properties.
package com.sap.engine.services.security;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.security.AuthorizationContext;
import com.sap.engine.interfaces.security.ModificationContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.engine.interfaces.security.userstore.UserStore;
import com.sap.engine.interfaces.security.userstore.UserStoreFactory;
import com.sap.engine.interfaces.security.userstore.context.GroupContext;
import com.sap.engine.interfaces.security.userstore.context.GroupInfo;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class SecurityContextImpl implements SecurityContext, ModificationContext, UserStoreFactory, UserStore, GroupContext {

  static final String ROOT = "security";

  static final String POLICIES = "policies";

  static final String EVERYONE = "Everyone";

  private final ApplicationServiceContext context;

  /** policy configuration -> role -> {groups, users} */
  private final Map<String, Map<String, Set<String>[]>> policies = new LinkedHashMap<>();

  /** group -> users */
  private final Map<String, Set<String>> groups = new LinkedHashMap<>();

  private int modifications;

  SecurityContextImpl(ApplicationServiceContext context) throws ConfigurationException {
    this.context = context;
    for (String key : context.getServiceState().getProperties().stringPropertyNames()) {
      if (key.startsWith("group.")) {
        Set<String> users = new HashSet<>();
        for (String user : context.getServiceState().getProperty(key).split(",")) {
          if (user.trim().length() > 0) {
            users.add(user.trim());
          }
        }
        groups.put(key.substring("group.".length()), users);
      }
    }
    groups.put(EVERYONE, new HashSet<String>());
    load();
  }

  private ConfigurationHandler handler() throws ConfigurationException {
    return context.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
  }

  private void load() throws ConfigurationException {
    ConfigurationHandler handler = handler();
    try {
      Configuration all = handler.openConfiguration(ROOT + "/" + POLICIES, Configuration.READ_ACCESS);
      for (String policy : all.getAllSubConfigurationNames()) {
        Map<String, Set<String>[]> roles = new LinkedHashMap<>();
        Configuration cfg = all.getSubConfiguration(policy);
        for (String role : cfg.getAllSubConfigurationNames()) {
          Configuration members = cfg.getSubConfiguration(role);
          roles.put(role, new Set[] {new LinkedHashSet<>(Arrays.asList((String[]) members.getConfigEntry("groups"))),
              new LinkedHashSet<>(Arrays.asList((String[]) members.getConfigEntry("users")))});
        }
        policies.put(policy, roles);
      }
    } catch (NameNotFoundException e) {
      // no policy configuration registered yet
    } finally {
      handler.closeAllConfigurations();
    }
  }

  /**
   * Writes the policy configurations, unless modifications are being grouped.
   */
  private synchronized void changed() {
    if (modifications > 0) {
      return;
    }
    try {
      ConfigurationHandler handler = handler();
      try {
        Configuration root;
        try {
          root = handler.openConfiguration(ROOT, Configuration.WRITE_ACCESS);
        } catch (NameNotFoundException e) {
          root = handler.createRootConfiguration(ROOT);
        }
        if (root.existsSubConfiguration(POLICIES)) {
          root.getSubConfiguration(POLICIES).deleteConfiguration();
        }
        Configuration all = root.createSubConfiguration(POLICIES);
        for (Map.Entry<String, Map<String, Set<String>[]>> policy : policies.entrySet()) {
          Configuration cfg = all.createSubConfiguration(policy.getKey());
          for (Map.Entry<String, Set<String>[]> role : policy.getValue().entrySet()) {
            Configuration members = cfg.createSubConfiguration(role.getKey());
            members.addConfigEntry("groups", role.getValue()[0].toArray(new String[0]));
            members.addConfigEntry("users", role.getValue()[1].toArray(new String[0]));
          }
        }
        handler.commit();
      } finally {
        handler.closeAllConfigurations();
      }
    } catch (ConfigurationException e) {
      throw new IllegalStateException("cannot write the policy configurations: " + e.getMessage(), e);
    }
  }

  // SecurityContext (the root)

  public synchronized SecurityContext getPolicyConfigurationContext(String policyConfiguration) {
    return policies.containsKey(policyConfiguration) ? new PolicyContext(policyConfiguration) : null;
  }

  public synchronized void registerPolicyConfiguration(String policyConfiguration) {
    if (!policies.containsKey(policyConfiguration)) {
      policies.put(policyConfiguration, new LinkedHashMap<String, Set<String>[]>());
      changed();
    }
  }

  public synchronized String[] listPolicyConfigurations() {
    return policies.keySet().toArray(new String[0]);
  }

  /**
   * Roles belong to the policy configurations: the root has none.
   */
  public AuthorizationContext getAuthorizationContext() {
    throw new IllegalStateException("the security context has no roles of its own: take a policy configuration's");
  }

  public ModificationContext getModificationContext() {
    return this;
  }

  public UserStoreFactory getUserStoreContext() {
    return this;
  }

  // ModificationContext

  public synchronized void beginModifications() {
    modifications++;
  }

  public synchronized void commitModifications() {
    if (modifications > 0 && --modifications == 0) {
      changed();
    }
  }

  // the user store

  public UserStore getActiveUserStore() {
    return this;
  }

  public GroupContext getGroupContext() {
    return this;
  }

  public GroupInfo getGroupInfo(final String name) {
    return groups.containsKey(name) ? new GroupInfo() {
      public String toString() {
        return name;
      }
    } : null;
  }

  /**
   * Whether the caller of the current thread is one of the users or in one of the groups.
   */
  boolean isCaller(Set<String> roleGroups, Set<String> roleUsers) {
    ThreadContext thread = context.getCoreContext().getThreadSystem().getThreadContext();
    Object security = thread == null ? null : thread.getContextObject("security");
    if (!(security instanceof SecurityContextObject) || ((SecurityContextObject) security).getSession() == null) {
      return false;
    }
    Principal caller = ((SecurityContextObject) security).getSession().getPrincipal();
    if (caller == null) {
      return false;
    }
    if (roleUsers.contains(caller.getName())) {
      return true;
    }
    for (String group : roleGroups) {
      if (group.equals(EVERYONE) || (groups.containsKey(group) && groups.get(group).contains(caller.getName()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The context of one policy configuration.
   */
  private class PolicyContext implements SecurityContext, AuthorizationContext, SecurityRoleContext {

    private final String name;

    PolicyContext(String name) {
      this.name = name;
    }

    private Map<String, Set<String>[]> roles() {
      Map<String, Set<String>[]> roles = policies.get(name);
      if (roles == null) {
        throw new IllegalStateException("policy configuration " + name + " is not registered");
      }
      return roles;
    }

    public SecurityContext getPolicyConfigurationContext(String policyConfiguration) {
      return SecurityContextImpl.this.getPolicyConfigurationContext(policyConfiguration);
    }

    public void registerPolicyConfiguration(String policyConfiguration) {
      SecurityContextImpl.this.registerPolicyConfiguration(policyConfiguration);
    }

    public String[] listPolicyConfigurations() {
      return SecurityContextImpl.this.listPolicyConfigurations();
    }

    public AuthorizationContext getAuthorizationContext() {
      return this;
    }

    public ModificationContext getModificationContext() {
      return SecurityContextImpl.this;
    }

    public UserStoreFactory getUserStoreContext() {
      return SecurityContextImpl.this;
    }

    public SecurityRoleContext getSecurityRoleContext() {
      return this;
    }

    public SecurityRole addSecurityRole(String role) {
      synchronized (SecurityContextImpl.this) {
        if (!roles().containsKey(role)) {
          roles().put(role, new Set[] {new LinkedHashSet<String>(), new LinkedHashSet<String>()});
          changed();
        }
      }
      return new Role(name, role);
    }

    public SecurityRole getSecurityRole(String role) {
      synchronized (SecurityContextImpl.this) {
        return roles().containsKey(role) ? new Role(name, role) : null;
      }
    }
  }

  /**
   * A role of a policy configuration.
   */
  private class Role implements SecurityRole {

    private final String policy;

    private final String name;

    Role(String policy, String name) {
      this.policy = policy;
      this.name = name;
    }

    /**
     * {groups, users} of the role.
     */
    private Set<String>[] members() {
      Map<String, Set<String>[]> roles = policies.get(policy);
      Set<String>[] members = roles == null ? null : roles.get(name);
      if (members == null) {
        throw new IllegalStateException("role " + name + " of " + policy + " does not exist");
      }
      return members;
    }

    public void addGroup(String group) {
      synchronized (SecurityContextImpl.this) {
        if (members()[0].add(group)) {
          changed();
        }
      }
    }

    public void addUser(String user) {
      synchronized (SecurityContextImpl.this) {
        if (members()[1].add(user)) {
          changed();
        }
      }
    }

    public boolean isCallerInRole() {
      Set<String> roleGroups;
      Set<String> roleUsers;
      synchronized (SecurityContextImpl.this) {
        roleGroups = new HashSet<>(members()[0]);
        roleUsers = new HashSet<>(members()[1]);
      }
      return isCaller(roleGroups, roleUsers);
    }
  }
}
