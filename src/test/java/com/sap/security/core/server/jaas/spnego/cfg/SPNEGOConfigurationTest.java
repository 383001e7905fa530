/*
 * Runs against the engine that SpnegoServer.start brings up once per JVM; each test calls start
 * first, and later calls return at once. The first test adds a realm, gives it a user mapping and
 * an AES key, then saves and enables it. It reads the realm back through a new SPNEGOConfiguration
 * and removes it. It then sets the legacy case option and checks that the option reaches the login
 * stack SPNEGO. The second test checks that realm removal matches a name exactly rather than by
 * prefix, in both SPNEGOConfiguration classes.
 */
package com.sap.security.core.server.jaas.spnego.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.server.jaas.spnego.SpnegoServer;
import com.sap.security.core.server.jaas.spnego.cfg.exception.SPNEGOConfigurationException;
import com.sap.security.core.server.jaas.spnego.cfg.server.SPNEGOServerConfiguration;


import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.Configuration;

import org.junit.Test;

/**
 * J37: SPNEGO realms with keys and user mapping kept in the engine's configuration manager, and
 * the SPNEGO login module's options in the active user store.
 */
public class SPNEGOConfigurationTest {

  @Test
  public void realmsKeysAndLoginModuleOptions() throws Exception {
    SpnegoServer.start();

    SPNEGOConfiguration cfg = new SPNEGOConfiguration();
    assertTrue(SPNEGOConfiguration.exists());
    cfg.addRealm("CFG.TEST", "realm of the test");
    try {
      cfg.addRealm("CFG.TEST", "again");
      fail("a realm is added twice");
    } catch (SPNEGOConfigurationException expected) {
    }

    SPNEGORealm realm = cfg.getRealm("CFG.TEST");
    // A new realm starts disabled until enableRealm is called.
    assertFalse(realm.isEnabled());
    realm.setUserMapping(new SPNEGOUserMapping("[logonid],_"));
    // Key version 17 given as 32 hex digits, which is 16 bytes for AES128.
    realm.addKey(new SPNEGOKey(17, "AES128-CTS-HMAC-SHA1-96", "00112233445566778899aabbccddeeff"));
    cfg.saveRealm(realm);
    cfg.enableRealm("CFG.TEST", true);

    // read back from the configuration manager
    SPNEGOConfiguration read = new SPNEGOConfiguration();
    // The comma after the name keeps CFG.TEST from matching a longer realm name.
    assertTrue(read.getRealms().toString().contains("name = CFG.TEST,"));
    SPNEGORealm stored = read.getRealm("CFG.TEST");
    assertTrue(stored.isEnabled());
    assertEquals("realm of the test", stored.getDescription());
    assertEquals("[logonid],_", stored.getUserMapping().buildUserMappingFilter());
    assertEquals("AES128-CTS-HMAC-SHA1-96", stored.getKey(17).getType());
    // Byte 14 of 00112233…ddeeff is the hex pair ee, and & 0xff makes the signed byte -18 compare
    // as 238, that is 0xee.
    assertEquals(0xee, stored.getKeyBytes(17)[14] & 0xff);
    // There is no key of version 23, so the result is null rather than an exception.
    assertEquals(null, stored.getKeyBytes(23));

    read.removeRealm("CFG.TEST");
    // Checked through a new instance, so the removal reached the stored configuration.
    assertFalse(new SPNEGOConfiguration().existsRealm("CFG.TEST"));

    // login module options: the SPNEGO module registered in the active user store reaches the
    // shipped stack SPNEGO
    new SPNEGOServerConfiguration().registerSPNEGOLoginModuleInUserstore();
    // Starts false, and is set back to false at the end so a later run begins the same way.
    assertFalse(SPNEGOConfiguration.isLegacyCaseManual());
    SPNEGOConfiguration.setLegacyCaseManual(true);
    assertTrue(SPNEGOConfiguration.isLegacyCaseManual());
    assertEquals("true", SPNEGOConfiguration.getLoginModuleOptions().get("com.sap.security.spnego.legacy"));
    // The first entry of the stack SPNEGO carries the same option, so the change reached the JAAS
    // configuration.
    assertEquals("true", Configuration.getConfiguration().getAppConfigurationEntry("SPNEGO")[0].getOptions()
        .get("com.sap.security.spnego.legacy"));
    SPNEGOConfiguration.setLegacyCaseManual(false);
  }

  /** Removing a realm keeps the realms whose names start with its name. */
  @Test
  public void removedRealmIsPrefixOfAnother() throws Exception {
    SpnegoServer.start();
    SPNEGOConfiguration cfg = new SPNEGOConfiguration();
    cfg.addRealm("PREFIX", "short name");
    cfg.addRealm("PREFIX.TEST", "long name");
    cfg.removeRealm("PREFIX");
    assertTrue(new SPNEGOConfiguration().existsRealm("PREFIX.TEST"));

    Map<String, String> options = new HashMap<String, String>();
    options.put("A.key.etype17", "00112233445566778899aabbccddeeff");
    options.put("AB.key.etype17", "ffeeddccbbaa99887766554433221100");
    // Realms A and AB share the prefix A, but only the keys of A go, leaving AB.key.etype17.
    new com.sap.security.core.server.jaas.spnego.cfg.server.SPNEGOConfiguration(options).removeRealm("A");
    assertEquals(Collections.singleton("AB.key.etype17"), options.keySet());
  }
}
