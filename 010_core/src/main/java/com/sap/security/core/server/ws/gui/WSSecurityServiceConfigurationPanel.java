/*
 * Builds a fixed Swing form with two areas. The top area holds a bold "Service:" title and a
 * "Configuration" box with label and value pairs for authentication method and type. Below it, a
 * tabbed pane with one "Message Security" tab fills the rest of the panel. The constructor only
 * calls initComponents, so the value labels show "..." until other code changes them.
 */
package com.sap.security.core.server.ws.gui;

import com.sap.security.core.server.ws.gui.awt.AbsoluteConstraints;
import com.sap.security.core.server.ws.gui.awt.AbsoluteLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

public class WSSecurityServiceConfigurationPanel extends JPanel {
  private JTabbedPane configurationTabbedPanel;
  private JPanel documentSecurityPanel;
  private JPanel jPanel1;
  private JPanel configurationPanel;
  private JLabel authenticationMethodLabel;
  private JLabel authenticationValueLabel;
  private JLabel authenticationTypeLabel;
  private JLabel authenticationTypeValueLabel;
  private JPanel titlePanel;
  private JLabel proxyTitleLabel;
  private JPanel topPanel;

  //Construct the panel
  public WSSecurityServiceConfigurationPanel() {
    // All child components are created and placed here, so the panel is fully built as soon as the
    // constructor returns.
    initComponents();
  }

  //Component initialization
  private void initComponents() {
    configurationTabbedPanel = new JTabbedPane();
    documentSecurityPanel = new JPanel();
    jPanel1 = new JPanel();
    topPanel = new JPanel();
    configurationPanel = new JPanel();
    authenticationMethodLabel = new JLabel();
    authenticationValueLabel = new JLabel();
    authenticationTypeLabel = new JLabel();
    authenticationTypeValueLabel = new JLabel();
    titlePanel = new JPanel();
    proxyTitleLabel = new JLabel();
    // The outer BorderLayout puts topPanel in NORTH and the tabbed pane in CENTER, so the tab area
    // takes all the space left below the header.
    setLayout(new BorderLayout());
    documentSecurityPanel.setLayout(new BorderLayout());
    // jPanel1 uses AbsoluteLayout but gets no children here, so the Message Security tab shows
    // only its titled border.
    jPanel1.setLayout(new AbsoluteLayout());
    jPanel1.setBorder(new TitledBorder(""));
    documentSecurityPanel.add(jPanel1, BorderLayout.CENTER);

    configurationTabbedPanel.addTab("Message Security", documentSecurityPanel);

    add(configurationTabbedPanel, BorderLayout.CENTER);
    topPanel.setLayout(new BorderLayout());
    configurationPanel.setLayout(new AbsoluteLayout());
    configurationPanel.setBorder(new TitledBorder(null, "Configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(0, 0, 0)));
    authenticationMethodLabel.setText("Authentication Method:");
    authenticationMethodLabel.setForeground(new Color(0, 0, 0));
    // With -1 for width and height, AbsoluteLayout uses the label's preferred size. Labels start
    // at x 10 and values at x 150, with rows at y 20 and 40, so a label wider than 140 pixels
    // would overlap its value.
    configurationPanel.add(authenticationMethodLabel, new AbsoluteConstraints(10, 20, -1, -1));

    authenticationValueLabel.setText("...");
    authenticationValueLabel.setForeground(new Color(0, 0, 0));
    configurationPanel.add(authenticationValueLabel, new AbsoluteConstraints(150, 20, -1, -1));

    authenticationTypeLabel.setText("Authentication Type:");
    authenticationTypeLabel.setForeground(new Color(0, 0, 0));
    configurationPanel.add(authenticationTypeLabel, new AbsoluteConstraints(10, 40, -1, -1));

    authenticationTypeValueLabel.setText("...");
    authenticationTypeValueLabel.setForeground(new Color(0, 0, 0));
    configurationPanel.add(authenticationTypeValueLabel, new AbsoluteConstraints(150, 40, -1, -1));

    topPanel.add(configurationPanel, BorderLayout.CENTER);

    titlePanel.setLayout(new AbsoluteLayout());
    proxyTitleLabel.setText("Service:");
    proxyTitleLabel.setForeground(new Color(0, 0, 0));
    proxyTitleLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    // The title is 400 wide at its preferred height, so AbsoluteLayout gives titlePanel a
    // preferred width of 20 + 400 = 420.
    titlePanel.add(proxyTitleLabel, new AbsoluteConstraints(20, 0, 400, -1));

    topPanel.add(titlePanel, BorderLayout.NORTH);

    add(topPanel, BorderLayout.NORTH);

  }
}
