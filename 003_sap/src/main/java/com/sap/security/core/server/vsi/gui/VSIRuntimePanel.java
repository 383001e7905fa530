/*
 * Builds the runtime administration view as a tab pane of three sub-panels, for groups, providers
 * and profiles, each given the same service runtime interface. Switching tabs resets the newly
 * selected sub-panel, and refreshPanel resets all three at once. The static createImageIcon loads
 * images relative to this class, and the tree renderer also uses it.
 */
package com.sap.security.core.server.vsi.gui;

import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VSIRuntimePanel extends JPanel{

	/** Class serial version UID */
	static final long serialVersionUID = -7664501823916167257L;
	private static final Location LOCATION = Location.getLocation(VSIRuntimePanel.class);
	
	/** Runtime Information Interface*/
	VSIServiceRuntimeInterface vsiServiceRuntime=null;

	private JTabbedPane vsiTabPane;
	private VSIProviderPanel vsiProvider = null;
	private VSIProfilePanel vsiProfile = null;
	private VSIGroupPanel vsiGroup = null;
	/**
	 * Becomes true once initComponents has returned in the constructor.
	 */
	boolean initialized = false;
	
	
	public VSIRuntimePanel(VSIServiceRuntimeInterface vsiServiceRuntime) throws NameNotFoundException, ConfigurationLockedException, ConfigurationException, RemoteException, VSIServiceException, Exception{
		super();
		this.vsiServiceRuntime=vsiServiceRuntime;
		initComponents();
		this.initialized = true;
	}


	

	/** Creates an Image icon from path */ 
    protected static ImageIcon createImageIcon(String path) {
        // getResource resolves a relative path against this class's package, so
        // "images/service.gif" is looked up in an images folder beside it.
        URL imgURL = VSIRuntimePanel.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            // A missing image shows a warning dialog and yields null, so callers must cope with a
            // null icon.
            JOptionPane.showMessageDialog(null, new StringBuffer().append("Image ").append(path).append(" not found ").toString(), "Warning", JOptionPane.WARNING_MESSAGE);
            return null;
        }
    }

    /** Initializes new Run-time Panel with three tabs: groups, providers & profiles*/
    private void initComponents(){
        vsiTabPane = new JTabbedPane();
        
        //Init Runtime Group, Provider & Profile Panels
        try{
        	// Created in this order, so if one constructor throws, it and those after it stay
        	// null; the null checks in the tab listener and refreshPanel rely on this.
        	vsiGroup = new VSIGroupPanel(vsiServiceRuntime);
        	vsiProvider = new VSIProviderPanel(vsiServiceRuntime);
        	vsiProfile = new VSIProfilePanel(vsiServiceRuntime);
        } catch (Exception e){
        	Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "initRuntimePanel", e);
			// The failure is logged and shown, but construction continues and the tabs are still
			// added.
			JOptionPane.showMessageDialog(this, new StringBuffer().append("Exception creating a panel: ").append(" ").append(e.getMessage()).toString(), "Warning", JOptionPane.WARNING_MESSAGE);
        }
        
        setLayout(new BorderLayout());
        
        setAutoscrolls(true);
        setMinimumSize(new Dimension(320, 640));

        //Add Virus Scan Runtime Group panel
        vsiTabPane.addTab("Groups", vsiGroup);
        //Add Virus Scan Runtime Provider panel
        vsiTabPane.addTab("Providers", vsiProvider);

		//Add Virus Scan Runtime Profile panel
		vsiTabPane.addTab("Profiles", vsiProfile);

		vsiTabPane.setToolTipText("Virus Scan Provider configuration");
		vsiTabPane.setName("VSITabPane");

        // The tab order added above, Groups at 0, Providers at 1 and Profiles at 2, must match the
        // cases in vsiTabPaneStateChanged.
        vsiTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				vsiTabPaneStateChanged(event);
				return;
			}
		});

		//Add Virus Scan Tab Panel to Run-time Panel
		add(vsiTabPane, BorderLayout.CENTER);
		
	}
	
    /** Resets selected tab panel controls
     * @param evt change event of the tab pane
     */
    private void vsiTabPaneStateChanged(ChangeEvent evt) {
        JTabbedPane tabPane=(JTabbedPane)evt.getSource();
        // Only the tab being switched to is reset; the other sub-panels are left as they are.
        switch (tabPane.getSelectedIndex()){
			case 0:
				if(vsiGroup != null)
					vsiGroup.resetGroups();
				break;
			case 1:
				if(vsiProvider != null){
					// Selecting the provider tab resets both its groups and its providers.
					vsiProvider.resetGroups();
					vsiProvider.resetProviders();
				}
				break;
			case 2:
				if(vsiProfile != null)
					vsiProfile.resetProfiles();
				break;
			default: break;
        }
	}

    /** Updates Administration panel view */
    public void refreshPanel(){
		if(vsiGroup != null)
			vsiGroup.resetGroups();

		// Unlike a tab switch, a refresh resets only the provider list here, not the provider
		// panel's groups.
		if(vsiProvider != null)
			vsiProvider.resetProviders();
			
		if(vsiProfile != null)
			vsiProfile.resetProfiles();
    }

}
