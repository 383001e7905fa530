/*
 * Loads destination properties from a fixed local file, hands them to a generic destination panel
 * through init, and shows that panel in a 500 by 500 Swing window.
 */
package com.sap.security.core.server.destinations.test;

import com.sap.security.core.server.destinations.gui.GenericDestinationPanel;

import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JFrame;

public class GenericDestinationEditorTest {
    
    
    
    public static void main(String[] args) throws Exception {
        
        JFrame frame = new JFrame();
        
        Properties prop = new Properties();
        // If the file is absent, FileInputStream throws and main passes the exception on, so the
        // frame is never shown.
        prop.load(new FileInputStream("C:/dev/workspaces/4000/shared_tc/com.sap.security.core.server/dev/src/_destinations/java/_gui/com/sap/security/core/server/destinations/configuration/jcodestination.properties"));
        GenericDestinationPanel panel = new GenericDestinationPanel();
        panel.init(null, prop);
        
        frame.getContentPane().add(panel);
        frame.resize(500, 500);
        frame.setVisible(true);
        
    }
    
}
