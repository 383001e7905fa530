/*
 * Builds a Swing panel that edits web service security settings for either services or proxies,
 * chosen by applicationPath. displayWS fetches one proxy's operations, loads each operation's
 * policy configuration once, and shows one cached operation panel per operation. For
 * "webservices/proxies" it also shows one WebService destination per proxy, keeping edited ones in
 * memory and tracking the shown one in currentDestination. save copies the operation panels' data
 * back, writes every cached configuration and destination to the server, and then keeps only the
 * shown destination in memory. refreshProfiles reloads profile lists for all cached panels, and
 * displayWS and save both call closeAllConfigurations on every exit.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicyConfigurationData;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.gui.HTTPDestinationPanel;
import com.sap.security.core.server.destinations.gui.WebServiceDestinationPanel;
import com.sap.security.core.server.ws.gui.awt.AbsoluteLayout;
import com.sap.security.core.server.ws.service.WSSecurityManagementInterface;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class WSSecurityApplicationConfigurationPanel extends JPanel {

	/**
	 * Used together with LOCATION when displayWS logs a failure of its destination handling.
	 */
	final Category CATEGORY = EditorViewManager.category;
	static Class class$com$sap$security$core$server$ws$gui$WSSecurityApplicationConfigurationPanel;
	/**
	 * Resolves this class's Class object through the lazily filled static field and loadClass,
	 * then takes the logging Location for it.
	 */
	static final Location LOCATION = Location.getLocation(class$com$sap$security$core$server$ws$gui$WSSecurityApplicationConfigurationPanel == null ? (class$com$sap$security$core$server$ws$gui$WSSecurityApplicationConfigurationPanel = loadClass("com.sap.security.core.server.ws.gui.WSSecurityApplicationConfigurationPanel")) : class$com$sap$security$core$server$ws$gui$WSSecurityApplicationConfigurationPanel);

	/**
	 * "webservices/services" selects service mode: no transport tab, and the service configuration
	 * calls are used. Any other value uses the proxy calls, and only "webservices/proxies" also
	 * turns on destination handling.
	 */
	String applicationPath = null;

	/**
	 * Maps "provider/application/proxy/operation" to its WSPolicyConfigurationData. Entries are
	 * never removed, so save writes back every configuration displayed since construction.
	 */
	HashMap configurationCacheHashMap = new HashMap();

	/**
	 * Uses the same keys as configurationCacheHashMap and keeps each operation panel for reuse, so
	 * unsaved edits survive switching to another proxy and back.
	 */
	HashMap operationPanelCacheHashmap = new HashMap();
	
	/**
	 * Maps a destination name to its Destination until save writes it and, unless it is the shown
	 * one, drops it.
	 */
	HashMap destinationHashmap = new HashMap();

	DestinationService dstService = null;

	/**
	 * Name of the destination the destination panel shows; null until displayWS first loads a
	 * destination successfully.
	 */
	String currentDestination = null;
	
	WebServiceDestinationPanel destinationPanel;

	private javax.swing.JScrollPane transportSecurityScrollPanel;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JLabel proxyTitleLabel;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JPanel documentSecurityPanel;
	private javax.swing.JLabel authenticationTypeValueLabel;
	private javax.swing.JScrollPane documentSecurityScrollPanel;
	private javax.swing.JLabel authenticationTypeLabel;
	private javax.swing.JTabbedPane configurationTabbedPanel;
	private javax.swing.JPanel transportSecurityPanel;
	private javax.swing.JLabel authenticationValueLabel;
	private javax.swing.JLabel authenticationMethodLabel;
	private javax.swing.JPanel configurationPanel;
	private javax.swing.JPanel titlePanel;
	private javax.swing.JPanel topPanel;

	WSSecurityManagementInterface managementInterface;

	/**
	 * The destination service must be read before setupPanels uses it, and initComponents must run
	 * first because setupPanels adds to transportSecurityPanel.
	 */
	public WSSecurityApplicationConfigurationPanel(WSSecurityManagementInterface managementInterface, String applicationPath) throws DestinationException, RemoteException {
		super();
		this.managementInterface = managementInterface;
		this.applicationPath = applicationPath;
		this.dstService = managementInterface.getDestinationService();
		initComponents();
		setupPanels();

		if ("webservices/services".equals(applicationPath)) {
			configurationTabbedPanel.remove(transportSecurityScrollPanel);
			proxyTitleLabel.setText("Service ");
		} else {
			proxyTitleLabel.setText("Proxy ");
		}
	}

	/**
	 * Builds the single destination editor that displayWS later reloads for each proxy; the name
	 * field is read-only because displayWS derives the name from the proxy.
	 */
	private void setupPanels() throws DestinationException, RemoteException {
		destinationPanel = new WebServiceDestinationPanel();
		((HTTPDestinationPanel)destinationPanel).setKeystoreViews(dstService.getKeystoreViews());
		((HTTPDestinationPanel)destinationPanel).setDestinationNameEditable(false);
		((HTTPDestinationPanel)destinationPanel).init(dstService, new Properties());
		// transportSecurityPanel has a 1x1 GridLayout, which ignores the EAST constraint, so the
		// editor fills the whole tab.
		transportSecurityPanel.add(destinationPanel, BorderLayout.EAST);
		
		// Hides the authentication summary built in initComponents; nothing in this class shows it
		// again.
		configurationPanel.setVisible(false);
	}

	/**
	 * Replaces the document security tab with the operation panels of one proxy and, for proxies,
	 * loads that proxy's destination into the transport tab. Failures in the operation part
	 * propagate to the caller, while failures in the destination part are only logged.
	 */
	protected void displayWS(String providerName, String applicationName, String proxyName) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, DestinationException, RemoteException {

		// The finally block closes the server configurations whether loading succeeds or throws.
		try {
			List operationList = ((PolicyInfoManagerInterface) managementInterface).getApplicationOperations(applicationPath, providerName, applicationName, proxyName);

			documentSecurityPanel.removeAll();
			// One row per operation in a single column, for example 3 operations give 3
			// equal-height rows. An empty list gives GridLayout(0, 1), which is still valid
			// because one column is set.
			documentSecurityPanel.setLayout(new GridLayout(operationList.size(), 1));

			if ("webservices/services".equals(applicationPath)) {
				configurationTabbedPanel.remove(transportSecurityScrollPanel);
				proxyTitleLabel.setText("Web Service " + providerName + "/" + applicationName + "/" + proxyName);
			} else {
				proxyTitleLabel.setText("Web Service Proxy " + providerName + "/" + applicationName + "/" + proxyName);
			}

			for (int i = 0; i < operationList.size(); i++) {
				WSSecurityOperationConfigurationPanel panel = null;
				String operationName = (String) operationList.get(i);
				WSPolicyConfigurationData proxyConfigurationData = null;
				// For example, provider "p", application "a", proxy "x" and operation "op" give
				// the key "p/a/x/op".
				String key = providerName + "/" + applicationName + "/" + proxyName + "/" + operationName;

				// Only the first display of a key asks the server. Later displays use the cached
				// object, which may already hold edits that save copied in.
				if ("webservices/services".equals(applicationPath)) {
					if (configurationCacheHashMap.containsKey(key)) {
						proxyConfigurationData = (WSPolicyConfigurationData) configurationCacheHashMap.get(key);
					} else {
						proxyConfigurationData = ((PolicyInfoManagerInterface) managementInterface).getServiceConfiguration(key);
						configurationCacheHashMap.put(key, proxyConfigurationData);
					}
				} else {
					if (configurationCacheHashMap.containsKey(key)) {
						proxyConfigurationData = (WSPolicyConfigurationData) configurationCacheHashMap.get(key);
					} else {
						proxyConfigurationData = ((PolicyInfoManagerInterface) managementInterface).getProxyConfiguration(key);
						configurationCacheHashMap.put(key, proxyConfigurationData);
					}
				}

				// A panel is built only for a key not seen before. Its inbound and outbound
				// profile lists are filtered by the templates of the configuration just loaded.
				if (!operationPanelCacheHashmap.containsKey(key)) {

					panel = new WSSecurityOperationConfigurationPanel(managementInterface,
							((PolicyInfoManagerInterface) managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound", proxyConfigurationData.getInboundPolicyTemplate()),
							((PolicyInfoManagerInterface) managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound", proxyConfigurationData.getOutboundPolicyTemplate()));

					panel.dispayOperationConfiguration(operationName, proxyConfigurationData);

					operationPanelCacheHashmap.put(key, panel);

				}

				// Read from the cache in both cases, so a newly built panel and a reused one are
				// handled the same way.
				panel = (WSSecurityOperationConfigurationPanel) operationPanelCacheHashmap.get(key);
				documentSecurityPanel.add(panel);
				
				// Toggle visibility to force a refresh of the panel
				panel.setVisible(false);
				panel.setVisible(true);
				
			}

			if ("webservices/proxies".equals(applicationPath)) {

				try {
				// '*' in the proxy name becomes '/', so provider "p", application "a" and proxy
				// "x*y" give the destination name "p/a/x/y".
				String dstName = (providerName + "/" + applicationName + "/" + proxyName.replace('*','/'));
				
				// keep changes of the previously shown destination in memory
				if (currentDestination!=null) {
					destinationHashmap.put(currentDestination, destinationPanel.getDestination());
				}
				
				Destination destination = null;

				// 1) check if it was already in memory 
				if (destinationHashmap.containsKey(dstName)) {
					destination = (Destination) destinationHashmap.get(dstName);
				} else { // 2) if not in memory, check if it exists in DB, else, create
					// A destination missing from storage is created and stored at once under the
					// derived name, so simply viewing a proxy adds its destination on the server.
					if (dstService.getDestinationNames("WebService").contains(dstName)) {
						destination = managementInterface.getDestinationByName("WebService", dstName);
					} else {
						destination = dstService.createDestination("WebService");
						destination.setName(dstName);
						dstService.storeDestination("WebService", destination);
					}
				}
				
				// Caches the destination even when it came from storage or was just created, so a
				// later switch back shows the in-memory copy.
				destinationHashmap.put(dstName, destination);
				
				((HTTPDestinationPanel)(destinationPanel)).setDestination(destination);	
				// only now the panel shows the new destination; when looking it up, creating or
				// storing it failed, the panel keeps the one it shows under that one's name
				currentDestination = dstName;
				
				} catch (Exception e) {
					// Logged and swallowed, so the operation panels already shown stay in place
					// even if the destination could not be loaded.
					LOCATION.catching(CATEGORY, e);
				}
			}
		} finally {
			((PolicyInfoManagerInterface) managementInterface).closeAllConfigurations();
		}
	}

	/**
	 * Uses each panel's current templates, which may have been edited but not saved, to fetch
	 * fresh inbound and outbound profile names. Nothing here closes the configurations, unlike
	 * displayWS and save.
	 */
	public void refreshProfiles() throws NameNotFoundException, ConfigurationLockedException, ConfigurationException {
		Iterator operationPanelNameIterator = operationPanelCacheHashmap.keySet().iterator();

		while (operationPanelNameIterator.hasNext()) {
			WSSecurityOperationConfigurationPanel operationPanel = (WSSecurityOperationConfigurationPanel) operationPanelCacheHashmap.get(operationPanelNameIterator.next());

			WSPolicyConfigurationData configurationData = operationPanel.getConfigurationData();

			configurationData.getInboundPolicyTemplate();

			String currentInboundTemplate = configurationData.getInboundPolicyTemplate();
			String currentOutboundTemplate = configurationData.getOutboundPolicyTemplate();

			List inboundProfiles = ((PolicyInfoManagerInterface) managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/inbound", currentInboundTemplate);
			List outboundProfiles = ((PolicyInfoManagerInterface) managementInterface).getPolicyProfileNames("webservices/security/wss/policy-profiles/outbound", currentOutboundTemplate);

			operationPanel.updateProfileList(inboundProfiles, outboundProfiles);
		}
	}

	/**
	 * Operation panels first overwrite their cached configurations, and then every cached
	 * configuration is written. Destinations are written last, so a failure there leaves the
	 * configuration updates already sent, and the finally block still closes the configurations.
	 */
	public void save() throws ConfigurationLockedException, ConfigurationException, IOException, DestinationException, RemoteException {
		try {
			Iterator operationPanelNameIterator = operationPanelCacheHashmap.keySet().iterator();

			// save all operation configuration changes in hashmap
			while (operationPanelNameIterator.hasNext()) {
				String operationPanelName = (String) operationPanelNameIterator.next();
				WSSecurityOperationConfigurationPanel operationPanel = (WSSecurityOperationConfigurationPanel) operationPanelCacheHashmap.get(operationPanelName);

				// Panel data replaces what was fetched, so the server writes below carry the
				// user's edits.
				configurationCacheHashMap.put(operationPanelName, operationPanel.getConfigurationData());
			}

			// save to server
			Iterator configurationKeys = configurationCacheHashMap.keySet().iterator();
			while (configurationKeys.hasNext()) {
				String configurationName = (String) configurationKeys.next();

				// The same applicationPath test as in displayWS picks the matching update call for
				// every key.
				if ("webservices/services".equals(applicationPath)) {
					((PolicyInfoManagerInterface) managementInterface).updateServiceConfiguration(((WSPolicyConfigurationData) configurationCacheHashMap.get(configurationName)), configurationName);
				} else {
					((PolicyInfoManagerInterface) managementInterface).updateProxyConfiguration(((WSPolicyConfigurationData) configurationCacheHashMap.get(configurationName)), configurationName);
				}

			}
			
			// Iterates with an explicit Iterator because entries are removed during the loop
			// through dstKeys.remove().
			Iterator dstKeys = destinationHashmap.keySet().iterator();
			while (dstKeys.hasNext()) {
				
				// save current changes in hashmap
				if (currentDestination != null && (destinationPanel.getDestination() != null)) {				
					// Runs on every pass but only replaces the value of a key already in the map,
					// which is not a structural change, so the iterator stays valid.
					destinationHashmap.put(currentDestination, destinationPanel.getDestination());
				}

				String dstKey = (String)dstKeys.next();
				Destination destination = (Destination)destinationHashmap.get(dstKey);
				// Stores each destination under the name it was cached under, whatever name the
				// editor may hold.
				destination.setName(dstKey); // reset name
				// Save to DB
				dstService.updateDestination("WebService", destination);				
				// Drops every written destination except the shown one, which stays cached because
				// the editor still holds it and displayWS will store it back on the next switch.
				if (!dstKey.equals(currentDestination)) {					
					dstKeys.remove();				
				}				
			}
			
		} finally {
			((PolicyInfoManagerInterface) managementInterface).closeAllConfigurations();
		}
	}

	/** Called from the constructor to initialize the form. */
	private void initComponents() {
		// Builds the component tree: the tabbed pane sits in the CENTER, and a top panel in the
		// NORTH holds the title above the configuration summary.
		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		configurationTabbedPanel = new javax.swing.JTabbedPane();
		transportSecurityScrollPanel = new javax.swing.JScrollPane();
		transportSecurityPanel = new javax.swing.JPanel();
		documentSecurityScrollPanel = new javax.swing.JScrollPane();
		documentSecurityPanel = new javax.swing.JPanel();
		topPanel = new javax.swing.JPanel();
		configurationPanel = new javax.swing.JPanel();
		authenticationMethodLabel = new javax.swing.JLabel();
		authenticationValueLabel = new javax.swing.JLabel();
		authenticationTypeLabel = new javax.swing.JLabel();
		authenticationTypeValueLabel = new javax.swing.JLabel();
		titlePanel = new javax.swing.JPanel();
		proxyTitleLabel = new javax.swing.JLabel();

		jMenu1.setText("Menu");
		jMenuBar1.add(jMenu1);
		setLayout(new java.awt.BorderLayout());

		// A single-cell grid lets the one destination editor fill the transport tab.
		transportSecurityPanel.setLayout(new GridLayout(1 ,1));
		transportSecurityScrollPanel.setViewportView(transportSecurityPanel);
		configurationTabbedPanel.addTab("Transport Security", transportSecurityScrollPanel);

		// This BorderLayout is replaced by a grid in displayWS on each display.
		documentSecurityPanel.setLayout(new BorderLayout());
		documentSecurityScrollPanel.setViewportView(documentSecurityPanel);
		configurationTabbedPanel.addTab("Document Security", documentSecurityScrollPanel);

		add(configurationTabbedPanel, BorderLayout.CENTER);

		topPanel.setLayout(new BorderLayout());

		configurationPanel.setLayout(new AbsoluteLayout());

		configurationPanel.setBorder(new TitledBorder(null, "Configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", java.awt.Font.BOLD, 12), new java.awt.Color(0, 0, 0)));
		authenticationMethodLabel.setText("Authentication Method:");
		authenticationMethodLabel.setForeground(new java.awt.Color(0, 0, 0));
		configurationPanel.add(authenticationMethodLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(10, 20, -1, -1));

		authenticationValueLabel.setText("...");
		authenticationValueLabel.setForeground(new java.awt.Color(0, 0, 0));
		configurationPanel.add(authenticationValueLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(150, 20, -1, -1));

		authenticationTypeLabel.setText("Authentication Type:");
		authenticationTypeLabel.setForeground(new java.awt.Color(0, 0, 0));
		configurationPanel.add(authenticationTypeLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(10, 40, -1, -1));

		authenticationTypeValueLabel.setText("...");
		authenticationTypeValueLabel.setForeground(new java.awt.Color(0, 0, 0));
		configurationPanel.add(authenticationTypeValueLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(150, 40, -1, -1));

		topPanel.add(configurationPanel, BorderLayout.CENTER);

		titlePanel.setLayout(new AbsoluteLayout());

		// Placeholder text that the constructor and displayWS always overwrite.
		proxyTitleLabel.setText("Proxy: ");
		proxyTitleLabel.setForeground(new java.awt.Color(0, 0, 0));
		proxyTitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
		titlePanel.add(proxyTitleLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints(20, 0, 550, -1));

		topPanel.add(titlePanel, BorderLayout.NORTH);

		add(topPanel, BorderLayout.NORTH);

	}

	/**
	 * Same conversion as in the message class: a missing class becomes an unchecked
	 * NoClassDefFoundError so the static LOCATION initializer can use this method.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
