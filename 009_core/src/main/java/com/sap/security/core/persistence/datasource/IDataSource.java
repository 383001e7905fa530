/*
 * Contract for one principal store in the persistence layer, given its settings as a
 * DSConfigurationModel through init. A data source initialises and fills IInternalPrincipalDatabag
 * objects, checks whether databags exist, searches them by ISearchCriteria, and lists their
 * namespaces, attributes and direct parents. Creating, deleting and updating whole databags is
 * done on the IDataSourceTransaction returned by beginTransaction, which can be tied to an
 * IDistributedTransaction. Other methods report or switch the store's state (primary, read-only,
 * active, logon active) and pass untyped properties and commands. Every method except
 * getDisplayName declares PersistenceException.
 */
package com.sap.security.core.persistence.datasource;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.imp.DSConfigurationModel;

import java.util.Locale;

public interface IDataSource {
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/" +
          "IDataSource.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public final static int UNSUPPORTED_OPERATION = -1;

    public String getId() throws PersistenceException;

    public void init(DSConfigurationModel configuration) throws PersistenceException;

    public boolean checkCredentials(IPersistenceMap credentials) throws PersistenceException;

    /**
     * Int-valued sibling of the boolean checkCredentials; it is the only method here with an int
     * result, next to the -1 UNSUPPORTED_OPERATION constant.
     */
    public int checkCredentialsEx(IPersistenceMap credentials) throws PersistenceException;

    /**
     * Returns an array, unlike the void populatePrincipalDatabags, so the result need not be the
     * same array that was passed in.
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] databags)
        throws PersistenceException;

    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] databags, AttributeList attributes)
        throws PersistenceException;

    /**
     * The single-attribute overload reports its outcome as a boolean, while the AttributeList
     * overload further down returns nothing.
     */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag databag, String namespace, String attribute)
        throws PersistenceException;

    /**
     * Both overloads return an IDataSourceTransaction; this one takes an IDistributedTransaction,
     * the other takes none.
     */
    public IDataSourceTransaction beginTransaction(IDistributedTransaction transaction) throws PersistenceException;

    public IDataSourceTransaction beginTransaction() throws PersistenceException;

    public boolean principalDatabagExists(IPrincipalDatabag databag) throws PersistenceException;

    public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException;

    public boolean isPrimary() throws PersistenceException;

    public boolean isReadonly() throws PersistenceException;

    public void populatePrincipalDatabag(IInternalPrincipalDatabag databag, AttributeList attributes)
        throws PersistenceException;

    public IPersistenceCollection getAllNamespaces(IPrincipalDatabag databag) throws PersistenceException;

    public IPersistenceCollection getAllAttributes(IPrincipalDatabag databag, String namespace) throws PersistenceException;

    /**
     * Bulk form of getDirectParents: an array of unique IDs in, an array of collections out,
     * filtered by one shared principalTypes array.
     */
    public IPersistenceCollection[] getDirectParents(String[] uniqueIds, String[] principalTypes)
        throws PersistenceException;

    public IPersistenceCollection getDirectParents(String uniqueId, String[] principalTypes) throws PersistenceException;

    public boolean isAttributeModifiable(String uniqueId, String namespace, String attribute) throws PersistenceException;

    public boolean isPrincipalDatabagDeletable(String uniqueId) throws PersistenceException;

    public boolean isPrincipalDatabagModifiable(String uniqueId) throws PersistenceException;

    public IDataSourceMetaData getMetaData() throws PersistenceException;

    public boolean isActive() throws PersistenceException;

    /**
     * The only method here without PersistenceException, so a caller needs no try block to get the
     * locale-dependent name.
     */
    public String getDisplayName(Locale locale);

    public boolean isActive(String principalType) throws PersistenceException;

    public void activate() throws PersistenceException;

    public void deactivate() throws PersistenceException;

    public boolean isLogonActive() throws PersistenceException;

    public void activateLogon() throws PersistenceException;

    public void deactivateLogon() throws PersistenceException;

    public void setProperty(String key, Object value) throws PersistenceException;

    public Object getProperty(String key) throws PersistenceException;

    /**
     * Generic entry point: a command name, a target unique ID and a parameter collection in, an
     * untyped Object out.
     */
    public Object sendCommand(String command, String uniqueId, IPersistenceCollection parameters)
        throws PersistenceException;

    /**
     * Parameters come in two matching sets, the current uniqueId, namespace, attribute and value
     * followed by their new counterparts, plus a principalType.
     */
    public void modifyPrincipalDatabagData(String principalType, String uniqueId, String namespace, String attribute,
                                           Object value, String newUniqueId, String newNamespace, String newAttribute, Object newValue)
        throws PersistenceException;

    public void shutdown() throws PersistenceException;

    /**
     * Returns an IPersistenceIterator instead of the IPersistenceCollection that the search and
     * listing methods use.
     */
    public IPersistenceIterator getAllPrincipalDatabagIDs(String principalType) throws PersistenceException;

    public AttributeList getMandatoryAttributes(String principalType) throws PersistenceException;
}
