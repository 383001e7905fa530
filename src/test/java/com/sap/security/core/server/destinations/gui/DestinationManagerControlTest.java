/*
 * Starts a destination test server in a temporary folder and opens the destination admin control
 * on the destinations service's management interface. It checks that the panel lists three
 * destination types. It also checks that the RFC editor hides the password on screen while
 * returning it unchanged in the destination. The server is stopped in finally.
 */
package com.sap.security.core.server.destinations.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.destinations.service.DestinationTestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J34: the destination admin panel shown by its runtime control for the service's management
 * interface, with an editor for each destination type.
 */
public class DestinationManagerControlTest {

  /**
   * A new folder for each test, deleted afterwards, used as the server's root.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void panelForEachType() throws Exception {
    // The empty second argument is passed as given.
    Server server = DestinationTestServer.start(folder.getRoot(), "");
    try {
      DestinationManagerControl control = new DestinationManagerControl();
      control.show((ManagementInterface) server.getManagementInterface("tc~sec~destinations~service"));
      JComponent component = control.getRuntimeControlComponent();
      assertTrue(component instanceof DestinationManagerPanel);
      DestinationManagerPanel panel = (DestinationManagerPanel) component;
      // The root node has one child per destination type; three are expected, matching the three
      // keys checked next.
      List types = Collections.list(panel.rootTreeNode.children());
      assertEquals(3, types.size());
      assertTrue(panel.destinationConfigurationHashtable.keySet().containsAll(Arrays.asList("HTTP", "WebService", "RFC")));
      // Each type maps to an editor configuration whose panel field holds the editor; the RFC one
      // is cast to reach init and its table.
      RFCDestinationPanel rfc = (RFCDestinationPanel) ((DestinationEditorConfiguration) panel.destinationConfigurationHashtable.get("RFC")).panel;

      // the RFC editor masks the password and hands it on unchanged
      Properties p = new Properties();
      p.setProperty("jco.client.passwd", "Rfc-Secret-0815");
      p.setProperty("jco.client.user", "RFC_USER");
      // Fills the editor with only a user and a password, passing null as the first argument.
      rfc.init(null, p);
      // The editor's first child is a scroll pane around the property table: column 0 holds names,
      // column 1 values.
      JTable table = (JTable) ((JScrollPane) rfc.getComponent(0)).getViewport().getView();
      for (int row = 0; row < table.getRowCount(); row++) {
        // prepareRenderer gives what is actually displayed; only the password row may show text
        // that differs from the stored value, and no row may show the password's text.
        JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
        assertEquals(!"jco.client.passwd".equals(table.getValueAt(row, 0)), table.getValueAt(row, 1).equals(cell.getText()));
        assertFalse(cell.getText().contains("Secret"));
      }
      // The stored password comes back unchanged, so the masking affects only what is displayed.
      assertEquals("Rfc-Secret-0815", rfc.getDestination().getDestinationProperties().getProperty("jco.client.passwd"));
    } finally {
      server.stop();
    }
  }
}
