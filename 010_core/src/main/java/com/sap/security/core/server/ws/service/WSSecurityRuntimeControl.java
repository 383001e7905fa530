/*
 * Gives the visual administrator a web services security configuration panel. show keeps the given
 * management interface only if it has the expected type, and getRuntimeControlComponent builds the
 * panel from that stored reference, so without show first the panel receives null. No menu, no
 * buttons, and frame, task manager and environment are ignored.
 */
package com.sap.security.core.server.ws.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.engine.interfaces.visual_administration.UnsupportedEditorException;
import com.sap.engine.interfaces.visual_administration.VisualRuntimeControl;
import com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanel;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class WSSecurityRuntimeControl implements VisualRuntimeControl {

  /**
   * Looks the class up by name once, caches it in runtimeControlClass, and uses it for the logging
   * location.
   */
  static final Location LOCATION = Location.getLocation(WSSecurityRuntimeControl.runtimeControlClass == null ? (WSSecurityRuntimeControl.runtimeControlClass = classForName("com.sap.security.core.server.ws.service.WSSecurityRuntimeControl")) : WSSecurityRuntimeControl.runtimeControlClass);
  final Category CATEGORY = Category.SYS_SECURITY;

  WSSecurityManagementInterface managementInterface = null;

  public JComponent getRuntimeControlComponent() {
    try
    {
      WSSecurityConfigurationPanel adminPanel = new WSSecurityConfigurationPanel(managementInterface);
      return adminPanel;
    }
    catch ( Throwable ex )
    {
      // Any failure building the panel, errors included, is logged and printed, and an empty panel
      // is returned instead.
      LOCATION.catching(CATEGORY, ex);
      ex.printStackTrace();
      return new JPanel();
    }
  }

  public JMenu getRuntimeMenu() {
    return null;
  }

  public JButton[] getRuntimeButtons() {
    // An empty array, not null, signals that there are no buttons.
    return new JButton[0];
  }

  public void setFrame(Frame frame) {
  }

  public void freeResources() {
  }

  public void show(ManagementInterface managementInterface) {
    // Other interface types are ignored, keeping any earlier stored reference.
    if ( managementInterface instanceof WSSecurityManagementInterface )
    {
      this.managementInterface = (WSSecurityManagementInterface) managementInterface;
    }
  }

  public void setTaskManager(EditorViewManager taskManager) {
  }

  public void setEnvironment(String key, Object value) throws UnsupportedEditorException {
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // A missing class becomes an error, which fails static initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // variables

  static Class runtimeControlClass;
}
