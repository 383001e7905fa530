/*
 * Upgrades the tables of a relational user-data store in two steps, which main runs in order on
 * one connection with auto-commit off. changeSchema runs a vendor-specific list of SQL that drops
 * indexes, makes string columns nullable NVARCHAR(255), adds numeric hash columns and builds new
 * indexes over those hash columns. convertData then reads rows with the PHASE2 queries and writes
 * them with the PHASE3 statements: it rewrites user-mapping blobs, normalizes principal ids that
 * carry a directory DN, and fills the hash columns through Util.getHash. Both methods report
 * through a Vector of strings prefixed INFO:, WARNING: or ERROR:, and main exits with status 1
 * after printing a step's messages if any of them starts with ERROR:.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.util.imp.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import javax.transaction.UserTransaction;

/**
 * This class is used to upgrade data in the UME data source from older UME versions.
 * 
 */
public class SP0_TO_SP1 {
    /**
     * Full vendor name compared case-insensitively in changeSchema; main turns the short code ORA
     * into this value before calling it, and changeSchema also accepts the short code itself.
     */
    public final static String      ORA                         = "Oracle";
    /**
     * Full vendor name for the MSS branch; as with ORA, changeSchema accepts either this text or
     * the short code MSS, ignoring case.
     */
    public final static String      MSS                         = "Microsoft SQL Server";
    /**
     * changeSchema has no branch for this value, so passing it returns only the unsupported-vendor
     * warning and no statement is run.
     */
    public final static String      ADA                         = "SAP DB";
    /**
     * Single-character separator of the three parts of a principal id; splitPrincipalDatabagID
     * searches for it twice and convertLDAPDN puts it back between the parts it rebuilds.
     */
    public final static String      PRINCIPAL_ID_SEPARATOR      = ".";
    /**
     * Row count after which each convertData step executes its pending batches and commits; e.g. a
     * table of 12,000 rows commits after rows 5,000 and 10,000, and the final flush after the loop
     * commits the last 2,000.
     */
    public final static int         MAX_ACTIONS_IN_BATCH        = 5000;
    /**
     * Phase 1 statements for the MSS vendor, run in array order: fourteen index drops come before
     * the ALTER COLUMN statements on the columns those indexes cover, then hash columns are added
     * as BIGINT, then indexes are built over the hash columns, and the closing UPDATE stores a
     * single blank wherever VAL held the placeholder text. The UQ-named indexes dropped here are
     * created again under IX names with hash columns.
     */
    private static String[]         SQL_STATEMENTS_PHASE1_MSS   = new String[] { "DROP INDEX UME_STRINGS.UME_IX_STRINGS1", 
                                                                                 "DROP INDEX UME_STRINGS.UME_IX_STRINGS2",
                                                                                 "DROP INDEX UME_STRINGS.UME_IX_STRINGS3",
                                                                                 "DROP INDEX UME_BLOBS.UME_IX_BLOBS1",
                                                                                 "DROP INDEX UME_BLOBS.UME_IX_BLOBS2",
                                                                                 "DROP INDEX UME_ACL_MANAGER.UME_UQ_ACL_MGR",
                                                                                 "DROP INDEX UME_ACL_PERM.UME_UQ_ACLPERM_2",
                                                                                 "DROP INDEX UME_ACL_SUP_PERM.UME_UQ_ACL_SUPP2",
                                                                                 "DROP INDEX UME_ACL_ACLENTRY.UME_IX_ACE_RIDST",
                                                                                 "DROP INDEX UME_ACL_OWNER.UME_IX_ACLOWNER3",
                                                                                 "DROP INDEX UME_ACL_ACL.UME_IX_ACL_RIDST",
                                                                                 "DROP INDEX UME_USERSYNC.UME_IX_USERSYNC1",
                                                                                 "DROP INDEX UME_USERSYNC.UME_IX_USERSYNC2",
                                                                                 "DROP INDEX UME_USERSYNCTEMP.UME_UQ_SYNCTEMP",
                                                                                 "ALTER TABLE UME_STRINGS ALTER COLUMN PID NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_STRINGS ALTER COLUMN NAMESP NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_STRINGS ALTER COLUMN ATTR NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_STRINGS ALTER COLUMN VAL NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_STRINGS ALTER COLUMN UPPERVAL NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_BLOBS ALTER COLUMN PID NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_BLOBS ALTER COLUMN NAMESP NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_BLOBS ALTER COLUMN ATTR NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_STRINGS ADD PIDH BIGINT",
                                                                                 "ALTER TABLE UME_STRINGS ADD NAMESPH BIGINT",
                                                                                 "ALTER TABLE UME_STRINGS ADD ATTRH BIGINT",
                                                                                 "ALTER TABLE UME_STRINGS ADD VALH BIGINT",
                                                                                 "ALTER TABLE UME_STRINGS ADD UPPERVALH BIGINT",
                                                                                 "ALTER TABLE UME_BLOBS ADD PIDH BIGINT",
                                                                                 "ALTER TABLE UME_BLOBS ADD NAMESPH BIGINT",
                                                                                 "ALTER TABLE UME_BLOBS ADD ATTRH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_ACL ADD RIDSTARTH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_ACLENTRY ADD RIDSTARTH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_OWNER ADD RIDSTARTH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_PERM ADD PERMISSION_NAMEH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_SUP_PERM ADD PERMISSION_NAMEH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_SUP_PERM ADD OBJECT_TYPEH BIGINT",
                                                                                 "ALTER TABLE UME_ACL_ACLENTRY ALTER COLUMN PRINCIPAL_NAME NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_ACL_OWNER ALTER COLUMN PRINCIPAL_NAME NVARCHAR(255) NULL",
                                                                                 "ALTER TABLE UME_USERSYNC ADD USER_IDH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNC ADD ADAPTER_IDH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNC ADD ADAPTER_CLASSH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNC ADD OPERATION_NAMEH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP ADD USER_IDH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP ADD OPERATION_NAMEH BIGINT",
                                                                                 "ALTER TABLE UME_USERSYNC ALTER COLUMN USER_ID NVARCHAR (255) NULL",
                                                                                 "ALTER TABLE UME_USERSYNC ALTER COLUMN ADAPTER_CLASS NVARCHAR (255) NULL",
                                                                                 "ALTER TABLE UME_USERSYNC ALTER COLUMN ERROR NVARCHAR (255) NULL",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP ALTER COLUMN USER_ID NVARCHAR (255) NULL",
                                                                                 "CREATE INDEX UME_IX_BLOBS1 ON UME_BLOBS (PIDH, NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_BLOBS2 ON UME_BLOBS (NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS1 ON UME_STRINGS (PIDH, NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS2 ON UME_STRINGS (NAMESPH, ATTRH, VALH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS3 ON UME_STRINGS (NAMESPH, ATTRH, UPPERVALH)",
                                                                                 "CREATE INDEX UME_IX_ACLPERM_2 ON UME_ACL_PERM (OWNERID, PERMISSION_NAMEH)",
                                                                                 "CREATE INDEX UME_IX_ACL_SUPP2 ON UME_ACL_SUP_PERM (OWNERID, PERMISSION_NAMEH, OBJECT_TYPEH)",
                                                                                 "CREATE INDEX UME_IX_ACE_RIDST ON UME_ACL_ACLENTRY (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_ACLOWNER3 ON UME_ACL_OWNER (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_ACL_RIDST ON UME_ACL_ACL (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_USERSYNC2 ON UME_USERSYNC (USER_IDH)",
                                                                                 "CREATE INDEX UME_IX_USERSYNC1 ON UME_USERSYNC (ADAPTER_IDH, ADAPTER_CLASSH, OPERATION_NAMEH)",
                                                                                 "CREATE INDEX UME_IX_SYNCTEMP ON UME_USERSYNCTEMP (USER_IDH, OPERATION_NAMEH)",
                                                                                 "UPDATE UME_STRINGS SET VAL=' ',UPPERVAL=' ' WHERE VAL='EMPTYSTRINGREPLACEMENT'"
                                                                               };
    /**
     * Phase 1 statements for the ORA vendor, in the same order as the MSS list but with MODIFY
     * syntax and NUMBER(19,0) hash columns, whose 19 digits are enough for any Java long
     * (Long.MAX_VALUE has 19 digits). The last six statements change UME_USERSYNC.DETAILS to NCLOB
     * through DETAILSTEMP: copy out with TO_NCLOB, drop DETAILS, add it again as NCLOB, copy back,
     * drop the temporary column; the copy must run before the drop or the data is lost.
     */
    private static String[]         SQL_STATEMENTS_PHASE1_ORA   = new String[] { "DROP INDEX UME_IX_STRINGS1", 
                                                                                 "DROP INDEX UME_IX_STRINGS2",
                                                                                 "DROP INDEX UME_IX_STRINGS3",
                                                                                 "DROP INDEX UME_IX_BLOBS1",
                                                                                 "DROP INDEX UME_IX_BLOBS2",
                                                                                 "DROP INDEX UME_UQ_ACL_MGR",
                                                                                 "DROP INDEX UME_UQ_ACLPERM_2",
                                                                                 "DROP INDEX UME_UQ_ACL_SUPP2",
                                                                                 "DROP INDEX UME_IX_ACE_RIDST",
                                                                                 "DROP INDEX UME_IX_ACLOWNER3",
                                                                                 "DROP INDEX UME_IX_ACL_RIDST",
                                                                                 "DROP INDEX UME_IX_USERSYNC1",
                                                                                 "DROP INDEX UME_IX_USERSYNC2",
                                                                                 "DROP INDEX UME_UQ_SYNCTEMP",
                                                                                 "ALTER TABLE UME_STRINGS MODIFY(PID NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_STRINGS MODIFY(NAMESP NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_STRINGS MODIFY(ATTR NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_STRINGS MODIFY(VAL NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_STRINGS MODIFY(UPPERVAL NVARCHAR2(255))",
                                                                                 "ALTER TABLE UME_BLOBS MODIFY(PID NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_BLOBS MODIFY(NAMESP NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_BLOBS MODIFY(ATTR NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_STRINGS ADD PIDH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_STRINGS ADD NAMESPH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_STRINGS ADD ATTRH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_STRINGS ADD VALH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_STRINGS ADD UPPERVALH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_BLOBS ADD PIDH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_BLOBS ADD NAMESPH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_BLOBS ADD ATTRH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_ACL ADD RIDSTARTH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_ACLENTRY ADD RIDSTARTH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_OWNER ADD RIDSTARTH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_PERM ADD PERMISSION_NAMEH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_SUP_PERM ADD PERMISSION_NAMEH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_SUP_PERM ADD OBJECT_TYPEH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNC ADD USER_IDH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNC ADD ADAPTER_IDH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNC ADD ADAPTER_CLASSH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNC ADD OPERATION_NAMEH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP ADD USER_IDH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP ADD OPERATION_NAMEH NUMBER(19,0)",
                                                                                 "ALTER TABLE UME_ACL_ACLENTRY MODIFY(PRINCIPAL_NAME NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_ACL_OWNER MODIFY(PRINCIPAL_NAME NVARCHAR2(255) NULL)",
                                                                                 "ALTER TABLE UME_USERSYNC MODIFY(USER_ID NVARCHAR2 (255) NULL)",
                                                                                 "ALTER TABLE UME_USERSYNC MODIFY(ADAPTER_CLASS NVARCHAR2 (255) NULL)",
                                                                                 "ALTER TABLE UME_USERSYNC MODIFY(ERROR NVARCHAR2 (255) NULL)",
                                                                                 "ALTER TABLE UME_USERSYNCTEMP MODIFY(USER_ID NVARCHAR2 (255) NULL)",
                                                                                 "CREATE INDEX UME_IX_BLOBS1 ON UME_BLOBS (PIDH, NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_BLOBS2 ON UME_BLOBS (NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS1 ON UME_STRINGS (PIDH, NAMESPH, ATTRH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS2 ON UME_STRINGS (NAMESPH, ATTRH, VALH)",
                                                                                 "CREATE INDEX UME_IX_STRINGS3 ON UME_STRINGS (NAMESPH, ATTRH, UPPERVALH)",
                                                                                 "CREATE INDEX UME_IX_ACLPERM_2 ON UME_ACL_PERM (OWNERID, PERMISSION_NAMEH)",
                                                                                 "CREATE INDEX UME_IX_ACL_SUPP2 ON UME_ACL_SUP_PERM (OWNERID, PERMISSION_NAMEH, OBJECT_TYPEH)",
                                                                                 "CREATE INDEX UME_IX_ACE_RIDST ON UME_ACL_ACLENTRY (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_ACLOWNER3 ON UME_ACL_OWNER (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_ACL_RIDST ON UME_ACL_ACL (RIDSTARTH)",
                                                                                 "CREATE INDEX UME_IX_USERSYNC2 ON UME_USERSYNC (USER_IDH)",
                                                                                 "CREATE INDEX UME_IX_USERSYNC1 ON UME_USERSYNC (ADAPTER_IDH, ADAPTER_CLASSH, OPERATION_NAMEH)",
                                                                                 "CREATE INDEX UME_IX_SYNCTEMP ON UME_USERSYNCTEMP (USER_IDH, OPERATION_NAMEH)",
                                                                                 "UPDATE UME_STRINGS SET VAL=' ',UPPERVAL=' ' WHERE VAL='EMPTYSTRINGREPLACEMENT'",
                                                                                 "ALTER TABLE UME_USERSYNC ADD DETAILSTEMP NCLOB",
                                                                                 "UPDATE UME_USERSYNC SET DETAILSTEMP=TO_NCLOB(DETAILS)",
                                                                                 "ALTER TABLE UME_USERSYNC DROP COLUMN DETAILS",
                                                                                 "ALTER TABLE UME_USERSYNC ADD DETAILS NCLOB",
                                                                                 "UPDATE UME_USERSYNC SET DETAILS=DETAILSTEMP",
                                                                                 "ALTER TABLE UME_USERSYNC DROP COLUMN DETAILSTEMP"
                                                                                };
    /**
     * Read queries addressed by index in convertData: entries 0 to 8 read the key and source
     * columns of each table whose hash columns get filled, entry 9 reads the blobs of one
     * namespace, entry 10 reads member values with three LIKE patterns, and entries 11 to 14 read
     * ids or principal names with the same three patterns. Entries 0 to 8 pair with the PHASE3
     * update of the same index.
     */
    private static String[]         SQL_STATEMENTS_PHASE2       = new String[] { "SELECT ATTRGUID,PID,NAMESP,ATTR,VAL,UPPERVAL FROM UME_STRINGS",
                                                                                 "SELECT ATTRGUID,PID,NAMESP,ATTR FROM UME_BLOBS",
                                                                                 "SELECT RIDSTART,OWNERID,RID FROM UME_ACL_ACL",
                                                                                 "SELECT RIDSTART,OWNERID,RID FROM UME_ACL_ACLENTRY",
                                                                                 "SELECT RIDSTART,OWNERID,RID FROM UME_ACL_OWNER",
                                                                                 "SELECT PERMISSION_NAME,OWNERID FROM UME_ACL_PERM",
                                                                                 "SELECT PERMISSION_NAME,OWNERID,OBJECT_TYPE FROM UME_ACL_SUP_PERM",
                                                                                 "SELECT ID,USER_ID,ADAPTER_ID,ADAPTER_CLASS,OPERATION_NAME FROM UME_USERSYNC",
                                                                                 "SELECT ID,USER_ID,OPERATION_NAME FROM UME_USERSYNCTEMP",
                                                                                 "SELECT ATTRGUID,PID,ATTR,VAL FROM UME_BLOBS WHERE NAMESP=?",
                                                                                 "SELECT ATTRGUID,VAL FROM UME_STRINGS WHERE ((NAMESP=? AND ATTR=?) AND (VAL LIKE ? OR VAL LIKE ? OR VAL LIKE ?))",
                                                                                 "SELECT ATTRGUID,PID FROM UME_STRINGS WHERE PID LIKE ? OR PID LIKE ? OR PID LIKE ?",
                                                                                 "SELECT ATTRGUID,PID FROM UME_BLOBS WHERE PID LIKE ? OR PID LIKE ? OR PID LIKE ?",
                                                                                 "SELECT ID,PRINCIPAL_NAME FROM UME_ACL_ACLENTRY WHERE PRINCIPAL_NAME LIKE ? OR PRINCIPAL_NAME LIKE ? OR PRINCIPAL_NAME LIKE ?",
                                                                                 "SELECT OWNERID,RID,PRINCIPAL_NAME FROM UME_ACL_OWNER WHERE PRINCIPAL_NAME LIKE ? OR PRINCIPAL_NAME LIKE ? OR PRINCIPAL_NAME LIKE ?"
                                                                                };
    /**
     * Write statements addressed by index in convertData: entries 0 to 8 set hash columns and
     * match PHASE2 entries 0 to 8, entries 9 to 11 serve the user-mapping step (rename the blob
     * attribute, insert an inverse row, delete old inverse rows), and entries 12 to 16 write
     * converted ids back. Entry 16 keeps the old PRINCIPAL_NAME in its WHERE clause because owner
     * rows are matched by OWNERID, RID and that name together.
     */
    private static String[]         SQL_STATEMENTS_PHASE3       = new String[] { "UPDATE UME_STRINGS SET PIDH=?,NAMESPH=?,ATTRH=?,VALH=?,UPPERVALH=? WHERE ATTRGUID=?",
                                                                                 "UPDATE UME_BLOBS SET PIDH=?,NAMESPH=?,ATTRH=? WHERE ATTRGUID=?",
                                                                                 "UPDATE UME_ACL_ACL SET RIDSTARTH=? WHERE OWNERID=? AND RID=?",
                                                                                 "UPDATE UME_ACL_ACLENTRY SET RIDSTARTH=? WHERE OWNERID=? AND RID=?",
                                                                                 "UPDATE UME_ACL_OWNER SET RIDSTARTH=? WHERE OWNERID=? AND RID=?",
                                                                                 "UPDATE UME_ACL_PERM SET PERMISSION_NAMEH=? WHERE OWNERID=? AND PERMISSION_NAME=?",
                                                                                 "UPDATE UME_ACL_SUP_PERM SET PERMISSION_NAMEH=?,OBJECT_TYPEH=? WHERE OWNERID=? AND PERMISSION_NAME=?",
                                                                                 "UPDATE UME_USERSYNC SET USER_IDH=?,ADAPTER_IDH=?,ADAPTER_CLASSH=?,OPERATION_NAMEH=? WHERE ID=?",
                                                                                 "UPDATE UME_USERSYNCTEMP SET USER_IDH=?,OPERATION_NAMEH=? WHERE ID=?",
                                                                                 "UPDATE UME_BLOBS SET ATTR=?,ATTRH=? WHERE ATTRGUID=?",
                                                                                 "INSERT INTO UME_STRINGS (PID,PIDH,NAMESP,NAMESPH,ATTR,ATTRH,ATTRGUID,VAL,VALH,UPPERVAL,UPPERVALH) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                                                                                 "DELETE FROM UME_STRINGS WHERE NAMESP=?",
                                                                                 "UPDATE UME_STRINGS SET VAL=?, UPPERVAL=? WHERE ATTRGUID=?",
                                                                                 "UPDATE UME_STRINGS SET PID=? WHERE ATTRGUID=?",
                                                                                 "UPDATE UME_BLOBS SET PID=? WHERE ATTRGUID=?",
                                                                                 "UPDATE UME_ACL_ACLENTRY SET PRINCIPAL_NAME=? WHERE ID=?",
                                                                                 "UPDATE UME_ACL_OWNER SET PRINCIPAL_NAME=? WHERE OWNERID=? AND RID=? AND PRINCIPAL_NAME=?"
                                                                                }; 
    
    /**
     * This method is used to make necessary DB scheme modifications.
     * 
     * @param dbConnection
     * @param userTransaction (optional)
     * @param dbVendor
     * @return vector
     */
    public static Vector changeSchema(Connection dbConnection, UserTransaction userTransaction, String dbVendor) {

        // Messages are appended in the order the work happens; main prints them all and scans them
        // for an ERROR: prefix.
        Vector result = new Vector();
        
        // determine which SQL statements to use:
        String[] SQL_STATEMENTS_PHASE1;
        // The vendor test accepts either the full name held in ORA or MSS or the short code,
        // ignoring case; e.g. "oracle" and "ora" both pick the ORA list. A null dbVendor throws
        // NullPointerException at this call.
        if (dbVendor.equalsIgnoreCase(ORA) || dbVendor.equalsIgnoreCase("ORA")) {
            SQL_STATEMENTS_PHASE1 = SQL_STATEMENTS_PHASE1_ORA;
        } else if (dbVendor.equalsIgnoreCase(MSS) || dbVendor.equalsIgnoreCase("MSS")) {
            SQL_STATEMENTS_PHASE1 = SQL_STATEMENTS_PHASE1_MSS;
        } else {
            // The database is left untouched for any other vendor; the message starts with
            // WARNING:, so a caller that looks only for ERROR: lines does not count it as a
            // failure.
            result.add("WARNING: unsupported db vendor found (vendor="+dbVendor+")");
            return result;
        }
        // One variable serves all statements; each prepared statement is closed in the finally
        // block before the next one is prepared.
        PreparedStatement stmt = null;
        result.add("INFO: start changing DB schema (vendor="+dbVendor+")");
        
        // Every statement runs on its own: an SQLException, e.g. from dropping an index that is
        // already gone, adds a WARNING: line and the loop goes on with the next statement, so a
        // rerun on a partly changed schema still reaches the later statements.
        for (int i = 0; i < SQL_STATEMENTS_PHASE1.length; i++) {
            try {
                stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE1[i]);
                // executeUpdate is used for the DDL and for the trailing UPDATE statements alike;
                // the returned row count is not used.
                stmt.executeUpdate();
            } catch (SQLException sqlex) {
                result.add("WARNING: "+sqlex.getMessage());
            } finally {
                // A failure to close is ignored so it cannot replace the warning already recorded
                // or stop the loop.
                if (stmt != null) try { stmt.close(); } catch (SQLException sqlex) {}
            }
        }
        // One commit follows all statements: on the connection when no UserTransaction is given,
        // which requires auto-commit to be off, otherwise through the transaction.
        try {
            if (userTransaction == null) {
                dbConnection.commit();
                result.add("INFO: changing DB schema finished successfully.");
            } else {
                try {
                    userTransaction.commit();
                    result.add("INFO: changing DB schema finished successfully.");
                } catch (Exception ex) {
                    // Any failure of the transaction commit is caught as Exception and reported as
                    // an ERROR: line, not thrown.
                    result.add("ERROR: error occured while changing DB schema :"+ex.getMessage());
                }
            }
        } catch (SQLException sqlex) {
            // A failed connection commit is reported the same way, so callers learn of it only
            // through the returned vector.
            result.add("ERROR: error occured while changing DB schema :"+sqlex.getMessage());
        }
        return result;
    }

    /**
     * Converts data stored in the UME tables to fit the new data model
     * and fills the hash columns in the tables.
     * 
     * @param dbConnection
     * @param userTransaction (optional)
     * @return vector
     */
    public static Vector convertData(Connection dbConnection, UserTransaction userTransaction) {
        
        // All steps share one try block: the first exception ends the method in the catch at its
        // end, later steps do not run, commits made by earlier batches stay in effect, and the
        // vector ends with one ERROR: line.
        Vector result = new Vector();
        try {
            // Step 1 handles user mappings: each blob in namespace $usermapping$ gets its
            // attribute prefixed and hashed again, and the "user" entry of its serialized map
            // becomes a new UME_STRINGS row in namespace $inverse_usermapping$.
            result.add("INFO: start processing usermapping entries in table UME_BLOBS");

            // PHASE2[9] returns ATTRGUID, PID, ATTR and the binary VAL of every blob row whose
            // namespace equals the bound value.
            PreparedStatement stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[9]);
            stmt.setString(1,"$usermapping$");
            
            // Three statements for one step: the blob update, the inverse-row insert and the
            // delete of old inverse rows are prepared before the query runs.
            PreparedStatement updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[9]);
            PreparedStatement insertStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[10]);
            // Old inverse rows are deleted before new ones are inserted, so a second run of this
            // step builds the inverse entries again instead of adding a second set beside the
            // first.
            PreparedStatement deleteStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[11]);
            deleteStatement.setString(1,"$inverse_usermapping$");
            // The delete runs at once, inside the same uncommitted work as the batches below when
            // auto-commit is off, and is committed with the first batch commit.
            deleteStatement.executeUpdate();
            
            ResultSet rs = stmt.executeQuery();
            // counter counts rows in the current batch and goes back to 0 at MAX_ACTIONS_IN_BATCH,
            // objectNumber counts all rows of the step, and insertNumber counts inverse rows,
            // which is lower than objectNumber when a blob yields no user.
            int counter = 0;
            int objectNumber = 0;
            int insertNumber = 0;
            InputStream is=null;
            String attrguid, pid, namesp, attr, mappedUser=null, val, upperval;
            // Holds the deserialized map of the current blob; only its "user" entry is read.
            Map userMapp = null;
            
            while(rs.next()) {
                // Reset for every row so the user of the previous row is never inserted for a row
                // whose blob could not be read.
                mappedUser = null;
                attrguid = rs.getString("ATTRGUID");
                attr = rs.getString("ATTR");
                pid = rs.getString("PID");
                try {
                    is = rs.getBinaryStream("VAL");
                    // The blob is copied in 1,024-byte chunks into a growing buffer until read
                    // returns -1; e.g. a 2,500-byte blob takes reads of 1,024, 1,024 and 452
                    // bytes.
                    byte[] aReadBuffer = new byte[1024];
                    int  iBytesRead=0;
                    ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();
                    while ((iBytesRead = is.read(aReadBuffer)) >= 0) {
                        bBuffer.write(aReadBuffer, 0, iBytesRead);
                    } 
                    // The bytes must be a Java-serialized Map whose "user" entry is a String; if
                    // the entry is some other type the cast throws ClassCastException, which
                    // neither catch below takes, so it ends the whole conversion through the outer
                    // catch.
                    userMapp = deserializeMap(bBuffer.toByteArray());
                    // A map without a "user" entry gives null here, which leads to the warning
                    // below instead of an insert.
                    mappedUser = (String)userMapp.get("user");
                } catch (IOException ioex) {
                    result.add("ERROR: "+ioex.getMessage());
                } catch (NullPointerException npex) {
                    // Catches the case of a SQL NULL in VAL, for which getBinaryStream returns
                    // null so the read throws, and the case of a serialized null map, where get is
                    // called on null; mappedUser stays null in both.
                    result.add("ERROR: "+npex.getMessage());
                } finally {
                    // The stream is closed whether or not the read succeeded; a close failure is
                    // ignored so it does not mask the message above.
                    if (is!=null) try { is.close(); } catch (IOException ioex) {}
                }
                // The prefix is added only when missing, so rerunning the step does not double it;
                // e.g. attribute abc becomes ep6_sl_alias:abc, and that prefixed name is what gets
                // hashed and stored.
                if (!attr.startsWith("ep6_sl_alias:")) 
                    attr = "ep6_sl_alias:"+attr;
                // PHASE3[9] sets ATTR and ATTRH of the blob row identified by its ATTRGUID.
                updateStatement.setString(1, attr);
                updateStatement.setLong(2, Util.getHash(attr));
                updateStatement.setString(3, attrguid);
                updateStatement.addBatch();
                // The inverse row swaps roles: the blob's PID stays the PID, its prefixed
                // attribute stays the attribute, and the mapped user becomes VAL and, uppercased,
                // UPPERVAL, each paired with its hash column.
                if (mappedUser!=null) {
                    insertStatement.setString(1, pid);
                    insertStatement.setLong(2, Util.getHash(pid));
                    namesp = "$inverse_usermapping$";
                    insertStatement.setString(3, namesp);
                    insertStatement.setLong(4, Util.getHash(namesp));
                    insertStatement.setString(5, attr);
                    insertStatement.setLong(6, Util.getHash(attr));
                    // Each inverse row gets a newly created GUID as its ATTRGUID, since the blob
                    // row keeps its own.
                    insertStatement.setString(7, Util.createGUID());
                    // An empty user name is stored as a single blank, the same value phase 1
                    // writes in place of the placeholder text.
                    if (mappedUser.equals("")) mappedUser = " ";
                    val = mappedUser;
                    insertStatement.setString(8, val);
                    insertStatement.setLong(9, Util.getHash(val));
                    // toUpperCase without an argument uses the JVM's default locale, so UPPERVAL
                    // and its hash follow that locale.
                    upperval = val.toUpperCase();
                    insertStatement.setString(10, upperval);
                    insertStatement.setLong(11, Util.getHash(upperval));
                    insertStatement.addBatch();
                    insertNumber++;
                } else {
                    result.add("WARNING: no user found in map (ATTRGUID=\""+attrguid+"\")");
                }
                // Both counters move for every row read, including rows that only got the warning,
                // so the blob total counts all rows of the namespace.
                objectNumber++; counter++;
                // Both batches run together and are committed every MAX_ACTIONS_IN_BATCH rows,
                // which bounds the uncommitted work; the same pattern repeats in every later step.
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    insertStatement.executeBatch();
                    // With no UserTransaction the connection commits directly; the rows read so
                    // far stay reachable through rs after this commit only if the driver keeps the
                    // cursor open across commits.
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            // Flushes the rows left after the last full batch, e.g. the final 2,000 of 12,000;
            // when the count is an exact multiple these batches are empty.
            updateStatement.executeBatch();
            insertStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();
            
            // Counts every blob row read, including those for which no user was found.
            result.add("INFO: "+objectNumber+" usermapping entries in table UME_BLOBS successfully converted.");
            // Counts only rows for which an inverse entry was queued.
            result.add("INFO: "+insertNumber+" usermapping entries in table UME_STRINGS successfully created.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 2 rewrites group members: values of the member attribute in the relation
            // namespace that start with USER, UACC or GRUP go through convertLDAPDN, and rows for
            // which it returns null are left as they are.
            result.add("INFO: start processing LDAP members in table UME_STRINGS");

            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[10]);
            stmt.setString(1,"com.sap.security.core.usermanagement.relation");
            stmt.setString(2,"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            // The LIKE patterns pre-filter on the type part of the id; splitPrincipalDatabagID
            // then also requires that part to be exactly four characters, which all three prefixes
            // are.
            stmt.setString(3,"USER%");
            stmt.setString(4,"UACC%");
            stmt.setString(5,"GRUP%");
            // PHASE3[12] sets VAL and UPPERVAL by ATTRGUID and leaves the hash columns alone.
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[12]);

            rs = stmt.executeQuery();
            String ldapDN = null;
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                attrguid = rs.getString("ATTRGUID");
                val = rs.getString("VAL");
                // Returns the rebuilt id only when the third part of the value contains '=', so
                // plain user ids pass through unchanged.
                ldapDN = convertLDAPDN(val);
                if (ldapDN == null) {
                    // Skipped rows neither join the batch nor raise the counters, so the total
                    // reports only rewritten values.
                    continue;
                }
                updateStatement.setString(1,ldapDN);
                // UPPERVAL is kept in step with the new VAL. Hashes are not written here: the
                // UME_STRINGS hashing step runs after this and the next id steps, so its hashes
                // are taken from the converted values.
                updateStatement.setString(2,ldapDN.toUpperCase());
                updateStatement.setString(3,attrguid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();
            
            // Reports only rows that were rewritten, not all rows the query matched.
            result.add("INFO: "+objectNumber+" members in table UME_STRINGS successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 3 applies the same DN conversion to the PID column of UME_STRINGS across all
            // namespaces, matching on the three id prefixes.
            result.add("INFO: start processing LDAP pids in table UME_STRINGS");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[11]);
            stmt.setString(1,"USER%");
            stmt.setString(2,"UACC%");
            stmt.setString(3,"GRUP%");
            // PHASE3[13] writes the new PID by ATTRGUID; VAL and the hash columns of the row are
            // not touched.
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[13]);

            rs = stmt.executeQuery();
            ldapDN = null;
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                attrguid = rs.getString("ATTRGUID");
                pid = rs.getString("PID");
                // A null result means the pid has no DN part or does not split into three parts,
                // and the row is left unchanged.
                ldapDN = convertLDAPDN(pid);
                if (ldapDN == null) {
                    continue;
                }
                updateStatement.setString(1,ldapDN);
                updateStatement.setString(2,attrguid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();
            
            
            // Total of converted pids in UME_STRINGS; rows without a DN are not included.
            result.add("INFO: "+objectNumber+" ids in table UME_STRINGS successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 4 converts PID values of UME_BLOBS the same way; the rename from step 1 changed
            // only ATTR, so the usermapping blobs are included here as well when their PID
            // matches.
            result.add("INFO: start processing LDAP pids in table UME_BLOBS");

            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[12]);
            stmt.setString(1,"USER%");
            stmt.setString(2,"UACC%");
            stmt.setString(3,"GRUP%");
            // PHASE3[14] writes the new PID by ATTRGUID into UME_BLOBS.
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[14]);

            rs = stmt.executeQuery();
            ldapDN = null;
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                attrguid = rs.getString("ATTRGUID");
                pid = rs.getString("PID");
                ldapDN = convertLDAPDN(pid);
                if (ldapDN == null) {
                    continue;
                }
                updateStatement.setString(1,ldapDN);
                updateStatement.setString(2,attrguid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();

            // Total of converted blob pids; its hash is computed later from this new value in the
            // UME_BLOBS hashing step.
            result.add("INFO: "+objectNumber+" ids in table UME_BLOBS successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            
            // Step 5 converts PRINCIPAL_NAME of ACL entries; entries are updated through their ID
            // column.
            result.add("INFO: start processing LDAP pids in table UME_ACL_ACLENTRY");

            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[13]);
            stmt.setString(1,"USER%");
            stmt.setString(2,"UACC%");
            stmt.setString(3,"GRUP%");
            // PHASE3[15] sets PRINCIPAL_NAME for the entry with the given ID.
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[15]);

            rs = stmt.executeQuery();
            ldapDN = null;
            counter = 0;
            objectNumber = 0;
            // id and principal_name are declared here and reused by the later user-sync steps.
            String id, principal_name;
            while(rs.next()) {
                id = rs.getString("ID");
                principal_name = rs.getString("PRINCIPAL_NAME");
                // The principal name has the same three-part shape as the pids, so the same
                // conversion and skip rule apply.
                ldapDN = convertLDAPDN(principal_name);
                if (ldapDN == null) {
                    continue;
                }
                updateStatement.setString(1,ldapDN);
                updateStatement.setString(2,id);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();

            result.add("INFO: "+objectNumber+" ids in table UME_ACL_ACLENTRY successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();

            // Step 6 converts PRINCIPAL_NAME of ACL owners, identifying each row by OWNERID, RID
            // and the old name.
            result.add("INFO: start processing LDAP pids in table UME_ACL_OWNER");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[14]);
            stmt.setString(1,"USER%");
            stmt.setString(2,"UACC%");
            stmt.setString(3,"GRUP%");
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[16]);

            rs = stmt.executeQuery();
            ldapDN = null;
            counter = 0;
            objectNumber = 0;
            String rid;
            // OWNERID is read and bound as int here and in the ACL and permission hashing steps
            // below.
            int ownerid;
            while(rs.next()) {
                ownerid = rs.getInt("OWNERID");
                rid = rs.getString("RID");
                principal_name = rs.getString("PRINCIPAL_NAME");
                ldapDN = convertLDAPDN(principal_name);
                if (ldapDN == null) {
                    continue;
                }
                updateStatement.setString(1,ldapDN);
                updateStatement.setInt(2,ownerid);
                updateStatement.setString(3,rid);
                // Binding the old name as the fourth parameter limits the update to the row whose
                // name was read, not every owner row with the same OWNERID and RID.
                updateStatement.setString(4,principal_name);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" ids in table UME_ACL_OWNER successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 7 starts filling hash columns, only after steps 2 to 6 have committed their
            // rewrites, so every hash is computed from the final string. Each UME_STRINGS row gets
            // the hash of its five string columns, matched back by ATTRGUID.
            result.add("INFO: start processing data in table UME_STRINGS");
            
            // PHASE2[0] has no WHERE clause: every UME_STRINGS row is read, including the inverse
            // rows from step 1, which therefore get their hashes computed again.
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[0]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[0]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                attrguid = rs.getString("ATTRGUID");
                pid = rs.getString("PID");
                namesp = rs.getString("NAMESP");
                attr = rs.getString("ATTR");
                val = rs.getString("VAL");
                upperval = rs.getString("UPPERVAL");
                // Util.getHash returns a long, stored in the BIGINT or NUMBER(19,0) columns that
                // phase 1 added.
                updateStatement.setLong(1,Util.getHash(pid));
                updateStatement.setLong(2,Util.getHash(namesp));
                updateStatement.setLong(3,Util.getHash(attr));
                updateStatement.setLong(4,Util.getHash(val));
                updateStatement.setLong(5,Util.getHash(upperval));
                updateStatement.setString(6,attrguid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            // Counts every row of the table, since this step has no skip condition.
            result.add("INFO: "+objectNumber+" rows in table UME_STRINGS successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 8 hashes PID, NAMESP and ATTR of every UME_BLOBS row; phase 1 adds no hash
            // column for the binary VAL, so it is not read.
            result.add("INFO: start processing data in table UME_BLOBS");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[1]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[1]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                attrguid = rs.getString("ATTRGUID");
                pid = rs.getString("PID");
                namesp = rs.getString("NAMESP");
                attr = rs.getString("ATTR");
                updateStatement.setLong(1,Util.getHash(pid));
                updateStatement.setLong(2,Util.getHash(namesp));
                updateStatement.setLong(3,Util.getHash(attr));
                // Rows are matched by ATTRGUID; the ATTR values prefixed in step 1 are hashed
                // again here with the same result.
                updateStatement.setString(4,attrguid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_BLOBS successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 9 hashes RIDSTART for UME_ACL_ACL; the update matches OWNERID and RID, so every
            // row sharing both values receives the hash of the RIDSTART read last for them.
            result.add("INFO: start processing data in table UME_ACL_ACL");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[2]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[2]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            // ridstart is reused by the two ACL steps that follow.
            String ridstart;
            while(rs.next()) {
                ridstart = rs.getString("RIDSTART");
                ownerid = rs.getInt("OWNERID");
                rid = rs.getString("RID");
                // The hash of RIDSTART goes into RIDSTARTH, the column the phase 1 index
                // UME_IX_ACL_RIDST covers.
                updateStatement.setLong(1,Util.getHash(ridstart));
                updateStatement.setInt(2,ownerid);
                updateStatement.setString(3,rid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_ACL_ACL successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 10 hashes RIDSTART of UME_ACL_ACLENTRY with the same OWNERID and RID match as
            // the previous step.
            result.add("INFO: start processing data in table UME_ACL_ACLENTRY");
            
            // PHASE2[3] reads all entries; the PRINCIPAL_NAME values from step 5 play no part in
            // this hash.
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[3]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[3]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                ridstart = rs.getString("RIDSTART");
                ownerid = rs.getInt("OWNERID");
                rid = rs.getString("RID");
                updateStatement.setLong(1,Util.getHash(ridstart));
                updateStatement.setInt(2,ownerid);
                updateStatement.setString(3,rid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_ACL_ACLENTRY successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 11 hashes RIDSTART of UME_ACL_OWNER, matching on OWNERID and RID only, unlike
            // step 6, which also matched on the name.
            result.add("INFO: start processing data in table UME_ACL_OWNER");
            
            // PHASE2[4] reads all owner rows; RIDSTARTH is the column UME_IX_ACLOWNER3 covers.
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[4]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[4]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                ridstart = rs.getString("RIDSTART");
                ownerid = rs.getInt("OWNERID");
                rid = rs.getString("RID");
                updateStatement.setLong(1,Util.getHash(ridstart));
                updateStatement.setInt(2,ownerid);
                updateStatement.setString(3,rid);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_ACL_OWNER successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 12 hashes PERMISSION_NAME of UME_ACL_PERM; the name is both the hashed value
            // and part of the row match.
            result.add("INFO: start processing data in table UME_ACL_PERM");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[5]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[5]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            String permission_name;
            while(rs.next()) {
                permission_name = rs.getString("PERMISSION_NAME");
                ownerid = rs.getInt("OWNERID");
                updateStatement.setLong(1,Util.getHash(permission_name));
                updateStatement.setInt(2,ownerid);
                // The third parameter repeats the name so the update hits only rows with this
                // owner and this permission name.
                updateStatement.setString(3,permission_name);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_ACL_PERM successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 13 hashes PERMISSION_NAME and OBJECT_TYPE of UME_ACL_SUP_PERM.
            result.add("INFO: start processing data in table UME_ACL_SUP_PERM");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[6]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[6]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            String object_type;
            while(rs.next()) {
                permission_name = rs.getString("PERMISSION_NAME");
                object_type = rs.getString("OBJECT_TYPE");
                ownerid = rs.getInt("OWNERID");
                updateStatement.setLong(1,Util.getHash(permission_name));
                // OBJECT_TYPE is hashed but not bound into the WHERE clause, which matches on
                // OWNERID and PERMISSION_NAME.
                updateStatement.setLong(2,Util.getHash(object_type));
                updateStatement.setInt(3,ownerid);
                updateStatement.setString(4,permission_name);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_ACL_SUP_PERM successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 14 hashes the four string columns of UME_USERSYNC, matching each row by its ID.
            result.add("INFO: start processing data in table UME_USERSYNC");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[7]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[7]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            // Names for the sync columns; user_id and operation_name are reused by the next step.
            String user_id, adapter_id, adapter_class, operation_name;
            while(rs.next()) {
                id = rs.getString("ID");
                user_id = rs.getString("USER_ID");
                adapter_id = rs.getString("ADAPTER_ID");
                adapter_class = rs.getString("ADAPTER_CLASS");
                operation_name = rs.getString("OPERATION_NAME");
                updateStatement.setLong(1,Util.getHash(user_id));
                updateStatement.setLong(2,Util.getHash(adapter_id));
                updateStatement.setLong(3,Util.getHash(adapter_class));
                updateStatement.setLong(4,Util.getHash(operation_name));
                // ID is read and bound as a string here, unlike OWNERID in the ACL steps, which is
                // read as int.
                updateStatement.setString(5,id);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            result.add("INFO: "+objectNumber+" rows in table UME_USERSYNC successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            

            // Step 15 hashes USER_ID and OPERATION_NAME of UME_USERSYNCTEMP, matching by ID; these
            // two hashes are the columns of UME_IX_SYNCTEMP.
            result.add("INFO: start processing data in table UME_USERSYNCTEMP");
            
            stmt = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE2[8]);
            updateStatement = dbConnection.prepareStatement(SQL_STATEMENTS_PHASE3[8]);

            rs = stmt.executeQuery();
            counter = 0;
            objectNumber = 0;
            while(rs.next()) {
                id = rs.getString("ID");
                user_id = rs.getString("USER_ID");
                operation_name = rs.getString("OPERATION_NAME");
                updateStatement.setLong(1,Util.getHash(user_id));
                updateStatement.setLong(2,Util.getHash(operation_name));
                updateStatement.setString(3,id);
                updateStatement.addBatch();
                objectNumber++; counter++;
                if (counter == MAX_ACTIONS_IN_BATCH) {
                    counter=0;
                    updateStatement.executeBatch();
                    if (userTransaction == null)
                        dbConnection.commit();
                    else
                        userTransaction.commit();
                }
            }
            updateStatement.executeBatch();
            if (userTransaction == null)
                dbConnection.commit();
            else
                userTransaction.commit();


            // Last step; after its commit every hash column added in phase 1 has been written for
            // the rows read.
            result.add("INFO: "+objectNumber+" rows in table UME_USERSYNCTEMP successfully converted.");
            updateStatement.close();
            rs.close(); stmt.close();
            
        } catch (Exception ex) {
            // Reports the message of whatever failed, such as an SQLException, a
            // ClassCastException from step 1 or a transaction commit failure, without naming the
            // step; the last INFO: start line shows which step it was.
            result.add("ERROR: error while converting data: "+ex.getMessage());
        }
        // On success the vector holds only INFO: and WARNING: lines.
        return result;
    }
    
    /**
     * Main method implementation.
     * Parameters: <dbvendor: ORA, MSS> <hostname:port> <dbname> <user> <password>
     * 
     * @param args
     */
    public static void main(String[] args) {

        // At least five arguments are needed; any after the fifth are ignored.
        if (args==null || args.length<5) {
            // System.exit stops the JVM, so the code below never runs with missing arguments.
            System.out.println("ERROR: Usage: go [ORA|MSS] <hostname:port> <dbname> <user> <password>");
            System.exit(1);
        }
        
        String dbVendor = args[0];
        String dbHostPort = args[1];
        String dbName = args[2];
        String user = args[3];
        String pass = args[4];
        String driver = "";
        String url = "";
        
        // The short code picks the driver class and URL form and is then replaced by the full
        // vendor name, which changeSchema matches as well.
        if (dbVendor.equalsIgnoreCase("ORA")) {
            driver = "oracle.jdbc.OracleDriver";
            // Builds a thin URL from host:port and database name; e.g. db01:1521 and ABC give
            // jdbc:oracle:thin:@db01:1521:ABC.
            url = "jdbc:oracle:thin:@"+dbHostPort+":"+dbName;
            dbVendor = ORA;
        } else if (dbVendor.equalsIgnoreCase("MSS")) {
            driver = "com.inet.tds.TdsDriver";
            // Passes the database name as a query parameter; e.g. db02:1433 and ume give
            // jdbc:inetdae7:db02:1433?database=ume&useCursorsAlways=true.
            url = "jdbc:inetdae7:"+dbHostPort+"?database="+dbName+"&useCursorsAlways=true";
            dbVendor = MSS;
        } else {
            System.out.println("ERROR: Unsupported DB vendor:"+dbVendor);
            System.exit(1);
        }
        try {
            // The driver is loaded by class name and registered with DriverManager before the
            // connection is opened; a missing driver class ends in the catch below.
            Driver dr = (Driver)Class.forName(driver).newInstance();
            DriverManager.registerDriver(dr);
            Connection con = DriverManager.getConnection(url, user, pass);
            // Auto-commit must be off because both phases commit explicitly, and convertData's
            // batch commits depend on it to group rows.
            con.setAutoCommit(false);
            boolean errorOccured = false;
            // A null UserTransaction makes both phases commit on the connection itself.
            Vector result = changeSchema(con,null,dbVendor);
            for (int i=0; i<result.size(); i++) {
                System.out.println((String)result.elementAt(i));
                // Only ERROR: lines fail the run; WARNING: lines, such as failed phase 1
                // statements, are printed and tolerated.
                if (((String)result.elementAt(i)).startsWith("ERROR:")) errorOccured = true;
            }
            // Conversion runs only after a schema change without errors, since it writes the hash
            // columns phase 1 adds.
            if (errorOccured) System.exit(1);
            result = convertData(con,null);
            for (int i=0; i<result.size(); i++) {
                System.out.println((String)result.elementAt(i));
                if (((String)result.elementAt(i)).startsWith("ERROR:")) errorOccured = true;
            }
            // errorOccured is never cleared, but reaching this check implies phase 1 had no
            // errors, so only conversion errors trigger this exit.
            if (errorOccured) System.exit(1);
        } catch (Exception e) {
            // Connection and driver failures are printed with the same ERROR: prefix as the phase
            // messages and end with status 1.
            System.out.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
        // Status 0 is reached only when neither phase produced an ERROR: line.
        System.exit(0);
    }
    
    /**
     * Converts old LDAP DN to new LDAP id format.
     * 
     * @param original
     * @return converted result
     */
	public static String convertLDAPDN(String original) {
		// ids have the syntax <type>.<compartmentId>.<userid_part_or_DN>; only DN parts (containing '=') are converted
		String[] idparts = splitPrincipalDatabagID(original);
        // A null id, or one that does not split into a four-character type, a compartment and a
        // rest, gives null, which convertData treats as leaving the row unchanged.
        if (idparts==null) return null;
        // The rest is treated as a DN only when it contains '='; e.g. USER.C1.jdoe gives null,
        // while USER.C1.CN=Ab,O=X keeps USER and C1 as they are and replaces the rest with
        // JNDIUtils.trimDN of it in lower case.
        if (idparts[2].indexOf('=')!=-1) {
            // The buffer is sized to the input length up front; it grows if the rebuilt id ends up
            // longer.
            StringBuffer result = new StringBuffer(original.length());
            result.append(idparts[0]);
            result.append(PRINCIPAL_ID_SEPARATOR);
            result.append(idparts[1]);
            result.append(PRINCIPAL_ID_SEPARATOR);
            // toLowerCase follows the default locale; only the DN part is lowercased, while the
            // type and compartment keep their case.
            result.append(JNDIUtils.trimDN(idparts[2]).toLowerCase());
            return result.toString();
        }
		// Also reached for ids without '=' in the third part, so such callers' rows are skipped.
		return null;
	}


	/**
	 * Splits the principal ID at the first and second PRINCIPAL_ID_SEPARATOR into three parts.
	 * Returns null if the ID is null, has fewer than three parts or its prefix is not four characters long.
	 * @param principalID
	 */
	public static String[] splitPrincipalDatabagID(String principalID) {
		if (principalID == null) {
			return null;
		}

		// the principalID consists of a prefix that determines the type and
		// compartmentId followed by the userid part:
		// separator is PRINCIPAL_ID_SEPARATOR

		int firstOccurrence = principalID.indexOf(PRINCIPAL_ID_SEPARATOR);
		// Only the first two separators split the id, so any further dots stay in the third part;
		// e.g. USER.C1.a.b gives USER, C1 and a.b.
		String[] idParts = new String[3];
        // Stays false unless both separators are found and the type part has four characters.
        boolean valid = false;
		if (firstOccurrence != -1) {
			idParts[0] = principalID.substring(0, firstOccurrence);
			// principalID is narrowed to the text after the first separator, so the next indexOf
			// finds the second separator of the original id.
			principalID = principalID.substring(firstOccurrence + 1, principalID.length());
			firstOccurrence = principalID.indexOf(PRINCIPAL_ID_SEPARATOR);
			if (firstOccurrence!=-1 ) {
                idParts[1] = principalID.substring(0, firstOccurrence);
                idParts[2] = principalID.substring(firstOccurrence + 1, principalID.length());
                // Only the first part's length is checked; an empty compartment or rest passes,
                // e.g. GRUP..x gives GRUP, an empty string and x.
                valid = (idParts[0].length()==4);
			}
		}
		// An id with one separator or none, or a type part of another length such as ABC.C1.x, is
		// rejected here.
		if (!valid) {
			return null;
		}
		return idParts;
	}
    
	/**
	 * Deserializing the given buffer into a map
	 * 
	 * @param v
	 * @return de-serialized map object
	 * @throws IOException
	 */
  	private static Map deserializeMap(byte[] v) throws IOException {
   		if (v == null) {
   			// Thrown as NullPointerException, which the per-row catch in convertData records as an
   			// ERROR: line.
   			throw new NullPointerException("Argument must not be null in deserializeMap");
   		}
   		ByteArrayInputStream is = new ByteArrayInputStream(v);
   		// The ObjectInputStream constructor reads the serialization header, so a buffer that is
   		// not Java-serialized, or an empty one, fails here with an IOException that the caller
   		// records per row.
   		ObjectInputStream ois = new ObjectInputStream(is);
   		Map m = null;
   		try {
   			// A non-Map object makes this cast throw ClassCastException, which is not an
   			// IOException and so passes through the caller's per-row catches.
   			m = (Map) ois.readObject();
   		} catch (ClassNotFoundException cnfe) {
   			// A missing class is rethrown as IOException with the original exception's text, so
   			// the caller reports it like other read errors of a single row.
   			throw new IOException("" + cnfe);
   		}
   		// The streams are closed only on the success path; both work on an in-memory array.
   		ois.close();
   		is.close();
   		// May return null when the blob serialized a null reference; the caller's get on it then
   		// throws NullPointerException.
   		return m;
   	}
}
