/*
 * Shows and edits the inbound and outbound profile choice for one web service operation. The
 * constructor fills two combo boxes with the given profile names. dispayOperationConfiguration
 * then loads one operation's policy templates and current profiles into the labels and boxes.
 * updateProfileList swaps in new profile lists and keeps the current choices where it can, and
 * getConfigurationData writes the chosen profiles back into the data object last displayed and
 * returns it.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.security.core.policy.WSPolicyConfigurationData;
import com.sap.security.core.server.ws.service.WSSecurityManagementInterface;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * This <code>WSSecurityOperationConfigurationPanel</code> is used to display the
 * security configuration of a web service operation.
 *
 */

public class WSSecurityOperationConfigurationPanel extends JPanel
{
    
    
    /**
     * Each list is copied to an array for a fresh combo box model; a non-empty model starts with
     * its first entry selected.
     */
    public WSSecurityOperationConfigurationPanel (WSSecurityManagementInterface managementInterface, List inboundProfilesList, List outboundProfilesList)
    {
        initComponents ();
        
        this.managementInterface = managementInterface;
        this.inboundProfilesList = inboundProfilesList;
        this.outboundProfilesList = outboundProfilesList;
        
        inboundProfileComboBox.setModel (new DefaultComboBoxModel (inboundProfilesList.toArray ()));
        outboundProfileComboBox.setModel (new DefaultComboBoxModel (outboundProfilesList.toArray ()));
    }
    
    
    
    
    /**
     * Stores the operation and its data object for later use by getConfigurationData. If a stored
     * profile name is not an entry of its box, the box keeps its previous selection, since a
     * non-editable JComboBox ignores items it does not contain.
     */
    public void dispayOperationConfiguration (String operation, WSPolicyConfigurationData configurationData)
    {
        
        this.operation = operation;
        this.configurationData = configurationData;
        
        // For example the operation getQuote gives the title "getQuote Operation", replacing the
        // placeholder text set in initComponents.
        titleLabel.setText (new StringBuffer ().append (operation).append (" Operation").toString ());
        
        inboundPolicyValueLabel.setText (configurationData.getInboundPolicyTemplate ());
        outboundPolicyValueLabel.setText (configurationData.getOutboundPolicyTemplate ());
        
        outboundProfileComboBox.setSelectedItem (configurationData.getOutboundPolicyProfile ());
        inboundProfileComboBox.setSelectedItem (configurationData.getInboundPolicyProfile ());
    }
    
    
    /**
     * Replacing a model resets the selection to the new list's first entry, so the old names are
     * read first and reapplied afterwards; if gold was selected and the new list is silver, gold,
     * then gold stays selected, but if gold is gone, silver is selected.
     */
    public void updateProfileList (List inboundProfilesList, List outboundProfilesList)
    {
        
        // Captures both selections as strings before the models change; this needs each box to
        // have a selected item.
        String inboundComboSelectedItem = inboundProfileComboBox.getSelectedItem ().toString ();
        String outboundComboSelectedItem = outboundProfileComboBox.getSelectedItem ().toString ();
        
        
        this.inboundProfilesList = inboundProfilesList;
        this.outboundProfilesList = outboundProfilesList;
        
        inboundProfileComboBox.setModel (new DefaultComboBoxModel (inboundProfilesList.toArray ()));
        outboundProfileComboBox.setModel (new DefaultComboBoxModel (outboundProfilesList.toArray ()));
        
        
        inboundProfileComboBox.setSelectedItem (inboundComboSelectedItem);
        outboundProfileComboBox.setSelectedItem (outboundComboSelectedItem);
        
        
    }
    
    
    
    /**
     * dispayOperationConfiguration must have run first, because configurationData is null until
     * then. The same object is updated in place and returned, so every holder of that reference
     * sees the new profiles.
     */
    public WSPolicyConfigurationData getConfigurationData ()
    {
        configurationData.setOutboundPolicyProfile ((String) outboundProfileComboBox.getSelectedItem ());
        configurationData.setInboundPolicyProfile ((String) inboundProfileComboBox.getSelectedItem ());
        
        return configurationData;
    }
    
    
    /** Initializes the Form */
    private void initComponents ()//GEN-BEGIN:initComponents
    {
        titleLabel = new javax.swing.JLabel ();
        inboundLabel = new javax.swing.JLabel ();
        outboundProfileComboBox = new javax.swing.JComboBox ();
        outboundPolicyLabel = new javax.swing.JLabel ();
        outboundPolicyValueLabel = new javax.swing.JLabel ();
        outboundProfileLabel = new javax.swing.JLabel ();
        outboundLabel = new javax.swing.JLabel ();
        inboundProfileComboBox = new javax.swing.JComboBox ();
        inboundPolicyLabel = new javax.swing.JLabel ();
        inboundPolicyValueLabel = new javax.swing.JLabel ();
        inboundProfileLabel = new javax.swing.JLabel ();

        // Places the widgets at fixed positions with the project's absolute layout, with the
        // inbound group above the outbound group.
        setLayout (new com.sap.security.core.server.ws.gui.awt.AbsoluteLayout ());

        // Placeholder title, replaced when an operation is displayed.
        titleLabel.setText ("helloName Operation");
        titleLabel.setForeground (new java.awt.Color (0, 0, 0));
        titleLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.BOLD, 14));
        add (titleLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (10, 10, -1, -1));

        inboundLabel.setText ("Inbound");
        inboundLabel.setForeground (new java.awt.Color (0, 0, 0));
        add (inboundLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (40, 30, 150, -1));

        add (outboundProfileComboBox, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (100, 140, -1, 20));

        outboundPolicyLabel.setText ("Policy:");
        outboundPolicyLabel.setForeground (new java.awt.Color (0, 0, 0));
        outboundPolicyLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (outboundPolicyLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (60, 120, 40, -1));

        // Placeholder, replaced with the outbound policy template of the displayed operation.
        outboundPolicyValueLabel.setText ("...");
        outboundPolicyValueLabel.setForeground (new java.awt.Color (0, 0, 0));
        outboundPolicyValueLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (outboundPolicyValueLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (100, 120, 130, -1));

        outboundProfileLabel.setText ("Profile:");
        outboundProfileLabel.setForeground (new java.awt.Color (0, 0, 0));
        outboundProfileLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (outboundProfileLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (60, 140, 40, -1));

        outboundLabel.setText ("Outbound");
        outboundLabel.setForeground (new java.awt.Color (0, 0, 0));
        add (outboundLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (40, 100, 150, -1));

        add (inboundProfileComboBox, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (100, 70, -1, 20));

        inboundPolicyLabel.setText ("Policy:");
        inboundPolicyLabel.setForeground (new java.awt.Color (0, 0, 0));
        inboundPolicyLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (inboundPolicyLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (60, 50, 40, -1));

        // Placeholder, replaced with the inbound policy template of the displayed operation.
        inboundPolicyValueLabel.setText ("...");
        inboundPolicyValueLabel.setForeground (new java.awt.Color (0, 0, 0));
        inboundPolicyValueLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (inboundPolicyValueLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (100, 50, 130, -1));

        inboundProfileLabel.setText ("Profile:");
        inboundProfileLabel.setForeground (new java.awt.Color (0, 0, 0));
        inboundProfileLabel.setFont (new java.awt.Font ("Dialog", java.awt.Font.PLAIN, 12));
        add (inboundProfileLabel, new com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints (60, 70, 40, -1));

    }//GEN-END:initComponents
    
    /**
     * Null until an operation is displayed; getConfigurationData updates and returns this object.
     */
    WSPolicyConfigurationData configurationData;
    String operation;
    WSSecurityManagementInterface managementInterface;
    
    /**
     * Holds the lists last passed in, replaced by updateProfileList.
     */
    List inboundProfilesList;
    List outboundProfilesList;
    
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel inboundLabel;
    private javax.swing.JLabel inboundPolicyLabel;
    private javax.swing.JLabel inboundPolicyValueLabel;
    private javax.swing.JComboBox inboundProfileComboBox;
    private javax.swing.JLabel inboundProfileLabel;
    private javax.swing.JLabel outboundLabel;
    private javax.swing.JLabel outboundPolicyLabel;
    private javax.swing.JLabel outboundPolicyValueLabel;
    private javax.swing.JComboBox outboundProfileComboBox;
    private javax.swing.JLabel outboundProfileLabel;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration//GEN-END:variables
    
}
