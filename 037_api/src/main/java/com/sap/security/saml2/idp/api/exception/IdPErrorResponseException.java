package com.sap.security.saml2.idp.api.exception;

import com.sap.localization.ResourceAccessor;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.tc.logging.Location;

import java.util.List;

/**
 * Exception to be thrown if an error response must be sent to the service
 * provider
 */
public abstract class IdPErrorResponseException extends IdPBaseException {

	/**
	 * Fixed serialization id for this exception type.
	 */
	private static final long serialVersionUID = 8883367688964651048L;

	/**
	 * Subclasses supply the response location, binding and status codes through the abstract
	 * accessors. This exception stands for a SAML error response to the service provider, not an
	 * error page.
	 */
	protected IdPErrorResponseException(Location loc, ResourceAccessor resAccessor, String msgKey, Object[] msgArgs, Throwable cause) {
		super(loc, resAccessor, msgKey, msgArgs, cause);
	}

	/**
	 * Returns the URL to which the SAML response is returned.
	 * 
	 * @return URL to which the SAML response is returned
	 */
	public abstract String getResponseLocation();

	/**
	 * Sets the URL to which the SAML response is returned.
	 * 
	 * @param responseLocation
	 *            URL to which the SAML response is returned
	 */
	public abstract void setResponseLocation(String responseLocation);

	/**
	 * Returns the target binding to be used.
	 * 
	 * @return the target binding
	 */
	public abstract SAML2Binding getResponseBinding();

	/**
	 * Defines the binding to be used to send the response to the given location
	 * 
	 * @param responseBinding
	 *            the binding to be used
	 */
	public abstract void setResponseBinding(SAML2Binding responseBinding);

	/**
	 * Returns the top level status code of the response.
	 * 
	 * @return the top level status code
	 */
	public abstract String getTopLevelStatusCode();

	/**
	 * Returns the second level status code of the response.
	 * 
	 * @return the second level status code
	 */
	public abstract String getSecondLevelStatusCode();

	/**
	 * @return Returns the statusMessage.
	 */
	public abstract String getStatusMessage();

	/**
	 * @return Returns the statusDetail.
	 */
	public abstract List<AnyType> getStatusDetails();

}
