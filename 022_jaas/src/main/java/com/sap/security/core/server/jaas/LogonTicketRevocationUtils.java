/*
 * Keeps a database-backed revocation list of logon tickets, reached through a data source looked
 * up by JNDI name. Constructing an instance runs a one-time static initialization that resolves
 * that data source. After that, each instance method opens a connection, runs one prepared
 * statement and releases both through close. Callers can turn a ticket value into a hex SHA-1
 * string, store a value with an expiry, test whether a value is stored, and purge rows whose
 * expiry has passed. All instances share the static data source and the initialization flag.
 */
package com.sap.security.core.server.jaas;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class LogonTicketRevocationUtils {

    private static final String TABLE_NAME = "SEC_LOGON_TICKET";

    private static final String LOGON_TICKET_VALUE = "TICKET_VALUE";

    private static final String LOGON_TICKET_VALIDITY = "VALIDITY";

    private static final String SELECT = "SELECT TICKET_VALUE FROM " + TABLE_NAME +
                                         " WHERE TICKET_VALUE = ?";

    private static final String INSERT = "INSERT INTO " + TABLE_NAME +
                                         " (TICKET_VALUE, VALIDITY) VALUES (?, ?)";

    /**
     * Rows whose validity is less than or equal to the bound time are deleted. Because
     * cleanExpiredLogonTickets binds System.currentTimeMillis(), stored validities are compared as
     * epoch milliseconds.
     */
    private static final String DELETE = "DELETE FROM " + TABLE_NAME +
                                         " WHERE VALIDITY <= ?";

    private static final String DATASOURCE_NAME = "jdbc/logonTicketRevocation";

    private static final String ALGORITHM_SHA1 = "SHA-1";

    private static final String ENCODING = "UTF-8";

    private static final Location TRACE = Location.getLocation(com.sap.security.core.server.jaas.LogonTicketRevocationUtils.class);

    /**
     * This flag is set only after the lookups succeed, so a failed initialization is attempted
     * again by the next constructor call.
     */
    private static boolean isInitialized = false;

    private static DataSource ds;

    private static MessageDigest digest;

    /**
     * The constructor propagates any initialization failure. The instance methods dereference ds,
     * so they depend on a successful init.
     */
    public LogonTicketRevocationUtils() throws Exception {
        init();
    }

    /**
     * Being static and synchronized, concurrent constructors run this check one at a time, so the
     * data source is resolved at most once.
     */
    private synchronized static void init() throws Exception {
        if (isInitialized)
            return;

        TRACE.debugT("Initializing the logon ticket revocation functionality.");
        try {
            Context ctx = new InitialContext();
            ds = (DataSource) ctx.lookup(DATASOURCE_NAME);
            // A null lookup result is treated as a failure, so isInitialized stays false.
            if (ds == null) {
                throw new Exception("Missing required datasource with alias " + DATASOURCE_NAME);
            }
            digest = MessageDigest.getInstance(ALGORITHM_SHA1);
            isInitialized = true;
        } catch (Exception e) {
            TRACE.traceThrowableT(Severity.ERROR, "Exception while trying to initialize the logon " +
                                                  "ticket revocation functionality.", e);
            // The error is traced and then rethrown so that the constructor fails instead of
            // leaving an unusable instance.
            throw e;
        }
    }

    /**
     * The connection is closed in a finally block, so it is still released if closing the
     * statement throws. Close errors are only traced, so they never replace the caller's own
     * result or exception.
     */
    private static void close(Connection conn, PreparedStatement query) {
        try {
            if (query != null) {
                try {
                    query.close();
                } catch (SQLException e) {
                    TRACE.traceThrowableT(Severity.ERROR, "Can't close the prepared statement.", e);
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    TRACE.traceThrowableT(Severity.ERROR, "Can't close the connection.", e);
                }
            }
        }
    }

    private static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuffer sb = new StringBuffer(64);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255. For example, byte -1 becomes "ff",
            // and byte 10 gives "a", which is padded below to "0a". Every byte therefore yields
            // exactly two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns the SHA-1 digest of the value's UTF-8 bytes as lowercase hex. The 20-byte digest
     * gives a 40-character string.
     */
    public String calculateHash(String value) throws Exception {
        if (value == null) {
            throw new IllegalArgumentException("The value of the logon ticket can't be null.");
        }
        TRACE.debugT("Calculating hash on logon ticket value.");
        byte[] bytes = null;
        try {
            bytes = value.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            TRACE.traceThrowableT(Severity.ERROR, "Can't use encoding \"" + ENCODING + "\"", e);
            throw e;
        }
        // A new MessageDigest is obtained on each call, because MessageDigest instances keep
        // internal state and are not safe to share across threads.
        byte[] resultBytes = MessageDigest.getInstance(ALGORITHM_SHA1).digest(bytes);
        String result = byteArrayToHexString(resultBytes);
        TRACE.debugT("Calculated hash value: " + result);
        return result;
    }

    /**
     * The value is stored exactly as passed, without hashing. The validity is written to the
     * column that cleanExpiredLogonTickets compares with the current time.
     */
    public void revokeLogonTicket(String value, long validity) throws SQLException {
        Connection conn = null;
        PreparedStatement revoke = null;
        try {
            conn = ds.getConnection();
            revoke = conn.prepareStatement(INSERT);
            revoke.setString(1, value);
            revoke.setLong(2, validity);
            revoke.executeUpdate();
            TRACE.debugT("Logon ticket with value " + value + " and validity " + validity +
                         " added to the revocation list.");
        } catch (SQLException e) {
            TRACE.traceThrowableT(Severity.ERROR, "Error while trying to add logon ticket to the " +
                                                  "revocation list.", e);
            throw e;
        } finally {
            close(conn, revoke);
        }
    }

    public boolean isLogonTicketRevoked(String value) throws SQLException {
        Connection conn = null;
        PreparedStatement isRevoked = null;
        try {
            conn = ds.getConnection();
            isRevoked = conn.prepareStatement(SELECT);
            isRevoked.setString(1, value);
            ResultSet result = isRevoked.executeQuery();
            // A single matching row is enough to report the ticket as revoked.
            if (result != null) {
                if (result.next()) {
                    TRACE.debugT("Logon ticket has already been revoked.");
                    return true;
                }
            }
        } catch (SQLException e) {
            TRACE.traceThrowableT(Severity.ERROR, "Error while trying to check if logon ticket " +
                                                  "with value " + value + " has been revoked.", e);
            throw e;
        } finally {
            close(conn, isRevoked);
        }
        // Reached only when no row matched.
        return false;
    }


    public void cleanExpiredLogonTickets() {
        Connection conn = null;
        PreparedStatement clean = null;
        try {
            conn = ds.getConnection();
            clean = conn.prepareStatement(DELETE);
            clean.setLong(1, System.currentTimeMillis());
            int ticketsDeleted = clean.executeUpdate();
            if (ticketsDeleted != 0) {
                TRACE.debugT("" + ticketsDeleted + " expired logon tickets were removed from the " +
                             "database.");
            } else {
                TRACE.debugT("No expired logon tickets were removed from the database.");
            }
        } catch (SQLException e) {
            TRACE.traceThrowableT(Severity.ERROR, "Error while trying to clean up the expired " +
                                                  "logon tickets.", e);
        } finally {
            close(conn, clean);
        }
    }

}
