/*
 * Supplies the runtime control component for a visual administration tool and lazily builds one
 * DestinationManagerPanel once a destination service is known. The show method stores the runtime
 * when it is a DestinationService. getRuntimeControlComponent depends on show having been called
 * first. Until then, each call prints a message to standard error and returns a new blank panel.
 * The menu and button methods return empty components, and the remaining setters do nothing.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.engine.interfaces.visual_administration.UnsupportedEditorException;
import com.sap.engine.interfaces.visual_administration.VisualRuntimeControl;
import com.sap.security.core.server.destinations.api.DestinationService;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class DestinationManagerControl implements VisualRuntimeControl {

  /**
   * The panel is cached after its first successful creation. Later calls return the same panel
   * even if show later supplies a different service.
   */
  DestinationManagerPanel connectionManagerPanel = null;

  DestinationService dstService;

  public JComponent getRuntimeControlComponent() {
    if (connectionManagerPanel == null) {

      if (dstService != null) {

        connectionManagerPanel = new DestinationManagerPanel(dstService);

        return connectionManagerPanel;

      } else {

        System.err.println(DestinationManagerControl.class.getName() + ": Could not instantiate ConnectionManagerPanel. Service interface:" + dstService);

        return new JPanel();

      }

    } else {
      return connectionManagerPanel;
    }
  }

  public JMenu getRuntimeMenu() {
    return new JMenu();
  }

  public JButton[] getRuntimeButtons() {
    return new JButton[0];
  }

  public void freeResources() {
  }

  public void setTaskManager(EditorViewManager etm) {
  }

  public void setFrame(Frame fr) {
  }

  public void setEnvironment(String name, Object env) throws UnsupportedEditorException {
  }

  public void setRuntime(ManagementInterface rt) {
  }

  public void setGlobalRuntime(ManagementInterface rt) {
  }

  /**
   * Stores the given runtime if it is a destination service.
   */
  public void show(ManagementInterface rt) {
    // Any other runtime is ignored, so a service stored earlier stays in place.
    if (rt instanceof DestinationService) {
      this.dstService = (DestinationService) rt;
    }
  }
}
