/*
 * Notifies the SAML2 configuration MBeans on the other cluster nodes before and after a mass
 * configuration. registerSAML2CfgManagementMBean registers the local management MBean under a
 * fixed name and records the local node name in a static field. The constructor gets the MBean
 * server connection through JNDI and queries every MBean named saml2.cfg.
 * prepareForMassConfiguration and finishedMassConfiguration then invoke the operation of the same
 * name on each found MBean except the local one, so registration has to run first for the local
 * node to be recognised.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to find SAML2 configuration MBeans in a cluster of Java nodes and notify them
 * to prepare for mass configuration and when mass configuration is finished.
 *
 */
class SAML2CfgClusterNotificator {

	private static final String SIM_TYPE = "SIM";
	
	private static final String SAML2_CFG_MBEAN_NAME = "saml2.cfg";
	
	private static final String SAML2_CFG_MBEAN_FULL_OBJECT_NAME = ":name="+SAML2_CFG_MBEAN_NAME+",j2eeType="+SIM_TYPE+",SAP_J2EEClusterNode=\"\",SAP_J2EECluster=\"\"";

	private static final Logger logger = LoggerFactory.getLogger(SAML2CfgClusterNotificator.class);

	/**
	 * Set only by registerSAML2CfgManagementMBean and shared by all instances; until that runs it
	 * is null, so the local-node check in the notify loops skips nothing.
	 */
	private static String localServerNodeName;

	private MBeanServerConnection mbsc;

	/**
	 * Fixed at construction, so MBeans registered later are not notified by this instance.
	 */
	private Set<ObjectName> saml2CfgObjectNames;

	SAML2CfgClusterNotificator() throws SAML2ConfigurationException {
		// Any failure in this block, including the null connection check below, surfaces as a
		// SAML2ConfigurationException wrapping the cause.
		try {
			InitialContext context = new InitialContext();
			this.mbsc = (MBeanServerConnection) context.lookup("jmx");
			if (this.mbsc == null) {
				throw new SAML2ConfigurationException("Could not obtain MBean server connection through naming");
			}

			//Query all SAML2 configuration MBeans regardless of their other key properties
			ObjectName saml2CfgObjectName = new ObjectName("*:*,name="+SAML2_CFG_MBEAN_NAME);
			// The pattern matches name=saml2.cfg in any domain with any other key properties, so
			// the result also contains the local node's MBean.
			this.saml2CfgObjectNames = mbsc.queryNames(saml2CfgObjectName, null);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Total SAML2 configuration MBeans found: ").append(this.saml2CfgObjectNames.size()).toString());
			}
		} catch(Exception e) {
			throw new SAML2ConfigurationException("Could not obtain SAML2 configuration MBeans", e);
		}	
	}
	
	void prepareForMassConfiguration() throws SAML2ConfigurationException {
		
		for (ObjectName objectName : saml2CfgObjectNames) {
			
			// The local MBean is recognised by comparing its cluster node key with the recorded
			// local node name.
			String nodeName = objectName.getKeyProperty("SAP_J2EEClusterNode");
			if (nodeName.equals(localServerNodeName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 configuration MBean: {} on the local cluster node is skipped", objectName);
				}
				continue;
			}

			// A failed invocation is logged and the loop goes on, so one unreachable node does not
			// keep the others from being notified.
			try {
				this.mbsc.invoke(objectName,
						"prepareForMassConfiguration", new Object[] {}, new String[] {});
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("MBean: ").append(objectName).append(" notified to be prepared for mass configuration").toString());
				}
			} catch (Exception e) {
				logger.error("Could not notified MBean: {} to be prepared for mass configuration", objectName, e);
			} 
		}
	}

	void finishedMassConfiguration() throws SAML2ConfigurationException {
		for (ObjectName objectName : saml2CfgObjectNames) {
					
			String nodeName = objectName.getKeyProperty("SAP_J2EEClusterNode");
			if (nodeName.equals(localServerNodeName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 configuration MBean: {} on the local cluster node is skipped", objectName);
				}
				continue;
			}
			
			try {
				// Takes no arguments and has an empty signature, the same as the prepare call, and
				// each failure here is likewise logged per node.
				this.mbsc.invoke(objectName,
						"finishedMassConfiguration", new Object[] {}, new String[] {});
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("MBean: ").append(objectName).append(" notified for finished mass configuration").toString());
				}
			} catch (Exception e) {
				logger.error("Could not notified MBean: {} for finished mass configuration", objectName, e);
			} 
		}
	}
	
	
	static void registerSAML2CfgManagementMBean() {
		try {
			InitialContext context = new InitialContext();
			MBeanServer mbs = (MBeanServer) context.lookup("jmx");
			
			ObjectName saml2ManagerObjectName = new ObjectName(SAML2_CFG_MBEAN_FULL_OBJECT_NAME);

			SAML2CfgManagementMBean cfgMBean = new SAML2CfgManagement();

			// replace a previously registered MBean with the same name
			if (mbs.isRegistered(saml2ManagerObjectName)) {
				// Removing an MBean of the same name first keeps registerMBean from failing
				// because the name is already in use.
				mbs.unregisterMBean(saml2ManagerObjectName);
				if (logger.isDebugEnabled()) {
					logger.debug("Old SAML2 configuration mbean is unregistered with name: {}", saml2ManagerObjectName);
				}
			}

			ObjectInstance result = mbs.registerMBean(cfgMBean, saml2ManagerObjectName);
			if (logger.isDebugEnabled()) {
				logger.debug("SAML2 configuration mbean is registered with name: {}", saml2ManagerObjectName);
			}

			// The node name is read from the ObjectName the server returns, not from the one
			// passed in.
			ObjectName populatedName = result.getObjectName();

			localServerNodeName = populatedName.getKeyProperty("SAP_J2EEClusterNode");

		} catch (Exception e) {
			logger.error("Could not registered SAML2 configuration mbean", e);
			// Registration failures are logged and rethrown unchecked, while unregistration
			// failures below are only logged as warnings.
			throw new RuntimeException("Could not registered SAML2 configuration mbean", e);
		}
	}

	static void unregisterSAML2CfgManagementMBean() {
		try {
			InitialContext context = new InitialContext();
			MBeanServer mbs = (MBeanServer) context.lookup("jmx");

			ObjectName saml2ManagerObjectName = new ObjectName(SAML2_CFG_MBEAN_FULL_OBJECT_NAME);

			// Does nothing when no MBean is registered under the fixed name, so repeated calls are
			// harmless.
			if (mbs != null && mbs.isRegistered(saml2ManagerObjectName)) {
				mbs.unregisterMBean(saml2ManagerObjectName);
				if (logger.isDebugEnabled()) {
					logger.debug("SAML2 configuration mbean with name: {} is unregistered", saml2ManagerObjectName);
				}
			}

		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not unregistered SAML2 configuration mbean", e);
			}
		}
	}
}
