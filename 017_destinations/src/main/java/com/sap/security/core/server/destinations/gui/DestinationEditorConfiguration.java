/*
 * Holds a name paired with a Swing panel, both assigned only by the constructor.
 */
package com.sap.security.core.server.destinations.gui;

import javax.swing.JPanel;

public class DestinationEditorConfiguration {

  JPanel panel;
  String name;

  public DestinationEditorConfiguration(String name, JPanel panel) {
    this.panel = panel;
    this.name = name;

  }

}
