/*
 * Plugs the virus scan service's runtime view into the visual administrator. The host hands the
 * service's management interface to show, which stores it, and getRuntimeControlComponent then
 * builds a VSIRuntimePanel over that interface. A single Refresh button reaches the most recently
 * built panel through the shared adminPanel field. setEnvironment admits one host application name
 * and rejects any other. The static checkParameter validates a VSIParameter's value against its
 * declared type and turns every failure into a VSIServiceException.
 */
package com.sap.security.core.server.vsi.gui;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.visual_administration.EditorViewManager;
import com.sap.engine.interfaces.visual_administration.UnsupportedEditorException;
import com.sap.engine.interfaces.visual_administration.VisualRuntimeControl;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.security.core.server.vsi.service.configuration.VSIParameter;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class VSIRuntimeControl implements VisualRuntimeControl {
	
	private static final Location LOCATION = Location.getLocation(VSIRuntimeControl.class);

	/**
	 * Set by show and null until a non-null management interface arrives; each new runtime panel
	 * is built on whatever this holds at that moment.
	 */
	VSIServiceRuntimeInterface runtimeInterface= null;
	/**
	 * Latest panel built by getRuntimeControlComponent; the Refresh button acts on this one only
	 * and does nothing while it is null.
	 */
	VSIRuntimePanel adminPanel=null;
	EditorViewManager _viewmanager= null;
	
	public VSIRuntimeControl() {
	}

	public void freeResources() {

	}

	public JButton[] getRuntimeButtons() {
		JButton jbuttonRefresh= new JButton();
		jbuttonRefresh.setText("Refresh()");
		jbuttonRefresh.setToolTipText("Export bundle to file");
		jbuttonRefresh.setPreferredSize(new Dimension(30, 30));
		// The listener calls back into this instance, so a click refreshes whichever panel
		// adminPanel holds at click time, not the one present when the button was made.
		jbuttonRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				vsiRefreshctionPerformed(event);
			}
		});
		JButton[] jbuttonArray = { jbuttonRefresh };
		return jbuttonArray;
	}

	public JComponent getRuntimeControlComponent() {
		JComponent resultComponent = null;
		try{
			// A new panel is built on every call over the current runtimeInterface, so the panel
			// gets null if show has not yet received a management interface.
			adminPanel= new VSIRuntimePanel(runtimeInterface);
			resultComponent=adminPanel; 
		}catch(Exception e){
			Category.SYS_SERVER.logThrowableT(Severity.WARNING, LOCATION, "getRuntimeControlComponent", e);
			resultComponent = new JPanel();
		}
		
		return resultComponent;
	}

	public JMenu getRuntimeMenu() {
		JMenu jMenu= new JMenu();
		
		return jMenu;
	}

	public void setFrame(Frame frame) {

	}

	public void setTaskManager(EditorViewManager _vmanager) {
		this._viewmanager= _vmanager;
		return;
	}

	public void setEnvironment(String _appname, Object obj) throws UnsupportedEditorException {
		// A null application name throws NullPointerException here rather than
		// UnsupportedEditorException.
		if (_appname.equals("SAPJ2EEEngineVisualAdministrator"))
			return;
		else
			throw new UnsupportedEditorException("admin_0");
	}

	public void show(ManagementInterface management) {
		if (management != null){
			// A management object of another type fails this cast with ClassCastException; a null
			// one leaves the previous interface in place.
			runtimeInterface= (VSIServiceRuntimeInterface)management;
		}
		return;
	}

	protected void updateView() {
	}

	protected void handleException(Exception ex) {
		if (_viewmanager != null)
			return;
	}

	/** 
	 * Refreshes the Administration panel view
	 * @param evt <i>unused</i>
	 */
	private void vsiRefreshctionPerformed(ActionEvent evt) {
		if(adminPanel != null){
			adminPanel.refreshPanel();
		}
		return;
	}

	public static void checkParameter(VSIParameter parameter) throws VSIServiceException {

		// A null parameter or a null or empty key is rejected before the type is read; a null or
		// empty type is rejected next, with a different message but the same error code.
		if (parameter == null || parameter.getKey() == null || parameter.getKey().length()==0)
			throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_INVALID_PARAM), VSIConstants.VSI_E_INVALID_PARAM, null);
		String type = parameter.getType();
		if(type == null || type.length()==0)
		   throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_NULL_PARAM), VSIConstants.VSI_E_INVALID_PARAM, null);
		
		String value= parameter.getValue();
		
		// Any exception in this block, including NumberFormatException from parsing,
		// NullPointerException from a null value and the VSIServiceException thrown inside, ends
		// in the catch below, which rethrows one invalid-value exception.
		try{
			if (type.equals(VSIConstants.VSI_PARAM_TYPES[0])) //VSIParameter.BOOLEAN
			{
				// Boolean.valueOf is true only for "true" in any case, so "true" or "TRUE" pass
				// the second branch, while "1", "0" and "false" in any case pass the first; "yes"
				// fails.
				if(Boolean.valueOf(value).booleanValue()==false){
				  if(!(parameter.getValue().equals("0") || parameter.getValue().equals("1")|| value.compareToIgnoreCase("false")==0))
					throw new VSIServiceException(VSIServiceMessage.ID0456_VSI_INVALID_PARAMETER_VALUE.create(parameter.getKey(),parameter.getValue(),type), null);
				}else{
					if (!(parameter.getValue().equals("1") || value.compareToIgnoreCase("true")==0))
					  throw new VSIServiceException(VSIServiceMessage.ID0456_VSI_INVALID_PARAMETER_VALUE.create(parameter.getKey(),parameter.getValue(),type), null);
				}					
				
				
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[1])) //VSIParameter.BYTE
			{
				// Only a null value fails this check.
				value.getBytes();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[2])) //VSIParameter.SHORT
			{
				// Parsing only checks that the value fits the type and the result is discarded:
				// "123" passes, while "70000" fails because it is outside the short range.
				Short.valueOf(value).shortValue();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[3])) //VSIParameter.INT
			{
				Integer.valueOf(value).intValue();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[4])) //VSIParameter.LONG
			{
				Long.valueOf(value).longValue();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[5])) //VSIParameter.FLOAT
			{
				Float.valueOf(value).floatValue();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[6])) //VSIParameter.DOUBLE
			{
				Double.valueOf(value).doubleValue();
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[7])) //VSIParameter.CHAR
			{
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[8])) //VSIParameter.DATE
			{
				// The value must be a long count of milliseconds, such as "0"; a written date
				// fails the parse.
				new Date(Long.valueOf(value).longValue());
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[9])) //VSIParameter.TIME
			{
				Long.valueOf(value).longValue();
	
			} else if (type.equals(VSIConstants.VSI_PARAM_TYPES[10])) //VSIParameter.STRING
			{
			}  else {
				// A type matching none of the VSI_PARAM_TYPES entries is rejected; CHAR and STRING
				// accept any value.
				throw new VSIServiceException(VSIServiceMessage.ID0456_VSI_INVALID_PARAMETER_VALUE.create(parameter.getKey(),parameter.getValue(),type), null);
			}
		   
		} catch(Exception e){
			  throw new VSIServiceException(VSIServiceMessage.ID0456_VSI_INVALID_PARAMETER_VALUE.create(parameter.getKey(),parameter.getValue(),type), null);
		}
	}

}
