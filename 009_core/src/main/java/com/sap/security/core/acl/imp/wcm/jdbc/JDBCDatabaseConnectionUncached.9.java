package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclEntryList;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.IPrincipalList;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.acl.imp.wcm.PrincipalList;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class JDBCDatabaseConnectionUncached {

  private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

  private int m_owner;

  /**
   * Holds the common (not entry-specific) data of an ACL row.
   */
  class AclRec {
    private String m_externalAclID;
    private String m_objectTypeName;
    private long m_changeLevel;

    /**
     * Constructor
     * 
     * @param externalAclID external ACL ID
     * @param objectTypeName object type name
     * @param changeLevel change level
     **/
    public AclRec(String externalAclID, String objectTypeName, long changeLevel) {
      String mn = "Inner class: AclRec, Method: Constructor";
      if (trace.bePath()) {
        trace.entering(mn, new Object[] {externalAclID, objectTypeName, new Long(changeLevel)});
      }
      m_externalAclID = externalAclID;
      m_objectTypeName = objectTypeName;
      m_changeLevel = changeLevel;
      if (trace.bePath()) {
        trace.exiting(mn);
      }
    }

    /**
     * Yields the ACL ID.
     * 
     * @return aclID The external(!) ACL ID.
     */
    public String getExternalAclID() {
      return m_externalAclID;
    }

    /**
     * Yields the object type name of the ACL.
     * 
     * @return objectTypeName
     */
    public String getObjectTypeName() {
      return m_objectTypeName;
    }

    /**
     * Yields the change level of the ACL.
     * 
     * @return changeLevel
     */
    public long getChangeLevel() {
      return m_changeLevel;
    }
  }


  private class SqlResult {
    public Statement m_statement = null;
    public ResultSet m_result = null;

    public void close() throws SQLException {
      if (m_result != null) {
        m_result.close();
      }
      if (m_statement != null) {
        m_statement.close();
      }
    }

  }

  /**
   * Reads the entries of the given ACLs, querying the database in batches of IDs.
   * 
   * @param connection The database connection
   * @param acls The ACL rows whose entries are read; null elements yield null results
   * @return aclEntries List of AclEntry elements (internal representation)
   **/
  private IAclEntryList[] uncommittedGetAclEntries(Connection connection, AclRec[] acls)
      throws SQLException {
    String mn = "uncommittedGetAclEntries(Connection connection, AclRec[] acls)";

    // maximum number of ACL IDs per query
    int MAX_IDS_PER_QUERY = 100;

    if (acls.length == 0) {
      return new IAclEntryList[0];
    }

    // Some ACLs may have the same IDs, consolidate them in a HashMap from internal ACL IDs to
    // AclEntries
    HashMap entriesTable = new HashMap(acls.length);

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        entriesTable.put(acls[i].getExternalAclID(), new LinkedList());
      }
    }

    // Get the ACL IDs from the hash map
    String[] consolidatedIDs = new String[entriesTable.size()];

    Iterator entriesTableIterator = entriesTable.keySet().iterator();
    {
      int consolidatedIdx = 0;
      while (entriesTableIterator.hasNext()) {
        consolidatedIDs[consolidatedIdx++] = (String) entriesTableIterator.next();
      }
    }

    int i = 0;

    /*
     * Some auxiliary classes
     */
    class EntryData {
      public String m_aclEntryID;
      public String m_internalAclID;
      public String m_principalName;
      public int m_principalType;
      public int m_sortIndex;
      public boolean m_negative;
      public boolean m_propagated;
      public String m_permissionName;
    }

    while (i < consolidatedIDs.length) {
      // Create a temporary array containing internal IDs

      int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);

      String[] internalTakeIDs = new String[takeCount];

      {
        for (int k = 0; k < takeCount; k++) {
          internalTakeIDs[k] = consolidatedIDs[i + k];
        }
      }

      SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalTakeIDs);

      if (queryResult != null) {

        try {

          while (queryResult.m_result.next()) {
            EntryData entryData = new EntryData();

            entryData.m_aclEntryID = queryResult.m_result.getString("ID");
            entryData.m_internalAclID =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
            entryData.m_principalName =
                trim(Escape.unescapeSqlString(queryResult.m_result
                    .getString("PRINCIPAL_NAME")));
            entryData.m_principalType = queryResult.m_result.getInt("PRINCIPAL_TYPE");
            entryData.m_sortIndex = queryResult.m_result.getInt("SORT_INDEX");
            entryData.m_negative = queryResult.m_result.getInt("IS_NEGATIVE") != 0;
            entryData.m_propagated = queryResult.m_result.getInt("IS_PROPAGATED") != 0;
            entryData.m_permissionName =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

            // insert into entry list
            LinkedList entries = (LinkedList) entriesTable.get(entryData.m_internalAclID);
            if (entries != null) {
              entries.add(entryData);
            }
          }
        } finally {
          queryResult.close();
        }
      }

      i += MAX_IDS_PER_QUERY;
    }

    // Now, entriesTable maps internal ACL IDs to lists of EntryData structures containing the data
    // for ALL ACLs with that internal ACL ID. Hence we have to redistribute the result table.

    AclEntryList[] result = new AclEntryList[acls.length];

    for (int i1 = 0; i1 < acls.length; i1++) {
      if (acls[i1] != null) {
        result[i1] = new AclEntryList();

        LinkedList entries = (LinkedList) entriesTable.get(acls[i1].getExternalAclID());
        Iterator entriesIterator = entries.iterator();

        while (entriesIterator.hasNext()) {
          EntryData entryData = (EntryData) entriesIterator.next();

          try {
            IPrincipal principal = getPrincipal(entryData.m_principalName);
            if (principal != null) {
              IAclPermission permission =
                  uncommittedGetPermission(connection, entryData.m_permissionName);

              JDBCAclEntry aclEntry =
                  new JDBCAclEntry(this, principal, entryData.m_negative, permission,
                      entryData.m_sortIndex, entryData.m_propagated);

              aclEntry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);

              result[i1].add(aclEntry);
            }
          } catch (InvalidClassException e) {
            // skip AclEntry, don't expose to application
            trace.infoT(mn, e);
          }
        }
      } else {
        result[i1] = null;
      }
    }

    return result;
  }

  /**
   * This method fetches the ACL entries from the given database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the searched ACL ID
   * @return db_entries The list of database entries (raw data from the SQL statement without
   *         further processing.)
   **/
  private SqlResult uncommittedGetAclEntriesFromDB(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetAclEntriesFromDB(Connection connection, String internalAclID)";

    String query = "";
    query += "SELECT * FROM \"UME_ACL_ACLENTRY\" WHERE";
    query += " \"OWNERID\"=?";
    query += " AND \"HASH\"=?";
    query += " AND \"RID\"=?";
    query += " ORDER BY \"SORT_INDEX\"";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    return query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
  }

  private SqlResult uncommittedGetAclEntriesFromDB(Connection connection,
      String[] internalAclIDs) throws SQLException {
    String mn = "uncommittedGetAclEntriesFromDB(Connection connection, String[] internalAclIDs)";

    if (internalAclIDs.length == 0) {
      return null;
    }

    StringBuffer query = new StringBuffer(" ".length() * 180);

    query.append("SELECT * FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND (");

    for (int i = 0; i < internalAclIDs.length; i++) {
      if (i > 0) {
        query.append(" OR (");
      }

      String s = Escape.escapeSqlString(internalAclIDs[i], 0);

      // $JL-STR_CONCAT$
      query.append('\"').append("HASH").append('\"');
      query.append('=');
      query.append(s.hashCode());
      query.append(" AND ");
      query.append('\"');
      query.append("RID");
      query.append('\"');
      query.append(" = ");
      query.append('\'');
      query.append(s);
      query.append('\'');

      if (i > 0) {
        query.append(")");
      }
    }

    query.append(")  ORDER BY ");
    query.append('\"');
    query.append("SORT_INDEX");
    query.append('\"');


    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return query(connection, query.toString());
  }

  /**
   * This method retrieves of ACL IDs which have on or more entries for a particular permission.
   * 
   * @param connection The database connection
   * @param permissionName The wanted permission name
   * @return aclIDs The revealed list of ACL IDs
   **/
  private List uncommittedGetAffectedAclIDs(Connection connection, String permissionName)
      throws SQLException {
    String mn = "uncommittedGetAffectedAclIDs(Connection connection, String permissionName)";

    LinkedList result = new LinkedList();

    StringBuffer query = new StringBuffer(" ".length() * 130);

    query.append("SELECT DISTINCT ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(" FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND ");
    query.append('\"');
    query.append("PERMISSION_NAME");
    query.append('\"');
    query.append(" = ");
    query.append('\'');
    query.append(Escape.escapeSqlString(permissionName, 127));
    query.append('\'');

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    SqlResult queryResult = query(connection, query.toString());

    if (queryResult != null) {
      try {
        while (queryResult.m_result.next()) {
          result.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID"))));
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * This method inserts a new ACL in the database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the desired external ACL ID
   * @param objectType The ACL's root object type. Null is not allowed here!
   * @return result true if a row was inserted
   **/
  private boolean uncommittedAddAcl(Connection connection, String internalAclID,
      IObjectType objectType) throws SQLException {
    String mn = "uncommittedAddAcl(Connection connection, String internalAclID, IObjectType objectType)";

    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    StringBuffer query = new StringBuffer(" ".length() * 300);

    query.append("INSERT INTO ");
    query.append('\"');
    query.append("UME_ACL_ACL");
    query.append('\"');
    query.append(" ( ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("HASH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTART");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTARTH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("OBJECT_TYPE");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("LOCKING_USER");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("CHANGE_LEVEL");
    query.append('\"');
    query.append(" ) VALUES (");
    query.append("?,");
    query.append(s.hashCode());
    query.append(",'");
    query.append(s);
    query.append("','");
    query.append(t);
    query.append("',");
    query.append(Util.getHash(t));
    query.append(",'");
    query.append(Escape.escapeSqlString(objectType.getName(), 127));
    query.append(new StringBuffer().append("','").append((Object) null).append("',0)").toString());

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return update(connection, query.toString()) > 0;
  }

  /**
   * This method inserts a new entry in the database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified external ACL ID
   * @param aclEntry The aclEntry to insert in the database
   * @return aclEntryID The internal representation of the specified external AclEntry ID
   **/
  private String uncommittedAddAclEntry(Connection connection, String internalAclID,
      JDBCAclEntry aclEntry) throws SQLException {
    String mn = "uncommittedAddAclEntry(Connection connection, String internalAclID, JDBCAclEntry aclEntry)";

    String ret = null;

    IPrincipal principal = aclEntry.getPrincipal();
    if (principal == null) {
      IllegalArgumentException iae = new IllegalArgumentException();
      trace.infoT(mn, iae);
      throw iae;
    }

    JDBCPermission permission = (JDBCPermission) aclEntry.getPermission();
    if (permission == null) {
      IllegalArgumentException iae = new IllegalArgumentException();
      trace.infoT(mn, iae);
      throw iae;
    }

    // The SQL statement
    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    PreparedStatement st = null;

    try {
      String acePK = new VMID().toString();

      String query = "";

      query += "INSERT INTO \"UME_ACL_ACLENTRY\"";
      query += " (";
      query += " \"ID\",";
      query += " \"OWNERID\",";
      query += " \"HASH\",";
      query += " \"RID\",";
      query += " \"RIDSTART\",";
      query += " \"PRINCIPAL_NAME\",";
      query += " \"PRINCIPAL_TYPE\",";
      query += " \"SORT_INDEX\",";
      query += " \"IS_NEGATIVE\",";
      query += " \"IS_PROPAGATED\",";
      query += " \"PERMISSION_NAME\",";
      query += " \"RIDSTARTH\"";
      query += " )";
      query += " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

      if (trace.beInfo()) {
        trace.infoT(mn, query);
      }

      st = connection.prepareStatement(query);

      st.setString(1, acePK);
      st.setInt(2, m_owner);
      st.setInt(3, s.hashCode());
      st.setString(4, s);
      st.setString(5, t);
      st.setString(6, Escape.escapeSqlString(principal.getUniqueID(), 255));
      st.setInt(7, -1);
      st.setInt(8, aclEntry.getSortIndex());
      if (aclEntry.isNegative()) {
        st.setInt(9, 1);
      } else {
        st.setInt(9, 0);
      }
      if (aclEntry.isPropagated()) {
        st.setInt(10, 1);
      } else {
        st.setInt(10, 0);
      }
      st.setString(11, Escape.escapeSqlString(permission.getName(), 127));
      st.setLong(12, Util.getHash(t));
      st.executeUpdate();
      ret = acePK;
      st.close();
      st = null;
    } catch (AclPersistenceException e) {
      trace.infoT(mn, e);
      return ret;
    } finally {
      if (st != null) {
        st.close();
      }
    }

    return ret;
  }

  /**
   * This method deletes an entry from the database.
   * 
   * @param connection The database connection
   * @param aclEntryID The internal representation of the AclEntry ID to remove.
   * @return result true if an entry was deleted
   **/
  private boolean uncommittedRemoveAclEntry(Connection connection, String aclEntryID)
      throws SQLException {
    String mn = "uncommittedRemoveAclEntry(Connection connection, String aclEntryID)";

    StringBuffer query = new StringBuffer(" ".length() * 100);

    query.append("DELETE FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("ID");
    query.append('\"');
    query.append(" = ?");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    PreparedStatement st = connection.prepareStatement(query.toString());
    try {
      st.setString(1, aclEntryID);
      return st.executeUpdate() > 0;
    } finally {
      st.close();
    }
  }

  // ----- person-specific operations ------------------


  /**
   * Checks if the supplied Principal is entitled as Owner of the ACL which is specififed by the
   * internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the owner's ACL ID
   * @param owner The person whose rights are checked
   * @return result The result
   **/
  private boolean uncommittedIsOwner(Connection connection, String internalAclID, IPrincipal owner)
      throws SQLException {
    String mn = "uncommittedIsOwner(Connection connection, String internalAclID, IPrincipal owner)";

    boolean result = false;

    String query = "";
    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"" + "=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";
    query += " AND \"PRINCIPAL_NAME\"" + "=?";
    query += " AND \"PRINCIPAL_TYPE\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);
    st.setString(4, Escape.escapeSqlString(owner.getUniqueID(), 255));
    st.setInt(5, -1);

    SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          result = true;
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  // checks if the supplied Principal is entitled as last Owner of the ACL
  // which is specififed by the internal ACL ID
  // If the Principal is entitled not even as Owner the result will be false as well
  /**
   * Checks if the supplied Principal is entitled as last Owner of the ACL which is specififed by
   * the internal ACL ID. If the Principal is entitled not even as Owner the result will be false as
   * well
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the owner's ACL ID
   * @param owner The person whose rights are checked
   * @return result The result
   **/
  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID,
      IPrincipal owner) throws SQLException {
    return uncommittedIsLastOwner(connection, internalAclID, owner.getUniqueID());
  }

  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID, String ownerID)
      throws SQLException {
    String mn = "uncommittedIsLastOwner(Connection connection, String internalAclID, String ownerID)";

    boolean result = false;

    String query = "";
    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          String name =
              trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

          if (ownerID.equals(name) && !queryResult.m_result.next()) {
            result = true;
          }
        }
      } finally {
        queryResult.close();
      }
    }
    return result;
  }

  /**
   * Retrieves an owner list of an ACL specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the aclID of which we are interested in the
   *        owner.
   * @return owners List of the owner persons whose rights are checked.
   **/
  private IPrincipalList uncommittedGetOwners(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetOwners(Connection connection, String internalAclID)";
    // Create an IPrincipalList instance
    PrincipalList result = new PrincipalList();

    SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);

    if (queryResult != null) {
      try {
        while (queryResult.m_result.next()) {
          String principalName =
              trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

          IPrincipal owner = getPrincipal(principalName);

          if (owner != null) {
            result.add(owner);
          }
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * Retrieves owner lists of the ACLs specified by the internal ACL IDs.
   * 
   * @param connection The database connection
   * @param acls The ACL rows whose owners are read; null elements yield null results
   * @return owners List of the owner persons whose rights are checked.
   **/
  private IPrincipalList[] uncommittedGetOwners(Connection connection, AclRec[] acls)
      throws SQLException {
    String mn = "uncommittedGetOwners(Connection connection, AclRec[] acls)";

    // maximum number of ACL IDs per query
    int MAX_IDS_PER_QUERY = 100;

    if (acls.length == 0) {
      return new IPrincipalList[0];
    }

    // Some ACLs may have the same IDs, consolidate them in a HashMap from internal ACL IDs to owner
    // lists
    HashMap ownerTable = new HashMap(acls.length);

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        ownerTable.put(acls[i].getExternalAclID(), new PrincipalList());
      }
    }

    // Get the ACL IDs from the hash map
    String[] consolidatedIDs = new String[ownerTable.size()];

    Iterator ownerTableIterator = ownerTable.keySet().iterator();
    {
      int consolidatedIdx = 0;
      while (ownerTableIterator.hasNext()) {
        consolidatedIDs[consolidatedIdx++] = (String) ownerTableIterator.next();
      }
    }

    for (int i = 0; i < consolidatedIDs.length;) {
      // Create a temporary array containing internal IDs

      int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);

      String[] internalTakeIDs = new String[takeCount];

      {
        for (int k = 0; k < takeCount; k++) {
          internalTakeIDs[k] = consolidatedIDs[i + k];
        }
      }

      SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalTakeIDs);

      if (queryResult != null) {
        try {
          while (queryResult.m_result.next()) {
            String id = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
            String principalName =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

            IPrincipal owner = getPrincipal(principalName);

            if (owner != null) {
              PrincipalList owners = (PrincipalList) ownerTable.get(id);
              if (owners != null) {
                owners.add(owner);
              }
            }
          }
        } finally {
          queryResult.close();
        }
      }

      i += MAX_IDS_PER_QUERY;
    }

    // Now, ownerTable maps internal ACL IDs to lists of owners for *all* ACLs with that internal
    // ACL ID.
    // Hence we have to redistribute the result table.
    IPrincipalList[] result = new IPrincipalList[acls.length];

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        result[i] = (IPrincipalList) ownerTable.get(acls[i].getExternalAclID());
      } else {
        result[i] = null;
      }
    }

    return result;
  }

  private boolean uncommittedCheckOwners(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedCheckOwners(Connection connection, String internalAclID)";

    boolean result = false;

    SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          result = true;
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * This method fetches the owner entries from the given database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the searched ACL ID
   * @return db_entries The list of database entries (raw data from the SQL statement without
   *         further processing.)
   **/
  private SqlResult uncommittedGetOwnersFromDB(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetOwnersFromDB(Connection connection, String internalAclID)";

    String query = "";

    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"" + "=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    return query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
  }

  private SqlResult uncommittedGetOwnersFromDB(Connection connection, String[] internalAclIDs)
      throws SQLException {
    String mn = "uncommittedGetOwnersFromDB(Connection connection, String[] internalAclIDs)";

    if (internalAclIDs.length == 0) {
      return null;
    }

    StringBuffer query = new StringBuffer(" ".length() * 150);

    query.append("SELECT * FROM ");
    query.append('\"');
    query.append("UME_ACL_OWNER");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND (");

    for (int i = 0; i < internalAclIDs.length; i++) {
      if (i > 0) {
        query.append(" OR (");
      }

      String s = Escape.escapeSqlString(internalAclIDs[i], 0);

      // $JL-STR_CONCAT$
      query.append('\"').append("HASH").append('\"');
      query.append('=');
      query.append(s.hashCode());
      query.append(" AND ");
      query.append('\"');
      query.append("RID");
      query.append('\"');
      query.append(" = ");
      query.append('\'');
      query.append(s);
      query.append('\'');

      if (i > 0) {
        query.append(")");
      }
    }

    query.append(")");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return query(connection, query.toString());
  }

  /**
   * Adds an owner for the ACL which is specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified owner's external ACL ID
   * @param owner The owner to add for that ACL.
   * @return result The result return value
   **/
  private boolean uncommittedAddOwner(Connection connection, String internalAclID, IPrincipal owner)
      throws SQLException {
    String mn = "uncommittedAddOwner(Connection connection, String internalAclID, IPrincipal owner)";

    // The SQL statement
    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    StringBuffer query = new StringBuffer(" ".length() * 280);

    query.append("INSERT INTO ");
    query.append('\"');
    query.append("UME_ACL_OWNER");
    query.append('\"');
    query.append(" ( ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("HASH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTART");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTARTH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("PRINCIPAL_NAME");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("PRINCIPAL_TYPE");
    query.append('\"');
    query.append(" ) VALUES (");
    query.append("?,");
    query.append(s.hashCode());
    query.append(",'");
    query.append(s);
    query.append("','");
    query.append(t);
    query.append("',");
    query.append(Util.getHash(t));
    query.append(",'");
    query.append(Escape.escapeSqlString(owner.getUniqueID(), 255));
    query.append("',");
    query.append(-1);
    query.append(")");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return update(connection, query.toString()) > 0;
  }

  /**
   * Removes an owner for the ACL which is specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified owner's external ACL ID
   * @param owner The owner to remove for that ACL.
   * @return result The result return value
   **/
  private boolean uncommittedRemoveOwner(Connection connection, String internalAclID,
      IPrincipal owner) throws SQLException {
    return uncommittedRemoveOwner(connection, internalAclID, owner.getUniqueID());
  }

}
