/*
 * Serves POSTs to the artifact resolution endpoint and checks in a fixed order, stopping at the
 * first failure. An unknown or disabled configuration gives HTTP 404. A message other than
 * ArtifactResolve, an unknown or disabled issuer, or a missing required signature gives a SOAP
 * client fault. A refused permission check gives HTTP 401. Only then does the shared artifact
 * service build the ArtifactResponse. Any other exception becomes a SOAP server fault, or a bare
 * HTTP 500 if even the fault cannot be written.
 */
package com.sap.security.saml2.commons;

import java.io.IOException;
import java.security.AccessControlException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.protocols.SAML2ArtifactResolveJxbImpl;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * The artifact resolution endpoint of the local providers ({@code /saml2/ars}, the location of
 * their metadata; a non-default SAML 2 configuration is named as path info): answers the
 * ArtifactResolve a trusted partner sends over SOAP with the message of an artifact the local
 * provider issued for that partner, after the back-channel security policy of the local
 * provider and the partner's signature rules for artifact resolution messages.
 */
public class SAML2ArtifactResolutionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Location LOCATION = Location.getLocation(SAML2ArtifactResolutionServlet.class);

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			SAML2Config config = CommonSAML2Utils.getSAML2Configuration(request);
			// A null configuration and a configuration with SAML 2 turned off both answer 404,
			// naming the provider taken from the request.
			if (config == null || !config.getLocalProvidersConfiguration().isSAML2FunctionalityEnabled()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No SAML 2 configuration "
						+ CommonSAML2Utils.getProviderName(request) + ".");
				return;
			}
			SAML2LocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider();
			SAML2RequestBase message = SOAPHTTPBinding.extractSAMLRequest(request);
			// instanceof is false for null, so a missing message also gets the client fault.
			if (!(message instanceof SAML2ArtifactResolveJxbImpl)) {
				SOAPHTTPBinding.writeFaultSOAPResponse(response, SOAPHTTPBinding.SOAP_FAULT_CODE_CLIENT,
						"The artifact resolution endpoint takes ArtifactResolve only.");
				return;
			}
			SAML2ArtifactResolveJxbImpl resolve = (SAML2ArtifactResolveJxbImpl) message;
			// Parses the message before its issuer and signature are read below.
			resolve.parse();
			// A missing Issuer element gives a null requester, which is refused just like an
			// unknown name.
			SAML2TrustedProvider requester = resolve.getIssuer() == null ? null
					: config.getTrustedProvider(resolve.getIssuer().getName());
			if (requester == null || !requester.isEnabled()) {
				SOAPHTTPBinding.writeFaultSOAPResponse(response, SOAPHTTPBinding.SOAP_FAULT_CODE_CLIENT,
						"The ArtifactResolve comes from no trusted provider.");
				return;
			}
			try {
				// Checks the request against the local provider's back-channel policy for the
				// "ARS" endpoint; only AccessControlException is turned into 401 here, and other
				// exceptions reach the outer catch.
				SAML2CommonServicesManager.getInstance().getEndpointSecurityManagerInstance().checkPermission(request,
						response, local.getBackChannelSecurityPolicy(), "ARS", requester);
			} catch (AccessControlException e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Artifact resolution refused to " + requester.getName() + ".", e);
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
				return;
			}
			if (resolve.isSigned()) {
				// A signature that fails validation throws and ends in the outer catch as a server
				// fault.
				SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(resolve, local, requester);
			} else if (requester.isToRequireSignedArtifactResolutionMessages() == SignatureOption.ALWAYS) {
				SOAPHTTPBinding.writeFaultSOAPResponse(response, SOAPHTTPBinding.SOAP_FAULT_CODE_CLIENT,
						"The ArtifactResolve of " + requester.getName() + " is not signed.");
				return;
			}
			// The artifact service removes the stored message as it answers, so a repeated resolve
			// still gets a Success response but without a message.
			String answer = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance()
					.answerArtifactResolve(local, requester, resolve).generate();
			SOAPHTTPBinding.writeSuccessfulSOAPResponse(response, answer);
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Artifact resolution failed.", e);
			try {
				SOAPHTTPBinding.writeFaultSOAPResponse(response, SOAPHTTPBinding.SOAP_FAULT_CODE_SERVER,
						"The artifact could not be resolved.");
			} catch (SAML2Exception e1) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
