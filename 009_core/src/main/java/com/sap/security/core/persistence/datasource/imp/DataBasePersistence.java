/*
 * Implements the data source contract on two JDBC tables. init prepares the schema and must
 * succeed before the other calls, since most entry points check the initialized flag. Create,
 * update and delete run on the connection of a DataBaseDataSourceTransaction handed in by the
 * caller. Reads, existence checks and searches each borrow a pooled connection and release it in a
 * finally block. All writes go through insertValue, deleteValue and the prepare/update helpers,
 * which send byte arrays to the binary table and everything else to the string table. Logical
 * attribute names are mapped to physical ones on writing and back on reading.
 */
package com.sap.security.core.persistence.datasource.imp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.PasswordHash;
import com.sap.security.core.util.imp.Util;

/**
 * The database user store. Every attribute value of a principal is one row: strings in
 * UME_STRINGS (PID, NAMESP, ATTR, VAL, UPPERVAL - the upper-case copy serves case-insensitive
 * searches), binary values in UME_BLOBS (PID, NAMESP, ATTR, VAL). A principal always has the
 * row {@link #EXISTS_NAMESPACE}/{@link #EXISTS_ATTRIBUTE}, so it exists even without attributes.
 * Attributes are stored under their physical names (configuration mapping). The tables are those
 * of the shipped DDL ume/ume.sql, with the hash columns the hash recreation fills.
 * <p>
 * Connections come from {@link InternalUMFactory#getJdbcConnectionPool()}. Changes are made in
 * {@link DataBaseDataSourceTransaction}s of the distributed transaction, reads use a connection
 * of their own. Missing tables are created on {@link #init}; {@link #wasEmptyOnStartup()} then
 * reports true.
 */
public class DataBasePersistence extends DataSourceBaseImplementation {

    /**
     * Trace channel of this class; init writes its info message here only when the info level is
     * on.
     */
    private static final IUMTrace mTrace = InternalUMFactory.getTrace(DataBasePersistence.class.getName());

    /**
     * Holds every non-binary value, the marker rows and hashed passwords included; existence
     * checks and all searches look only at this table.
     */
    static final String TABLE_STRINGS = "UME_STRINGS";
    /**
     * Holds byte[] values; read scans it after the string table, with the same filter.
     */
    static final String TABLE_BLOBS = "UME_BLOBS";
    /** Namespace of the row that marks the existence of a principal. */
    static final String EXISTS_NAMESPACE = "$";
    /**
     * Together with EXISTS_NAMESPACE it keys the marker row, whose value is the empty string; read
     * skips every row of the marker namespace, so markers never reach a databag.
     */
    static final String EXISTS_ATTRIBUTE = "$";

    /**
     * Namespace of the user management's own attributes; isInternal and hashPassword act only on
     * attributes of this namespace.
     */
    private static final String UM_NS = "com.sap.security.core.usermanagement";

    /**
     * Null until init sets it; reads, existence checks and searches take their connections from
     * it.
     */
    private IConnectionPool mPool;
    /**
     * Data source ID from the configuration, passed to the pool to select connections and used in
     * messages.
     */
    private String mPoolName;
    /**
     * Decided once in init: true if the table check found no UME_STRINGS, or the table held no
     * rows then.
     */
    private boolean mWasEmptyOnStartup;

    /**
     * Does no work; the data source cannot be used until init succeeds.
     */
    public DataBasePersistence() {
    }

    // ------------------------------------------------------------------ lifecycle

    public void init(DSConfigurationModel configurationModel) throws PersistenceException {
        // A failure in the base setup propagates before any connection is taken, leaving
        // isInitialized false.
        super.init(configurationModel);
        mPoolName = configurationModel.getDataSourceID();
        try {
            // Runtime failures of the factory are wrapped, so init reports only
            // PersistenceException.
            mPool = InternalUMFactory.getJdbcConnectionPool();
        } catch (RuntimeException e) {
            throw new PersistenceException(e);
        }
        if (mPool == null) {
            throw new PersistenceException("Data source " + mPoolName + ": no JDBC connection pool configured (ume.db.connection_pool_type)");
        }
        // Taken outside the try, so the finally releases a connection only once one was obtained.
        Connection con = mPool.getConnection(mPoolName);
        try {
            // The table check comes before the count: when UME_STRINGS was missing, the store is
            // known empty and no query runs.
            mWasEmptyOnStartup = createTablesIfMissing(con);
            if (!mWasEmptyOnStartup) {
                Statement st = con.createStatement();
                try {
                    ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + TABLE_STRINGS);
                    // An empty result set counts as not empty; only a count of exactly zero marks
                    // the store empty.
                    mWasEmptyOnStartup = rs.next() && rs.getLong(1) == 0;
                    rs.close();
                } finally {
                    st.close();
                }
            }
            // Without auto-commit the script and the query run in an open transaction; it is
            // committed before the connection goes back to the pool.
            if (!con.getAutoCommit()) con.commit();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            mPool.releaseConnection(con);
        }
        // Set only after the schema work succeeded; assertInitialized relies on it.
        isInitialized = true;
        if (mTrace.beInfo())
            mTrace.infoT("init", "Data source " + mPoolName + " initialized, empty on startup: " + mWasEmptyOnStartup);
    }

    /**
     * Makes the missing tables of the shipped DDL (ume/ume.sql on the class path: these
     * principal tables, the ACL store's and the others of the user management's database).
     * @return true if the principal tables had to be created
     */
    private static boolean createTablesIfMissing(Connection con) throws SQLException {
        // Checked before the script runs, since afterwards the table exists in any case. Example:
        // on a schema without the table the result is true.
        boolean created = !tableExists(con, TABLE_STRINGS);
        String ddl;
        // getResourceAsStream returns null when the script is not on the class path; readAllBytes
        // then throws the NullPointerException caught below, which is reported as SQLException.
        try (InputStream in = DataBasePersistence.class.getResourceAsStream("/ume/ume.sql")) {
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new SQLException("The user management's DDL ume/ume.sql cannot be read", e);
        }
        // Only lines that begin with -- count as comments. The text is then cut at every semicolon
        // as plain text, so the script may use semicolons only to end statements.
        String[] statements = ddl.replaceAll("(?m)^--.*$", "").split(";");
        for (int i = 0; i < statements.length; i++) {
            // Blank pieces, such as the one after the last semicolon, are skipped. Each statement
            // runs on every init, whether or not the tables exist.
            if (statements[i].trim().length() > 0) execute(con, statements[i]);
        }
        return created;
    }

    private static boolean tableExists(Connection con, String table) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // Some databases keep unquoted names in upper case and others in lower case, so both
        // spellings are tried. getTables takes a pattern, in which the underscore matches any
        // single character.
        String[] names = { table, table.toLowerCase() };
        for (int i = 0; i < names.length; i++) {
            // A null catalog and a null schema pattern do not narrow the search, so a table of
            // that name in any visible schema counts.
            ResultSet rs = md.getTables(null, null, names[i], null);
            try {
                if (rs.next()) return true;
            } finally {
                rs.close();
            }
        }
        return false;
    }

    private static void execute(Connection con, String sql) throws SQLException {
        // A plain Statement, because the DDL has no parameters.
        Statement st = con.createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }

    /** @return true if the user store held no data when this data source was initialized */
    public boolean wasEmptyOnStartup() {
        return mWasEmptyOnStartup;
    }

    /** @return whether the connection pool takes part in JTA transactions */
    public boolean isJTASupportEnabled() {
        // False before init, when no pool is set.
        return mPool != null && mPool.isJTASupportEnabled();
    }

    private void assertInitialized() throws PersistenceException {
        if (!isInitialized) throw new PersistenceException("Data source is not initialized!");
    }

    protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
        // A fresh GUID on each call, independent of the principal's data.
        return Util.createGUID();
    }

    // ------------------------------------------------------------------ transactions

    public IDataSourceTransaction beginTransaction(IDistributedTransaction dTrans) throws PersistenceException {
        assertInitialized();
        // Writes need the distributed transaction; without one, no transaction object is created.
        if (dTrans == null) throw new PersistenceException("The database data source " + mPoolName + " needs a distributed transaction");
        // Each call gives a new transaction object bound to this data source, the distributed
        // transaction and the pool.
        return new DataBaseDataSourceTransaction(this, dTrans, mPoolName, mPool);
    }

    public IDataSourceTransaction beginTransaction() throws PersistenceException {
        // Always throws, because this data source only works inside a distributed transaction.
        throw new PersistenceException("The database data source " + mPoolName + " needs a distributed transaction");
    }

    /** Writes all attributes of the new principal this data source is responsible for. */
    void createPrincipalDatabag(IInternalPrincipalDatabag principal, DataBaseDataSourceTransaction tx) throws PersistenceException {
        assertInitialized();
        // A read-only source, or one that is not the principal's home, writes nothing here, not
        // even the marker; update adds the marker later for principals whose home is elsewhere.
        if (isReadonly() || !isHomeForPrincipalDatabag(principal)) return;
        String pid = principal.getUniqueID();
        if (pid == null) throw new PersistenceException("unique id is null");
        // The first ID part is the principal type, which selects the attribute mapping.
        String type = principal.getIDParts()[0];
        Connection con = tx.getDBConnection();
        try {
            // The check runs on the transaction's connection, so a marker written earlier in the
            // same transaction counts.
            if (exists(con, pid)) throw new PersistenceException("Principal " + pid + " exists already");
            // The marker is written first, so the principal exists even when no attribute passes
            // the filter below.
            insertString(con, pid, EXISTS_NAMESPACE, EXISTS_ATTRIBUTE, "");
            for (Iterator ns = principal.getAllNameSpaces().iterator(); ns.hasNext();) {
                String namespace = (String) ns.next();
                for (Iterator at = principal.getAllAttributes(namespace).iterator(); at.hasNext();) {
                    String attribute = (String) at.next();
                    // Internal attributes and attributes this source is not responsible for are
                    // left out.
                    if (isInternal(namespace, attribute) || !feelsResponsible(type, namespace, attribute)) continue;
                    // Values are stored under the physical name; read maps them back to the
                    // logical name.
                    insertValues(con, pid, namespace, getPhysicalAttribute(type, namespace, attribute), principal.getValues(namespace, attribute));
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Applies the changes of the databag: first the replaced attributes, then the deleted ones,
     * then the added and last the removed values (the order of the text file store).
     */
    void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint, DataBaseDataSourceTransaction tx) throws PersistenceException {
        assertInitialized();
        if (isReadonly()) return;
        String pid = principalMaint.getUniqueID();
        String type = principalMaint.getIDParts()[0];
        Connection con = tx.getDBConnection();
        try {
            // A principal without a marker here is either foreign to this source, which then gets
            // a marker so that read and search find its rows, or a home principal, which is an
            // error.
            if (!exists(con, pid)) {
                if (!isHomeForPrincipalDatabag(principalMaint)) {
                    // this source stores attributes of a principal whose home is elsewhere
                    insertString(con, pid, EXISTS_NAMESPACE, EXISTS_ATTRIBUTE, "");
                } else {
                    throw new PersistenceException("Principal " + pid + " does not exist");
                }
            }
            // The four kinds of change run in this fixed order. Because REMOVE runs last, a value
            // that is both added and removed in one databag ends up absent.
            int[] states = { IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA,
                IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA };
            for (int s = 0; s < states.length; s++) {
                int state = states[s];
                IPersistenceCollection namespaces = principalMaint.getAllNameSpaces(state);
                // A state with no changes yields null and is skipped; the same holds for a
                // namespace without attributes.
                if (namespaces == null) continue;
                for (Iterator ns = namespaces.iterator(); ns.hasNext();) {
                    String namespace = (String) ns.next();
                    IPersistenceCollection attributes = principalMaint.getAllAttributes(namespace, state);
                    if (attributes == null) continue;
                    for (Iterator at = attributes.iterator(); at.hasNext();) {
                        String attribute = (String) at.next();
                        if (isInternal(namespace, attribute) || !feelsResponsible(type, namespace, attribute)) continue;
                        String physical = getPhysicalAttribute(type, namespace, attribute);
                        IPersistenceCollection values = principalMaint.getValues(namespace, attribute, state);
                        switch (state) {
                        case IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA:
                            // SET replaces: all rows of the attribute in both tables go, then the
                            // new values are written. Example: stored [a, b], set [c], leaves only
                            // c.
                            deleteValues(con, pid, namespace, physical);
                            insertValues(con, pid, namespace, physical, values);
                            break;
                        case IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA:
                            deleteValues(con, pid, namespace, physical);
                            break;
                        case IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA:
                            // Each added value is deleted first, so adding a value that is already
                            // stored does not leave a second row.
                            if (values != null) {
                                for (Iterator v = values.iterator(); v.hasNext();) {
                                    Object value = v.next();
                                    deleteValue(con, pid, namespace, physical, value);
                                    insertValue(con, pid, namespace, physical, value);
                                }
                            }
                            break;
                        // Only REMOVE reaches this branch, since the loop uses just these four
                        // states; each listed value is deleted.
                        default:
                            if (values != null) {
                                for (Iterator v = values.iterator(); v.hasNext();) {
                                    deleteValue(con, pid, namespace, physical, v.next());
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /** Deletes all rows of the principal. */
    void deletePrincipalDatabag(IPrincipalDatabag principal, DataBaseDataSourceTransaction tx) throws PersistenceException {
        assertInitialized();
        if (isReadonly()) return;
        Connection con = tx.getDBConnection();
        try {
            // Both tables are cleared for the PID, marker included, with no home or existence
            // check; for a missing principal zero rows are deleted and the call succeeds.
            update(con, "DELETE FROM " + TABLE_STRINGS + " WHERE PID = ?", new Object[] { principal.getUniqueID() });
            update(con, "DELETE FROM " + TABLE_BLOBS + " WHERE PID = ?", new Object[] { principal.getUniqueID() });
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    private static boolean isInternal(String namespace, String attribute) {
        // These two attributes are never written or searched by this store.
        return UM_NS.equals(namespace) && ("PRINCIPAL_TYPE_ATTRIBUTE".equals(attribute) || "oldpassword".equals(attribute));
    }

    // ------------------------------------------------------------------ reading

    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
        assertInitialized();
        for (int i = 0; i < principals.length; i++) {
            // Null entries and principals whose home is another data source are left unchanged.
            if (principals[i] == null || !isHomeForPrincipalDatabag(principals[i])) continue;
            if (!principalDatabagExists(principals[i])) {
                // A home principal without a marker is reported by nulling its slot; the array
                // passed in is changed in place and returned.
                principals[i] = null;
                continue;
            }
            // Null restrictions, so all stored attributes are read.
            populatePrincipalDatabag(principals[i], (AttributeList) null);
        }
        return principals;
    }

    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] pds, AttributeList restrictions) throws PersistenceException {
        assertInitialized();
        for (int i = 0; i < pds.length; i++) {
            // Null entries are skipped.
            if (pds[i] != null) populatePrincipalDatabag(pds[i], restrictions);
        }
    }

    /** Reads all stored attributes of the principal (restrictions are not evaluated). */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag pd, AttributeList restrictions) throws PersistenceException {
        assertInitialized();
        // Reads only when this data source is responsible for the principal at all.
        if (!feelsResponsible(pd)) return;
        // Null namespace and attribute make read select every row of the PID in both tables.
        read(pd, null, null);
    }

    /**
     * Reads one attribute.
     * @return false if this data source is not responsible for it, true otherwise (the attribute
     *         is set empty when nothing is stored)
     */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag pd, String namespace, String attribute) throws PersistenceException {
        assertInitialized();
        // False tells the caller that another data source must supply the attribute.
        if (!feelsResponsible(pd, namespace, attribute)) return false;
        String type = pd.getIDParts()[0];
        if (!read(pd, namespace, getPhysicalAttribute(type, namespace, attribute))) {
            // When nothing is stored, the attribute is still set, to an empty collection.
            pd.setAttributeValues(namespace, attribute, new PersistenceCollection());
        }
        return true;
    }

    /** @return whether a value was read */
    private boolean read(IInternalPrincipalDatabag pd, String namespace, String physical) throws PersistenceException {
        String pid = pd.getUniqueID();
        String type = pd.getIDParts()[0];
        // With a namespace the query is narrowed to one attribute; the arguments follow the
        // placeholder order PID, NAMESP, ATTR.
        String where = " WHERE PID = ?" + (namespace != null ? " AND NAMESP = ? AND ATTR = ?" : "");
        Object[] args = namespace != null ? new Object[] { pid, namespace, physical } : new Object[] { pid };
        boolean found = false;
        // Reads use their own pooled connection, not a transaction's, and release it in the
        // finally below.
        Connection con = mPool.getConnection(mPoolName);
        try {
            // t = 0 reads UME_STRINGS and t = 1 reads UME_BLOBS; both use the same WHERE clause
            // and arguments.
            for (int t = 0; t < 2; t++) {
                String table = t == 0 ? TABLE_STRINGS : TABLE_BLOBS;
                PreparedStatement ps = prepare(con, "SELECT NAMESP, ATTR, VAL FROM " + table + where, args);
                try {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        String ns = rs.getString(1);
                        // Marker rows are skipped and do not count as found.
                        if (EXISTS_NAMESPACE.equals(ns)) continue;
                        // The stored physical name is mapped back to the logical name using the
                        // principal's type.
                        String logical = getLogicalAttribute(type, ns, rs.getString(2));
                        // String values are never null; blob values come back as byte[].
                        Object value = t == 0 ? (Object) nn(rs.getString(3)) : rs.getBytes(3);
                        pd.addAttributeValue(ns, logical, value);
                        // found turns true once any non-marker row has been added.
                        found = true;
                    }
                    rs.close();
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            mPool.releaseConnection(con);
        }
        return found;
    }

    private static String nn(String s) {
        // Databases that store an empty string as NULL, as Oracle does, return null here; it is
        // turned back into the empty string.
        return s == null ? "" : s;
    }

    public boolean principalDatabagExists(IPrincipalDatabag pd) throws PersistenceException {
        assertInitialized();
        Connection con = mPool.getConnection(mPoolName);
        try {
            // Existence depends on the marker row alone.
            return exists(con, pd.getUniqueID());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            mPool.releaseConnection(con);
        }
    }

    private static boolean exists(Connection con, String pid) throws SQLException {
        // True exactly when the marker row is present; attribute rows alone do not count.
        PreparedStatement ps = prepare(con, "SELECT PID FROM " + TABLE_STRINGS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ?",
            new Object[] { pid, EXISTS_NAMESPACE, EXISTS_ATTRIBUTE });
        try {
            ResultSet rs = ps.executeQuery();
            boolean result = rs.next();
            rs.close();
            return result;
        } finally {
            ps.close();
        }
    }

    /**
     * Searches the string values. Each element gives the IDs of this data source's principals of
     * the type whose attribute matches; they are joined by the criteria's AND/OR mode.
     * @return the unique IDs, or null if this data source is responsible for no element
     */
    public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
        assertInitialized();
        String type = criteria.getPrincipalType();
        // LIKE pattern for the PID: type, separator, this source's ID, separator, then anything. A
        // null type becomes %, which matches every type, so only unique IDs naming this data
        // source are found.
        String prefix = (type == null ? "%" : type) + PRINCIPAL_ID_SEPARATOR + getId() + PRINCIPAL_ID_SEPARATOR + "%";
        Set result = null;
        boolean responsible = false;
        // Element results are joined by union in OR mode and by intersection otherwise.
        boolean or = criteria.isOrMode();
        Connection con = mPool.getConnection(mPoolName);
        try {
            for (int i = 0; i < criteria.getElementSize(); i++) {
                ISearchAttribute se = criteria.getAttribute(i);
                String namespace = se.getAttributeNameSpace();
                String attribute = se.getAttributeName();
                if (isInternal(namespace, attribute)) continue;
                // Without a type, responsibility is checked on namespace and attribute alone.
                if (type != null ? !feelsResponsible(type, namespace, attribute) : !feelsResponsible(namespace, attribute)) continue;
                Object value = se.getAttributeValue();
                // Only string values are searched; an element with any other value is ignored, as
                // if it were absent.
                if (!(value instanceof String)) continue;
                responsible = true;
                // Without a type no mapping can be looked up, so the logical name is matched
                // against the ATTR column.
                String physical = type != null ? getPhysicalAttribute(type, namespace, attribute) : attribute;
                Set ids = searchElement(con, prefix, namespace, physical, (String) value, se.getOperator(), se.isCaseSensitive());
                // The first applicable element seeds the result. Example: the elements give {p1,
                // p2} and {p2, p3}; AND yields {p2}, OR yields {p1, p2, p3}.
                if (result == null) {
                    result = ids;
                } else if (or) {
                    result.addAll(ids);
                } else {
                    result.retainAll(ids);
                }
            }
            if (!responsible) {
                // Elements exist but none applies here: null means this source does not take part
                // in the search.
                if (criteria.getElementSize() > 0) return null;
                // no element: all principals of the type
                result = new HashSet();
                // With no element at all, every principal of the type that has a marker row is
                // returned.
                PreparedStatement ps = prepare(con, "SELECT PID FROM " + TABLE_STRINGS + " WHERE PID LIKE ? AND NAMESP = ? AND ATTR = ?",
                    new Object[] { prefix, EXISTS_NAMESPACE, EXISTS_ATTRIBUTE });
                try {
                    collect(ps, result);
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } finally {
            mPool.releaseConnection(con);
        }
        PersistenceCollection pc = new PersistenceCollection();
        if (result != null) pc.addAll(result);
        return pc;
    }

    private static Set searchElement(Connection con, String prefix, String namespace, String physical, String value, int op,
                                     boolean caseSensitive) throws SQLException {
        // A case-insensitive search compares the stored upper-case copy with the upper-cased
        // value, both made by toUpperCase with the JVM's default locale.
        String column = caseSensitive ? "VAL" : "UPPERVAL";
        String v = caseSensitive ? value : value.toUpperCase();
        String cmp;
        switch (op) {
        case ISearchAttribute.EQUALS_OPERATOR:
            cmp = " = ?";
            break;
        case ISearchAttribute.GREATER_THAN_OPERATOR:
            // Greater and less compare strings in the database's collation, not as numbers.
            cmp = " > ?";
            break;
        case ISearchAttribute.LESS_THAN_OPERATOR:
            cmp = " < ?";
            break;
        // Every other operator becomes LIKE, with * turned into %. Example: smi* without case
        // sensitivity gives UPPERVAL LIKE 'SMI%'. A % or _ in the value stays a wildcard.
        default:
            cmp = " LIKE ?";
            v = v.replace('*', '%');
        }
        // The PID prefix limits hits to this source and type; an attribute with several matching
        // values adds its PID only once, since the result is a Set.
        PreparedStatement ps = prepare(con, "SELECT PID FROM " + TABLE_STRINGS + " WHERE PID LIKE ? AND NAMESP = ? AND ATTR = ? AND " + column + cmp,
            new Object[] { prefix, namespace, physical, v });
        Set ids = new HashSet();
        try {
            collect(ps, ids);
        } finally {
            ps.close();
        }
        return ids;
    }

    private static void collect(PreparedStatement ps, Set ids) throws SQLException {
        ResultSet rs = ps.executeQuery();
        while (rs.next()) ids.add(rs.getString(1));
        rs.close();
    }

    // ------------------------------------------------------------------ JDBC helpers

    private static PreparedStatement prepare(Connection con, String sql, Object[] args) throws SQLException {
        // Parameters are bound in array order from index 1. A byte[] goes through setBytes and
        // every other value is cast to String, so each argument must be a String, a byte[] or
        // null.
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof byte[]) ps.setBytes(i + 1, (byte[]) args[i]);
            else ps.setString(i + 1, (String) args[i]);
        }
        return ps;
    }

    private static int update(Connection con, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = prepare(con, sql, args);
        try {
            // Returns the number of affected rows; the statement is closed even when execution
            // fails.
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static void insertValues(Connection con, String pid, String namespace, String physical, IPersistenceCollection values) throws SQLException {
        // A null collection writes nothing.
        if (values == null) return;
        for (Iterator it = values.iterator(); it.hasNext();) {
            insertValue(con, pid, namespace, physical, it.next());
        }
    }

    private static void insertValue(Connection con, String pid, String namespace, String physical, Object value) throws SQLException {
        // Null values are skipped, not stored as NULL.
        if (value == null) return;
        if (value instanceof byte[]) {
            update(con, "INSERT INTO " + TABLE_BLOBS + " (PID, NAMESP, ATTR, VAL) VALUES (?, ?, ?, ?)", new Object[] { pid, namespace, physical, value });
        } else {
            // Non-binary values are stored through toString; a clear password is replaced by its
            // hash first.
            insertString(con, pid, namespace, physical, hashPassword(namespace, physical, value.toString()));
        }
    }

    /**
     * A clear password (j_password) is stored as its hash, as the text file store does; a value
     * that is a hash already is kept. (The salted SHA-512 hash takes no logon ID.)
     */
    private static String hashPassword(String namespace, String physical, String value) {
        // Every other namespace or attribute, and any value starting with one of these prefixes,
        // is returned unchanged. Example: a j_password value starting with {SSHA} is kept, while
        // any other value is hashed.
        if (!UM_NS.equals(namespace) || !"j_password".equals(physical) || value.startsWith("{SHA")
                || value.startsWith("{SSHA}") || value.startsWith("{SAPSHA}")) {
            return value;
        }
        return new PasswordHash(null, value).getHash();
    }

    private static void insertString(Connection con, String pid, String namespace, String physical, String value) throws SQLException {
        // UPPERVAL is filled from the same value, so case-insensitive searches find it; the marker
        // row gets the empty string in both columns.
        update(con, "INSERT INTO " + TABLE_STRINGS + " (PID, NAMESP, ATTR, VAL, UPPERVAL) VALUES (?, ?, ?, ?, ?)",
            new Object[] { pid, namespace, physical, value, value.toUpperCase() });
    }

    private static void deleteValues(Connection con, String pid, String namespace, String physical) throws SQLException {
        // The attribute's kind is not known here, so both tables are cleared for it.
        Object[] args = { pid, namespace, physical };
        update(con, "DELETE FROM " + TABLE_STRINGS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ?", args);
        update(con, "DELETE FROM " + TABLE_BLOBS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ?", args);
    }

    /** Deletes one value of the attribute (binary values are matched by content in Java). */
    private static void deleteValue(Connection con, String pid, String namespace, String physical, Object value) throws SQLException {
        if (value == null) return;
        if (!(value instanceof byte[])) {
            // Strings are matched on VAL exactly and case-sensitively; every row holding that
            // value is deleted at once.
            update(con, "DELETE FROM " + TABLE_STRINGS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ? AND VAL = ?",
                new Object[] { pid, namespace, physical, value.toString() });
            return;
        }
        byte[] wanted = (byte[]) value;
        // binary values cannot be compared in SQL: keep the others and rewrite them
        PreparedStatement read = prepare(con, "SELECT VAL FROM " + TABLE_BLOBS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ?", new Object[] { pid, namespace, physical });
        java.util.List keep = new java.util.ArrayList();
        // total counts all stored values; when none matched, keep has the same size and nothing is
        // written.
        int total = 0;
        try {
            ResultSet rs = read.executeQuery();
            while (rs.next()) {
                total++;
                byte[] b = rs.getBytes(1);
                if (!java.util.Arrays.equals(wanted, b)) keep.add(b);
            }
            rs.close();
        } finally {
            read.close();
        }
        if (keep.size() == total) return;
        // Otherwise all rows of the attribute are deleted and the kept ones written back. Example:
        // stored [A, B, A], value A: total 3, keep [B], three rows deleted, B inserted again.
        update(con, "DELETE FROM " + TABLE_BLOBS + " WHERE PID = ? AND NAMESP = ? AND ATTR = ?", new Object[] { pid, namespace, physical });
        for (Iterator it = keep.iterator(); it.hasNext();) {
            update(con, "INSERT INTO " + TABLE_BLOBS + " (PID, NAMESP, ATTR, VAL) VALUES (?, ?, ?, ?)", new Object[] { pid, namespace, physical, it.next() });
        }
    }
}
