package com.sap.security.saml2.idp.api.artifact;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/**
 * Artifact factory
 */
	public interface IArtifactService {

		/**
		 * Creates a particular SAML2 artifact according to the given
		 * configuration.
		 * 
		 * @param cfg
		 *            the configuration
		 * @param assertionConsumerServiceIndex
		 *            the AssertionConsumerServiceIndex of the SP
		 * @param samlToken
		 *            a protocol token which may be re-used for creating an
		 *            assertion that is referenced via the artifact
		 * @return the created artifact
		 * @exception IdPArtifactServiceException
		 *                is thrown if the artifact cannot be created.
		 */
		public SAML2Artifact createArtifact(SAML2Config cfg, String assertionConsumerServiceIndex, SAML2ProtocolToken samlToken)
				throws IdPArtifactServiceException;
}
