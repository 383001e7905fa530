/*
 * Sets up user management from a temporary configuration folder and drives users, groups, service
 * users and accounts through the public factories against an in-memory H2 database, checking the
 * written rows with plain JDBC. startUme writes the files the start reads, then reinitializes the
 * data bag factory so this configuration's data sources take effect. dataSource builds the XML it
 * writes. userAndGroupLifecycle takes the data source id, so it runs against whichever source
 * startUme configured, and needs that start first. The remaining tests cover the serialized remote
 * request, the HTTP and socket paths and the cache, and none of them starts user management.
 */
package com.sap.security.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;


import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.logon.LogonTest;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.SuperGroups;
import com.sap.security.core.persistence.datasource.imp.VirtualGroups;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.http.imp.HTTPCommunicationInterface;
import com.sap.security.core.persistence.remote.imp.Request;
import com.sap.security.core.persistence.remote.imp.Response;
import com.sap.security.core.persistence.remote.imp.SimpleSocketCommunicationInterface;
import com.sap.security.core.srvUser.imp.ServiceUserFactory;
import com.sap.security.core.util.cache.MostRecentlyUsedCache;

/**
 * J11: users and groups created, read, changed, searched and deleted through UMFactory over the
 * database data source (H2); LdapUserStoreTest does the same over LDAP. UME starts once per JVM
 * (the ticket and factory singletons), so each data source has its own test class.
 */
public class UserStoreTest {

    /**
     * Data source id put into the XML; unique IDs of users stored by this source start with
     * USER.DBDATASOURCE., which the lifecycle check and the virtual group call below rely on.
     */
    private static final String DS_DB = "DBDATASOURCE";

    /** Starts UME standalone on a configuration folder with the given data source XML and properties. */
    public static void startUme(String dataSourceXml, String extraProperties, String... configResources) throws Exception {
        // A fresh folder on each call, so a second start in the same JVM never meets files of an
        // earlier one; Files.copy below would fail on an existing target.
        File config = Files.createTempDirectory("ume-store").toFile();
        // further configuration files, copied from the class path into the folder by their name
        for (String resource : configResources) {
            // getResourceAsStream resolves a relative name against this class's package and
            // returns null for a missing resource, which makes Files.copy throw.
            try (InputStream in = UserStoreTest.class.getResourceAsStream(resource)) {
                // Only the file name part is kept, so a resource given as /a/b/x.xml arrives as
                // x.xml in the folder.
                Files.copy(in, new File(config, new File(resource).getName()).toPath());
            }
        }
        // The file name must match ume.persistence.data_source_configuration written below.
        Files.write(new File(config, "dataSources.xml").toPath(), dataSourceXml.getBytes(StandardCharsets.UTF_8));
        // The keystore comes from UmeStartTest's package, and its copy name must match
        // login.ticket_keystore.
        try (InputStream in = UmeStartTest.class.getResourceAsStream("ticketKeystore.jks")) {
            Files.copy(in, new File(config, "ticketKeystore.jks").toPath());
        }
        // extraProperties comes last; a key repeated there overrides the one above, since
        // Properties.load keeps the last value read.
        String properties = "ume.persistence.data_source_configuration=dataSources.xml\n"
            + "ume.logonAuthenticationFactory=" + UmeStartTest.NoWebLogon.class.getName() + "\n"
            + "login.ticket_keystore=ticketKeystore.jks\n"
            + "login.ticket_keystore_pw=changeit\n"
            + "login.ticket_issuer=TST\n"
            + extraProperties;
        // ISO-8859-1 is the encoding Properties.load(InputStream) expects, so non-ASCII text in
        // extraProperties needs unicode escapes.
        Files.write(new File(config, "sapum.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
        // Must run after every file above is in place, since the start reads them from this
        // folder.
        InternalUMFactory.initializeUME(config.getAbsolutePath());
        // the data sources of this configuration (an earlier start in this JVM may have set others)
        PrincipalDatabagFactory.reInitialize();
    }

    /**
     * One writable, primary data source that is home for and responsible for every principal type
     * (*). id, className and privateSection are inserted without escaping, so they must not
     * contain quotes or '<'; an empty private section gives an empty element.
     */
    public static String dataSource(String id, String className, String privateSection) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataSources>\n"
            + "  <dataSource id=\"" + id + "\" className=\"" + className + "\" isReadonly=\"false\" isPrimary=\"true\">\n"
            + "    <homeFor><principals><principal type=\"*\"/></principals></homeFor>\n"
            + "    <responsibleFor><principals><principal type=\"*\"/></principals></responsibleFor>\n"
            + "    <privateSection>" + privateSection + "</privateSection>\n"
            + "  </dataSource>\n</dataSources>\n";
    }

    /** Create, read, change, search and delete a user and a group. */
    static void userAndGroupLifecycle(String dsId, String name) throws Exception {
        IUserFactory users = UMFactory.getUserFactory();
        IUserMaint user = users.newUser(name);
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail(name + "@example.org");
        // save followed by commit is the order used for each change in this method before anything
        // is read back.
        user.save();
        user.commit();
        String userId = user.getUniqueID();
        // With dsId DBDATASOURCE the ID must begin with USER.DBDATASOURCE.; the ID itself is the
        // failure message.
        assertTrue(userId, userId.startsWith("USER." + dsId + "."));

        // Dropping the cache entry makes the next read go to the data source, so the assertions
        // check what was stored.
        users.invalidateCacheEntry(userId);
        IUser read = users.getUserByUniqueName(name);
        assertEquals(userId, read.getUniqueID());
        assertEquals("Lee", read.getLastName());

        IUserMaint change = users.getMutableUser(userId);
        change.setLastName("Lee-Smith");
        change.save();
        change.commit();
        users.invalidateCacheEntry(userId);
        assertEquals("Lee-Smith", users.getUser(userId).getLastName());

        IUserSearchFilter filter = users.getUserSearchFilter();
        // Case-insensitive (last argument false) with a trailing wildcard, so lee-sm* matches
        // Lee-Smith; exactly one hit shows the search sees the changed name and no other user
        // matched.
        filter.setSearchAttribute("com.sap.security.core.usermanagement", "lastname", "lee-sm*", ISearchAttribute.LIKE_OPERATOR, false);
        ISearchResult found = users.searchUsers(filter);
        assertEquals(1, found.size());
        // Search results yield unique IDs, so next() is compared with the ID taken at creation.
        assertEquals(userId, found.next());

        IGroupFactory groups = UMFactory.getGroupFactory();
        IGroup group = groups.newGroup(name + "_staff");
        group.setDescription("Staff");
        group.save();
        group.commit();
        String groupId = group.getUniqueID();
        // Membership is added through the factory by ID rather than on the group object, so the
        // group's cache entry is dropped before reading it back.
        groups.addUserToGroup(userId, groupId);
        groups.invalidateCacheEntry(groupId);
        IGroup readGroup = groups.getGroupByUniqueName(name + "_staff");
        assertEquals("Staff", readGroup.getDescription());
        assertTrue(readGroup.isUserMember(userId, false));

        IGroup changeGroup = groups.getMutableGroup(groupId);
        changeGroup.setDescription("All staff");
        changeGroup.save();
        changeGroup.commit();
        groups.invalidateCacheEntry(groupId);
        assertEquals("All staff", groups.getGroup(groupId).getDescription());

        IGroupSearchFilter gfilter = groups.getGroupSearchFilter();
        // With name dbann the pattern is dbann_st*, matching the group dbann_staff; one hit shows
        // no other group shares that start.
        gfilter.setUniqueName(name + "_st*", ISearchAttribute.LIKE_OPERATOR, false);
        ISearchResult gfound = groups.searchGroups(gfilter);
        assertEquals(1, gfound.size());
        assertEquals(groupId, gfound.next());

        groups.deleteGroup(groupId);
        // The same filter run again after deletion must return nothing.
        gfound = groups.searchGroups(gfilter);
        assertFalse(gfound.hasNext());
        // The user is deleted after the group it belonged to.
        users.deleteUser(userId);
        try {
            // Only NoSuchUserException is accepted; any other exception fails the test.
            users.getUser(userId);
            fail("deleted user still found");
        } catch (NoSuchUserException expected) {
        }
    }

    @Test
    public void usersAndGroupsInDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
        // JDBC checks below see the tables user management created under this name.
        String url = "jdbc:h2:mem:umestore;DB_CLOSE_DELAY=-1";
        // Empty private section: the connection comes from the ume.db properties, with the
        // internal pool and the H2 driver.
        startUme(dataSource(DS_DB, "com.sap.security.core.persistence.datasource.imp.DataBasePersistence", ""),
            "ume.db.connection_pool_type=internal\n"
            + "ume.db.jdbc_driver=org.h2.Driver\n"
            + "ume.db.jdbc_url=" + url + "\n"
            + "ume.db.jdbc_user=sa\n"
            + "ume.db.jdbc_password=\n");
        userAndGroupLifecycle(DS_DB, "dbann");
        // the parts of a like pattern are matched in their order: "*y*e*" finds Everyone
        IGroupSearchFilter everyone = UMFactory.getGroupFactory().getGroupSearchFilter();
        everyone.setUniqueName("*y*e*", ISearchAttribute.LIKE_OPERATOR, false);
        Set<String> names = new HashSet<>();
        // Each hit is a unique ID resolved to its group for the unique name; only the presence of
        // Everyone is checked.
        for (ISearchResult found = UMFactory.getGroupFactory().searchGroups(everyone); found.hasNext();) {
            names.add(UMFactory.getGroupFactory().getGroup((String) found.next()).getUniqueName());
        }
        assertTrue(names.toString(), names.contains("Everyone"));
        // a like pattern without "*" matches only the whole value
        Properties everyoneGroup = new Properties();
        // Keys are namespace.attribute and values String arrays, the form
        // objectMatchesSearchElement is given here.
        everyoneGroup.put("com.sap.security.core.usermanagement.uniquename", new String[] {"Everyone"});
        // The anonymous subclass reaches objectMatchesSearchElement of SuperGroups to match one
        // in-memory group directly, without a search.
        var superGroups = new SuperGroups() {
            boolean like(String pattern) throws Exception {
                return objectMatchesSearchElement(everyoneGroup, new ISearchAttribute() {
                    public String getAttributeNameSpace() { return "com.sap.security.core.usermanagement"; }
                    public String getAttributeName() { return "uniquename"; }
                    public Object getAttributeValue() { return pattern; }
                    public int getOperator() { return ISearchAttribute.LIKE_OPERATOR; }
                    public boolean isCaseSensitive() { return false; }
                });
            }
        };
        // Case-insensitive: everyone equals Everyone.
        assertTrue(superGroups.like("everyone"));
        // A trailing star matches the longer value by its start.
        assertTrue(superGroups.like("Every*"));
        // Without a star, Every is shorter than Everyone and must not match.
        assertFalse(superGroups.like("Every"));
        // a service user is committed together with its account
        ((ServiceUserFactory) UMFactory.getServiceUserFactory()).createServiceUser("dbservice");
        // The first account's logon ID equals the service user's name, showing the account was
        // stored with it.
        assertEquals("dbservice", UMFactory.getUserFactory().getUserByUniqueName("dbservice").getUserAccounts()[0].getLogonUid());
        // a value too long for the table is refused and nothing of the user is kept
        IUserMaint tooLong = UMFactory.getUserFactory().newUser("dblong");
        // 3000 NUL characters, each replaced by x, give a last name of 3000 x.
        tooLong.setLastName(new String(new char[3000]).replace('\0', 'x'));
        // save does not refuse the value; the refusal must come from commit as UMException.
        tooLong.save();
        try {
            tooLong.commit();
            fail("a too long value was committed");
        } catch (UMException expected) {
        }
        try {
            UMFactory.getUserFactory().getUserByUniqueName("dblong");
            fail("the refused user was kept");
        } catch (NoSuchUserException expected) {
        }
        // the rows of the deleted principals are gone from the tables the code created
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            // PID LIKE '%dbann%' covers both the user dbann and the group dbann_staff, so zero
            // rows means neither left attributes behind.
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM UME_STRINGS WHERE PID LIKE '%dbann%'");
            // COUNT(*) always gives exactly one row, read once before getInt.
            rs.next();
            assertEquals(0, rs.getInt(1));
            // the database keeps a password's hash and checks the password against it
            LogonTest.createUser("dbpass", "Secret12");
            assertTrue(UMFactory.getUserAccountFactory().getUserAccountByLogonId("dbpass").checkPassword("Secret12"));
            // Only the first j_password row is checked; its value must carry the {SHA-512} prefix,
            // not the plain password.
            rs = con.createStatement().executeQuery("SELECT VAL FROM UME_STRINGS WHERE ATTR = 'j_password'");
            assertTrue(rs.next() && rs.getString(1).startsWith("{SHA-512}"));
        }
        // a virtual group that cannot be given to its user (here: there is no such user) is refused
        try {
            // The ID has this source's USER.DBDATASOURCE. form but names no stored user, so the
            // call must throw PersistenceException.
            new VirtualGroups().addGroupToUser("USER." + DS_DB + ".nobody", "sales");
            fail("a virtual group was given to a user that does not exist");
        } catch (PersistenceException expected) {
        }
    }

    /**
     * A request of a remote data source's client, read where it arrives, keeps its principal,
     * search criteria and attribute list; an object of a class no request holds is refused.
     */
    @Test
    public void remoteRequestTakesOnlyItsClasses() throws Exception {
        // Built in memory only; this test needs no user management start.
        PrincipalDatabag principal = new PrincipalDatabag("USER.PRIVATE_DATASOURCE.un:ann");
        principal.addAttributeValue("com.sap.security.core.usermanagement", "lastname", "Lee");
        SearchCriteria criteria = new SearchCriteria("USER");
        criteria.addLikeElement("com.sap.security.core.usermanagement", "lastname", "Le*", false);
        AttributeList attributes = new AttributeList();
        attributes.addAttribute("com.sap.security.core.usermanagement", "lastname");
        // The request is serialized and Base64-encoded by serialized, then read back the way the
        // HTTP interface reads a received request.
        IRequest read = HTTPCommunicationInterface.getRequest(serialized(new Request(1001, new Object[] {principal, criteria, attributes})));
        assertEquals(1001, read.getRequestType());
        assertEquals("Lee", ((PrincipalDatabag) read.getParameters()[0]).getAttributeValues("com.sap.security.core.usermanagement", "lastname").get(0));
        // Element and attribute counts are compared as the sign that criteria and list came
        // through whole.
        assertEquals(criteria.getElementSize(), ((SearchCriteria) read.getParameters()[1]).getElementSize());
        assertEquals(attributes.getSize(), ((AttributeList) read.getParameters()[2]).getSize());
        try {
            // InvalidClassException is what ObjectInputStream throws when it refuses a class while
            // reading.
            HTTPCommunicationInterface.getRequest(serialized(LocalDate.of(2024, 1, 1)));
            fail("an object of another class was read");
        } catch (InvalidClassException expected) {
        }
    }

    /** A remote data source's request to a producer that does not answer ends at its time limit. */
    @Test(timeout = 20000)
    public void remoteRequestEndsAtItsTimeLimit() throws Exception {
        // Port 0 picks a free port on loopback with backlog 1; accept is never called, so the
        // connection is taken at the system level but never answered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HTTPCommunicationInterface http = new HTTPCommunicationInterface("http://127.0.0.1:" + silent.getLocalPort() + "/ume", null);
            try {
                // send gets 1000 as its limit and must end in CommunicationException; the JUnit
                // timeout of 20000 ms fails the test if it blocks instead.
                http.send(new Request(1000, null), 1000);
                fail("a request without an answer came back");
            } catch (CommunicationException expected) {
            }
        }
    }

    /**
     * The socket server answers a client after one that connected and sent nothing; after its
     * shutdown it takes no connection.
     */
    @Test(timeout = 60000)
    public void socketServerGoesOnAfterASilentClient() throws Exception {
        int port;
        // Binding port 0 and closing again yields a port that is only likely to be still free when
        // init binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SimpleSocketCommunicationInterface socket = new SimpleSocketCommunicationInterface();
        // The same port is given first and last with the loopback host between, so send below
        // reaches the handler registered next on this interface.
        socket.init(port, "127.0.0.1", port);
        // The handler echoes the request type with the result "answer", which send must return.
        socket.registerEventHandler(request -> new Response(request.getRequestType(), "answer"));
        // The silent socket stays open and sends nothing while send runs; the answer must still
        // arrive within 45000, under the test's 60000 ms timeout.
        try (Socket silent = new Socket("127.0.0.1", port)) {
            assertEquals("answer", socket.send(new Request(1000, null), 45000).getResult());
        }
        socket.shutdown();
        // a connection may still come in while the server's blocked accept call returns
        Thread.sleep(500);
        try {
            // Only a refused connection (ConnectException) passes; close runs only if the connect
            // succeeded, just before fail.
            new Socket("127.0.0.1", port).close();
            fail("the server still takes connections after its shutdown");
        } catch (ConnectException expected) {
        }
    }

    /** An entry kept for 30 days by the most recently used cache is there right after it is put. */
    @Test
    public void cacheKeepsEntryOfLongLifetime() {
        MostRecentlyUsedCache cache = new MostRecentlyUsedCache();
        // Up to 10 entries with -1 as the second setting; each put below gives its own lifetime.
        cache.initialize(10, -1, "users", false);
        // 30 * 24 * 3600 = 2592000 seconds; in milliseconds that is 2592000000, more than an int
        // holds.
        cache.put("ann", "Lee", 30 * 24 * 3600);
        assertEquals("Lee", cache.get("ann"));
    }

    /**
     * Java-serializes the object and returns its Base64 text, the form getRequest reads; the
     * stream is closed before toByteArray so all buffered bytes are included.
     */
    private static String serialized(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return com.sap.security.core.util.Base64.encode(bytes.toByteArray());
    }
}
