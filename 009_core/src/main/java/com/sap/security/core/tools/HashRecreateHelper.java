/*
 * Rebuilds the ATTRGUID and hash columns of one database table. It reads every row, queues a
 * delete of the old row and an insert of a recomputed copy, and commits once at the end.
 * getInstance hands out one helper per table name, and start launches a low-priority background
 * thread running DBUpdateRunnable. Callers poll getStatus and getError while it works. The static
 * maps keyed by table name are shared by all helpers, and the started flag blocks a second run on
 * the same table until the thread clears it.
 */
package com.sap.security.core.tools;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Class used for recreating the HASH values in the database.
 * Each row of a table is deleted and inserted again with a newly computed
 * attribute GUID and hash values.
 */
public class HashRecreateHelper {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/tools/HashRecreateHelper.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
    
    /**
     * The {0} placeholder is filled with the table name through MessageFormat for each statement.
     */
    private final static String SELECT_TEMPLATE = "SELECT ATTRGUID,PID,NAMESP,ATTR,VAL FROM {0}";
    private final static String DELETE_TEMPLATE = "DELETE FROM {0} WHERE ATTRGUID = ?";
    /**
     * String rows get eleven columns, including the uppercase value and its hash; the blob form
     * below stores VAL only, with no value hash or uppercase columns.
     */
    private final static String INSERT_STRINGS_TEMPLATE = "INSERT INTO {0} (ATTRGUID, PID,PIDH,NAMESP,NAMESPH,ATTR,ATTRH,VAL,VALH,UPPERVAL,UPPERVALH) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    private final static String INSERT_BLOBS_TEMPLATE = "INSERT INTO {0} (ATTRGUID, PID,PIDH,NAMESP,NAMESPH,ATTR,ATTRH,VAL) VALUES (?,?,?,?,?,?,?,?)";
    private final static String UTF8 = "UTF-8";

    /**
     * Rows per JDBC batch: with 250 rows, two full batches of 100 run inside the loop and the
     * remaining 50 run after it.
     */
    private static final int MAX_BATCH_SIZE = 100;

    // the trace instance
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    // The instances must report some kind of status to the client.
    // The status is stored here, based on the table name.
    // As the command runs asynchronously the client can query the status
    // while the command is executing.
    private static Map mInstances = new PersistenceMap();
    /**
     * Keyed by table name; start replaces the entries on each run, so getStatus and getError
     * report the most recent run.
     */
    private static Map mUpdateThreads = new PersistenceMap();
    private static Map mUpdateRunnables = new PersistenceMap();
    
    /**
     * Table this helper processes; it is also the key under which its runnable and thread are
     * registered.
     */
    private String mTableName;
    /**
     * Set by start and cleared by the runnable's outer finally, whether the run succeeded or
     * failed.
     */
    private boolean mStarted;

    /**
     * Private constructor.
     * 
     * @param tableName the name of the table to process 
     */
    private HashRecreateHelper(String tableName) {
        mTableName = tableName;
    }
    
    /**
     * Retrieves the instance for the table name. 
     * 
     * @param tableName the table name for which to retrieve the instance.
     * @return the instance.
     */
    static public synchronized HashRecreateHelper getInstance(String tableName) {
        // Synchronized on the class, so two callers asking for the same table get the same helper.
        HashRecreateHelper helper = (HashRecreateHelper)mInstances.get(tableName);
        if(helper == null) {
            helper = new HashRecreateHelper(tableName);
            mInstances.put(tableName, helper);
        }
        return helper;
    }
    /**
     * Starts the recreation of HASH values for this table.
     * @throws Exception when another thread was already started
     */
    synchronized public void start() throws Exception {
        // The check and the set below happen under the same lock, so two concurrent start calls
        // cannot both launch a thread.
        if(isStarted()) {
            throw new Exception("Process on table \"" + mTableName + "\" already started.");
        }
        mStarted = true;
        // run in low priority mode
        DBUpdateRunnable updateRunnable = new DBUpdateRunnable();
        Thread updateThread = new Thread(updateRunnable);
        // Minimum priority lets the bulk rewrite yield to other threads.
        updateThread.setPriority(Thread.MIN_PRIORITY);
    	updateThread.start();
        // Registered after the thread starts; a getStatus call in between still sees the previous
        // run's runnable or the not-started message.
        mUpdateRunnables.put(mTableName, updateRunnable);
        mUpdateThreads.put(mTableName, updateThread);
    }
    /**
     * Retrieves the status, if process was previously started.
     * 
     * @return the status of the process or a "not started yet" message if
     * the process was never started.
     */
    synchronized public String getStatus() {
        // While the run is in progress, the runnable still reports its constructor message, since
        // its status text changes only on completion or error.
        DBUpdateRunnable r = (DBUpdateRunnable)mUpdateRunnables.get(mTableName); 
        if(r != null) {
            return r.getStatus();
        }
        else {
            return "Process on table \"" + mTableName + "\" not started yet.";
        }
    }
    /**
     * An internal process exception.
     * 
     * @return an {@code Exception} object when an error occurred 
     * during execution, {@code null} otherwise.
     */
    synchronized public Exception getError() {
        // Returns null both before any run and after a run that ended without an exception.
        DBUpdateRunnable r = (DBUpdateRunnable)mUpdateRunnables.get(mTableName); 
        if(r != null) {
            return r.getError();
        }
        else {
            return null;
        }
    }
    /**
     * Value of internal flag indicating if process is running or not.
     * 
     * @return {@code true} when process is running, {@code false} otherwise.
     */
    synchronized public boolean isStarted() {
        return mStarted;
    }
    
    private String createAttributeGuid(String type, String principalID,
            String nameSpace, String attribute, Object value) throws Exception {
        
        String guid = null;
        // Principal names (uniquename of USER, GRUP, ROLE, TEAM or COMP, and j_user of UACC in the
        // user management namespace) get a GUID that depends only on the uppercased value, so it
        // ignores case and the principal ID.
        if (((attribute.equals("uniquename") && nameSpace
                .equals("com.sap.security.core.usermanagement")) && (
                        type.equals("USER")
                        || type.equals("GRUP")
                        || type.equals("ROLE")
                        || type.equals("TEAM")
                        || type.equals("COMP")
                        )
                        
                        ) || (attribute.equals("j_user") && nameSpace
                        .equals("com.sap.security.core.usermanagement") && type.equals("UACC"))) {
            
            // For type USER and value "abc", this hashes the UTF-8 bytes of "ABC" with MD5 and
            // yields USER, a dot, and the Base64 of that hash.
            String obj = Base64.encode( Util.createMD5HashValue( (value.toString().toUpperCase()).getBytes(UTF8) ) );
            StringBuffer g = new StringBuffer(type.length() + ".".length() + obj.length());
            g.append(type);
            g.append(".");
            g.append(obj);
            guid = g.toString();
        }
        else {
            
            String obj = null;
            if (value instanceof String) {
                obj = (String)value;
            }
            else {
                // For byte[] values the content is encoded, so the GUID depends on the bytes and
                // not on the array instance.
                if (value instanceof byte[]) {
                    obj = Base64.encode((byte[])value);
                }
                else {
                    obj = value.toString();
                }
            }
            // Other attributes hash the principal ID, namespace, attribute and value text
            // concatenated without separators, so the GUID changes if any of the four changes.
            StringBuffer strBuff = new StringBuffer(principalID.length() + nameSpace.length() + attribute.length() + obj.length());
            strBuff.append(principalID);
            strBuff.append(nameSpace);
            strBuff.append(attribute);            
                    
            strBuff.append(obj);
            
            obj = Base64.encode( Util.createMD5HashValue( (strBuff.toString()).getBytes(UTF8) ) );
            StringBuffer g = new StringBuffer(type.length() + ".".length() + obj.length());
            g.append(type);
            g.append(".");
            g.append(obj);
            guid = g.toString();
        }
        
        return guid;
    }
    
    /**
     * Does the table rewrite on the background thread; its status and error fields are written
     * only at the end of run, in the success or the failure branch.
     */
    private class DBUpdateRunnable implements Runnable{

        private Exception mError;
        private String mStatus;
        
        public Exception getError() {
            return mError;
        }

        public String getStatus() {
            return mStatus;
        }

        public DBUpdateRunnable() {
            mStatus = "Process on table \"" + mTableName + "\" not started yet.";
        }
        
        public void run() {
            try {
                long timeStamp = System.currentTimeMillis();
                int rowsProcessed = 0;
            
                Connection myCon = null;
                PreparedStatement selectStmt = null;
                PreparedStatement deleteStmt = null;
                PreparedStatement insertStmt = null;
                ResultSet rs = null;
                
                IConnectionPool cpool = InternalUMFactory.getJdbcConnectionPool();
                try {
                    myCon = cpool.getConnection("DBUpdateRunnable");
                    
                    // The table name is put into the SQL text directly, so it must be a valid
                    // table identifier; the statements are prepared once and reused for every row.
                    String realStmt = MessageFormat.format(SELECT_TEMPLATE,mTableName);
                    selectStmt = myCon.prepareStatement(realStmt);
                    
                    realStmt = MessageFormat.format(DELETE_TEMPLATE,mTableName);
                    deleteStmt = myCon.prepareStatement(realStmt);
                    
                    String attrguid, pid, namesp, attr, upperval;
                    upperval = null;
                    Object val;
                    rs = selectStmt.executeQuery();
            
                    int counter = 0;
                    while (rs.next()) {
                        counter++;
                        attrguid = rs.getString("ATTRGUID");
                        pid = rs.getString("PID");
                        namesp = rs.getString("NAMESP");
                        attr = rs.getString("ATTR");
                        val = rs.getObject("VAL");
                        // A VAL that is not a String is treated as binary and read again as a
                        // stream.
                        boolean isString = val instanceof String;
            
                        if (!isString) {
                            InputStream is = rs.getBinaryStream("VAL");
            
                            // Read the Blob from the database
                            byte[] aReadBuffer = new byte[1024];
                            int iBytesRead = 0;
                            ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();
            
                            // Copies the stream in 1 KB chunks until read returns a negative
                            // count, giving the full byte array used for both the GUID and the
                            // insert.
                            while ((iBytesRead = is.read(aReadBuffer)) >= 0) {
                                bBuffer.write(aReadBuffer, 0, iBytesRead);
                            }
                            val = bBuffer.toByteArray();
                        }
                        else {
                            upperval = ((String)val).toUpperCase();
                        }
                        
                        // The insert statement is prepared once, in the string or blob form chosen
                        // by the first row's VAL type, and reused for all later rows.
                        if (insertStmt == null) {
                            if (isString) {
                                realStmt = MessageFormat.format(INSERT_STRINGS_TEMPLATE,mTableName);
                            }
                            else {
                                realStmt = MessageFormat.format(INSERT_BLOBS_TEMPLATE,mTableName);
                            }
                            insertStmt = myCon.prepareStatement(realStmt);
                        }
            
                        // The delete uses the old ATTRGUID, which is read before it is overwritten
                        // by the recomputed one below.
                        deleteStmt.setString(1, attrguid);
                        deleteStmt.addBatch();
            
                        // The first four characters of the PID serve as the principal type; a PID
                        // shorter than four characters throws, ending the run in the error branch.
                        attrguid = createAttributeGuid(pid.substring(0,4), pid, namesp, attr, val);
                        
                        if (isString) {
                            insertStmt.setString(1, attrguid);
                            insertStmt.setString(2, pid);
                            insertStmt.setLong(3, Util.getHash(pid));
                            insertStmt.setString(4, namesp);
                            insertStmt.setLong(5, Util.getHash(namesp));
                            insertStmt.setString(6, attr);
                            insertStmt.setLong(7, Util.getHash(attr));
                            insertStmt.setString(8, (String)val);
                            insertStmt.setLong(9, Util.getHash((String)val));
            
                            // upperval is assigned in the string branch for this same row, so here
                            // it matches the current value.
                            insertStmt.setString(10, upperval);
                            insertStmt.setLong(11, Util.getHash(upperval));
            
                        }
                        else {
                            insertStmt.setString(1, attrguid);
                            insertStmt.setString(2, pid);
                            insertStmt.setLong(3, Util.getHash(pid));
                            insertStmt.setString(4, namesp);
                            insertStmt.setLong(5, Util.getHash(namesp));
                            insertStmt.setString(6, attr);
                            insertStmt.setLong(7, Util.getHash(attr));
            
                            byte[] blob = (byte[])val;
                            insertStmt.setBinaryStream(8,new ByteArrayInputStream(blob),blob.length);
                        }
                        insertStmt.addBatch();
                        if (counter == MAX_BATCH_SIZE) {
                            // Deletes of a batch run before its inserts, so rows holding the old
                            // ATTRGUID are gone before the recomputed rows arrive.
                            deleteStmt.executeBatch();
                            insertStmt.executeBatch();
                            counter = 0;
                        }
                        ++rowsProcessed;
                    }
                    // execute the remaining, not yet full batch
                    if (counter > 0) {
                        deleteStmt.executeBatch();
                        insertStmt.executeBatch();
                    }
                    // A single commit after all batches, so on success the whole rewrite is
                    // committed together; on an exception this commit is skipped.
                    myCon.commit();
                    mStatus = "INFO: " + rowsProcessed + " rows in table \"" + mTableName + "\" processed (" + (System.currentTimeMillis() - timeStamp) + "ms).";
                } catch (Exception ex) {
                    mError = ex;
                    // The status gets the table name and exception message; the exception itself
                    // is kept for getError.
                    mStatus = "ERROR: (" + mTableName + ")" + ex.getMessage();
                    if (mTrace.beInfo()) {
                        mTrace.infoT("run", ex);
                    }
                }
                finally {
                    // Each resource is closed in its own try, so a failing close is traced and
                    // does not stop closing the rest or returning the connection to the pool.
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (Exception e) {
                            if (mTrace.beInfo()) {
                                mTrace.infoT("run", e);
                            }
                        }
                    }
                    if (selectStmt != null) {
                        try {
                            selectStmt.close();
                        } catch (Exception e) {
                            if (mTrace.beInfo()) {
                                mTrace.infoT("run", e);
                            }
                        }
                    }
                    if (deleteStmt != null) {
                        try {
                            deleteStmt.close();
                        } catch (Exception e) {
                            if (mTrace.beInfo()) {
                                mTrace.infoT("run", e);
                            }
                        }
                    }
                    if (insertStmt != null) {
                        try {
                            insertStmt.close();
                        } catch (Exception e) {
                            if (mTrace.beInfo()) {
                                mTrace.infoT("run", e);
                            }
                        }
                    }
                    if(myCon != null) {
                        cpool.releaseConnection(myCon);
                    }
                }
            } finally {
            	// Cleared even when an error or runtime exception escapes, so start can be called
            	// again for this table.
            	mStarted = false;
            }
        }
    }
}
