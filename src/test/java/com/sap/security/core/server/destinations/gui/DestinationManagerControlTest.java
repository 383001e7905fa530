package com.sap.security.core.server.destinations.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.destinations.service.DestinationServiceFrame;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J34: the destination admin panel shown by its runtime control for the service's management
 * interface, with an editor for each destination type.
 */
public class DestinationManagerControlTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void panelForEachType() throws Exception {
    File settings = folder.newFile("server.properties");
    FileWriter out = new FileWriter(settings);
    String root = folder.getRoot().getPath().replace('\\', '/');
    out.write("configuration.folder=" + root + "/configuration\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + root + "/keystore\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.tc~sec~destinations~service=" + DestinationServiceFrame.class.getName() + "\n");
    out.close();
    Server server = new Server(settings);
    server.start();
    try {
      DestinationManagerControl control = new DestinationManagerControl();
      control.show((ManagementInterface) server.getManagementInterface("tc~sec~destinations~service"));
      JComponent component = control.getRuntimeControlComponent();
      assertTrue(component instanceof DestinationManagerPanel);
      DestinationManagerPanel panel = (DestinationManagerPanel) component;
      List types = Collections.list(panel.rootTreeNode.children());
      assertEquals(3, types.size());
      assertTrue(panel.destinationConfigurationHashtable.keySet().containsAll(Arrays.asList("HTTP", "WebService", "RFC")));
      assertTrue(((DestinationEditorConfiguration) panel.destinationConfigurationHashtable.get("RFC")).panel instanceof RFCDestinationPanel);
    } finally {
      server.stop();
    }
  }
}
