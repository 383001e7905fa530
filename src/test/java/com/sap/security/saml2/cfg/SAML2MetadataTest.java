/*
 * Sets up the default SAML2 configuration's local provider with the test keystore view and signing
 * key pair. It enables the identity provider with POST and redirect single sign-on bindings and
 * asks it for signed metadata. The metadata is parsed, its root entity id and signature are
 * checked, and an edited copy must fail signature validation. A second configuration then creates
 * trusted providers from the parsed metadata and must hold the identity provider with the signing
 * certificate, the SHA-256 digest and a POST endpoint under the published base URL.
 */
package com.sap.security.saml2.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2Metadata;
import com.sap.security.saml2.lib.common.SAML2Exception;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** J47: signed metadata generated for the local IdP is parsed back into a trusted IdP of another configuration. */
public class SAML2MetadataTest {

    @Test
    public void signedIdPMetadataBecomesTrustedIdP() throws Exception {
        // The test storage is set up before the factory is used, and its VIEW, KEYPAIR, keys and
        // cert are used throughout.
        SAML2TestStorage.root();
        SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
        SAML2LocalProvidersConfig local = global.getDefaultSAML2Configuration().getLocalProvidersConfiguration();
        SAML2ModifiableLocalProvider common = local.getLocalProvider().getModifiableLocalProvider();
        common.setName("idp.metadata.test");
        common.setKeyStoreViewName(SAML2TestStorage.VIEW);
        common.setSigningKeyPairName(SAML2TestStorage.KEYPAIR);
        common.setIsToSignMetadata(true);
        // The common provider settings are written before the IdP part is edited and written on
        // its own.
        common.writeProvider();
        SAML2ModifiableLocalIdP idp = local.getLocalIdP().getModifiableLocalIdP();
        idp.setSingleSignOnSupportedBindings(new HashSet<SAML2Binding>(
            java.util.Arrays.asList(SAML2Binding.HTTP_POST_BINDING, SAML2Binding.HTTP_REDIRECT_BINDING)));
        idp.writeProvider();
        SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
        settings.setControlFlag(Integer.valueOf(1)); // 0 allows the service provider mode only
        settings.write();
        local.setSAML2FunctionalityEnabled(Boolean.TRUE);
        // Functionality and operational mode are set on the local configuration before metadata is
        // requested.
        local.setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);

        // The base URL, private key and certificate are passed in, and the mode limits the output
        // to the IdP single sign-on descriptor.
        String xml = local.obtainMetadata(new SAML2EndpointURL("https://idp.test:8443"), SAML2TestStorage.keys.getPrivate(),
            SAML2TestStorage.cert, SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR);

        SAML2Metadata metadata = new SAML2Metadata(xml);
        assertTrue(metadata.isSigned());
        assertEquals("idp.metadata.test", metadata.getRootEntityId());
        // validateSignature reports a mismatch by throwing, so reaching the next line means the
        // signature holds for this certificate.
        metadata.validateSignature(SAML2TestStorage.cert);
        // no digest algorithm is configured: the default, SHA-256, signs
        assertTrue(xml, xml.contains("xmldsig-more#rsa-sha256") && xml.contains("xmlenc#sha256"));
        try {
            // Only the host of the endpoint URLs is changed here.
            new SAML2Metadata(xml.replace("idp.test:8443", "evil.test:8443")).validateSignature(SAML2TestStorage.cert);
            fail("changed metadata accepted");
        } catch (SAML2Exception expected) {
            // the endpoints are signed
        }

        // A second configuration named sp-side acts as the service provider that imports the
        // metadata.
        SAML2Config sp = global.createNewSAML2Configuration("sp-side");
        SAML2ModifiableLocalProvider spCommon = sp.getLocalProvidersConfiguration().getLocalProvider()
            .getModifiableLocalProvider();
        spCommon.setName("sp.metadata.test");
        spCommon.setKeyStoreViewName(SAML2TestStorage.VIEW);
        spCommon.writeProvider();
        // The trusted providers are built from the parsed metadata, not read from the first
        // configuration.
        sp.createTrustedProviders(metadata.getMetadataTrustedProviders());
        SAML2TrustedIdP trusted = sp.getTrustedIdPsConfiguration().getTrustedIdP("idp.metadata.test");
        assertNotNull(trusted);
        assertEquals(SAML2TestStorage.cert, trusted.getCertificateForSignature());
        // The digest matches the SHA-256 default found in the signed XML.
        assertEquals(DigestAlgorithm.SHA256, trusted.getDigestAlgorithm());
        boolean post = false;
        // At least one SSO endpoint must use POST and lie under the base URL given to
        // obtainMetadata, at path /saml2/idp/sso.
        for (SAML2Endpoint endpoint : trusted.getSSOEndpoints()) {
            post |= SAML2Binding.HTTP_POST_BINDING.equals(endpoint.getBinding())
                && endpoint.getLocation().startsWith("https://idp.test:8443/saml2/idp/sso");
        }
        assertTrue(String.valueOf(trusted.getSSOEndpoints()), post);
        // Only sp-side is listed by name here, and the default configuration used above is not
        // among the returned names.
        assertEquals(Collections.singleton("sp-side"), new HashSet<String>(global.getSAML2ConfigurationNames()));
    }
}
