/*
 * Starts a server running only the keystore and secure storage services from a settings file in a
 * per-test temporary folder, and uses the storage through the client context named destinations.
 * Because start writes the settings only once per test, a second start reuses the same
 * configuration and keystore folders, which lets a test check what survives a restart. Server
 * console commands run through server.execute, and their text output is compared.
 */
package com.sap.security.core.server.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.security.core.server.securestorage.exception.ObjectRetrievalException;
import com.sap.security.core.server.securestorage.exception.ObjectStorageException;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J35: the secure storage service started by the server start, used through its client context.
 */
public class SecureStorageServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the settings only on the first call in a test; the rule gives each test a fresh folder.
   */
  private Server start() throws Exception {
    File settings = new File(folder.getRoot(), "server.properties");
    if (!settings.exists()) {
      Writer out = new FileWriter(settings);
      out.write("configuration.folder=" + new File(folder.getRoot(), "configuration").getPath() + "\n"
          + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
          + "property.keystore/folder=" + new File(folder.getRoot(), "keystore").getPath() + "\n"
          + "service.tc~sec~securestorage~service=" + SecureStorageServiceFrame.class.getName() + "\n");
      out.close();
    }
    Server server = new Server(settings);
    server.start();
    return server;
  }

  /**
   * Looked up anew on each call, so after a restart the client comes from the newly started
   * service.
   */
  private RemoteSecureStorageClientContextInterface client() throws Exception {
    SecureStorageRuntimeInterface runtime =
        (SecureStorageRuntimeInterface) new InitialContext().lookup(SecureStorageServiceFrame.JNDI_NAME);
    return runtime.getSecureStorageClientContext("destinations");
  }

  @Test
  public void objectSurvivesRestartEncrypted() throws Exception {
    Properties destination = new Properties();
    destination.setProperty("password", "s3cret");

    Server server = start();
    assertFalse(client().exist("dest1"));
    client().storeObject(destination, "dest1");
    // Stopping and starting again checks that the object was persisted to the folders, not only
    // held in memory.
    server.stop();

    server = start();
    try {
      RemoteSecureStorageClientContextInterface client = client();
      assertEquals(destination, client.retrieveObject("dest1"));
      assertTrue(client.isSecure("dest1"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // GET_KEYS lists the ids stored for a client; dest1 must be the only one.
      assertTrue(server.execute("GET_KEYS destinations", out));
      assertEquals("dest1", out.toString().trim());

      client.deleteObject("dest1");
      assertFalse(client.exist("dest1"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void uncommittedChangesAreDroppedAndIdsStayUnique() throws Exception {
    Server server = start();
    try {
      RemoteSecureStorageClientContextInterface client = client();
      // Readable through the same client before close.
      client.storeObjectWithoutCommit("pending", "a");
      assertEquals("pending", client.retrieveObject("a"));
      // close drops the uncommitted object, yet the same client is still used for the stores
      // below.
      client.close();
      try {
        client.retrieveObject("a");
        fail("uncommitted object kept after close");
      } catch (ObjectRetrievalException e) {
        // The retrieval failure carries a nested cause.
        assertNotNull(e.getNestedException());
      }

      client.storeObject("first", "b");
      try {
        // An id already in use is refused and the first object stays.
        client.storeObject("second", "b");
        fail("second object stored under the same id");
      } catch (ObjectStorageException e) {
        // callers read the nested exception's message
        assertNotNull(e.getNestedException().getMessage());
      }
      assertEquals("first", client.retrieveObject("b"));

      // reads of an unknown client fail and add no client; storing creates one
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      server.execute("GET_OBJECT ghost pw1", out);
      // With -w the name is taken as a webapp client; destinations is listed only as a service
      // client, as the GET_CLIENT output shows.
      server.execute("RE_ENCRYPT -w destinations", out);
      assertTrue(out.toString(), out.toString().contains("Client \"ghost\" does not exist"));
      assertTrue(out.toString(), out.toString().contains("Client \"destinations\" does not exist"));
      // Storing an entry creates the webapp client demo.
      server.execute("ADD_STRING_ENTRY -w demo pw1 one", out);
      // Clears earlier output so only the GET_CLIENT listing is compared; carriage returns are
      // removed so either line ending matches.
      out.reset();
      server.execute("GET_CLIENT", out);
      assertEquals("service destinations\nwebapp  demo\n2 clients", out.toString().trim().replace("\r", ""));
    } finally {
      server.stop();
    }
  }
}
