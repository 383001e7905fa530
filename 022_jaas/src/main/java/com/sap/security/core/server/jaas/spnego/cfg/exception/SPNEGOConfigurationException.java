/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.sap.security.core.server.jaas.spnego.cfg.exception;

public class SPNEGOConfigurationException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public SPNEGOConfigurationException(String msg){
		super(msg);
	}

}
