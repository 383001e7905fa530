/*
 * Builds the main web service security screen as a tabbed pane. The first tab pairs a navigation
 * tree with a card panel, and the second tab holds profile administration. The constructor lays
 * out the widgets, creates the proxy and service configuration panels from the shared management
 * interface, then fills the tree from the policy store. Selecting a configuration leaf sends its
 * provider, application and configuration names to the proxy or the service panel, chosen by the
 * leaf's second path element. The Save button and each tab change act on both configuration
 * panels, and failures are shown in an error dialog.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.ws.service.WSSecurityManagementInterface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The <code>WSSecurityConfigurationPanel</code> is the main panel
 * of the web service security configuration.
 *
 */
public class WSSecurityConfigurationPanel extends JPanel
{
    
    /**
     * Creates new form WSSecurityConfigurationPanel
     */
    public WSSecurityConfigurationPanel(WSSecurityManagementInterface managementInterface)
        throws NameNotFoundException, ConfigurationLockedException,
               ConfigurationException, DestinationException, RemoteException
    {
        // Must run first, because setupPanels and setupWSTree add to and configure widgets that
        // exist only once initComponents has created them.
        initComponents ();
        // Assigned before setupPanels because each sub-panel is built with this interface.
        this.managementInterface = managementInterface;
        setupPanels ();
        setupWSTree ();
        // Set last, so that a tab change event fired before the constructor ends does not try to
        // refresh panels that may not exist yet.
        initialized = true;
    }
    
    
    /**
     * Creates the profile administration panel and two application configuration panels, one bound
     * to the proxies store path and one to the services store path, and registers the latter two
     * as named cards.
     */
    private void setupPanels ()
        throws DestinationException, RemoteException
    {
        profileAdministration = 
            new ProfileAdministrationPanel (managementInterface);
        profileAdministrationPanel.add (profileAdministration, BorderLayout.CENTER);
        
        proxyConfigurationPanel =
            new WSSecurityApplicationConfigurationPanel (managementInterface, "webservices/proxies");
        serviceConfigurationPanel =
            new WSSecurityApplicationConfigurationPanel (managementInterface, "webservices/services");
        
        
        // The layout is kept in a field because wsTreeValueChanged later passes the card names
        // added below to its show method.
        configurationPanelCardLayout = new CardLayout ();
        configurationPanel.setLayout (configurationPanelCardLayout);
        configurationPanel.add (emptyPanel, "emptyPanel");
        configurationPanel.add (proxyConfigurationPanel, "proxy");
        configurationPanel.add (serviceConfigurationPanel, "service");
        
    }
    
    
    
    /**
     * Forwards the selected names to the proxy panel; exceptions raised while loading propagate to
     * wsTreeValueChanged, which turns them into an alert.
     */
    private void displayWSProxy (String provider, String application, String configuration)
        throws NameNotFoundException, ConfigurationLockedException,
               ConfigurationException, DestinationException, RemoteException
    {
        proxyConfigurationPanel.displayWS (provider, application, configuration);
    }
    
    
    
    /**
     * Method to display the WSService panel
     */
    private void displayWSService (String provider, String application, String configuration)
        throws NameNotFoundException, ConfigurationLockedException,
               ConfigurationException, DestinationException, RemoteException
    {
        serviceConfigurationPanel.displayWS (provider, application, configuration);
    }
    
    
    /**
     * Shows a modal error dialog with no parent component, using the formatted text of the
     * message.
     */
    private void alert (IDMessage message) {
        JOptionPane.showMessageDialog (null, message.format (), "Alert", JOptionPane.ERROR_MESSAGE);
    }
    
    
    /**
     * Builds the navigation tree of providers, applications and configurations.
     */
    private void setupWSTree ()
        throws NameNotFoundException, ConfigurationLockedException, ConfigurationException
    {
        // The finally block closes all configurations opened by the lookups below, whether the
        // tree is built or a lookup throws.
        try
        {
            DefaultMutableTreeNode myWsRootNode = null;
            DefaultMutableTreeNode myWsServiceNode = null;
            DefaultMutableTreeNode myWsProxyNode = null;
            
            myWsRootNode = new DefaultMutableTreeNode ("Security Configuration");
            
            // These labels must match WS_SERVICE_TITLE and WS_CLIENT_TITLE, since selection
            // handling compares the node text with those constants to pick a card.
            myWsServiceNode = new DefaultMutableTreeNode ("Web Services");
            myWsProxyNode = new DefaultMutableTreeNode ("Web Service Clients");
            
            // The cast requires the management object to also implement
            // PolicyInfoManagerInterface; otherwise a ClassCastException ends the build, and the
            // finally block still runs.
            Iterator providerIterator =
                ((PolicyInfoManagerInterface) managementInterface).getApplicationProviders ("webservices/proxies").iterator ();
            while (providerIterator.hasNext ())
            {
                String provider = (String) providerIterator.next ();
                DefaultMutableTreeNode providerNode = new DefaultMutableTreeNode (provider);
                Iterator applicationIterator =
                    ((PolicyInfoManagerInterface) managementInterface).getApplicationNames ("webservices/proxies", provider).iterator ();
                // A provider node is attached only if it has at least one application, so
                // providers without applications never appear; a provider whose applications all
                // lack configurations still appears, but with no children.
                if (applicationIterator.hasNext ()) myWsProxyNode.add (providerNode);
                while (applicationIterator.hasNext ())
                {
                    String application = (String) applicationIterator.next ();
                    DefaultMutableTreeNode applicationNode = new DefaultMutableTreeNode (application);
                    Iterator configurationIterator =
                        ((PolicyInfoManagerInterface) managementInterface).getApplicationConfigurations ("webservices/proxies", provider, application).iterator ();
                    // An application is likewise attached only when it has a configuration, so
                    // every node three levels below a type node is a configuration name.
                    if (configurationIterator.hasNext ()) providerNode.add (applicationNode);
                    while (configurationIterator.hasNext ())
                    {
                        String configuration = (String) configurationIterator.next ();
                        DefaultMutableTreeNode configurationNode = new DefaultMutableTreeNode (configuration);
                        applicationNode.add (configurationNode);
                    }
                }
            }
            
            // Repeats the three-level walk, this time against the services path and under the Web
            // Services node.
            Iterator serviceProviderIterator =
                ((PolicyInfoManagerInterface) managementInterface).getApplicationProviders ("webservices/services").iterator ();
            while (serviceProviderIterator.hasNext ())
            {
                String provider = (String) serviceProviderIterator.next ();
                DefaultMutableTreeNode providerNode = new DefaultMutableTreeNode (provider);
                Iterator applicationIterator =
                    ((PolicyInfoManagerInterface) managementInterface).getApplicationNames ("webservices/services", provider).iterator ();
                if (applicationIterator.hasNext ()) myWsServiceNode.add (providerNode);
                while (applicationIterator.hasNext ())
                {
                    String application = (String) applicationIterator.next ();
                    DefaultMutableTreeNode applicationNode = new DefaultMutableTreeNode (application);
                    Iterator configurationIterator =
                        ((PolicyInfoManagerInterface) managementInterface).getApplicationConfigurations ("webservices/services", provider, application).iterator ();
                    if (configurationIterator.hasNext ()) providerNode.add (applicationNode);
                    while (configurationIterator.hasNext ())
                    {
                        String configuration = (String) configurationIterator.next ();
                        DefaultMutableTreeNode configurationNode = new DefaultMutableTreeNode (configuration);
                        applicationNode.add (configurationNode);
                    }
                }
            }
            
            // Services come before clients; every configuration leaf has a path of exactly five
            // elements: root, type, provider, application, configuration.
            myWsRootNode.add (myWsServiceNode);
            myWsRootNode.add (myWsProxyNode);
            DefaultTreeModel wsTreeModel = new DefaultTreeModel (myWsRootNode);
            // Setting a new model discards any previous tree content and selection.
            wsTree.setModel (wsTreeModel);
            
        }
        finally
        {
            ((PolicyInfoManagerInterface) managementInterface).closeAllConfigurations ();
        }
    }
    
    
    /** Initializes the Form */
    private void initComponents ()//GEN-BEGIN:initComponents
    {
        jTabbedPane1 = new javax.swing.JTabbedPane ();
        mainSplitPane = new javax.swing.JSplitPane ();
        configurationPanel = new javax.swing.JPanel ();
        emptyPanel = new javax.swing.JPanel ();
        treePanel = new javax.swing.JPanel ();
        navigationTitleLabel = new javax.swing.JLabel ();
        treeScrollPanel = new javax.swing.JScrollPane ();
        wsTree = new javax.swing.JTree ();
        saveButton = new javax.swing.JButton ();
        profileAdministrationPanel = new javax.swing.JPanel ();

        // The tabbed pane fills the whole panel; its first tab is a split pane with the tree on
        // the left and the card panel on the right, and its second tab is the profile
        // administration panel.
        setLayout (new java.awt.BorderLayout ());

        jTabbedPane1.setTabPlacement (javax.swing.JTabbedPane.BOTTOM);
        // Every tab switch triggers a profile refresh in both configuration panels.
        jTabbedPane1.addChangeListener (new javax.swing.event.ChangeListener () {
            public void stateChanged (javax.swing.event.ChangeEvent evt) {
                jTabbedPane1StateChanged (evt);
            }
        });

        configurationPanel.setLayout (new java.awt.CardLayout ());

        configurationPanel.add (emptyPanel, "emptyPanel");

        mainSplitPane.setRightComponent (configurationPanel);

        treePanel.setLayout (new java.awt.BorderLayout ());

        navigationTitleLabel.setText ("Web Services");
        treePanel.add (navigationTitleLabel, java.awt.BorderLayout.NORTH);

        // Each selection change decides which card the right side shows.
        wsTree.addTreeSelectionListener (new javax.swing.event.TreeSelectionListener () {
            public void valueChanged (javax.swing.event.TreeSelectionEvent evt) {
                wsTreeValueChanged (evt);
            }
        });

        treeScrollPanel.setViewportView (wsTree);

        treePanel.add (treeScrollPanel, java.awt.BorderLayout.CENTER);

        saveButton.setText ("Save");
        saveButton.addActionListener (new java.awt.event.ActionListener () {
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed (evt);
            }
        });

        // The single Save button below the tree saves both configuration panels at once.
        treePanel.add (saveButton, java.awt.BorderLayout.SOUTH);

        mainSplitPane.setLeftComponent (treePanel);

        jTabbedPane1.addTab ("Security Administration", mainSplitPane);


        profileAdministrationPanel.setLayout (new java.awt.BorderLayout ());

        jTabbedPane1.addTab ("Profile Administration", profileAdministrationPanel);


        add (jTabbedPane1, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    
    
    /**
     * Refreshes the profile lists of both configuration panels when the tab changes.
     */
    private void jTabbedPane1StateChanged (javax.swing.event.ChangeEvent evt) {

        // Guarded by initialized because adding tabs may fire change events before the constructor
        // has created the configuration panels.
        if (initialized)
        {
            try
            {
                proxyConfigurationPanel.refreshProfiles();
                serviceConfigurationPanel.refreshProfiles();
            }
            catch (Throwable ex)
            {
                // Throwable is caught, so any failure, including errors, becomes an alert whose
                // two arguments are the exception class name and its message.
                alert (WSSecurityConfigurationPanelMessage.ID0300_ERROR_PROFILE.create(ex.getClass ().getName (),ex.getMessage ()));
            }
        }  
    }
    
    
    /**
     * Saves the proxy panel and then the service panel; if the proxy save throws, the service save
     * is skipped and the failure is reported.
     */
    private void saveButtonActionPerformed (java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        try
        {
            proxyConfigurationPanel.save();
            serviceConfigurationPanel.save();
        }
        catch (Exception ex)
        {
            alert (WSSecurityConfigurationPanelMessage.ID0100_ERROR_SAVE.create(ex.getClass ().getName (), ex.getMessage ()));
        }
        
    }//GEN-LAST:event_saveButtonActionPerformed
    
    
    /**
     * Shows the configuration panel matching the selected tree node.
     */
    private void wsTreeValueChanged (javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_wsTreeValueChanged
        // Only a five-element path is a configuration leaf; for example root, Web Service Clients,
        // provider P, application A, configuration C shows the proxy card with P, A and C, while
        // selecting any higher node shows the empty card.
        if (evt.getPath ().getPath ().length == 5)
        {
            Object[] selectionNames = evt.getPath ().getPath ();
            // The type is the text of the second path element, compared below with the same titles
            // used when the tree was built.
            String type = selectionNames [1].toString ();
            String provider = selectionNames [2].toString ();
            String application = selectionNames [3].toString ();
            String configuration = selectionNames [4].toString ();
            
            
            configurationPanelCardLayout.show (configurationPanel, "proxy");
            
            try
            {
                if (WS_CLIENT_TITLE.equals (type))
                {
                    configurationPanelCardLayout.show (configurationPanel, "proxy");
                    displayWSProxy (provider, application, configuration);
                }
                if (WS_SERVICE_TITLE.equals (type))
                {
                    configurationPanelCardLayout.show (configurationPanel, "service");
                    displayWSService (provider, application, configuration);
                }
            }
            catch (Exception ex)
            {
                // On failure the empty card replaces the configuration card before the alert is
                // shown.
                configurationPanelCardLayout.show (configurationPanel, "emptyPanel");
                alert (WSSecurityConfigurationPanelMessage.ID0200_ERROR_SAVE.create(ex.getClass ().getName (), ex.getMessage ()));
            }
            
        } else {
            configurationPanelCardLayout.show (configurationPanel, "emptyPanel");
        }
        
    }//GEN-LAST:event_wsTreeValueChanged
    
    /**
     * Shared with every sub-panel created in setupPanels and used directly for the tree lookups.
     */
    WSSecurityManagementInterface managementInterface = null;
    ProfileAdministrationPanel profileAdministration;
    /**
     * Null until setupPanels runs in the constructor.
     */
    WSSecurityApplicationConfigurationPanel proxyConfigurationPanel = null;
    WSSecurityApplicationConfigurationPanel serviceConfigurationPanel = null;
    
    CardLayout configurationPanelCardLayout;  
    
    /**
     * Must equal the labels of the type nodes created in setupWSTree.
     */
    final String WS_SERVICE_TITLE = "Web Services";
    final String WS_CLIENT_TITLE = "Web Service Clients";
    
    /**
     * False until the constructor completes; read by the tab change handler.
     */
    boolean initialized = false;
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel configurationPanel;
    private javax.swing.JPanel emptyPanel;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JSplitPane mainSplitPane;
    private javax.swing.JLabel navigationTitleLabel;
    private javax.swing.JPanel profileAdministrationPanel;
    private javax.swing.JButton saveButton;
    private javax.swing.JPanel treePanel;
    private javax.swing.JScrollPane treeScrollPanel;
    private javax.swing.JTree wsTree;
    // End of variables declaration//GEN-END:variables
    
}
