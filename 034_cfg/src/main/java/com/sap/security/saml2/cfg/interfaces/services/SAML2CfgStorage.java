/*
 * Adds no members, so implementers supply exactly the inherited CfgStorage contract under this
 * type.
 */
package com.sap.security.saml2.cfg.interfaces.services;

public interface SAML2CfgStorage extends CfgStorage
{

}
