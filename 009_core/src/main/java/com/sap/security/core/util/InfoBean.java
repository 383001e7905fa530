package com.sap.security.core.util;

import com.sap.security.core.InternalUMFactory;

/**
 * Bean object to handle infos in the webdynpro presentation.<br>
 * Contains the info to be shown to the user.<br>
 */

public class InfoBean {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/InfoBean.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	/** Version string selector of component tracing*/
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	
	/** Bean id with which this bean is accessed*/
	public static final String beanId = "info";

	/** Message reference*/
	private Message message = null;
	
	/**
	 * Constructor.<br>
	 * Creates a dummy instance.
	 */
	public InfoBean() {
		// isInfo returns false for this instance because no message is set.
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param e message for representation to the user.
	 */
	public InfoBean(Message e) {
		// e must be non-null, as toString is called on it for the trace.
		trace.infoT("InfoBean", e.toString(), new Object[] {e});
		message = e;
	}

	/**
     * Returns the info message to be shown to the user.
     * 
     * @return info message to be shown to the user
	 */
	public Message getMessage() {
		return message;
	}

	/**
     * Returns true if info message is not null, else false.<br>
     * 
     * @return true if info is not null, else false
	 */
	public boolean isInfo() {
		// A bean built with the no-argument constructor reports no info.
		return (message != null);		
	}		

}
