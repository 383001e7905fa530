package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.UserMaint;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.r3.R3ConnectionSAP;
import com.sap.security.core.persistence.datasource.imp.r3.UmR3UserFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.replication.imp.adapters.r3.CreateSyncXML;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Properties;
import com.sap.security.core.persistence.replication.imp.usersync.Utils;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.um.r3.R3User;
import com.sap.security.um.r3.R3UserAccount;
import com.sap.security.um.r3.R3UserFactory;
import com.sap.security.usermanagement.ISearchResult;
import com.sap.security.usermanagement.IUnique;
import com.sap.security.usermanagement.IUser;
import com.sap.security.usermanagement.UserSearchFilter;

import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * R3 persistence using XML replication interface. It connects to an R/3 system using the XML interface.<BR>
 * <BR>
 * R3PersistenceXML uses UME properties from UMFactory.getProperties().
 * The property ume.logon.r3master.adapterid stands for the R/3 adapter id.<BR>
 * <BR>
 * There are some limitations:<br>
 * Only one R3 system is supported.
 * All users are linked with the uniquename attribute. For R/3, this is the user id.
 * R3ROLES is a fixed attribute and filled with a Vector of values. For R/3, this is a Vector of EXTERNAL_ROLES of an user.<BR>
 * <BR>
 * Here is a cache used. R3 user accounts have attributes which cannot be stored in R/3 as r3 user properties,
 * e.g. password, password_change_required. These values are stored in this cache. After an user is created or updated,
 * these values are invalidated.<BR>
 * <BR>
 */
public class R3PersistenceXML extends DataSourceBaseImplementation implements IDataSource {
    
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/R3PersistenceXML.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    private static final IUMParameters mySAPProperties = UMFactory.getProperties();
    /**
     * A cache shared by all instances holds account values that R/3 user properties cannot store:
     * the password, the password-change flag, the lock state, and deletion markers.
     */
    static private ICache mCache = InternalUMFactory.getCache(
        2,
        100,
        600,
        R3PersistenceXML.class.getName() + "_mCache");
    
    public static String R3_APPL = "r3application";
	private final static String R3_ROLES = "R3ROLES";
    private final static String ATTR_ALL = "ALL";
    private final static String ATTR_NAMES = "NAMES";
    private final static String UM_READONLY = "UM_READONLY";
    private final static String EXTERNAL_ROLES_ATTRIBUTE = "EXTERNAL_ROLES";

    /* Parameter key of the R/3 adapter id */
    final public static String MASTER_ADAPTERID = "ume.logon.r3master.adapterid";

    private String r3_adapterid = "master";
    private String DELETED = "deleted_";
    
    private UmR3Properties r3Properties = null;
    private Vector r3Roles;

    private UmR3UserFactory mFactory;

    private static IUMTrace mTrace = null;

    public R3PersistenceXML() {
        super();
        mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
            if (mTrace.bePath()) mTrace.entering("constructor");
        if (mTrace.bePath()) mTrace.exiting("constructor");
    }

    public void init(DSConfigurationModel dsConf)
        throws PersistenceException {

        final String methodname = "init";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{ dsConf });

        super.init(dsConf);

        // The trace is replaced by one tied to this data source id. Because mTrace is static, the
        // latest instance to run init sets it for all instances.
        mTrace = InternalUMFactory.getTrace(VERSIONSTRING, mConfigurationModel.getDataSourceID());

        // The adapter id comes from ume.logon.r3master.adapterid and defaults to "master".
        r3_adapterid = mySAPProperties.get(MASTER_ADAPTERID, "master");
        r3Properties = new UmR3Properties(r3_adapterid);
        // Fetching the factory tests the connection. If it fails, the source stays uninitialized
        // and every public method throws.
        try {
            // getting factory to check the connection
            R3ConnectionSAP.getR3Factory(r3_adapterid);
            isInitialized = true;
        } catch (Exception e) {
            isInitialized = false;
        }

        if (mTrace.bePath()) mTrace.exiting(methodname);

    } //init

    /**
     * Initializes the R3 principal databags for the already bound principals which are given as a parameter.<BR>
     * <BR>
     *
     * @param  principals             The array of R3 principal databag instances to be initialized.
     *                                These have been bound to this data source with bindPrincipal so
     *                                just the R3 data has to be loaded.
     * @exception  PersistenceException  thrown in cases when something unexpected happens.
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("initPrincipalDatabags", new Object[] { principals });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // Null entries and principals not homed here are skipped. The same array is returned.
        int size = principals.length;
        for (int i = 0; i < size; i++) {
            if (principals[i] != null && isHomeForPrincipalDatabag(principals[i])) {
                populatePrincipalDatabag(principals[i], null);
            }
        }

        if (mTrace.bePath()) mTrace.exiting("initPrincipalDatabags", principals);

        return principals;
    } //initPrincipalDatabags

    /**
     * Populates the by now completely unpopulated R3 principal databags for the populateAttributes
     * if it is part of the initially populated set of attributes
     * which are given as a parameter.<BR>
     * <BR>
     * @param principals             The array of R3 principal databag instances to be populated.
     *                               These have been bound to this data source with bindPrincipal so
     *                               just the R3 data has to be loaded.
     * @param populateAttributes     The list of attributes which must be populated.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes)
        throws PersistenceException {

        final String methodname = "populatePrincipalDatabags-3";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{ "principals[], populateAttributes"});

        for (int i = 0; i < principals.length; i++) {
            populatePrincipalDatabag(principals[i], populateAttributes);
        }

        if (mTrace.bePath()) mTrace.exiting(methodname, principals);

    } //populatePrincipalDatabags

    /**
     * Populates the by now completely unpopulated R3 principal databags for the populateAttributes.
     * if they are part of the initially populated set of attributes
     * which are given as a parameter.<BR>
     * <BR>
     * @param principal             The R3 principal databag instance to be populated.
     *                              This has been bound to this data source with bindPrincipal so
     *                              just the R3 data has to be loaded.
     * @param populateAttributes     The list of attributes which must be populated.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes)
        throws PersistenceException {

        final String methodname = "populatePrincipalDatabag-1";

        if (mTrace.bePath()) {
            mTrace.entering(methodname, new Object[]{ "principal, populateAttributes" });
        }

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        if (!feelsResponsible(principal)) {
            if (mTrace.bePath()) mTrace.exiting("populatePrincipalDatabag", principal);
            return;
        }

        // get id parts
        String[] idParts = principal.getIDParts();
        String type = idParts[0];
        String userid = idParts[2];

        // get namespaces which are initially populated
        // for the corresponding principal type
        Hashtable nameSpaces = mConfigurationModel.getPopulateInitially(type);

        if (populateAttributes != null) {
            for (int i = 0; i < populateAttributes.getSize(); i++) {

                // get namespaces/attributes to be populated
                String myNameSpace = populateAttributes.getNameSpaceOfAttributeAt(i);
                String myAttributeName = populateAttributes.getAttributeNameOfAttributeAt(i);

                // responsible to return data for that attribute
                if (feelsResponsible(type, myNameSpace, myAttributeName)) {
                    // add to the initially populated attributes of the namespace
                    Vector dummy = (Vector)nameSpaces.get(myNameSpace);
                    if (dummy == null) dummy = new Vector();
                    dummy.add(myAttributeName);

                    // put it in hashtable
                    nameSpaces.put(myNameSpace, dummy);

                }
            }

        } // if populate attributes

        // populate the databag
        // check if something to populate ...
        if (!nameSpaces.isEmpty()) {

            String nameSpace = null;
            Enumeration en;

            // For each namespace the R/3 user is fetched again, so n namespaces cost n R/3 reads.
            if (type.equals("USER")) {
                // get the r3 factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                R3User r3user = null;
                en = nameSpaces.keys();

                while (en.hasMoreElements()) {
                    nameSpace = (String)en.nextElement();

                    try {
                        // get r3 user with uid
                        mTrace.debugT(methodname, "--***--Get R/3 user (USER): "+userid);
                        r3user =  (R3User) mFactory.getUser(userid);

                        // retrieve the data
                        // fill the databag if neccessary
                        retrieveR3UserData(nameSpace, principal, r3user);
                        mTrace.debugT(methodname, "--***--Get R/3 user - appl data (USER): "+userid);
                        mFactory.getOtherSAPInfo(nameSpace, principal);
                    } catch (Exception e) {
                        throw new PersistenceException(e);
                    }

                } //while
            } //if USER
            else if (type.equals("UACC")) {
                // get the r3 factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                R3UserAccount r3account = null;
                en = nameSpaces.keys();

                while (en.hasMoreElements()) {
                    nameSpace = (String)en.nextElement();

                    try {
                        // get r3 account with uid
                        mTrace.debugT(methodname, "--***--Get R/3 account (UACC): "+userid);
                        r3account = (R3UserAccount) mFactory.getUserAccount(userid);

                        // retrieve the data
                        // fill the databag if neccessary
                        retrieveR3AccountData(nameSpace, principal, r3account);
                    } catch (Exception e) {
                        throw new PersistenceException(e);
                    }

                } //while
            } //if UACC
            else if (type.equals("ROLE")) {
                en = nameSpaces.keys();

                while (en.hasMoreElements()) {
                    nameSpace = (String)en.nextElement();
                    // fill real roles into description, displayname and uniquename

                    R3PersistenceXML.addPrincipalValue(nameSpace, "description", userid, principal);
                    R3PersistenceXML.addPrincipalValue(nameSpace, "displayname", userid, principal);
                    R3PersistenceXML.addPrincipalValue(nameSpace, "uniquename", userid, principal);

                } //while
            } //if ROLE
        } // if something to populate

        if (mTrace.bePath()) mTrace.exiting("populatePrincipalDatabag");

    } //populatePrincipalDatabag

    /**
     * Populates the R3 principal databag for the given attribute
     * which is given as a parameter.<BR>
     * <BR>
     * @param principal          The R3 principal databag instance to be populated.
     *                           This has been bound to this data source with bindPrincipal so
     *                           just the R3 data has to be loaded.
     * @param nameSpace          The namespace.
     * @param attribute          The attribute
     *
     * @return  boolean          Returns true or false
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute)
        throws PersistenceException {

        final String methodname = "populatePrincipalDatabag-2";

        boolean exist = false;

        if (mTrace.bePath()) {
            mTrace.entering(methodname, new Object[]{ nameSpace, attribute });
        }

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // get id parts
        String[] idParts = principal.getIDParts();
        String type = idParts[0];
        String userid = idParts[2];

        // principals marked as deleted are not read from R3
        if (mCache.get(DELETED + userid) != null) {
            return true;

        } // if deleted

        // check whether responsible
        if (!feelsResponsible(principal, nameSpace, attribute)) {
            if (mTrace.bePath()) mTrace.exiting(methodname, Boolean.valueOf(false));
            return false;
        }

        // first check no other thread populated attribute
        if (principal.getAttributeValues(nameSpace, attribute) == null) {

            if (type.equals("USER")) {
                // get the r3 factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                R3User r3user = null;
                try {
                    // get r3 user with uid
                    mTrace.debugT(methodname, "--***--Get R/3 user (USER): "+userid);
                    r3user =  (R3User) mFactory.getUser(userid);
                    // retrieve the data
                    // fill the databag if neccessary
                    exist  = retrieveR3UserData(nameSpace, attribute, principal, r3user);
                } catch (Exception e) {
                    throw new PersistenceException(e);
                }

            } //if USER
            else if (type.equals("UACC")) {
                // get the r3 factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                R3UserAccount r3account = null;
                try {
                    // get r3 account with uid
                    mTrace.debugT(methodname, "--***--Get R/3 account (UACC): "+userid);
                    r3account = (R3UserAccount) mFactory.getUserAccount(userid);

                    // retrieve the data
                    // fill the databag if neccessary
                    exist  = retrieveR3AccountData(nameSpace, attribute, principal, r3account);
                } catch (Exception e) {
                    throw new PersistenceException(e);
                }

            } //if UACC
            else if (type.equals("ROLE")) {
		    } //if ROLE
        } // != null

        if (mTrace.bePath()) mTrace.exiting(methodname, Boolean.valueOf(exist));
        return exist;

    } //populatePrincipalDatabag

    /**
     * Starts a new transaction with the R3 data source and returns the IDataSourceTransaction instance on success.<BR>
     * <BR>
     * @return                        The new IDataSourceTransaction instance.
     * @exception PersistenceException   Thrown in cases where an unexpected exception occurs.
     */
    public IDataSourceTransaction beginTransaction()
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("beginTransaction");

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        R3DataSourceXMLTransaction newDBDStrans = new R3DataSourceXMLTransaction(this);

        if (mTrace.bePath()) mTrace.exiting("beginTransaction", newDBDStrans);

        return newDBDStrans;

    } //beginTransaction

    /**
     * This method can be used for a preliminary check before starting a transaction, etc.<BR>
     * <BR>
     * @param principal            The principal databag to be checked.
     * @return                     Returns true if a principal databag with this id
     *                             is existing in this data source, false otherwise.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public boolean principalDatabagExists(IPrincipalDatabag principal)
        throws PersistenceException {

        final String methodname = "principalDatabagExists";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{ principal });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        String[] idParts = principal.getIDParts();
        String userid = idParts[2];

        boolean exists = false;
        if (isHomeForPrincipalDatabag((IInternalPrincipalDatabag) principal)) {
            // search in R3 for the user id
            try {
                // build searchFilter
                UserSearchFilter searchFilter = new UserSearchFilter();
                // R/3 user ids are matched in upper case, so the lookup is case-insensitive for
                // the caller.
                searchFilter.setUniqueID(userid.toUpperCase());

                //get the factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                mTrace.debugT(methodname, "--***--searchUser: "+userid);
                ISearchResult result = ((R3UserFactory) mFactory).searchUsers(searchFilter);
                // Any hit means the user exists. The result is not checked further.
                if (result.hasNext()) exists = true;

            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }

        if (mTrace.bePath()) mTrace.exiting("principalDatabagExists", Boolean.valueOf(exists));

        return exists;
    } //principalDatabagExists


    /**
     * Returns the private ID part for the given principal.<BR>
     * <BR>
     * @param principal              The principal to be examined.
     * @return                       Returns the private part of the unique ID for the given principal.
     * @exception  PersistenceException   thrown in cases where something unexpected happens.
     */
    protected String getPrivateIDPart(IPrincipalDatabag principal)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("getPrivateIDPart", new Object[] { principal });

        // uniquename is preferred, and j_user is used when uniquename is missing. Only the first
        // value counts, and the result is null if neither is present.
        Vector vIds = principal.getAttributeValues("com.sap.security.core.usermanagement", "uniquename");

        if (vIds == null) {
            vIds = principal.getAttributeValues("com.sap.security.core.usermanagement", "j_user");
        }

        String guid = null;

        if (vIds != null && vIds.size() != 0) {
            // only the first value is used
            for (int i = 0; i <= 0; i++)   {
                guid = (String) vIds.get(i);
            }
        }

        if (mTrace.bePath()) mTrace.exiting("getPrivateIDPart", guid);

        return guid;

    } //getPrivateIDPart


    /**
     * This method searches for R3 attributes using the given key.<BR>
     * Only the search attributes for which feelsResponsible returns true are used for the search.<BR>
     * The criteria object contains the search attributes and the boolean searchmode value (and/or).
     *
     * @param criteria        The criteria by which must be searched.
     * @return               Returns a vector of fully qualified IDs, or null if not responsible
     *                       for any search element.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public Vector searchPrincipalDatabags(SearchCriteria criteria)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("searchPrincipalDatabags", new Object[] { criteria });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        int size = criteria.getElementSize();
        boolean found = true;

        // get principal type
        String type = criteria.getPrincipalType();

        // create new search criteria for responsible attributes
        SearchCriteria dsCriteria = new SearchCriteria(criteria.isOrMode(), criteria.getPrincipalType());

        ISearchAttribute se = null;
        String nameSpace = null;
        String attribute = null;
        boolean checkResult;
        int op;
        Object value = null;
        boolean cs;

        for (int i = 0; i < size; i++) {
            se = criteria.getAttribute(i);
            nameSpace = se.getAttributeNameSpace();
            attribute = se.getAttributeName();

            // skip the principal type attribute
            if (nameSpace.equals("com.sap.security.core.usermanagement") && attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                continue;
            }else {
                // check whether responsible for the search attribute
                if (found) checkResult = feelsResponsible(type, nameSpace, attribute);
                else checkResult = feelsResponsible(nameSpace, attribute);

                if (checkResult) {
                    op = se.getOperator();
                    value = se.getAttributeValue();
                    cs = se.isCaseSensitive();

                    // transform to correct search structure
                    switch (op) {
                        case ISearchAttribute.EQUALS_OPERATOR:
                            dsCriteria.addEqualsElement(nameSpace, attribute, value, cs);
                            break;
                        case ISearchAttribute.LIKE_OPERATOR:
                            dsCriteria.addLikeElement(nameSpace, attribute, value, cs);
                            break;
                        case ISearchAttribute.GREATER_THAN_OPERATOR:
                            dsCriteria.addGreaterThanElement(nameSpace, attribute, value, cs);
                            break;
                        case ISearchAttribute.LESS_THAN_OPERATOR:
                            dsCriteria.addLessThanElement(nameSpace, attribute, value, cs);
                            break;
                        default:
                            break;
                    } // switch
                } //if
            } //if
        } //for

        // if no properties for search ...
        if (dsCriteria.getElementSize() == 0) {
            if (mTrace.beInfo()) mTrace.infoT("searchPrincipalDatabags", "Not responsible for any search element.");
            if (mTrace.bePath()) mTrace.exiting("searchPrincipalDatabags", null);

            return null;
        }

        Vector searchResults = new Vector();
        if (found) doSearch(dsCriteria, searchResults, type);
        else doSearch(dsCriteria, searchResults, null);

        if (mTrace.bePath()) mTrace.exiting("searchPrincipalDatabags", searchResults);

        return searchResults;

    } //searchPrincipalDatabags

    /**
     * Returns a connection back to the connection pool.<BR>
     * <BR>
     * @param  connection             The connection to be released.
     * @exception PersistenceException   Thrown in cases where an unexpected exception occurs.
     */
    public void releaseConnection(Connection connection)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("releaseConnection", new Object[] { connection });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        if (mTrace.bePath()) mTrace.exiting("releaseConnection");

    } //releaseConnection

    /**
     * Checks whether the given credentials are valid or not.<BR>
     * <BR>
     * Checks whether the given credentials are valid by authenticating the login name
     * and login password against the R3 system.<BR>
     * login name and login password must be given!<BR>
     * <BR>
     * @param credentials            The Hashtable of credentials. See namespace and property names above.
     * @return                       Returns true if check succeeds, or false.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public boolean checkCredentials(Hashtable credentials)
        throws PersistenceException {

        final String methodname = "checkCredentials";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{"credentials"});

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        boolean success = false;

        // check whether responsible
        if (   feelsResponsible("com.sap.security.core.usermanagement","j_user")
            && feelsResponsible("com.sap.security.core.usermanagement","j_password")) success = true;
        else {
            if (mTrace.bePath()) mTrace.exiting(methodname, Boolean.valueOf(false));
            return false;
        }

        // get the credentials
        String login = (String) credentials.get("j_user");
        String password = (String) credentials.get("j_password");

        // not both entered?
        if (login == null || password == null) {
            if (mTrace.bePath()) mTrace.exiting(methodname, Boolean.valueOf(false));
            return false;
        }

        // set success to true
        success = true;

        // check with R3 logon
        R3UserAccount authaccount = null;
        try {
            mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);

            // create credentials
            Map r3Crentials = new HashMap();

            // fill credentials
            r3Crentials.put("com.sap.security.SAPUser", login.toUpperCase());
            r3Crentials.put("com.sap.security.SAPPassword", password);
            // check user account
            mTrace.debugT(methodname, "--***--authenticate user: "+login);
            authaccount = (R3UserAccount)((R3UserFactory) mFactory).getAuthenticatedUserAccount(r3Crentials);

            // check account
            if (authaccount == null) {
                success = false;
            }

            mTrace.infoT(methodname, "User account verified: "+login);
        } catch (Exception e) {
            mTrace.debugT(methodname, e.getMessage(), e);
            success = false;
        }

        if (mTrace.bePath()) mTrace.exiting(methodname, Boolean.valueOf(success));

        return(success);

    } //checkCredentials

    /**
     * Searches R3 with the given criteria and adds the fully qualified IDs of the
     * found principals to the search results.<BR>
     *
     * @param criteria         The criteria the data source is responsible for.
     * @param searchResults    The vector the found IDs are added to.
     * @param principalType    The principal type to be searched.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    private void doSearch(SearchCriteria criteria, Vector searchResults, String principalType)
        throws PersistenceException {

        final String methodname = "doSearch";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[] { criteria, searchResults, principalType });

        UserSearchFilter searchFilter = new UserSearchFilter();
        boolean searchEntered = false;

        if (principalType.equals("USER") || principalType.equals("UACC")) {
            for (int i = 0; i < criteria.getElementSize(); i++) {
                ISearchAttribute se = criteria.getAttribute(i);
                String attrName = se.getAttributeName();
                String attrValue = (String) se.getAttributeValue();

                // like search needs a trailing wildcard
                switch (se.getOperator()) {
                    case ISearchAttribute.LIKE_OPERATOR:
                        // A LIKE value gets a trailing "*" if it has none, for example "SM"
                        // becomes "SM*".
                        if (!attrValue.endsWith("*")) attrValue = attrValue + "*";
                        break;
                    default:
                        break;
                }

                // The uniquename, internalid, userid, displayname and j_user attributes all map to
                // the R/3 unique id, which is upper-cased. The last of them in the criteria wins.
                if (attrName.equals("uniquename") || attrName.equals("internalid") || attrName.equals("userid")
                    || attrName.equals("displayname") || attrName.endsWith("j_user")) {
                    searchEntered = true;
                    // userid holds a fully qualified id such as "USER.ds.JSMITH", and only its
                    // third part is searched. An id that cannot be split is left out of the
                    // filter.
                    if (attrName.equals("userid")) {
                        // userid holds a fully qualified principal id
                        try {
                            String[] idParts = splitPrincipalDatabagID(attrValue);
                            attrValue = idParts[2];
                        } catch (Exception ex) {
                            searchEntered = false;
                        }
                    }
                    if (searchEntered) searchFilter.setUniqueID(attrValue.toUpperCase());
                }
                else if (attrName.equals("lastname")) {
                    searchEntered = true;
                    searchFilter.setLastName(attrValue);
                }
                else if (attrName.equals("firstname")) {
                    searchEntered = true;
                    searchFilter.setFirstName(attrValue);
                }
                else if (attrName.equals("company")) {
                    searchEntered = true;
                    searchFilter.setCompanyId(attrValue);
                }
                else if (attrName.equals("department")) {
                    searchEntered = true;
                    searchFilter.setDepartment(attrValue);
                }
            } //for

            // Without a usable search attribute R/3 is not queried and no results are added.
            if (!searchEntered) return;

            // principals marked as deleted are returned without asking R3
            if (mCache.get(DELETED + searchFilter.getUniqueID()) != null) {
                searchResults.add(principalType + "." + mConfigurationModel.getDataSourceID() + "." + searchFilter.getUniqueID());
                if (mTrace.bePath()) mTrace.exiting(methodname, searchResults);
                return;
            }

            try {
                //get the factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                mTrace.debugT(methodname, "--***--search user: "+searchFilter.getUniqueID());
                ISearchResult result = ((R3UserFactory) mFactory).searchUsers(searchFilter);
                while (result.hasNext()) {
                    IUser user = (IUser) result.next();
                    // Each hit is returned as "type.datasourceid.uniqueid".
                    searchResults.add(principalType + "." + mConfigurationModel.getDataSourceID() + "." + ((IUnique) user).getUniqueID());
                }
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
        }
        else if (principalType.equals("ROLE") && r3Roles != null) {
            for (int i = 0; i < r3Roles.size(); i++) {
                searchResults.add(principalType + "." + mConfigurationModel.getDataSourceID() + "." + r3Roles.get(i));
            }
        }

        if (mTrace.bePath()) mTrace.exiting(methodname, searchResults);

    } //doSearch

    /**
     * Deletes the given principal databag from the data source.<BR>
     * <BR>
     * Use the given transaction if this makes sense for the implementation<BR>
     * If the data source is configured as readonly, the deletion is not tried but nothing happens.
     * If an exception is thrown, it is given to the caller.<BR>
     *
     * @param  principal              The principal databag to be deleted.
     * @param  transaction            The data source transaction in which the deletion should take place.
     *                                Is not used in this implementation.
     * @exception PersistenceException   Thrown in cases where a PersistenceException occurs that was thrown by the underlying data source.
     */
    public void deletePrincipalDatabag(IPrincipalDatabag principal, IDataSourceTransaction transaction)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("deletePrincipalDatabag", new Object[] { principal, transaction });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // No deletion allowed if used as readonly data repository.
        if (isReadonly()) {
            if (mTrace.beInfo()) mTrace.infoT("deletePrincipalDatabag", "This datasource is readonly... do not try to delete principal databag.");
            if (mTrace.bePath()) mTrace.exiting("deletePrincipalDatabag");
            return;
        }

        if (feelsResponsible(principal)) {
            // get data and delete
            try {
                deleteR3User(principal);
            } catch (Exception ex) {
                throw new PersistenceException(ex);
            }
        }


        if (mTrace.bePath()) mTrace.exiting("deletePrincipalDatabag");

    } //deletePrincipalDatabag

    /**
     * Creates a new principal databag in the data source.<BR>
     * <BR>
     * Use the given transaction if this makes sense for the implementation<BR>
     *
     * @param  principal              The init principal databag to be created.
     * @param  transaction            The data source transaction in which the creation should take place.
     *                                Is not used in this implementation.
     * @exception PersistenceException   Thrown in cases where an exception occurs that was thrown by the underlying data source.
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal, IDataSourceTransaction transaction)
        throws PersistenceException {

        final String methodname = "createPrincipalDatabag";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{ principal, transaction });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        if (isReadonly()) {
            if (mTrace.beInfo()) mTrace.infoT("createPrincipalDatabag", "This datasource is readonly... do not try to create principal databag.");
            if (mTrace.bePath()) mTrace.exiting("createPrincipalDatabag");
            return;
        }

        String principalID = principal.getUniqueID();
        // The principal must have been bound, and so carry a unique id, before it can be created.
        if (principalID == null) {
            errorMessage = "A principal databag has to be bound before it can be created!";
            throw new PersistenceException(errorMessage);
        }

        if (feelsResponsible(principal)) {
            // create r3 user
            try {
                createR3User(principal);
            } catch (Exception ex) {
                throw new PersistenceException(ex);
            }
        }

        if (mTrace.bePath()) mTrace.exiting("createPrincipalDatabag");

    } //createPrincipalDatabag


    /**
     * Updates the given principal databag in the data source.<BR>
     * <BR>
     * <BR>
     * Use the given transaction if this makes sense for the implementation<BR>
     * <BR>
     * @param principalMaint          The principal databag maintenance instance to be stored persistently.
     * @param transaction             The transaction instance that can be used for the modification.
     *                                Is not used in this implementation.
     * @exception PersistenceException   Thrown in cases where an unexpected exception occurs.
     */
    public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint, IDataSourceTransaction transaction)
        throws PersistenceException {

        final String methodname = "updatePrincipalDatabag";

        if (mTrace.bePath()) mTrace.entering(methodname, new Object[]{principalMaint, transaction});

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        if (isReadonly()) {
            if (mTrace.beInfo()) mTrace.infoT(methodname, "This datasource is readonly... do not try to update principal databag.");
            if (mTrace.bePath()) mTrace.exiting(methodname);
            return;
        }

        try {
            // update R3 user
            updateR3User(principalMaint);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }

        if (mTrace.bePath()) mTrace.exiting(methodname);

    } //updatePrincipalDatabag

    /**
     * Returns a vector of namespaces for the principal databag.<BR>
     * <BR>
     * Returns the namespace of the first attribute recorded in ALL:NAMES.
     * Returns an empty Vector if no names are recorded.<BR>
     *
     * @param principal             The principal databag from which to get the namespaces.
     * @return                      Returns a Vector containing the namespace name.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public Vector getAttributeNamespaces(IPrincipalDatabag principal)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("getAttributeNamespaces", new Object[] { principal });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        Vector results = new Vector();
        Vector names = principal.getAttributeValues(ATTR_ALL, ATTR_NAMES);

        if (names != null) {
            String name = (String)names.get(0);
            // The namespace is the text before the last dot of the first recorded name, for
            // example "com.sap.security.core.usermanagement" from
            // "com.sap.security.core.usermanagement.email". A name without a dot would make
            // substring fail.
            name = name.substring(0, name.lastIndexOf("."));
            results.add(name);
        }

        if (mTrace.bePath()) mTrace.exiting("getAttributeNamespaces", results);

        return results;

    } //getAttributeNamespaces

    /**
     * Returns a vector of attribute names for the principal databag.<BR>
     * <BR>
     * Returns the attribute names recorded in ALL:NAMES.
     * @param  principal            The principal databag from which to get the attribute names.
     * @param  nameSpace            The namespace; not used in this implementation.
     * @return                      Returns a Vector containing all attribute names, empty if no data was found.
     * @exception PersistenceException  thrown in cases when something unexpected happens.
     */
    public Vector getAttributeNames(IPrincipalDatabag principal, String nameSpace)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("getAttributeNames", new Object[] { principal, nameSpace });

        String errorMessage = "";

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        Vector results = new Vector();
        Vector names = principal.getAttributeValues(ATTR_ALL, ATTR_NAMES);

        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                String name = (String)names.get(i);
                // The attribute name is the text after the last dot. A name without a dot is
                // returned whole.
                results.add(name.substring(name.lastIndexOf(".") + 1));
            }
        }

        if (mTrace.bePath()) mTrace.exiting("getAttributeNames", results);

        return results;

    } //getAttributeNames

    //------------------------------- Helper Methods ------------------------------------


    /**
	 * This method retrieves suitable data from R3 and adds
     * it to the principal databag.<BR>
     * <BR>
     * This is a very specific operation for an R3 user.<BR>
     *
     * @param nameSpace     The namespace for which the new value is.
     * @param principal     The principal databag to which new values should be added.
     * @param r3user        The user returned from R3.
     */
    private void retrieveR3UserData(String nameSpace, IInternalPrincipalDatabag principal, R3User r3user) {

        final String methodname = "retrieveR3UserData";

		String r3Appl;
        if (r3user != null) {
            // mobile
            try {
                addPrincipalValue(nameSpace, "mobile", r3user.getCellPhone(), principal);
            } catch (Exception e) {
                // An empty Vector marks the attribute as populated with no value when R/3 cannot
                // supply it.
                principal.setAttributeValues(nameSpace, "mobile", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // city
            try {
                addPrincipalValue(nameSpace, "city", r3user.getCity(), principal);
            } catch (Exception e) {
                principal.setAttributeValues(nameSpace, "city", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // country
            try {
                addPrincipalValue(nameSpace, "country", r3user.getCountry(), principal);
            } catch (Exception e) {
                principal.setAttributeValues(nameSpace, "country", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // currency
            try {
                addPrincipalValue(nameSpace, "currency", r3user.getCurrency(), principal);
            } catch (Exception e) {
                // Currency always gets a value: "USD" if R/3 cannot supply one.
                addPrincipalValue(nameSpace, "currency", "USD", principal);
                mTrace.debugT(methodname, e.getMessage()+" - currency set to USD", e);
            }

            // state/province
            try {
                addPrincipalValue(nameSpace, "state", r3user.getState(), principal);
            } catch (Exception e) {
                principal.setAttributeValues(nameSpace, "state", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // street address
            try {
                addPrincipalValue(nameSpace, "streetaddress", r3user.getStreet(), principal);
            } catch (Exception e) {
                principal.setAttributeValues(nameSpace, "streetaddress", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // zip / postal code
            try {
                addPrincipalValue(nameSpace, "zip", r3user.getZip(), principal);
            } catch (Exception e) {
                principal.setAttributeValues(nameSpace, "zip", new Vector());
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // locale
            try {
                // A user without a locale in R/3 gets the JVM default locale, so the attribute is
                // never empty.
                if (r3user.getLocale() == null) addPrincipalValue(nameSpace, "locale", Locale.getDefault().toString(), principal);
                else addPrincipalValue(nameSpace, "locale", r3user.getLocale().toString(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // timezone
            try {
                // A missing time zone falls back to the JVM default zone ID.
                if (r3user.getTimeZone() == null) {
                    addPrincipalValue(nameSpace, "timezone", TimeZone.getDefault().getID(), principal);
                }
                else addPrincipalValue(nameSpace, "timezone", r3user.getTimeZone().getID(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // company id
            try {
                // The R/3 company id fills both companyid and company.
                addPrincipalValue(nameSpace, "companyid", r3user.getCompanyId(), principal);
                addPrincipalValue(nameSpace, "company", r3user.getCompanyId(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // department
            try {
                addPrincipalValue(nameSpace, "department", r3user.getDepartment(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

			// display name
            try {
                addPrincipalValue(nameSpace, "displayname", r3user.getDisplayName(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // e-mail
            try {
                addPrincipalValue(nameSpace, "email", r3user.getEmail(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

			// fax
            try {
                addPrincipalValue(nameSpace, "fax", r3user.getFax(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // first name
            try {
                addPrincipalValue(nameSpace, "firstname", r3user.getFirstName(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // job title
            try {
                addPrincipalValue(nameSpace, "jobtitle", r3user.getJobTitle(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // last name
            try {
                addPrincipalValue(nameSpace, "lastname", r3user.getLastName(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // telephone
            try {
                addPrincipalValue(nameSpace, "telephone", r3user.getTelephone(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // title
            try {
                addPrincipalValue(nameSpace, "title", r3user.getTitle(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // salutation
            try {
                addPrincipalValue(nameSpace, "salutation", r3user.getSalutation(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }

            // ext roles
            try {
                // EXTERNAL_ROLES from the read-only namespace become R3ROLES. The role list is
                // also kept in r3Roles, which doSearch returns for ROLE searches, so a ROLE search
                // reflects the last user read by this instance.
                String[] aRoles = r3user.getAttribute(UM_READONLY, EXTERNAL_ROLES_ATTRIBUTE);

                if (aRoles != null) {
                    r3Roles = new Vector();
                    for (int i = 0; i < aRoles.length; i++) {
                        r3Roles.add(aRoles[i]);
                    }

                    // set it
                    addPrincipalValue(nameSpace, R3_ROLES, r3Roles, principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }


            // r3 application
            r3Appl = r3Properties.getApplication();
            if (r3Appl == null) r3Appl = "";
            // set it
            addPrincipalValue(nameSpace, R3_APPL, r3Appl, principal);


		} //r3user

    } //retrieveR3UserData


    /**
	 * This method retrieves suitable data from R3 for a single attribute and adds
     * it to the principal databag.<BR>
     * <BR>
     * This is a very specific operation for an R3 user.<BR>
     *
     * @param nameSpace     The namespace for which the new value is.
     * @param attribute     The attribute to be retrieved.
     * @param principal     The principal databag to which new values should be added.
     * @param r3user        The user returned from R3.
     * @return              true if a value was set.
     */
    private boolean retrieveR3UserData(String nameSpace, String attribute, IInternalPrincipalDatabag principal, R3User r3user) {

        final String methodname = "retrieveR3UserData";
        boolean exist = false;


        if (r3user != null) {
            // mobile
            if (attribute.equals("mobile")) {
                try {
                    addPrincipalValue(nameSpace, "mobile", r3user.getCellPhone(), principal);
                    exist = true;
                } catch (Exception e) {
                    // On a read failure the attribute still gets an empty value and counts as
                    // existing. The same holds for the other address fields below, while currency
                    // falls back to "USD".
                    addPrincipalValue(nameSpace, "mobile", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // city
            else if (attribute.equals("city")) {
                try {
                    addPrincipalValue(nameSpace, "city", r3user.getCity(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "city", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // country
            else if (attribute.equals("country")) {
                try {
                    addPrincipalValue(nameSpace, "country", r3user.getCountry(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "country", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // currency
            else if (attribute.equals("currency")) {
                try {
                    addPrincipalValue(nameSpace, "currency", r3user.getCurrency(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "currency", "USD", principal);
                    mTrace.debugT(methodname, e.getMessage()+" - currency set to USD", e);
                    exist = true;
                }
            }

            // state/province
            else if (attribute.equals("state")) {
                try {
                    addPrincipalValue(nameSpace, "state", r3user.getState(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "state", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // street address
            else if (attribute.equals("streetaddress")) {
                try {
                    addPrincipalValue(nameSpace, "streetaddress", r3user.getStreet(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "streetaddress", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // zip / postal code
            else if (attribute.equals("zip")) {
                try {
                    addPrincipalValue(nameSpace, "zip", r3user.getZip(), principal);
                    exist = true;
                } catch (Exception e) {
                    addPrincipalValue(nameSpace, "zip", "", principal);
                    mTrace.debugT(methodname, e.getMessage(), e);
                    exist = true;
                }
            }

            // unique name
            else if (attribute.equals("uniquename")) {
                try {
                    addPrincipalValue(nameSpace, "uniquename", r3user.getUniqueID(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // locale
            else if (attribute.equals("locale")) {
                try {
                    if (r3user.getLocale() == null) addPrincipalValue(nameSpace, "locale", Locale.getDefault().toString(), principal);
                    else addPrincipalValue(nameSpace, "locale", r3user.getLocale().toString(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // timezone
            else if (attribute.equals("timezone")) {
                try {
                    if (r3user.getTimeZone() == null) {
                        addPrincipalValue(nameSpace, "timezone", TimeZone.getDefault().getID(), principal);
                    }
                    else addPrincipalValue(nameSpace, "timezone", r3user.getTimeZone().getID(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // company id
            else if (attribute.equals("companyid")) {
                try {
                    addPrincipalValue(nameSpace, "companyid", r3user.getCompanyId(), principal);
                    addPrincipalValue(nameSpace, "company", r3user.getCompanyId(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // department
            else if (attribute.equals("department")) {
                try {
                    addPrincipalValue(nameSpace, "department", r3user.getDepartment(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

			// display name
            else if (attribute.equals("displayname")) {
                try {
                    addPrincipalValue(nameSpace, "displayname", r3user.getDisplayName(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // e-mail
            else if (attribute.equals("email")) {
                try {
                    addPrincipalValue(nameSpace, "email", r3user.getEmail(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

			// fax
            else if (attribute.equals("fax")) {
                try {
                    addPrincipalValue(nameSpace, "fax", r3user.getFax(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // first name
            else if (attribute.equals("firstname")) {
                try {
                    addPrincipalValue(nameSpace, "firstname", r3user.getFirstName(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // job title
            else if (attribute.equals("jobtitle")) {
                try {
                    addPrincipalValue(nameSpace, "jobtitle", r3user.getJobTitle(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // last name
            else if (attribute.equals("lastname")) {
                try {
                    addPrincipalValue(nameSpace, "lastname", r3user.getLastName(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // telephone
            else if (attribute.equals("telephone")) {
                try {
                    addPrincipalValue(nameSpace, "telephone", r3user.getTelephone(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // title
            else if (attribute.equals("title")) {
                try {
                    addPrincipalValue(nameSpace, "title", r3user.getTitle(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // salutation
            else if (attribute.equals("salutation")) {
                try {
                    addPrincipalValue(nameSpace, "salutation", r3user.getSalutation(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }
            else {
                mTrace.debugT(methodname, attribute+" not available on R/3");
                // Attributes R/3 does not know are stored as an empty string and reported as
                // existing, so callers do not look for them again.
                addPrincipalValue(nameSpace, attribute, "", principal);
                exist = true;
            }


        } //r3user

        return exist;

    } //retrieveR3UserData


    /**
     * This method retrieves suitable data from R3 and adds
     * it to the principal databag.<BR>
     * <BR>
     * This is a very specific operation for an R3 account.<BR>
     * <BR>
     * @param nameSpace     The name for which the new value is.
     * @param principal     The principal databag to which new values should be added.
     * @param r3account     The R3 account returned from R3.
     */
    private void retrieveR3AccountData(String nameSpace, IInternalPrincipalDatabag principal, R3UserAccount r3account) {

        final String methodname ="retrieveR3AccountData";

        Date d = null;
        long millis = 0L;
        String internalId;
        String status = "false";
        int reason;

        if (r3account != null) {
            // logon id
            try {
                addPrincipalValue(nameSpace, "j_user", r3account.getLogonUid(), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }


            // valid from
            try {
                d = r3account.getValidFromDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "validfrom", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // valid to
            try {
                d = r3account.getValidToDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "validto", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname, e.getMessage(), e);
            }


            // is locked
            try {
                status = "false";
                if (r3account.isLocked()) status = "true";
                addPrincipalValue(nameSpace, "islocked", status, principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }

            // lock reason
            try {
                reason = r3account.getLockReason();
                addPrincipalValue(nameSpace, "lockreason", Integer.toString(reason), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }

            // last failed logon
            try {
                d = r3account.getLastFailedLogonDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "lastfailedlogon", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // failed logon attemps
            try {
                addPrincipalValue(nameSpace, "failedlogonattempts", Integer.toString(r3account.getFailedLogonAttempts()), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // last successful login
            try {
                d = r3account.getLastSuccessfulLogonDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "lastsuccessfullogon", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // previous successful login
            try {
                d = r3account.getLastSuccessfulLogonDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "previoussuccessfullogon", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // logon counts
            try {
                addPrincipalValue(nameSpace, "successfullogoncount", Integer.toString(r3account.getSuccessfulLogonCounts()), principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // password change required
            try {
                status = "false";
                if (r3account.isPasswordChangeRequired()) status = "true";
                addPrincipalValue(nameSpace, "passwordchangerequired", status, principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // password last changed
            try {
                d = r3account.getLastPasswordChangedDate();
                if (d != null) {
                    millis = d.getTime();
                    addPrincipalValue(nameSpace, "lastpasswordchange", Long.toString(millis), principal);
                }
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }


            // internal id
            try {
                // userid holds the fully qualified id of the matching USER principal, for example
                // "USER.<datasourceid>.JSMITH" for R/3 id JSMITH.
                internalId = "USER." + mConfigurationModel.getDataSourceID() + "." + r3account.getUniqueID();
                addPrincipalValue(nameSpace, "userid", internalId, principal);
            } catch (Exception e) {
                mTrace.debugT(methodname,e.getMessage(), e);
            }

        } //r3account

    } //retrieveR3AccountData


    /**
     * This method retrieves suitable data from R3 for a single attribute and adds
     * it to the principal databag.<BR>
     * <BR>
     * This is a very specific operation for an R3 account.<BR>
     * <BR>
     * @param nameSpace     The name for which the new value is.
     * @param attribute     The attribute to be retrieved.
     * @param principal     The principal databag to which new values should be added.
     * @param r3account     The R3 account returned from R3.
     * @return              always true.
     */
    private boolean retrieveR3AccountData(String nameSpace, String attribute, IInternalPrincipalDatabag principal, R3UserAccount r3account) {

        final String methodname ="retrieveR3AccountData";
        Date d = null;
        long millis = 0L;
        String internalId;
        String status = "false";
        int reason;
        boolean exist = false;


        if (r3account != null) {
            // logon id
            if (attribute.equals("j_user")) {
                try {
                    addPrincipalValue(nameSpace, "j_user", r3account.getLogonUid(), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // valid from
            else if (attribute.equals("validfrom")) {
                try {
                    d = r3account.getValidFromDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "validfrom", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }
            // valid to
            else if (attribute.equals("validto")) {
                try {
                    d = r3account.getValidToDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "validto", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname, e.getMessage(), e);
                }
            }

            // is locked
            else if (attribute.equals("islocked")) {
                try {
                    status = "false";
                    if (r3account.isLocked()) status = "true";
                    addPrincipalValue(nameSpace, "islocked", status, principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // lock reason
            else if (attribute.equals("lockreason")) {
                try {
                    reason = r3account.getLockReason();
                    addPrincipalValue(nameSpace, "lockreason", Integer.toString(reason), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // last failed logon
            else if (attribute.equals("lastfailedlogon")) {
                try {
                    d = r3account.getLastFailedLogonDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "lastfailedlogon", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // failed logon attemps
            else if (attribute.equals("failedlogonattempts")) {
                try {
                    addPrincipalValue(nameSpace, "failedlogonattempts", Integer.toString(r3account.getFailedLogonAttempts()), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // last successful login
            else if (attribute.equals("lastsuccessfullogon")) {
                try {
                    d = r3account.getLastSuccessfulLogonDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "lastsuccessfullogon", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // previous successful login
            else if (attribute.equals("previoussuccessfullogon")) {
                try {
                    d = r3account.getLastSuccessfulLogonDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "previoussuccessfullogon", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // logon counts
            else if (attribute.equals("successfullogoncount")) {
                try {
                    addPrincipalValue(nameSpace, "successfullogoncount", Integer.toString(r3account.getSuccessfulLogonCounts()), principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // password change required
            else if (attribute.equals("passwordchangerequired")) {
                try {
                    status = "false";
                    if (r3account.isPasswordChangeRequired()) status = "true";
                    addPrincipalValue(nameSpace, "passwordchangerequired", status, principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }

            // password last changed
            else if (attribute.equals("lastpasswordchange")) {
                try {
                    d = r3account.getLastPasswordChangedDate();
                    if (d != null) {
                        millis = d.getTime();
                        addPrincipalValue(nameSpace, "lastpasswordchange", Long.toString(millis), principal);
                        exist = true;
                    }
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }


            // internal id
            else if (attribute.equals("userid")) {
                try {
                    internalId = "USER." + mConfigurationModel.getDataSourceID() + "." + r3account.getUniqueID();
                    addPrincipalValue(nameSpace, "userid", internalId, principal);
                    exist = true;
                } catch (Exception e) {
                    mTrace.debugT(methodname,e.getMessage(), e);
                }
            }
            else {
                mTrace.debugT(methodname, nameSpace+"/"+attribute+" not available");
            }

        } //r3account

        // An attribute that could not be read is stored with an empty Vector, so it counts as
        // populated and is not asked for again. For that reason this method always returns true.
        if (!exist) {
            // mark the attribute as populated without values
            principal.setAttributeValues(nameSpace, attribute, new Vector());
        }

        return true;

    } //retrieveR3AccountData

    /**
     * Puts a new value into the principal databag.<BR>
     * <BR>
     * Replaces existing values and records the attribute in ALL:NAMES.
     *
     * @param nameSpace              The namespace for which the new value is.
     * @param name                   The attribute name.
     * @param value                  The String, the Vector of Strings or other value to be set.
     * @param principal              The principal databag to which new values should be added.
     */
    static public void addPrincipalValue(String nameSpace, String name, Object value, IInternalPrincipalDatabag principal) {

		String sValue = null;

        // force changes
        principal.deleteAttributeValues(nameSpace, name);

        // A Vector is stored as one value per element, and each element must be a String. Any
        // other object is stored as it is.
        if (value instanceof java.lang.String) {
            sValue = (String) value;
            principal.addAttributeValue(nameSpace, name, sValue);
        } else if (value instanceof java.util.Vector) {
            Vector vValue = (Vector) value;
            for (int i = 0; i < vValue.size(); i++) {
                sValue = (String)vValue.get(i);
                principal.addAttributeValue(nameSpace, name, sValue);
            } //for
        } else {
            principal.addAttributeValue(nameSpace, name, value);
        }

		// add also to ALL:NAMES
        Vector allNames = principal.getAttributeValues(ATTR_ALL, ATTR_NAMES);
        if (allNames == null) allNames = new Vector();
        allNames.add(nameSpace + "." + name);
        principal.setAttributeValues(ATTR_ALL, ATTR_NAMES, allNames);

    } //addPrincipalValue

    /**
     * Producer method to create a new principal databag on a unique ID.<BR>
     * <BR>
     * In this implementation, the unique ID of the newly created principal
     * has to be filled with valid username, combined with the data source id.<BR>
     * <BR>
     *
     * @param  principal              The principal databag to be bound newly to this data source.
     * @return                        true if the binding was successful, false otherwise.
     * @exception PersistenceException   Thrown in cases where an unexpected exception occurs.
     *                                   Use restrictively!
     */
    public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
        throws PersistenceException {

        if (mTrace.bePath()) mTrace.entering("bindNewPrincipalDatabag", new Object[] { principal });

        String errorMessage;
        String id;
        boolean responsible;

        if (!isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // A read-only source never binds principals, so another data source can take them.
        if (mConfigurationModel.getIsReadonly()) {
            if (mTrace.bePath()) mTrace.exiting("bindNewPrincipalDatabag", Boolean.valueOf(false));
            return false;
        }

        if (principal == null) {
            errorMessage = "Given principal is null!";
            throw new PersistenceException(errorMessage);
        }

        Vector types = principal.getAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_TYPE_ATTRIBUTE");

        if (types == null) {
            errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in principal bind";
            throw new PersistenceException(errorMessage);
        }

        String type = (String) types.firstElement();

        if (type == null) {
            errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in principal bind";
            throw new PersistenceException(errorMessage);
        }

        // Determine whether the data source can be responsible for this principal databag
        responsible = isHomeForPrincipalDatabag(principal);

        // If the datasource is responsible for the principal databag, then bind.
        if (responsible) {

            // A principal that already has a unique id cannot be bound again.
            id = principal.getUniqueID();
            if (id != null) {
                errorMessage = "Principal databag " + id + " already bound!";
                throw new PersistenceException(errorMessage);
            }

            // The new id is "type.datasourceid.privatepart", for example "USER.ds.JSMITH".
            id = type + "." + mConfigurationModel.getDataSourceID() + "." + getPrivateIDPart(principal);

            if (mTrace.beInfo()) mTrace.infoT("bindNewPrincipalDatabag", mConfigurationModel.getDataSourceID() + ": Bound principal databag, uniqueID is: " + id);

            principal.setUniqueID(id);

        }

        if (mTrace.bePath()) mTrace.exiting("bindNewPrincipalDatabag", Boolean.valueOf(responsible));

        return responsible;

    } //bindNewPrincipalDatabag

    /**
     * Determines the R3 user id related with the given principal databag.<BR>
     *
     * @param principal The IPrincipalDatabag to be examined.
     * @return The userid of the R3 user which is related with this principal databag, or null.
     */
    protected String getR3UserId(IInternalPrincipalDatabag principal) {

        final String methodname = "getR3UserId";

        Vector respNameSpaces = null;
        String type = null;
        String nameSpace = null;
        String attribute = null;
        Vector v = null;
        Enumeration en, attrsEn;

        try {
            String[] idParts = principal.getIDParts();
            type = idParts[0];
        } catch (PersistenceException e) {
            mTrace.debugT(methodname, e.getMessage(), e);
            return null;
        }

        // get namespaces to fill
        respNameSpaces = mConfigurationModel.getResponsibleNameSpaces(type);

        // get all namespaces from principal
        if (respNameSpaces == null) {
            respNameSpaces = new Vector();
            en = principal.getNameSpaces();
            while (en.hasMoreElements()) {
                respNameSpaces.add(en.nextElement());
            }
        }

        for (int j = 0; j < respNameSpaces.size(); j ++) {
            nameSpace = (String) respNameSpaces.elementAt(j);

            attrsEn = principal.getAttributesOnNamespace(nameSpace);

            while (attrsEn.hasMoreElements()) {
                attribute = (String)attrsEn.nextElement();

                // The id comes from uniquename for USER, from j_user for UACC, and from the third
                // part of the first member id for ROLE. The first match found wins.
                if (type.equals("USER") && attribute.equals("uniquename")) {
                    v = principal.getAttributeValues(nameSpace, attribute);
                    return (String) v.firstElement();
                }
                else if (type.equals("UACC") && attribute.equals("j_user")) {
                    v = principal.getAttributeValues(nameSpace, attribute);
                    return (String) v.firstElement();
                }
                else if (type.equals("ROLE") && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                    v = principal.getAttributeValues(nameSpace, attribute);
                    String princId = (String) v.firstElement();
                    try {
                        // get user
                        String[] idParts = splitPrincipalDatabagID(princId);

                        return idParts[2];
                    } catch (PersistenceException e) {
                        mTrace.debugT(methodname, e.getMessage(), e);
                        return null;
                    }
                }
            }
        }

        return null;

    } //getR3UserId

    //===================================================================================
    // R3 Services
    //===================================================================================
    /**
     * Sends the changed attributes of the given principal databag to R3.<BR>
     * <BR>
     * <BR>
     */
    private void updateR3User(IInternalPrincipalDatabagMaint principal)
        throws PersistenceException {

        final String methodname = "updateR3User";

        String errorMessage;
        String nameSpace;
        String attribute;

        Vector respNameSpaces = null;
        IUserMaint tempUser;
        boolean setValue;
        String[] idParts;
        Vector v;
        Enumeration en, attrsEn;
		Object oValue;

        String principalID = principal.getUniqueID();

        idParts = principal.getIDParts();
        String type = idParts[0];
        String userid = idParts[2];

        // does it exist?
        if (!principalDatabagExists(principal)) {
            errorMessage = "Principal databag " + principalID + " does not exist!";
            throw new PersistenceException(errorMessage);
        }

        // get namespaces to fill
        respNameSpaces = mConfigurationModel.getResponsibleNameSpaces(type);

        // get all namespaces from principal
        if (respNameSpaces == null) {
            respNameSpaces = new Vector();
            en = principal.getNameSpaces();
            while (en.hasMoreElements()) {
                respNameSpaces.add(en.nextElement());
            }
        }

        try {
            // A temporary user collects the changes. Its display name is the R/3 id that
            // populateUserAccount uses for its cache keys.
            tempUser = new UserMaint();
            tempUser.setDisplayName(userid);
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }

        boolean valueChanged = false;
        // for each namespace ...
        for (int j = 0; j < respNameSpaces.size(); j ++) {
            nameSpace = (String) respNameSpaces.elementAt(j);
            attrsEn = principal.getAttributesOnNamespace(nameSpace);

            while (attrsEn.hasMoreElements()) {

                attribute = (String)attrsEn.nextElement();

                // skip internal stuff
                if (attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) continue;

				// get value
                v = principal.getAttributeValues(nameSpace, attribute);
                setValue = false;

                // Only the first value of each attribute is sent. Empty or missing attributes are
                // skipped.
                if (v != null && v.size() > 0) {
					oValue = v.firstElement();

					// UACC attributes only go to the cache. All other types set user fields.
					if (type.equals("UACC")) {
                    	// populate the r3user
                        setValue = populateUserAccount(tempUser, oValue, attribute);
                        if (setValue) valueChanged = setValue;
					}
					else {
                    	// populate the r3user
                        setValue = populateUser(tempUser, oValue, attribute);
                        if (setValue) valueChanged = setValue;
                    }
                } //if size > 0
            } //while
        } //for

        // R/3 is called only if at least one attribute was taken over.
        if (valueChanged) {
            try {
                // use createXML
                CreateSyncXML createXML = new CreateSyncXML(r3_adapterid);
                byte[] xmlDoc = null;

                // The password and the password-change flag reach this method only through the
                // cache, filled by populateUserAccount under the upper-cased user id plus the
                // attribute name. The flag is applied only when a password is present.
                String pwd = (String)mCache.get(userid.toUpperCase() + "j_password");
                if (pwd != null) {
                    createXML.setR3Password(pwd);

                    String pwdChgRq = (String)mCache.get(userid.toUpperCase() + "passwordchangerequired");
                    if (pwdChgRq != null) {
                        if (pwdChgRq.equalsIgnoreCase("true")) createXML.setR3ChangePasswordRequired(true);
                        else createXML.setR3ChangePasswordRequired(false);
                    }
                }

                xmlDoc = createXML.getChangeSyncDoc(tempUser);
                // the document contains the password if one was set
                if (pwd == null) mTrace.debugT(methodname, "Change XML: "+new String(xmlDoc));
                else mTrace.debugT(methodname, "Change XML created (contains password, not traced)");

                //get user factory
                mFactory = (R3ConnectionSAP.getR3Factory(r3_adapterid));
                mFactory.SMUM_TPUser(xmlDoc, r3_adapterid);
            } catch (com.sap.security.usermanagement.UMException ex) {
                throw new PersistenceException(ex);
            }
        } //valuechanged

        // invalidate cached properties
        mCache.invalidate(userid.toUpperCase() + "j_password");
        mCache.invalidate(userid.toUpperCase() + "passwordchangerequired");

    } //updateR3User

    /**
     * Creates the given principal databag in R3.<BR>
     * <BR>
     * <BR>
     */
    private void createR3User(IInternalPrincipalDatabag principal)
        throws PersistenceException {

        final String methodname = "createR3User";

        String errorMessage;
        String nameSpace;
        String attribute;

        Vector respNameSpaces = null;
        IUserMaint tempUser;

        boolean setValue;
        String[] idParts;
        Vector v;
        Enumeration en, attrsEn;
        Object oValue;

        String principalID = principal.getUniqueID();

        idParts = principal.getIDParts();
        String type = idParts[0];
        String userid = idParts[2];

        boolean valueChanged = false;

        // already existing?
        if (principalDatabagExists(principal)) {
            errorMessage = "Principal databag " + principalID + " is already existing!";
            throw new PersistenceException(errorMessage);
        }

        // get namespaces to fill
        respNameSpaces = mConfigurationModel.getResponsibleNameSpaces(type);

        // get all namespaces from principal
        if (respNameSpaces == null) {
            respNameSpaces = new Vector();
            en = principal.getNameSpaces();
            while (en.hasMoreElements()) {
                respNameSpaces.add(en.nextElement());
            }
        }

        try {
            tempUser = new UserMaint();
            tempUser.setDisplayName(userid);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }

        // for each namespace ...
        for (int j = 0; j < respNameSpaces.size(); j ++) {
            nameSpace = (String) respNameSpaces.elementAt(j);
            attrsEn = principal.getAttributesOnNamespace(nameSpace);

            while (attrsEn.hasMoreElements()) {
                attribute = (String)attrsEn.nextElement();

                // skip internal stuff
                if (attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) continue;

                // get value
                v = principal.getAttributeValues(nameSpace, attribute);
                setValue = false;

                if (v != null && v.size() > 0) {
                    oValue = v.firstElement();
                    // populate the r3user
                    if (type.equals("USER")) {
                      	setValue = populateUser(tempUser, oValue, attribute);
                        if (setValue) valueChanged = setValue;
					}
                    else {
						setValue = populateUserAccount(tempUser, oValue, attribute);
                        if (setValue) valueChanged = setValue;
					}
                } //if size > 0
            } //while
        } //for

        if (valueChanged) {
            // use createXML
            CreateSyncXML createXML = new CreateSyncXML(r3_adapterid);
            byte[] xmlDoc = null;

            // get account attributes
            String pwd = (String)mCache.get(userid.toUpperCase() + "j_password");
            if (pwd != null) {
                createXML.setR3Password(pwd);

                String pwdChgRq = (String)mCache.get(userid.toUpperCase() + "passwordchangerequired");
                if (pwdChgRq != null) {
                    if (pwdChgRq.equalsIgnoreCase("true")) createXML.setR3ChangePasswordRequired(true);
                    else createXML.setR3ChangePasswordRequired(false);
                }
            }

            // create differ to type
            if (type.equals("USER")) {
                try {
                    xmlDoc = createXML.getCreateSyncDoc(tempUser);
                    // the document contains the password if one was set
                    if (pwd == null) mTrace.debugT(methodname, "Create XML: "+new String(xmlDoc));
                    else mTrace.debugT(methodname, "Create XML created (contains password, not traced)");
                } catch (Exception ex) {
                    throw new PersistenceException(ex);
                }
            }
            else {
                try {
                    xmlDoc = createXML.getChangeSyncDoc(tempUser);
                    // the document contains the password if one was set
                    if (pwd == null) mTrace.debugT(methodname, "Change XML: "+new String(xmlDoc));
                    else mTrace.debugT(methodname, "Change XML created (contains password, not traced)");
                } catch (Exception ex) {
                    throw new PersistenceException(ex);
                }
            }

            try {
                //get user factory
                mFactory = (R3ConnectionSAP.getR3Factory(r3_adapterid));
                mFactory.SMUM_TPUser(xmlDoc, r3_adapterid);
            } catch (com.sap.security.usermanagement.UMException ex) {
                throw new PersistenceException(ex);
            }
        }

        // invalidate cached properties
        mCache.invalidate(userid.toUpperCase() + "j_password");
        mCache.invalidate(userid.toUpperCase() + "passwordchangerequired");

    } //createR3User


    /**
     * Deletes the R3 user of the given user account principal databag.<BR>
     * <BR>
     * <BR>
     */
    private void deleteR3User(IPrincipalDatabag principal)
        throws PersistenceException {

        final String methodname = "deleteR3User";

        String[] idParts;
        com.sap.security.api.IUser user;
        String logonId;
        byte[] xmlDoc;

        idParts = principal.getIDParts();
        String type = idParts[0];

		// only user accounts are deleted
        if (type.equals("UACC")) {
            CreateSyncXML createXML = new CreateSyncXML(r3_adapterid);

			// get user
            user = null;
            try {
                user = UMFactory.getUserFactory().getUser(principal.getUniqueID());
            } catch (UMException ex) {
                throw new PersistenceException(ex);
            }

			// get logon id
            IUserAccount[] ua = new IUserAccount[0];
            try {
                ua = user.getUserAccounts();
            } catch (UMException ex) {
                mTrace.warningT(methodname, ex.getMessage(), ex);
                // ignore
            }

            // The unique name is used unless the user has an account, in which case the first
            // account's logon id is used.
            logonId = user.getUniqueName();
            if (ua.length > 0) logonId = ua[0].getLogonUid();

            // use createXML
            xmlDoc = createXML.getDeleteSyncDoc(logonId, Utils.getR3ID(user));
		    mTrace.debugT(methodname, "Delete XML: "+new String(xmlDoc));

            try {
                //get user factory
                mFactory = R3ConnectionSAP.getR3Factory(r3_adapterid);
                mFactory.SMUM_TPUser(xmlDoc, r3_adapterid);
            } catch (com.sap.security.usermanagement.UMException ex) {
		        throw new PersistenceException(ex);
            }

        }

    } //deleteR3User

    /**
     * This method populates an IUserMaint.<BR>
     * <BR>
     * Converts String, Locale and TimeZone values for the according attributes
     * of UME to R3 attributes.<BR>
     * <BR>
     *
     */
    private boolean populateUser(IUserMaint user, Object oValue, String attribute) {

        final String methodname = "populateUser";

        String attrValue = null;
        boolean valueChanged = false;

        if (oValue instanceof String) {
            attrValue = (String)oValue;

            if (attribute.equals("uniquename")) {
                // uniquename is mapped to the displayname
                user.setDisplayName(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("displayname")) {
                user.setDisplayName(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("firstname")) {
                user.setFirstName(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("lastname")) {
                user.setLastName(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("email")) {
                user.setEmail(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("city")) {
                user.setCity(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("company")) {
                user.setCompany(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("companyid")) {
                user.setCompany(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("country")) {
                user.setCountry(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("currency")) {
                user.setCurrency(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("department")) {
                user.setDepartment(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("fax")) {
                user.setFax(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("jobtitle")) {
                user.setJobTitle(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("mobile")) {
                user.setCellPhone(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("state")) {
                user.setState(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("streetaddress")) {
                user.setStreet(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("telephone")) {
                user.setTelephone(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("timezone")) {
                try {
                    // TimeZone.getTimeZone returns GMT for an unknown ID and does not throw, so an
                    // unknown zone becomes GMT.
                    TimeZone tz = TimeZone.getTimeZone(attrValue);
                    user.setTimeZone(tz);
                    valueChanged = true;
                } catch (Exception ex) {
                    mTrace.warningT(methodname, "Error with " + attribute+"="+attrValue);
                    // ignore
                }
            }
            else if (attribute.equals("title")) {
                user.setTitle(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("zip")) {
                user.setZip(attrValue);
                valueChanged = true;
            }
            else if (attribute.equals("locale")) {
                try {
                    String lang = null;
                    String country = "";
                    // A locale string such as "de_DE" is split at the first underscore into
                    // language "de" and country "DE". "de" alone gives an empty country, and
                    // "de_DE_EURO" gives country "DE_EURO".
                    int i = attrValue.indexOf("_");
                    if (i < 0) {
                        lang = attrValue;
                    }
                    else {
                        lang = attrValue.substring(0, i);
                        country = attrValue.substring(i+1);
                    }
                    Locale locale = new Locale(lang, country);
                    user.setLocale(locale);
                    valueChanged = true;
                } catch (Exception ex) {
                    mTrace.warningT(methodname, "Error with " + attribute+"="+attrValue+":"+ex.getMessage(), ex);
                    // ignore
                }
            }
            else {
                mTrace.warningT(methodname, "Not implemented: "+attribute+"="+oValue);
            }
        }
        else if (oValue instanceof Locale ) {
            if (attribute.equals("locale")) {
                try {
                    user.setLocale((Locale) oValue);
                    valueChanged = true;
                } catch (Exception e) {
                    mTrace.warningT(methodname, e.getMessage(), e);
                }
            }
        }
        else if (oValue instanceof TimeZone ) {
            if (attribute.equals("timezone")) {
                try {
                    user.setTimeZone((TimeZone) oValue);
                    valueChanged = true;
                } catch (Exception e) {
                    mTrace.warningT(methodname, e.getMessage(), e);
                }
            }
        }
        else {
            mTrace.warningT(methodname, "Not implemented: "+attribute+"="+oValue);
        }

        return valueChanged;

    } // populateUser

    /**
     * This method populates the account data of an IUserMaint.<BR>
     * <BR>
     * Password, password change required and lock state are kept in the cache.<BR>
     * <BR>
     * @param user The user to be populated.
     * @param oValue The data to be put into the user account.
     * @param attribute The attribute which should be populated.
     */
    private boolean populateUserAccount(IUserMaint user, Object oValue, String attribute) {

        final String methodname = "populateUserAccount";

        String attrValue = null;
        boolean setValue = false;

        // user id
        String uid=null;
        // The uid is taken from the unique name and falls back to the display name. createR3User
        // and updateR3User set the display name to the R/3 user id before populating, so the
        // fallback matches their cache keys.
        uid = ((com.sap.security.api.IUser)user).getUniqueName();
        if (uid == null) uid = ((IPrincipal)user).getDisplayName();

        if (oValue instanceof String) {
            attrValue = (String)oValue;

            if (attribute.equals("j_password")) {
                // The password is not set on the user. It is kept in the shared cache under the
                // upper-cased uid plus "j_password", and createR3User and updateR3User read it
                // back under the same key. Both keys must be built the same way on both sides, or
                // the value is never found.
                mCache.put(uid.toUpperCase() + "j_password", attrValue);
                setValue = true;
            }
            else if (attribute.equals("displayname")) {
                // do nothing
            }
            else if (attribute.equals("passwordchangerequired")) {
                mCache.put(uid.toUpperCase() + "passwordchangerequired", attrValue);
                setValue = true;
            }
            else if (attribute.equals("validfrom")) {
                // not handled
            }
            else if (attribute.equals("validto")) {
                // not handled
            }
            else if (attribute.equals("islocked")) {
                // The lock state is cached under the uid without upper-casing.
                mCache.put(uid + "islocked", attrValue);
                setValue = true;
            }
            else if (attribute.equals("lockreason")) {
                // not handled
            }
            else {
                mTrace.warningT(methodname, "Not implemented: "+attribute+"="+oValue);
            }

        }

        return setValue;

    } //populateUserAccount

} //R3PersistenceXML
