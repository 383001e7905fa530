/*
 * Renders nodes of the virus scan trees with icons chosen by the kind of object each node holds,
 * and sets tooltips on leaves. The constructor loads five icons once through
 * VSIRuntimePanel.createImageIcon. Each render call lets the default renderer set up the label,
 * then replaces its icon and tooltip based on the node's user object. Profiles, servers and
 * adapters show the service or stopped icon by availability, groups always show the service icon,
 * and parameters show a valid or invalid icon.
 */
package com.sap.security.core.server.vsi.gui;

import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Virus Scan Service Runtime Panels' Tree Renderer class
 */

public class VSITreeRenderer extends DefaultTreeCellRenderer {

	/** Service Provider & Profile stopped icon */
	protected Icon iconServicestopped= null;
	/** Provider & Profile groups icon */
	protected Icon iconServicegroup= null;
	/** Service Provider & Profile icon */
	protected Icon iconService= null;
	/** Valid Property icon */
	protected Icon iconValidParameter= null;
	/** Invalid Property icon */	
	protected Icon iconInValidParameter=null;
	
	/**
	 * Class serialVersionUID
	 */
	static final long serialVersionUID = 230735379499080356L;
	 
	  /**
	   * Class constructor extending Default Tree Cell Renderer.
	   */
	  public VSITreeRenderer(){
	  	try{
		  	// A missing image makes createImageIcon show a dialog and return null, leaving that
		  	// icon null without reaching the catch below; the catch handles only exceptions thrown
		  	// while loading.
		  	iconServicestopped= VSIRuntimePanel.createImageIcon("images/servicestopped.gif");
			iconServicegroup= VSIRuntimePanel.createImageIcon("images/servicegroup.gif");
			iconService= VSIRuntimePanel.createImageIcon("images/service.gif");
			iconValidParameter= VSIRuntimePanel.createImageIcon("images/big_blue.gif");
			iconInValidParameter= VSIRuntimePanel.createImageIcon("images/big_red.gif");
	  	}catch (Exception e) {
            JOptionPane.showMessageDialog(this, new StringBuffer().append("Images not found or ").append(e.getMessage()).toString(), "Warning", JOptionPane.WARNING_MESSAGE);
        }
	  }
	  
	  /**
	   * Configures icon and tooltip for element in the tree; tooltips are set for leaves.
	   *  {@inheritDoc}
	   */
	  public Component getTreeCellRendererComponent(
	             JTree tree,
	             java.lang.Object value,
	             boolean sel,
	             boolean expanded,
	             boolean leaf,
	             int row,
	             boolean hasFocus)
	  {	
	        // The superclass call runs first so it sets text, colours and a default icon, which
	        // the code below may then replace.
	        super.getTreeCellRendererComponent(
	                        tree, value, sel,
	                        expanded, leaf, row,
	                        hasFocus);
  
		    // Each node must be a DefaultMutableTreeNode; any other TreeNode type fails this cast.
		    setIconAndToolTip(((DefaultMutableTreeNode)value).getUserObject(),tree,leaf);
	    return this;
	  }
  
	  /** Sets selected tree element icon and tooltup text according to element type
	   * @param userObject user object associated with cell
	   * @param tree parent JTree object
	   * @param bool<b><code>true</code></b> display tooltip<br><b><code>false</code></b> no tooltip
	   */
		private void setIconAndToolTip(java.lang.Object userObject ,JTree tree,boolean bool){
		
		   if (userObject instanceof java.lang.String) {
	            String nodeText=(String)userObject;
	            // Only these five fixed labels get the group icon; other strings keep the default
	            // icon from the superclass call.
	            if ((nodeText.equals("Virus Scan Adapter")) || (nodeText.equals("Virus Scan Server")) || (nodeText.equals("Providers")) || (nodeText.equals("Groups")) || (nodeText.equals("Profiles"))) {
	                setIcon(this.iconServicegroup);
	            }
	            // Tooltips are set only when the tree reports the node as a leaf.
	            if(bool)
	                setToolTipText(nodeText);

		   } else if (userObject instanceof VSIProfile){
				VSIProfile provider=(VSIProfile)userObject;
				// An available profile shows the service icon, an unavailable one the stopped
				// icon.
				if(provider.isAvailable())
					setIcon(this.iconService);
				else
					setIcon(this.iconServicestopped);
					
				if(bool)
					setToolTipText(provider.getInfoString());
					
		   } else if (userObject instanceof VSIGroup){

				VSIGroup group=(VSIGroup)userObject;

				// Groups have no availability test here, so they always show the service icon.
				setIcon(this.iconService);

				if(bool)
					setToolTipText(group.getInfoString());

		   } else if (userObject instanceof VSIServer){

				VSIServer group=(VSIServer)userObject;

				if(group.isAvailable())
					setIcon(this.iconService);
				else
					setIcon(this.iconServicestopped);
					
				if(bool)
					setToolTipText(group.getInfoString());
					
		   }else if (userObject instanceof VSIAdapter){

				VSIAdapter group=(VSIAdapter)userObject;

				if(group.isAvailable())
					setIcon(this.iconService);
				else
					setIcon(this.iconServicestopped);
					
				if(bool)
					setToolTipText(group.getInfoString());
					
		   } else if (userObject instanceof VSIParameter){
		   	  // Parameters get only an icon chosen by validity; no tooltip is set for them.
		   	  if(((VSIParameter)userObject).isValid())
				setIcon(this.iconValidParameter);
			  else
				setIcon(this.iconInValidParameter);
		   }
			
		}

	
		
	
}//end of class
