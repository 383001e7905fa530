/*
 * Handles a logout request that an SP sent over the SOAP back channel. The constructor resolves
 * the sessions the request targets and initialises the superclass with the request's reason,
 * issuer name, issuer configuration and request ID. It also keeps the issuer configuration for
 * replying. After the caller has run the process, sendResponse builds the logout response, signs
 * it if the issuer's configuration calls for signing, audits it when info logging is on and writes
 * it as a successful SOAP reply. Both response-building failures become a Responder error naming
 * the issuer.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

public class SPInitiatedBCSLOProcess extends BackChannelSLOProcess {

    private static Location LOC = Location.getLocation(SPInitiatedBCSLOProcess.class);

    private SAML2TrustedSP _initialRequestIssuerConfig;

    public SPInitiatedBCSLOProcess(IIdPService idpService, SAML2Config config, SAML2LogoutRequest logoutRequest,
            SAML2NameID subjectNameID, SAML2TrustedSP initialRequestIssuerConfig) throws IdPErrorResponseException {
        super(idpService, config);

        // An IdPErrorResponseException from resolving the sessions propagates out of the
        // constructor, so no process is created.
        Collection<IMutableIdPSession> mutableSessions = evaluateExternalLogoutRequest(logoutRequest, subjectNameID);
        super.init(mutableSessions, logoutRequest.getReason(), true, logoutRequest.getIssuer().getName(),
                initialRequestIssuerConfig, logoutRequest.getID());
        // The configuration is also kept here because sendResponse reads its signing option and
        // passes it to createLogoutResponse.
        _initialRequestIssuerConfig = initialRequestIssuerConfig;
    }

    public void sendResponse(HttpServletResponse httpResponse) throws IdPErrorResponseException {
        if (LOC.beDebug()) {
            LOC.debugT("Sending logout response to the initiating SP {0} over back-channel.",
                    new Object[] { _initialRequestIssuerName });
        }
        try {
            // whether to sign is taken from the configuration of the SP that issued the request
            SignatureOption signatureOption = _initialRequestIssuerConfig.isToSignSingleLogoutMessages();
            // The signing decision combines the SP's option with the SOAP binding, the only
            // binding used for this reply.
            boolean signResponse = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(signatureOption,
                    SAML2Binding.SOAP_BINDING);

            SAML2LogoutResponse logoutResponse = createLogoutResponse(null, // message is null, can not be included
                                                                            // in single logout responses
                    signResponse, _initialRequestIssuerConfig);

            String responseString = logoutResponse.generate();

            // The audit entry goes to the authentication category and the trace to this location,
            // and both are written only when info logging is enabled.
            if (LOC.beInfo()) {
                AuditData auditData = new AuditData();
                auditData.setSaml2ResponseBase(logoutResponse);
                auditData.setSigned(signResponse);
                CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC, "{0}", new Object[] { CommonSAML2Utils
                        .getIssuedLogoutResponseAuditString(auditData) });

                LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.slo.sp_init.send_response_bc"), new Object[] {
                        logoutResponse.getTopLevelStatusCode(), logoutResponse.getSecondLevelStatusCode(),
                        _initialRequestIssuerName, SAML2Binding.SOAP_BINDING.getName(),
                        logoutResponse.getXMLRepresentation() });
            }
            // The SOAP reply is written only after generate has produced the string, so a
            // generation failure writes no partial response.
            SOAPHTTPBinding.writeSuccessfulSOAPResponse(httpResponse, responseString);
        } catch (SAML2Exception e) {
            // SAML2Exception and SAML2ConfigurationException both map to the same Responder error,
            // with the issuer name as the message argument.
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000024",
                    new Object[] { _initialRequestIssuerName }, e);
        } catch (SAML2ConfigurationException e) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000024",
                    new Object[] { _initialRequestIssuerName }, e);
        }
    }
}
