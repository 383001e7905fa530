/*
 * Checks that the SAML2 configuration, kept in files under the folder SAML2TestStorage sets, still
 * holds a local provider, a trusted SP and a policy after a refresh. It also exercises export, a
 * refused import and a real import, and a migration. Edits go through modifiable views and reach
 * storage only when written. A second test shows that an unwritten redirect URL stays invisible to
 * readers. Both tests share one JVM-wide storage folder and test key pair, so they see each
 * other's writes.
 */
package com.sap.security.saml2.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.migration.SAML2CfgMigrationControler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** J46: the SAML2 configuration on file storage keeps local and trusted providers, policies and keystore views across a reload, exports and imports, and migrates. */
public class SAML2ConfigurationTest {

    @Test
    public void providersAndPoliciesAreKeptAcrossReload() throws Exception {
        // root() fixes sys.global.dir and makes the test key pair; it runs before the factory is
        // used so the storage works in that folder.
        File root = SAML2TestStorage.root();
        SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
        SAML2Config config = global.getDefaultSAML2Configuration();

        // The modifiable view comes from the read-only provider; its setters take effect in
        // storage only at writeProvider.
        SAML2ModifiableLocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider()
            .getModifiableLocalProvider();
        local.setName("idp.test");
        local.setKeyStoreViewName(SAML2TestStorage.VIEW);
        // One key pair name serves for both signing and encryption.
        local.setSigningKeyPairName(SAML2TestStorage.KEYPAIR);
        local.setEncryptionKeyPairName(SAML2TestStorage.KEYPAIR);
        local.writeProvider();

        SAML2ModifiableTrustedSP sp = config.getTrustedSPsConfiguration().createTrustedSP("sp.test");
        sp.setSigningCertificateName(SAML2TestStorage.KEYPAIR);
        sp.setDefaultNameIdFormat(SAML2NameIdFormat.E_MAIL);
        sp.writeProvider();

        SAML2ModifiablePolicy policy = config.getPoliciesConfiguration().createPolicy("strong");
        policy.setAuthnContextsHTTPS(Arrays.asList("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"));
        policy.writePolicy();

        // Refreshing and fetching the default configuration again makes the later reads come from
        // storage, not from the objects just edited.
        global.refresh();
        config = global.getDefaultSAML2Configuration();

        SAML2LocalProvider reloaded = config.getLocalProvidersConfiguration().getLocalProvider();
        assertEquals("idp.test", reloaded.getName());
        assertEquals(SAML2TestStorage.VIEW, reloaded.getKeyStoreViewName());
        // The key and certificate are resolved through the keystore view by key pair name and must
        // equal those root() created.
        assertEquals(SAML2TestStorage.keys.getPrivate(), reloaded.getPrivateKeyForSignature());
        assertEquals(SAML2TestStorage.cert, reloaded.getCertificateForSignature());
        // After the reload, the local provider finds the authentication context named by the URI
        // that the "strong" policy stored.
        assertTrue(reloaded.getAuthenticationContextByName("urn:oasis:names:tc:SAML:2.0:ac:classes:X509") != null);

        SAML2TrustedSP trustedSP = config.getTrustedSPsConfiguration().getTrustedSP("sp.test");
        assertNotNull(trustedSP);
        assertEquals(SAML2NameIdFormat.E_MAIL, trustedSP.getDefaultNameIdFormat());
        assertEquals(SAML2TestStorage.cert, trustedSP.getCertificateForSignature());
        assertEquals(Arrays.asList("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"),
            config.getPoliciesConfiguration().getPolicy("strong").getAuthnContextsHTTPS());
        assertNull(config.getTrustedSPsConfiguration().getTrustedSP("unknown"));
        // The data really lands in files: there is a saml2 folder under the root, and the walk,
        // which counts the root itself, finds more than three paths.
        assertTrue(new File(root, "saml2").isDirectory() && Files.walk(root.toPath()).count() > 3);

        File exported = new File(root, "export.zip");
        ((SAML2GlobalConfigImpl) global).exportSAML2Configuration(exported.getAbsolutePath());
        config.getTrustedSPsConfiguration().deleteTrustedSP("sp.test");
        // The deletion is seen through a freshly fetched default configuration without a refresh.
        assertNull(global.getDefaultSAML2Configuration().getTrustedSPsConfiguration().getTrustedSP("sp.test"));
        // a file that is not there is refused before anything is deleted
        try {
            ((SAML2GlobalConfigImpl) global).importSAML2Configuration(new File(root, "missing.zip").getAbsolutePath());
            fail("a missing file was imported");
        } catch (SAML2ConfigurationException expected) {
        }
        // After the refused import, the local provider is still there, so nothing was deleted.
        assertEquals("idp.test", global.getDefaultSAML2Configuration().getLocalProvidersConfiguration()
            .getLocalProvider().getName());
        ((SAML2GlobalConfigImpl) global).importSAML2Configuration(exported.getAbsolutePath());
        assertEquals(SAML2NameIdFormat.E_MAIL, global.getDefaultSAML2Configuration().getTrustedSPsConfiguration()
            .getTrustedSP("sp.test").getDefaultNameIdFormat());

        // The migration run on this storage must leave the global version at 1 and keep the
        // trusted SP.
        SAML2CfgMigrationControler.getInstance().migrateConfiguration();
        assertEquals(1, global.getGlobalSettings().getVersion());
        assertNotNull(global.getDefaultSAML2Configuration().getTrustedSPsConfiguration().getTrustedSP("sp.test"));
    }

    @Test
    public void unsavedRedirectURLIsNotSeenByReaders() throws Exception {
        // Called only for its side effect of fixing the storage folder.
        SAML2TestStorage.root();
        SAML2RedirectApplicationConfiguration redirects = SAML2CfgFactory.getSAML2GlobalConfig()
            .getDefaultSAML2Configuration().getLocalProvidersConfiguration().getLocalProvider()
            .getRedirectApplicationConfiguration();
        redirects.getModifiableSAML2RedirectApplicationConfiguration().setRedirectURL("portal", "https://sp.test/portal");
        // setRedirectURL on the modifiable view was never written, so the reader still returns
        // null.
        assertNull(redirects.getRedirectURL("portal"));
    }
}
