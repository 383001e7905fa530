// Stand-in for the application server engine's security service: the security context, its
// policy configurations (roles and authentication stack), and the user store of the service
// properties. Kept in the configuration manager below security/policies/POLICY: entries
// "template" and "properties", sub-configurations roles/ROLE (entries "groups", "users") and
// "authentication" (entries "modules", "flags", "options"); the user store's configuration below
// security/userstore. Login modules of the user store: those of the service properties
// loginmodule.NAME=CLASS beside BasicPasswordLoginModule, until the user store is updated.
package com.sap.engine.services.security;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.security.AuthenticationContext;
import com.sap.engine.interfaces.security.AuthorizationContext;
import com.sap.engine.interfaces.security.ModificationContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.engine.interfaces.security.userstore.UserStore;
import com.sap.engine.interfaces.security.userstore.UserStoreFactory;
import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;
import com.sap.engine.interfaces.security.userstore.context.GroupContext;
import com.sap.engine.interfaces.security.userstore.context.GroupInfo;
import com.sap.engine.interfaces.security.userstore.context.UserContext;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

/**
 * Holds the policy configurations, their roles and the groups in memory under this object's
 * monitor, and reads the policies and user store from the configuration manager once, at
 * construction. After each change it rewrites the whole policies and userstore subtrees in one
 * commit; it defers that while beginModifications calls outnumber commitModifications. A login by
 * name resolves to the policy's template, then to its own stack, else to the base configuration's
 * entry with the user store's module options merged in. Group membership comes only from the
 * group.NAME service properties, plus an Everyone group that matches every caller with a
 * principal.
 */
class SecurityContextImpl implements SecurityContext, ModificationContext, UserStoreFactory, UserStore, GroupContext {

  static final String ROOT = "security";

  static final String POLICIES = "policies";

  static final String EVERYONE = "Everyone";

  private final ApplicationServiceContext context;

  /** the login configuration installed before the service started (the boot's file) */
  private final javax.security.auth.login.Configuration base;

  private final Map<String, Policy> policies = new LinkedHashMap<>();

  /** group -> users */
  private final Map<String, Set<String>> groups = new LinkedHashMap<>();

  private int modifications;

  private UserStoreConfiguration userStore = new StoreConfiguration("UME User Store",
      "the users and groups of the user management", null, null, new Properties(), null,
      new LoginModuleConfiguration[] {new ModuleConfiguration("BasicPasswordLoginModule",
          "user name and password, checked by the user management",
          "com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule", new HashMap<String, Object>())});

  /**
   * A policy configuration.
   */
  private static class Policy {

    /** role -> {groups, users} */
    final Map<String, Set<String>[]> roles = new LinkedHashMap<>();

    /** the stack set through setLoginModules, null: the one of the base login configuration */
    AppConfigurationEntry[] modules;

    String template;

    HashMap<String, Object> properties = new HashMap<>();
  }

  SecurityContextImpl(ApplicationServiceContext context, javax.security.auth.login.Configuration base) throws ConfigurationException {
    this.context = context;
    this.base = base;
    List<LoginModuleConfiguration> modules = new ArrayList<>(Arrays.asList(userStore.getLoginModules()));
    for (String key : context.getServiceState().getProperties().stringPropertyNames()) {
      if (key.startsWith("group.")) {
        Set<String> users = new HashSet<>();
        for (String user : context.getServiceState().getProperty(key).split(",")) {
          if (user.trim().length() > 0) {
            users.add(user.trim());
          }
        }
        groups.put(key.substring("group.".length()), users);
      } else if (key.startsWith("loginmodule.")) {
        modules.add(new ModuleConfiguration(key.substring("loginmodule.".length()), "login module of the service properties",
            context.getServiceState().getProperty(key).trim(), new HashMap<String, Object>()));
      }
    }
    groups.put(EVERYONE, new HashSet<String>());
    userStore = new StoreConfiguration(userStore.getName(), userStore.getDescription(), null, null, new Properties(), null,
        modules.toArray(new LoginModuleConfiguration[0]));
    load();
  }

  private ConfigurationHandler handler() throws ConfigurationException {
    return context.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
  }

  private void load() throws ConfigurationException {
    ConfigurationHandler handler = handler();
    try {
      Configuration all = handler.openConfiguration(ROOT + "/" + POLICIES, Configuration.READ_ACCESS);
      for (String name : all.getAllSubConfigurationNames()) {
        Configuration cfg = all.getSubConfiguration(name);
        Policy policy = new Policy();
        if (cfg.existsConfigEntry("template")) {
          policy.template = (String) cfg.getConfigEntry("template");
        }
        policy.properties = (HashMap<String, Object>) cfg.getConfigEntry("properties");
        Configuration roles = cfg.getSubConfiguration("roles");
        for (String role : roles.getAllSubConfigurationNames()) {
          Configuration members = roles.getSubConfiguration(role);
          policy.roles.put(role, new Set[] {new LinkedHashSet<>(Arrays.asList((String[]) members.getConfigEntry("groups"))),
              new LinkedHashSet<>(Arrays.asList((String[]) members.getConfigEntry("users")))});
        }
        if (cfg.existsSubConfiguration("authentication")) {
          Configuration authentication = cfg.getSubConfiguration("authentication");
          String[] modules = (String[]) authentication.getConfigEntry("modules");
          String[] flags = (String[]) authentication.getConfigEntry("flags");
          List<HashMap<String, Object>> options = (List<HashMap<String, Object>>) authentication.getConfigEntry("options");
          policy.modules = new AppConfigurationEntry[modules.length];
          for (int i = 0; i < modules.length; i++) {
            policy.modules[i] = new AppConfigurationEntry(modules[i], flag(flags[i]), options.get(i));
          }
        }
        policies.put(name, policy);
      }
    } catch (NameNotFoundException e) {
      // no policy configuration registered yet
    }
    try {
      Configuration store = handler.openConfiguration(ROOT + "/userstore", Configuration.READ_ACCESS);
      List<HashMap<String, Object>> modules = (List<HashMap<String, Object>>) store.getConfigEntry("modules");
      LoginModuleConfiguration[] configurations = new LoginModuleConfiguration[modules.size()];
      for (int i = 0; i < configurations.length; i++) {
        HashMap<String, Object> module = modules.get(i);
        configurations[i] = new ModuleConfiguration((String) module.get("name"), (String) module.get("description"),
            (String) module.get("class"), (Map) module.get("options"));
      }
      userStore = new StoreConfiguration((String) store.getConfigEntry("name"), (String) store.getConfigEntry("description"),
          (String) store.getConfigEntry("userSpi"), (String) store.getConfigEntry("groupSpi"),
          (Properties) store.getConfigEntry("properties"), (String) store.getConfigEntry("editor"), configurations);
    } catch (NameNotFoundException e) {
      // the user store's configuration was never changed
    } finally {
      handler.closeAllConfigurations();
    }
  }

  private static LoginModuleControlFlag flag(String name) {
    LoginModuleControlFlag[] flags = {LoginModuleControlFlag.REQUIRED, LoginModuleControlFlag.REQUISITE,
        LoginModuleControlFlag.SUFFICIENT, LoginModuleControlFlag.OPTIONAL};
    for (LoginModuleControlFlag flag : flags) {
      if (flag.toString().endsWith(" " + name)) {
        return flag;
      }
    }
    throw new IllegalArgumentException("unknown login module control flag " + name);
  }

  private static String flagName(LoginModuleControlFlag flag) {
    // LoginModuleControlFlag.toString() is "LoginModuleControlFlag: required" and the like
    String text = flag.toString();
    return text.substring(text.lastIndexOf(' ') + 1);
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
        for (Map.Entry<String, Policy> e : policies.entrySet()) {
          Policy policy = e.getValue();
          Configuration cfg = all.createSubConfiguration(e.getKey());
          if (policy.template != null) {
            cfg.addConfigEntry("template", policy.template);
          }
          cfg.addConfigEntry("properties", policy.properties);
          Configuration roles = cfg.createSubConfiguration("roles");
          for (Map.Entry<String, Set<String>[]> role : policy.roles.entrySet()) {
            Configuration members = roles.createSubConfiguration(role.getKey());
            members.addConfigEntry("groups", role.getValue()[0].toArray(new String[0]));
            members.addConfigEntry("users", role.getValue()[1].toArray(new String[0]));
          }
          if (policy.modules != null) {
            String[] modules = new String[policy.modules.length];
            String[] flags = new String[policy.modules.length];
            ArrayList<HashMap<String, Object>> options = new ArrayList<>();
            for (int i = 0; i < modules.length; i++) {
              modules[i] = policy.modules[i].getLoginModuleName();
              flags[i] = flagName(policy.modules[i].getControlFlag());
              options.add(new HashMap<String, Object>(policy.modules[i].getOptions()));
            }
            Configuration authentication = cfg.createSubConfiguration("authentication");
            authentication.addConfigEntry("modules", modules);
            authentication.addConfigEntry("flags", flags);
            authentication.addConfigEntry("options", options);
          }
        }
        if (root.existsSubConfiguration("userstore")) {
          root.getSubConfiguration("userstore").deleteConfiguration();
        }
        Configuration store = root.createSubConfiguration("userstore");
        store.addConfigEntry("name", userStore.getName());
        store.addConfigEntry("description", userStore.getDescription());
        store.addConfigEntry("userSpi", userStore.getUserSpiClassName());
        store.addConfigEntry("groupSpi", userStore.getGroupSpiClassName());
        store.addConfigEntry("properties", userStore.getUserStoreProperties());
        store.addConfigEntry("editor", userStore.getConfigurationEditorClassName());
        ArrayList<HashMap<String, Object>> modules = new ArrayList<>();
        for (LoginModuleConfiguration module : userStore.getLoginModules()) {
          HashMap<String, Object> data = new HashMap<>();
          data.put("name", module.getName());
          data.put("description", module.getDescription());
          data.put("class", module.getLoginModuleClassName());
          data.put("options", new HashMap<Object, Object>(module.getOptions() == null ? new HashMap<>() : module.getOptions()));
          modules.add(data);
        }
        store.addConfigEntry("modules", modules);
        handler.commit();
      } finally {
        handler.closeAllConfigurations();
      }
    } catch (ConfigurationException e) {
      throw new IllegalStateException("cannot write the policy configurations: " + e.getMessage(), e);
    }
  }

  /**
   * The login stack of a login by that name: the policy configuration's (or its template's) when
   * one was set, else the base login configuration's entry.
   */
  synchronized AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    Policy policy = policies.get(name);
    if (policy != null && policy.template != null && policy.template.length() > 0 && !policy.template.equals(name)) {
      return getAppConfigurationEntry(policy.template);
    }
    if (policy != null && policy.modules != null) {
      return policy.modules.clone();
    }
    AppConfigurationEntry[] entries = base == null ? null : base.getAppConfigurationEntry(name);
    entries = entries == null ? null : entries.clone();
    // a login module of the user store brings its options (set through the user store) to the
    // entries of its class; the entry's own options win
    for (int i = 0; entries != null && i < entries.length; i++) {
      for (LoginModuleConfiguration module : userStore.getLoginModules()) {
        if (module.getLoginModuleClassName().equals(entries[i].getLoginModuleName()) && module.getOptions() != null) {
          Map<String, Object> options = new HashMap<String, Object>(module.getOptions());
          options.putAll(entries[i].getOptions());
          entries[i] = new AppConfigurationEntry(entries[i].getLoginModuleName(), entries[i].getControlFlag(), options);
        }
      }
    }
    return entries;
  }

  // SecurityContext (the root)

  public synchronized SecurityContext getPolicyConfigurationContext(String policyConfiguration) {
    return policies.containsKey(policyConfiguration) ? new PolicyContext(policyConfiguration) : null;
  }

  public synchronized void registerPolicyConfiguration(String policyConfiguration) {
    if (!policies.containsKey(policyConfiguration)) {
      policies.put(policyConfiguration, new Policy());
      changed();
    }
  }

  public synchronized void registerPolicyConfiguration(String policyConfiguration, String template) {
    Policy policy = policies.get(policyConfiguration);
    if (policy == null) {
      policy = new Policy();
      policies.put(policyConfiguration, policy);
    } else if (policy.modules != null || Objects.equals(template, policy.template)) {
      // its own stack was set, or nothing changes
      return;
    }
    policy.template = template;
    changed();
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

  /**
   * Login stacks belong to the policy configurations: the root has none.
   */
  public AuthenticationContext getAuthenticationContext() {
    throw new IllegalStateException("the security context has no login stack of its own: take a policy configuration's");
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

  public UserContext getUserContext() {
    return new UmeUserContext();
  }

  public synchronized UserStoreConfiguration getConfiguration() {
    return userStore;
  }

  /**
   * The class loader is ignored: the module classes named in the configuration are only recorded,
   * never loaded or checked here.
   */
  public synchronized void updateUserStore(UserStoreConfiguration configuration, ClassLoader loader) {
    LoginModuleConfiguration[] modules = configuration.getLoginModules();
    LoginModuleConfiguration[] copies = new LoginModuleConfiguration[modules.length];
    for (int i = 0; i < modules.length; i++) {
      copies[i] = new ModuleConfiguration(modules[i].getName(), modules[i].getDescription(),
          modules[i].getLoginModuleClassName(), modules[i].getOptions());
    }
    Properties properties = new Properties();
    if (configuration.getUserStoreProperties() != null) {
      properties.putAll(configuration.getUserStoreProperties());
    }
    userStore = new StoreConfiguration(configuration.getName(), configuration.getDescription(),
        configuration.getUserSpiClassName(), configuration.getGroupSpiClassName(), properties,
        configuration.getConfigurationEditorClassName(), copies);
    changed();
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
      // Everyone matches any caller who has a principal, even one named in no group property.
      if (group.equals(EVERYONE) || (groups.containsKey(group) && groups.get(group).contains(caller.getName()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The context of one policy configuration.
   */
  private class PolicyContext implements SecurityContext, AuthorizationContext, SecurityRoleContext, AuthenticationContext {

    private final String name;

    PolicyContext(String name) {
      this.name = name;
    }

    private Policy policy() {
      Policy policy = policies.get(name);
      if (policy == null) {
        throw new IllegalStateException("policy configuration " + name + " is not registered");
      }
      return policy;
    }

    public SecurityContext getPolicyConfigurationContext(String policyConfiguration) {
      return SecurityContextImpl.this.getPolicyConfigurationContext(policyConfiguration);
    }

    public void registerPolicyConfiguration(String policyConfiguration) {
      SecurityContextImpl.this.registerPolicyConfiguration(policyConfiguration);
    }

    public void registerPolicyConfiguration(String policyConfiguration, String template) {
      SecurityContextImpl.this.registerPolicyConfiguration(policyConfiguration, template);
    }

    public String[] listPolicyConfigurations() {
      return SecurityContextImpl.this.listPolicyConfigurations();
    }

    public AuthorizationContext getAuthorizationContext() {
      return this;
    }

    public AuthenticationContext getAuthenticationContext() {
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
        if (!policy().roles.containsKey(role)) {
          policy().roles.put(role, new Set[] {new LinkedHashSet<String>(), new LinkedHashSet<String>()});
          changed();
        }
      }
      return new Role(name, role);
    }

    public SecurityRole getSecurityRole(String role) {
      synchronized (SecurityContextImpl.this) {
        return policy().roles.containsKey(role) ? new Role(name, role) : null;
      }
    }

    // AuthenticationContext

    public AppConfigurationEntry[] getLoginModules() {
      synchronized (SecurityContextImpl.this) {
        policy();
        AppConfigurationEntry[] modules = getAppConfigurationEntry(name);
        return modules == null ? new AppConfigurationEntry[0] : modules;
      }
    }

    public void setLoginModules(AppConfigurationEntry[] loginModules) {
      synchronized (SecurityContextImpl.this) {
        policy().modules = loginModules.clone();
        policy().template = null;
        changed();
      }
    }

    public String getTemplate() {
      synchronized (SecurityContextImpl.this) {
        return policy().template;
      }
    }

    public Map getProperties() {
      synchronized (SecurityContextImpl.this) {
        return new HashMap<String, Object>(policy().properties);
      }
    }
  }

  /**
   * The configuration of the user store (a copy: changes go through updateUserStore).
   */
  private static class StoreConfiguration implements UserStoreConfiguration {

    private final String name, description, userSpi, groupSpi, editor;

    private final Properties properties;

    private final LoginModuleConfiguration[] modules;

    StoreConfiguration(String name, String description, String userSpi, String groupSpi, Properties properties,
        String editor, LoginModuleConfiguration[] modules) {
      this.name = name;
      this.description = description;
      this.userSpi = userSpi;
      this.groupSpi = groupSpi;
      this.properties = properties;
      this.editor = editor;
      this.modules = modules;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public LoginModuleConfiguration[] getLoginModules() {
      return modules.clone();
    }

    public String getUserSpiClassName() {
      return userSpi;
    }

    public String getGroupSpiClassName() {
      return groupSpi;
    }

    public Properties getUserStoreProperties() {
      return (Properties) properties.clone();
    }

    public String getConfigurationEditorClassName() {
      return editor;
    }
  }

  /**
   * A login module registered in the user store.
   */
  private static class ModuleConfiguration implements LoginModuleConfiguration {

    private final String name, description, className;

    private final Map options;

    ModuleConfiguration(String name, String description, String className, Map options) {
      this.name = name;
      this.description = description;
      this.className = className;
      this.options = options == null ? new HashMap<>() : new HashMap<>(options);
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getLoginModuleClassName() {
      return className;
    }

    public Map getOptions() {
      return new HashMap<>(options);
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
      Policy p = policies.get(policy);
      Set<String>[] members = p == null ? null : p.roles.get(name);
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
