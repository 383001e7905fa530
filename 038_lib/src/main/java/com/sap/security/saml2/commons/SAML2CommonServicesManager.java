/*
 * Holds the one process-wide instance of each service shared by the identity provider and service
 * provider code, reached through getInstance. The artifact service and the consumed-assertion
 * service keep their state in their own instances. So an artifact issued here can only be answered
 * through this same instance, and replay detection covers only this server.
 */
package com.sap.security.saml2.commons;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.saml2.commons.interfaces.services.SSO2Service;

/**
 * The services the SAML 2 identity provider and service provider share in one server.
 */
public class SAML2CommonServicesManager {

	/**
	 * System property: "true" when the login stack puts logon tickets into the subject.
	 */
	public static final String PROPERTY_TICKET_IN_SUBJECT = "com.sap.security.saml2.sso2.ticket_in_subject";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final SAML2CommonServicesManager INSTANCE = new SAML2CommonServicesManager();

	private final SAML2SignatureValidator signatureValidator = new SAML2SignatureValidator();
	private final SAML2ArtifactService artifactService = new SAML2ArtifactService();
	private final SAML2EndpointSecurityManager endpointSecurityManager = new SAML2EndpointSecurityManager();
	private final SAML2ConsumedAssertionService consumedAssertionService = new SAML2ConsumedAssertionService();
	private final SSO2Service sso2Service = new SSO2Service() {
		public boolean isLogonTicketInSubject() {
			// Boolean.getBoolean is true only when the system property is set to "true", ignoring
			// case; unset means false.
			return Boolean.getBoolean(PROPERTY_TICKET_IN_SUBJECT);
		}

		public void removeLogonTicket(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
				throws LoginException {
			// The ticket is removed by asking the callback handler to set the logon ticket to an
			// empty value.
			HttpSetterCallback ticket = new HttpSetterCallback();
			ticket.setType(HttpCallback.LOGON_TICKET);
			ticket.setValue("");
			try {
				callbackHandler.handle(new Callback[] { ticket });
			} catch (Exception e) {
				// LoginException takes only a message, so the cause is attached with initCause.
				LoginException le = new LoginException("The logon ticket could not be removed.");
				le.initCause(e);
				throw le;
			}
		}
	};

	public static SAML2CommonServicesManager getInstance() {
		return INSTANCE;
	}

	public SAML2SignatureValidator getSignatureValidator() {
		return signatureValidator;
	}

	public SAML2ArtifactService getArtifactServiceInstance() {
		return artifactService;
	}

	public SAML2EndpointSecurityManager getEndpointSecurityManagerInstance() {
		return endpointSecurityManager;
	}

	public SAML2ConsumedAssertionService getConsumedAssertionService() {
		return consumedAssertionService;
	}

	public SSO2Service getSSO2ServiceInstance() {
		return sso2Service;
	}
}
