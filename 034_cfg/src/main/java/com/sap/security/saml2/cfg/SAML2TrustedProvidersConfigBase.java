/*
 * Abstract base for trusted provider configurations, passing its arguments to SAML2CfgObject.
 */
package com.sap.security.saml2.cfg;

public abstract class SAML2TrustedProvidersConfigBase extends SAML2CfgObject {

	protected SAML2TrustedProvidersConfigBase(String cfgPath, String propertySheet, boolean isComplexCfg) {
		super(cfgPath, propertySheet, isComplexCfg);
	}

}
