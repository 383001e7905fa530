package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.idp.api.artifact.IArtifactService;
import com.sap.security.saml2.idp.api.attribute.IAttributeService;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.nameid.IManageNameIDService;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.slo.ISLOService;
import com.sap.security.saml2.idp.api.sso.ISSOService;
import com.sap.security.saml2.idp.api.timeout.ITimeoutManager;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Client access to SAML2 service.
 */
public interface IIdPService {

	/**
	 * Returns the artifact factory
	 * 
	 * @return the artifact factory
	 */
	public IArtifactService getArtifactService();

	/**
	 * Returns the attribute factory
	 * 
	 * @return the attribute factory
	 */
	public IAttributeService getAttributeService();

	/**
	 * Returns the name id management service. Is used for name id management
	 * without sso and slo.
	 * 
	 * @return the name id management service
	 */
	public IManageNameIDService getManageNameIDService();

	/**
	 * Returns the slo service. Is used for slo without sso.
	 * 
	 * @return the slo service
	 */
	public ISLOService getSLOService();

	/**
	 * Returns the sso service
	 * 
	 * @return the sso service
	 */
	public ISSOService getSSOService();

	/**
	 * Returns the session management service.
	 * 
	 * @return the session management service
	 */
	public ISessionManagement getSessionManagement();

	/**
	 * Returns the identity store service.
	 * 
	 * @return the IIdentityStoreService which is used to access the
	 *         authenticated user.
	 */
	public IIdentityStoreService getIdentityStoreService();

	/**
	 * Returns the database access service.
	 * 
	 * @return the IDatabaseAccess which is used to access the SAML2 tables.
	 */
	public IDatabaseAccess getDatabaseAccess();

	/**
	 * Returns the Identity Provider configuration for the default
	 * configuration.
	 * 
	 * @return the default Identity Provider configuration
	 * @exception SAML2ConfigurationException
	 *                is thrown if there is an error in accessing the
	 *                configuration.
	 */
	public SAML2Config getDefaultIdPConfiguration() throws SAML2ConfigurationException;

	/**
	 * Returns the global configuration settings.
	 * 
	 * @return the global configuration settings
	 * @throws SAML2ConfigurationException
	 *             is thrown if there is an error in accessing the configuration.
	 */
	public SAML2GlobalSettings getGlobalSettings() throws SAML2ConfigurationException;

	/**
	 * Returns the timeout manager.
	 * 
	 * @return the timeout manager
	 */
	public ITimeoutManager getTimeoutManager();

	/**
	 * Returns the locking manager.
	 * 
	 * @return the locking manager
	 */
	public ILocking getLocking();

	/**
	 * Sets the {@link HttpServletRequest} for handing over to different function.
	 * 
	 * @param request the servlet request
	 */
	public void setHttpServletRequest(HttpServletRequest request);

	/**
	 * Retrieve the {@link HttpServletRequest} set via setHttpServletRequest().
	 * 
	 * @return the servlet request
	 */
	public HttpServletRequest getHttpServletRequest();

	/**
	 * Returns the {@link ServletContext}
	 */
	public ServletContext getServletContext();
		
}
