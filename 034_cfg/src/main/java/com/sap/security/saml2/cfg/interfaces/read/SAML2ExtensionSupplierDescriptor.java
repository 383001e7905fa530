package com.sap.security.saml2.cfg.interfaces.read;

/**
 * SAML2 extension supplier descriptor
 * <p>
 * <dl>
 * <dt><b>Thread safety:</b></dt>
 * <dd>Not applicable.</dd>
 * </dl>
 * <p>
 */
public interface SAML2ExtensionSupplierDescriptor extends com.sap.security.saml2.lib.interfaces.extensions.read.SAML2ExtensionSupplierDescriptor {
}
