package com.sap.security.core.util.config;

import com.sap.security.api.UMException;

/**
 * Implementation of UMException that can be thrown during
 * reading or setting configuration parameters
 */
public class UMConfigurationException extends UMException {

	private static final long serialVersionUID = -4979265528155302865L;

	/**
	 * The argument order is swapped for the superclass constructor, which takes the cause first.
	 */
	public UMConfigurationException( String msg, Throwable ex ) {
        super( ex, msg );
    }
    
    public UMConfigurationException( String msg ) {
        super( msg );
    }
}
