package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;

import java.security.cert.Certificate;

/**
 * Gives the default SAML2 configuration a local provider signing with the test key pair.
 */
public final class SAML2DestinationTestSetup {

    private SAML2DestinationTestSetup() {
    }

    /**
     * @return the certificate of the signing key pair.
     */
    public static Certificate prepare() throws Exception {
        // Storage and key pair must exist before the default configuration is read.
        SAML2TestStorage.root();
        SAML2ModifiableLocalProvider local = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration()
            .getLocalProvidersConfiguration().getLocalProvider().getModifiableLocalProvider();
        local.setName("idp.dest.test");
        local.setKeyStoreViewName(SAML2TestStorage.VIEW);
        local.setSigningKeyPairName(SAML2TestStorage.KEYPAIR);
        local.writeProvider();
        return SAML2TestStorage.cert;
    }
}
