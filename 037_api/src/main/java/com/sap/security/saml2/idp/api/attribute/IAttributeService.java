package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.List;

/**
 * Attribute factory
 */
public interface IAttributeService {

	/**
	 * Returns a list of attribute statements for the given SP
	 * 
	 * @param idpConfig
	 * @param subject
	 * @param trustedSP
	 * @param nameID
	 * @param auditData
	 * @throws IdPAttributeServiceException
	 */
	public List<SAML2AttributeStatement> getAttributeStatements(SAML2Config idpConfig, ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID nameID,
			AuditData auditData) throws IdPAttributeServiceException;

	/**
	 * Returns a list of attribute statements for the given SP
	 * 
	 * @param idpConfig
	 * @param subject
	 * @param trustedSP
	 * @param nameID
	 * @param auditData
	 * @param isEncrypted
	 * @throws IdPAttributeServiceException
	 */
	public List<SAML2AttributeStatement> getAttributeStatements(SAML2Config idpConfig, ISubject subject, SAML2TrustedSP trustedSP, SAML2NameID nameID,
			AuditData auditData, boolean isEncrypted) throws IdPAttributeServiceException;

}
