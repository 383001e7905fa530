package com.sap.security.api.saml.toolkit.protocol;

/**
 * Represents a SAML Status element
 * <div class="document">
 * As defined in SAML Core specification Section 3.2.2
 * </div>
 */
public interface Status {

	//---------------------------------------------------------
	// protocol methods
	
	/**
	 * @return The status code.
	 */
    public StatusCode getStatusCode();
	
	/**
	 * @return The message. May be <code>null</code>.
	 */
    public String getStatusMessage();

	/**
	 * @return The status detail. May be <code>null</code>.
	 */
    public StatusDetail getStatusDetail();
}
