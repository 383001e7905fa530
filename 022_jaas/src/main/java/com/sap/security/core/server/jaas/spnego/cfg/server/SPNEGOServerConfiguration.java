/*
 * Adds SPNego support to a running server in two independent steps.
 * registerSPNEGOLoginModuleClassLoader appends a class loader entry to the stored security service
 * configuration and commits it. It then sends the resulting properties through JMX to each
 * security service MBean whose node is a server node. registerSPNEGOLoginModuleInUserstore appends
 * a login module entry to the active user store unless a matching entry is already there. Both the
 * user store step and the JMX step use the JNDI context opened in the constructor, so close
 * belongs after them, while the static helpers open and close their own context.
 */
package com.sap.security.core.server.jaas.spnego.cfg.server;

import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.userstore.UserStoreFactory;
import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;
import com.sap.engine.services.security.SecurityServerFrame;
import com.sap.jmx.ObjectNameFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SPNEGOServerConfiguration {

  private static final Location TRACE = Location.getLocation(SPNEGOServerConfiguration.class);
  /**
   * JNDI context shared by the instance methods; it stays null when creation fails, and
   * registerSPNEGOLoginModuleInUserstore then does nothing.
   */
  private Context ctx;

  public SPNEGOServerConfiguration() {
    //get the initial context during constructor to make sure we do it once
    try {
      ctx = new InitialContext();
    }
    catch (NamingException ne) {
      TRACE.traceThrowableT(Severity.WARNING, "Error while trying to establish a new InitialContext() to the J2EE server. Engine configuration regarding SPNego authentication will not be performed automatically.",
                            ne);
      ctx = null;
    }
  }

  /**
   * Registers the SPNEGO login module classloader into the security service of the server.
   */
  public void registerSPNEGOLoginModuleClassLoader() {
    final String CLASSLOADERS_PROPERTY = "LoginModuleClassLoaders";

    ConfigurationHandler cfgHandler = null;
    Configuration securityServiceProperties;
    boolean rollbackNecessary = false;
    try {
      // The handler is obtained outside the main try, so on failure the method returns before the
      // finally block, which needs a handler to roll back and close.
      cfgHandler = ((ServiceContext)SecurityServerFrame.getServiceContext()).getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
    }
    catch (ConfigurationException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to set property {0}.", new Object[]{CLASSLOADERS_PROPERTY}, e);
      return;
    }

    try {
      securityServiceProperties = null;
      // open the cluster data for write access
      securityServiceProperties = cfgHandler.openConfiguration("cluster_data", 1);
      securityServiceProperties = securityServiceProperties.getSubConfiguration("server/cfg/services/security");

      // When the subconfiguration is null nothing is written and the finally block only closes the
      // configurations.
      if (securityServiceProperties != null) {
        //update the common LoginModuleClassLoaders property and add spnego classloader to it
        PropertySheet props = securityServiceProperties.getPropertySheetInterface();
        Properties oldProps = props.getProperties();

        String classLoadersProperty = (String) oldProps.get(CLASSLOADERS_PROPERTY);
        // A missing property is treated as an empty one, so the branches below only have to tell
        // apart an empty value, a value lacking the entry and a value already holding it.
        if (classLoadersProperty == null) classLoadersProperty = "";

        TRACE.debugT("Value of " + CLASSLOADERS_PROPERTY + " property before update: " + classLoadersProperty);

        final String SPNEGO_CLASSLOADER = "library:spnego.lm";
        final char DELIMITER = ',';

        boolean updateNecessary = true;
        // Presence is a substring test, so any value whose text contains the entry counts as
        // registered. Example: "library:a" becomes "library:a,library:spnego.lm", while an empty
        // value becomes just "library:spnego.lm".
        if ((classLoadersProperty.length() > 0) && (classLoadersProperty.indexOf(SPNEGO_CLASSLOADER) < 0)) {//we need to append the classloader path after delimiter char
          classLoadersProperty = classLoadersProperty + DELIMITER + SPNEGO_CLASSLOADER;
        }
        else if (classLoadersProperty.length() == 0) {//we need to add the classloader path without trailing delimiter char
          classLoadersProperty = SPNEGO_CLASSLOADER;
        }
        else {//do nothing, the classloader path is already into the property
          updateNecessary = false;
        }

        if (updateNecessary) {
          // The whole sheet is rewritten from this modified copy: all entries are deleted and
          // recreated from oldProps, so every other property is written back unchanged along with
          // the new value.
          oldProps.put(CLASSLOADERS_PROPERTY, classLoadersProperty);

          //now edit the property sheet with the new changes
          props.deleteAllPropertyEntries();
          props.createPropertyEntries(oldProps);

          // Commit comes before the runtime push, so the stored configuration keeps the new value
          // even if updating the running nodes fails.
          cfgHandler.commit();
          TRACE.debugT("Value of " + CLASSLOADERS_PROPERTY + " property after update: " + classLoadersProperty);
          cfgHandler.closeAllConfigurations();
          // Each server node receives the full property set, not just the changed entry.
          updateCluserWideSecurityService(oldProps);
        }
        else {
          TRACE.infoT("No update to the " + CLASSLOADERS_PROPERTY + " property necessary.");
          // Nothing changed, so the open write transaction is discarded instead of committed.
          cfgHandler.rollback();
        }
      }
    }
    catch (NameNotFoundException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to set ptoperty {0}.", new Object[]{CLASSLOADERS_PROPERTY}, e);
      rollbackNecessary = true;
    }
    catch (ConfigurationLockedException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to set ptoperty {0}.", new Object[]{CLASSLOADERS_PROPERTY}, e);
      rollbackNecessary = true;
    }
    catch (ConfigurationException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to set ptoperty {0}.", new Object[]{CLASSLOADERS_PROPERTY}, e);
      rollbackNecessary = true;
    }
    finally {
      // Set only by the catch blocks; after a commit or the rollback above, the configurations are
      // still closed here.
      if (rollbackNecessary) {
        try {
          cfgHandler.rollback();
        }
        catch (ConfigurationException e) {
          TRACE.traceThrowableT(Severity.INFO, "Error while trying to rollback changes from registerSPNEGOLoginModuleClassLoader():", e);
        }
      }
      try {
        cfgHandler.closeAllConfigurations();
      }
      catch (ConfigurationException e) {
        TRACE.traceThrowableT(Severity.INFO, "Error while trying to close configuration handler from registerSPNEGOLoginModuleClassLoader():", e);
      }

    }
  }

  /**
   * Registers the SPNEGO login module into the userstore if it isn't already there.
   */
  public void registerSPNEGOLoginModuleInUserstore() {
    if (ctx != null) {
      final String SPNEGO_LOGIN_MODULE_NAME = "SPNegoLoginModule";
      final String SPNEGO_LOGIN_MODULE_CLASSNAME = "com.sap.security.core.server.jaas.SPNegoLoginModule";
      final String DESCRIPTION =
              "This login module provides Kerberos authentication and supports the use of the RC4-HMAC algorithm used by Windows 2008.";

      try {
        final String SECURITY_SERVICE = "security";
        // The security service is found through the shared context, and the active user store's
        // configuration is reached through it.
        SecurityContext security = (SecurityContext) ctx.lookup(SECURITY_SERVICE);
        UserStoreFactory userStoreFactory = security.getUserStoreContext();
        UserStoreConfiguration activeUserstore = userStoreFactory.getActiveUserStore().getConfiguration();
        LoginModuleConfiguration[] oldModules = activeUserstore.getLoginModules();

        boolean spnegoModulePresent = false;
        for (int i = 0; i < oldModules.length; i++) {
          // An entry counts as present only if both its name and its class name match; null slots
          // are skipped, and a module with the same name but another class does not stop the
          // append.
          if ((oldModules[i] != null) && oldModules[i].getName().equals(SPNEGO_LOGIN_MODULE_NAME) && oldModules[i].getLoginModuleClassName().equals(SPNEGO_LOGIN_MODULE_CLASSNAME)) {
            spnegoModulePresent = true;
            TRACE.infoT("SPNEGOLoginModule found in the userstore, no update will be performed");
            break;
          }
        }

        if (!spnegoModulePresent) {
          LoginModuleConfiguration spnego = new RuntimeLoginModuleConfiguration(SPNEGO_LOGIN_MODULE_NAME, DESCRIPTION, SPNEGO_LOGIN_MODULE_CLASSNAME, new Hashtable<String, String>(),
                                                                                new String[0], new String[0], "");

          // Builds an array one slot longer with the new module last, keeping the existing order;
          // three modules give four slots with the new one at index 3.
          LoginModuleConfiguration[] newModules = new LoginModuleConfiguration[oldModules.length + 1];
          System.arraycopy(oldModules, 0, newModules, 0, oldModules.length);
          newModules[oldModules.length] = spnego;

          //set the new modules to the newConfiguration
          RuntimeUserStoreConfiguration newConfiguration = new RuntimeUserStoreConfiguration(activeUserstore);
          newConfiguration.setLoginModules(newModules);

          //now update the active userstore with the newConfiguration
          userStoreFactory.updateUserStore(newConfiguration, userStoreFactory.getClass().getClassLoader());
          TRACE.infoT("SPNEGOLoginModule login module successfully added to the active userstore.");
        }
      }
      catch (NamingException ne) {
        // Only naming failures are caught; they are logged and the user store is left unchanged.
        TRACE.traceThrowableT(Severity.ERROR, "Error while trying to lookup the security service.", ne);
      }
    }
  }

  /**
   * @return The userstore factory on the server
   */
  public static UserStoreFactory getUserStoreFactory() {
    // Returns null whenever the security context cannot be obtained.
    SecurityContext security = getSecurityContext();
    if (security != null) {
      return security.getUserStoreContext();
    }
    return null;
  }

  /**
   * @return the security context for this server
   */
  public static SecurityContext getSecurityContext() {
    Context context = null;
    try {
      // Unlike the instance methods, each call creates its own context and closes it in the
      // finally block after the lookup result is taken.
      context = new InitialContext();
    }
    catch (NamingException ne) {
      TRACE.traceThrowableT(Severity.WARNING, "Error while trying to establish a new InitialContext() to the J2EE server.", ne);
      return null;
    }
    if (context == null) {
      return null;
    }

    try {
      final String SECURITY_SERVICE = "security";
      SecurityContext security = (SecurityContext) context.lookup(SECURITY_SERVICE);
      return security;
    }
    catch (NamingException ne) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to lookup the security service.", ne);
    }
    finally {
      if (context != null) {
        try {
          context.close();
        }
        catch (NamingException ne) {
          TRACE.traceThrowableT(Severity.INFO, "Error while closing the InitialContext().", ne);
        }
      }
    }
    // Reached only when the lookup failed.
    return null;
  }

  /**
   * A method which closes the initial context associated with this SPNEGOServerConfiguration instance
   */
  public void close() {
    // Does nothing when the constructor could not create the context; failures while closing are
    // only logged.
    if (ctx != null) {
      try {
        ctx.close();
      }
      catch (NamingException ne) {
        TRACE.traceThrowableT(Severity.INFO, "Error while closing the InitialContext().", ne);
      }
    }
  }

  /**
   * A method which tries to update the security service on the server nodes of the cluster at runtime.
   *
   * @param props - properties to set to the security service
   */
  private void updateCluserWideSecurityService(Properties props) {
    try {
      // The MBean server is looked up under the name jmx in the shared context.
      MBeanServer mBeanServer = (MBeanServer) ctx.lookup("jmx");
      // Pattern query that matches the security service MBean of each node, whatever other key
      // properties its name carries.
      String queryName = "*:name=security,j2eeType=SAP_J2EEServicePerNode,*";
      ObjectName securityName = new ObjectName(queryName);
      Set securityMBeans = mBeanServer.queryNames(securityName, null);

      // An empty result is not handled here; the loop below then simply does nothing.
      if (securityMBeans == null) {
        TRACE.errorT("No security MBeans were fetched during query, security service will not be updated runtime. A restart of the cluster is required.");
        return;
      }

      Iterator it = securityMBeans.iterator();

      // We need to update the security service only on server nodes (not dispatchers)
      Set serverNodes = getAllServerNodesInCluster();

      while (it.hasNext()) {
        ObjectName securityMBean = (ObjectName) it.next();

        // The node ID taken from the MBean name is compared as a string against the decimal
        // cluster IDs from getAllServerNodesInCluster.
        String mBeanID = ObjectNameFactory.getClusterNode(securityMBean);

        if (serverNodes.contains(mBeanID)) {
          // updateNode logs its own errors, so a failing node does not stop the remaining ones
          // from being updated.
          updateNode(mBeanServer, securityMBean, props);
          TRACE.debugT("Successfully updated security service on server node {0}.", new Object[]{mBeanID});
        }
        else {
          TRACE.infoT("Node {0} is a dispatcher node, no need to update it. Skipping...", new Object[]{mBeanID});
        }
      }
    }
    catch (NamingException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while updating security service in the cluster:", e);
    }
    catch (MalformedObjectNameException e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while updating security service in the cluster:", e);
    }
  }

  /**
   * A method which returns all the participant ids in the cluster which correspond to a server node.
   *
   * @return Set of Strings
   */
  private Set getAllServerNodesInCluster() {
    // The participants the cluster monitor reports, each with a type byte and a numeric cluster
    // ID.
    ClusterElement[] allNodes = SecurityServerFrame.getServiceContext().getClusterContext().getClusterMonitor().getParticipants();
    Set<String> serverNodesIDs = new HashSet<String>();

    for (int i = 0; i < allNodes.length; i++) {
      byte currentNodeType = allNodes[i].getType();
      // type 2 denotes a server node
      if (currentNodeType == 2) {
        // Stored as decimal strings so they can be compared with the node strings taken from the
        // MBean names.
        serverNodesIDs.add(Integer.toString(allNodes[i].getClusterId()));
      }
    }

    //add the current participant
    serverNodesIDs.add(Integer.toString(SecurityServerFrame.getServiceContext().getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId()));

    // The current participant is included whatever its type, and the set holds it only once when
    // it is also a server node.
    return serverNodesIDs;
  }

  /**
   * This method calls a notify on the appropriate node in the cluster, notifying that a property change has occurred
   *
   * @param mBeanServer - the MBeanServer
   * @param security    - the object name of the appropriate MBean
   * @param props       - the properties to be set on the appropriate security service node
   */
  private void updateNode(MBeanServer mBeanServer, ObjectName security, Properties props) {
    final String NOTIFY_SERVICE_METHOD = "notifyServiceOfPropertiesChange";
    // A one-element signature naming java.util.Properties selects the operation that takes a
    // single Properties argument.
    final String[] NOTIFY_SERVICE_SIGNATURE = new String[]{Properties.class.getName()};

    try {
      // Any exception from the call, such as an unknown MBean or operation, is logged and not
      // rethrown.
      mBeanServer.invoke(security, NOTIFY_SERVICE_METHOD, new Object[]{props}, NOTIFY_SERVICE_SIGNATURE);
    }
    catch (Exception e) {
      TRACE.traceThrowableT(Severity.ERROR, "Error while trying to update security service runtime. A restart of the cluster is required.",
                            e);
    }
  }
}
