/*
 * Turns a SAML protocol token into an artifact. The token is first serialized to XML. That XML is
 * then handed to the shared artifact service together with the local IdP's name, the IdP's
 * artifact validity period and the target SP name, and the service issues the artifact. Any
 * failure along the way, including in serialization or in the configuration lookup, is rethrown as
 * one wrapped exception.
 */
package com.sap.security.saml2.idp.core.artifact;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.artifact.IArtifactService;
import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.tc.logging.Location;

public class ArtifactService implements IArtifactService {

	private static final Location LOC = Location.getLocation(ArtifactService.class);

	public ArtifactService(IIdPService service) {
	}
	
	public SAML2Artifact createArtifact(SAML2Config config, String spName, SAML2ProtocolToken protocolToken)
			throws IdPArtifactServiceException {

		try {

			// Serializing first means a token that cannot be generated fails before any artifact
			// is issued.
			String xmlResponse = protocolToken.generate();

			if (LOC.beDebug()) {
				LOC.debugT("Creating artifact for SAML protocol token {0}", new Object[] { protocolToken });
			}

			SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
			// The generated XML goes in as the last argument, next to the validity period and IdP
			// name read from the local IdP configuration; the first argument is passed as 0.
			SAML2Artifact artifact = SAML2CommonServicesManager.getInstance()
					.getArtifactServiceInstance()
					.issueArtifact(
							0,
							idpConfig.getArtifactValidityPeriodInSeconds(),
							idpConfig.getName(),
							spName,
							xmlResponse);


			if (LOC.beInfo()) {
				LOC.infoT("SAML artifact created {0}", new Object[] { artifact });
			}

			return artifact;

		} catch (Exception e) {
			// Catching Exception routes every failure, checked or runtime, into an
			// IdPArtifactServiceException with the generic unexpected-exception message key.
			throw new IdPArtifactServiceExceptionImpl(LOC, e);
		}
	}
}
