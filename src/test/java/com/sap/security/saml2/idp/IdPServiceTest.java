/*
 * Two tests. The first checks that a cache-synchronization transaction with pending entries in one
 * region still reads another region from the shared application cache. The second starts an
 * embedded server with a timeout service, an in-memory H2 datasource built from the IdP SQL
 * script, and the IdP web app. It then checks the admin redirect, inserts a session row directly
 * through JDBC, and reads that row back through the platform MBean server. Finally it runs the
 * session cleanup twice, checks that another thread can still take the cleanup lock, and exercises
 * commit and rollback on that session's mutable copy.
 */
package com.sap.security.saml2.idp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.core.cache.ApplicationSessionCacheImpl;
import com.sap.security.saml2.idp.core.persistence.CacheSynchronizationImpl;
import com.sap.security.saml2.idp.core.session.SessionManagementCleanupProcess;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.sp.SAML2TestServer;

import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J49: the IdP web app starts (IdPServiceServlet) with its database tables; the admin back end,
 * reached as the MBean IdPJmxProvider registers, reads the IdP sessions from them; the session
 * cleanup runs again and again.
 */
public class IdPServiceTest {

  /**
   * JUnit gives each test a fresh directory, deleted afterwards, which serves as the embedded
   * server's root.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void transactionReadsSharedCacheOfRegionWithoutPendingEntries() throws Exception {
    ApplicationSessionCacheImpl cache = new ApplicationSessionCacheImpl();
    cache.put("SEC-SAML2-IdP-Sessions", "session-1", "cached session");
    // The supplier lambda binds the transaction to this local cache instance, the same one filled
    // directly above.
    CacheSynchronizationImpl transaction = new CacheSynchronizationImpl(() -> cache);
    // The pending entry goes to a different region than the one read next, so the read must fall
    // through to the shared cache instead of seeing only this transaction's entries.
    transaction.putCacheEntry("SEC-SAML2-IdP-SLO-Processes", "session-2", "process");
    assertEquals("cached session", transaction.getCacheEntry("SEC-SAML2-IdP-Sessions", "session-1"));
  }

  @Test
  public void idpStartsWithItsTablesAndAdminBackEndReadsSessions() throws Exception {
    SAML2TestServer.globalDir();
    SAML2Config config = SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
    // The provider is named and written only when it has no name yet, so a configuration directory
    // reused across runs keeps its existing name.
    if (config.getLocalProvidersConfiguration().getLocalProvider().getName() == null) {
      SAML2ModifiableLocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider()
          .getModifiableLocalProvider();
      local.setName("idp.j49.test");
      local.writeProvider();
    }
    int port = SAML2TestServer.freePort();
    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes, so
    // rows inserted here stay visible to the IdP's own connections; INIT runs the table script
    // when a connection is opened.
    Server server = SAML2TestServer.start(folder.getRoot(), port,
        "service.timeout=com.sap.engine.services.timeout.TimeoutServiceFrame\n"
        + "datasource.jdbc/SAML2_IDP_DS=jdbc:h2:mem:idpj49;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
        + "'classpath:com/sap/security/saml2/idp/core/persistence/saml2idp.sql'\n"
        + "webapp./saml2/idp=036_idp/src/main/webapp\n");
    try {
      // A non-null service shows the IdP servlet was initialized while the server started.
      assertNotNull("IdPServiceServlet not started", IdPServiceAccessor.getIdPService());
      // the admin page's redirect URL goes on as the request gave it
      HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1:" + port
          + "/saml2/idp/idpadmin?redirectURL=%2Fx%3Fq%3Da%2520b%26d%3D100%25").openConnection();
      // Redirects are not followed so that the 302 status and its Location header can be
      // inspected.
      admin.setInstanceFollowRedirects(false);
      assertEquals(302, admin.getResponseCode());
      // The header is also the failure message; the suffix check requires the percent-encoded
      // value to arrive unchanged, e.g. %2520 must stay %2520 rather than becoming %20.
      assertTrue(admin.getHeaderField("Location"),
          admin.getHeaderField("Location").endsWith("/AdminApp?redirectURL=%2Fx%3Fq%3Da%2520b%26d%3D100%25"));
      // Same JNDI name as the datasource key in the server configuration above.
      DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/SAML2_IDP_DS");
      Timestamp now = new Timestamp(System.currentTimeMillis());
      try (Connection connection = dataSource.getConnection();
          PreparedStatement insert = connection.prepareStatement("INSERT INTO IDP_SESSIONS (IDP_ID, SESSION_ID, "
              + "SUBJECT_ID, CLIENT_IP, CREATION_DATE, MODIFICATION_DATE, EXPIRATION_DATE, STATUS, LAST_ASSERTION, "
              + "SESSION_ALIAS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
        // The row's IDP_ID is the local IdP's ID, which ties the session to the IdP whose sessions
        // the MBean reports.
        insert.setBytes(1, config.getLocalProvidersConfiguration().getLocalIdP().getID());
        insert.setString(2, "session-1");
        insert.setString(3, "alice");
        insert.setString(4, "127.0.0.1");
        insert.setTimestamp(5, now);
        insert.setTimestamp(6, now);
        // Expiry is 3600000 ms (one hour) ahead, so the row is still unexpired when the cleanup
        // runs and session-1 is loaded again below.
        insert.setTimestamp(7, new Timestamp(now.getTime() + 3600000L));
        insert.setShort(8, (short) 1);
        // LAST_ASSERTION is set to now; the check after the modification-date commit compares
        // against this exact value.
        insert.setTimestamp(9, now);
        insert.setString(10, "alias-1");
        assertEquals(1, insert.executeUpdate());
      }
      MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
      // The pattern matches any domain with this type key plus any other keys, and exactly one
      // such MBean must be registered.
      Set<ObjectName> names = mbeans.queryNames(new ObjectName("*:type=SAP_ITSAM_IdPJmxService,*"), null);
      assertEquals(1, names.size());
      // getActiveUsers takes no arguments, so both the parameter and signature arrays are null.
      String[] users = (String[]) mbeans.invoke(names.iterator().next(), "getActiveUsers", null, null);
      assertArrayEquals(new String[] {"alice"}, users);

      // the session cleanup, run twice as the timeout service runs it (a thread serving no
      // request): the lock it takes within its transaction ends with the transaction
      Field instance = SessionManagementCleanupProcess.class.getDeclaredField("_instance");
      instance.setAccessible(true);
      // The private static singleton is read by reflection so the test can call timeout() directly
      // instead of waiting for the timeout service.
      SessionManagementCleanupProcess cleanup = (SessionManagementCleanupProcess) instance.get(null);
      cleanup.timeout();
      cleanup.timeout();
      final Exception[] refused = new Exception[1];
      // The lock is requested from a fresh thread; a lambda cannot assign a local variable, so any
      // exception goes into the one-element array, and join makes it visible here.
      Thread other = new Thread(() -> {
        try {
          IdPServiceAccessor.getIdPService().getLocking().lock((byte) 1, "SEC/SAML2/IDP/Session_Cleanup", "InProcess", 'U', 1);
        } catch (Exception e) {
          refused[0] = e;
        }
      });
      other.start();
      other.join();
      assertEquals("the cleanup lock was kept", null, refused[0]);
      // the sessions reach a (remote) JMX client: open data, serializable
      Object sessions = mbeans.invoke(names.iterator().next(), "getAllSessions", new Object[] {null},
          new String[] {String.class.getName()});
      // Writing the result to an ObjectOutputStream throws NotSerializableException if any part of
      // it cannot be serialized.
      new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(sessions);
      // The result is a CompositeData whose IDPSessions item is an array of CompositeData, one per
      // session; the only row inserted is at index 0.
      javax.management.openmbean.CompositeData[] list = (javax.management.openmbean.CompositeData[])
          ((javax.management.openmbean.CompositeData) sessions).get("IDPSessions");
      assertEquals("alice", list[0].get("SubjectName"));
      // asked by an administrator with a user ID, the list still holds all users' sessions
      sessions = mbeans.invoke(names.iterator().next(), "getAllSessions", new Object[] {"admin"},
          new String[] {String.class.getName()});
      list = (CompositeData[]) ((CompositeData) sessions).get("IDPSessions");
      assertEquals("alice", list[0].get("SubjectName"));

      // a commit of the modification date only keeps the last assertion date
      SAML2Config idpConfig = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration();
      IMutableIdPSession session = IdPServiceAccessor.getIdPService().getSessionManagement()
          .getSession(idpConfig, "session-1").getMutableInstance();
      // Only the modification date is changed before the commit; the query below shows that
      // LAST_ASSERTION was not overwritten.
      session.updateModificationDate();
      session.commit();
      try (Connection connection = dataSource.getConnection();
          PreparedStatement select = connection.prepareStatement("SELECT LAST_ASSERTION FROM IDP_SESSIONS WHERE SESSION_ID = ?")) {
        select.setString(1, "session-1");
        ResultSet row = select.executeQuery();
        assertTrue(row.next());
        assertEquals(now, row.getTimestamp(1));
      }
      // a committed SP session, taken for a change that is rolled back, stays in the session
      SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID("alice-at-sp-1");
      nameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
      session.addSPSession("sp-1", nameID);
      session.commit();
      session.getMutableSPSession("sp-1");
      session.rollback();
      assertNotNull(session.getSPSession("sp-1"));
    } finally {
      // Stopping in finally frees the port and the server even when an assertion fails.
      server.stop();
    }
  }
}
