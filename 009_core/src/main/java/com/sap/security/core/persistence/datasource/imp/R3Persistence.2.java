package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.tc.logging.Category;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Data source backed by an ABAP system, reached over RFC through JCo clients from getClient().
 * Every client obtained here is handed back through releaseClient() in a finally block, so a
 * failed call does not hold a connection.
 */
public class R3Persistence extends DataSourceBaseImplementation
        implements IDataSource {

    private static final Category CATEGORY = Category.SYS_SECURITY;

    // RFC to check credentials for SAP R3 logins
    private IFunctionTemplate _susrLoginCheckRfc = null;
    // Newer RFC to check logon data; preferred when available
    private IFunctionTemplate _susrCheckLogonData = null;

    /**
     * When true, both login RFCs get USE_NEW_EXCEPTION = 1, and some lock or validity exceptions
     * are then read as valid credentials in checkCredentials().
     */
    private boolean _newLockAndOutOfValidityBehavior = false;

    /**
     * Helper class to manage a reference to a JCO.Client.
     * The main point of this class is to prevent that
     * the JCO.Client is initialized if it is not needed 
     * for the request.
     */
    private class ClientProxy {

        /**
         * Stays null until the first execute(). A request that never runs a function never calls
         * getClient().
         */
        private JCO.Client __client;

        void execute(JCO.Function function)
                throws Exception {
            if (null == __client) {
                __client = getClient();
            }
            __client.execute(function);
        }

        /**
         * Passes the field as it is, which is null if execute() was never called. releaseClient()
         * must accept that case.
         */
        void release() {
            releaseClient(__client);
        }

    }

    /**
     * Returns a boolean indicating whether a principal exists in this data source.
     * This data source is checked only if it is home for the principal.
     *
     * @param principal		The <code>IPrincipalDatabag</code> of the principal.
     *
     * @return      A boolean indicating existence.
     */
    public boolean principalDatabagExists(IPrincipalDatabag principal)
            throws PersistenceException {

        final String METHOD = "principalDatabagExists()";

        boolean doesExist = false;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{principal});

            // Is this data source responsible?
            assertInitialization();
            // The cast is not checked first. A bag of another type throws ClassCastException,
            // which the catch below turns into a PersistenceException.
            if (isHomeForPrincipalDatabag((IInternalPrincipalDatabag)principal)) {
                TRC.debugT(METHOD, "Home for " + principal.getUniqueID());

                // Parse principal name. 
                String uniqueName = principal.getIDParts()[2];

                // Perform existence check
                ClientProxy client = new ClientProxy();
                try {
                    doesExist = doBapiUserExistenceCheck(client, uniqueName);
                } finally {
                    // Runs whether or not the check throws, so a lazily obtained client is always
                    // given back.
                    client.release();
                }
            } else {
                TRC.debugT(METHOD, "Not home for " + principal.getUniqueID());
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
            // Runs on the exception path too, so the exit trace then shows false.
            LogUtil.logExiting(TRC, METHOD, new Boolean(doesExist));
        }

        return doesExist;
    }

    /**
     * Searches the data source for principals.
     * This method uses as many searches as needed to resolve the search query.
     * How a search is resolved depends on the type of the search attribute.
     *
     * @param	criteria    The <code>SearchCriteria</code> of the search.
     *
     * @return  The IDs of the found principals.
     */
    public Vector searchPrincipalDatabags(SearchCriteria criteria)
            throws PersistenceException {
        final String METHOD = "searchPrincipalDatabags()";

        Vector searchResult = null;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{criteria});

            assertInitialization();

            String principalType = criteria.getPrincipalType();

            // Only the attributes this data source answers for take part. Each one is resolved as
            // computed, as an existence check, or as a backend search.
            List responsibleSearches = getResponsibleSearches(criteria);
            int numResponsibleSearches = responsibleSearches.size();

            int maxResults = criteria.getSearchSizeLimit();

            // (1) There is exactly one responsible search
            if (numResponsibleSearches == 1) {
                ISearchAttribute search = (ISearchAttribute)responsibleSearches.get(0);
                if (isComputableSearch(search, principalType)) {
                    searchResult = getComputableSearchResult(search, principalType);
                } else if (isExistenceCheck(search, principalType)) {
                    searchResult = getExistenceCheckResult(search, principalType);
                } else {
                    searchResult = getPersistentSearchResult(responsibleSearches, 
                            principalType, maxResults);
                }
            } 
            // (2) There are many responsible searches
            else {
                // (2a) search mode is OR -> each ISearchAttribute is processed
                // separately and the results are put together
                if (criteria.isOrMode()) {
                    Iterator iter = responsibleSearches.iterator();
                    // One slot per responsible search, filled in iteration order. buildUnion()
                    // merges them afterwards.
                    Vector [] resultsPerQuery = new Vector[numResponsibleSearches];
                    int resultIndex = 0;
                    // Allocate list with one element that will be re-used to
                    // contain the current search attribute
                    List listWithOneEntry = new ArrayList(1);
                    // The list is sized to one entry up front so that set(0, ...) below can
                    // replace it on each pass.
                    listWithOneEntry.add(null);
                    while (iter.hasNext()) {
                        ISearchAttribute nextSearch = (ISearchAttribute)iter.next();
                        if (isComputableSearch(nextSearch, principalType)) {
                            resultsPerQuery[resultIndex] = getComputableSearchResult(nextSearch, principalType);
                        } else if (isExistenceCheck(nextSearch, principalType)) {
                            resultsPerQuery[resultIndex] = getExistenceCheckResult(nextSearch, principalType);
                        } else {
                            // Overwriting the single slot means each persistent call sees only the
                            // current attribute, not the whole OR list.
                            listWithOneEntry.set(0, nextSearch);
                            // Every query gets the full maxResults, so the union can be larger
                            // than the limit. The trim after the branches cuts it down.
                            resultsPerQuery[resultIndex] = getPersistentSearchResult(listWithOneEntry, 
                                    principalType, maxResults);
                        }
                        ++resultIndex;
                    }
                    searchResult = buildUnion(resultsPerQuery);
                }
                // (2b) search mode is AND -> all searches go to the persistent search
                else {
                    // In AND mode all attributes go to the backend together, even computable ones
                    // or existence checks.
                    searchResult = getPersistentSearchResult(responsibleSearches, 
                            principalType, maxResults);
                }
            }

            int actualResults = (searchResult != null) ? searchResult.size() : 0;
            // Cut the result down to the size limit, if one is set
            if ((maxResults > 0) && actualResults > maxResults) {
                TRC.pathT(METHOD, "Discarding "
                        + (actualResults - maxResults)
                        + " search results");
                searchResult.setSize(maxResults);
                // Tells the caller through the criteria that results were discarded.
                criteria.errorOccurred(4);
            }
            
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            // The message falls back to the localized text when getMessage() is null. Either value
            // may still be null.
            CATEGORY.warningT(TRC, METHOD, "Search in the backend resulted " + 
                    "in an exception. The search result returned to the application " +
                    "might be incomplete. Reason: {0}.", 
                    new Object[]{ e.getMessage() != null ? e.getMessage() : 
                        e.getLocalizedMessage()});
            
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
            LogUtil.logExiting(TRC, METHOD, searchResult);
        }
        return searchResult;
    }


    /**
     * Checks the credentials of a user to see if he or she
     * has access to the data source.
     *
     * @param	credentials    The credentials, for example: username, password
     *
     * @return  A boolean indicating if the check was successful.
     */
    public boolean checkCredentials(Hashtable credentials)
            throws PersistenceException {

        final String METHOD = "checkCredentials()";

        boolean doesAuthenticate = false;

        try {
            LogUtil.logEntering(TRC, METHOD);

            assertInitialization();

            // First check if this datasource is in list of datasources to be used
            // for the login. If the credential contains a list of dataSourceIDs
            // then only datasources in this list will be used for login.
            
            String[] dsToSearch = (String[])credentials.get("dataSourceIDs");
            // A missing dataSourceIDs entry means every data source takes part. When the list is
            // present, this source joins only if its id matches an entry exactly, with case taken
            // into account.
            if (dsToSearch != null) {
                // Get ds name and check if it is in list of ds to search.
                boolean found = false;
                for (int i = 0; i < dsToSearch.length; i++) {
                    if (getId().equals(dsToSearch[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    TRC.pathT(METHOD, "This datasource is not in the list of datasources. Exiting.");
                    doesAuthenticate = false;
                    // Returning inside the try still runs the finally block, so the exit trace
                    // shows false.
                    return doesAuthenticate;
                }
            }

            // Look up user and password
            String userID = (String)credentials.get("j_user");
            String password = (String)credentials.get("j_password");

            // A missing user or password fails without any backend call. An empty string still
            // goes to the backend.
            if (userID == null || password == null) {
                TRC.infoT(METHOD, "Credential check in R/3 data source called with user or password initial");
                doesAuthenticate = false;
                return doesAuthenticate;
            }

            // Translate user name to upper case as R3 does it
            userID = Util.charWiseUpperCase(userID);

            // Use the SUSR_CHECK_LOGON_DATA RFC if it is available
            if (_susrCheckLogonData != null) {
                TRC.pathT(METHOD, "Using SUSR_CHECK_LOGON_DATA");

                // Obtain the RFC
                JCO.Function f = _susrCheckLogonData.getFunction();

                // Requested authentication method
                JCO.ParameterList imp = f.getImportParameterList();
                ((JCO.Record)imp).setValue("P", "AUTH_METHOD");

                // Set User and Password
                ((JCO.Record)imp).setValue(userID, "USERID");
                ((JCO.Record)imp).setValue(password, "PASSWORD");

                // Set new behavior for lock and expired validity flag
                // if activated
                if (_newLockAndOutOfValidityBehavior) {
                    TRC.infoT(METHOD, "Activating new behavior with USE_NEW_EXCEPTION = 1");
                    ((JCO.Record)imp).setValue((byte)1, "USE_NEW_EXCEPTION");
                }

                // The export parameters are not needed, so deactivate them
                JCO.ParameterList exp = f.getExportParameterList();
                // Only the outcome matters: a normal return or an ABAP exception. Switching the
                // exports off keeps them from being transferred.
                for (int i = 0; i < exp.getNumFields(); i++) {
                    exp.setActive(false, i);
                }

                // Execute the function
                JCO.Client client = null;
                try {
                    client = getClient();
                    client.execute(f);
                    // A normal return from execute() is the only success signal here. Any ABAP
                    // exception is mapped below.
                    doesAuthenticate = true;
                } catch (JCO.AbapException abapExc) {
                    // Handle exceptions
                    String key = abapExc.getKey();
                    String message = abapExc.getLocalizedMessage();
                    if (message == null || message.trim().length() == 0) {
                        message = abapExc.getMessage();
                    }
                    TRC.debugT("SUSR_CHECK_LOGON_DATA returns exception " + key + "(" + message + ")");
                    // With the new behavior, locked users and users outside
                    // their validity period count as valid credentials
                    if ("USER_LOCKED".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    } else if ("USER_OUTSIDE_VALIDITY".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    // All other exceptions result in authentication == false
                    else {
                        doesAuthenticate = false;
                    }
                } finally {
                    releaseClient(client);
                }
            }
            // Fall back to old SUSR_LOGIN_CHECK_RFC
            else {
                TRC.pathT(METHOD, "Using SUSR_LOGIN_CHECK_RFC");

                // Get the function as JCO.Function from the function template
                JCO.Function f = _susrLoginCheckRfc.getFunction();

                // Set user and password in function
                JCO.ParameterList imp = f.getImportParameterList();
                ((JCO.Record)imp).setValue(userID, "BNAME");
                ((JCO.Record)imp).setValue(password, "PASSWORD");

                // Set new behavior for lock and expired validity flag
                // if activated
                if (_newLockAndOutOfValidityBehavior) {
                    TRC.infoT(METHOD, "Activating new behavior with USE_NEW_EXCEPTION = 1");
                    ((JCO.Record)imp).setValue((byte)1, "USE_NEW_EXCEPTION");
                }

                // Execute function. Checks credentials. An exception means credentials
                // are not Ok, apart from the cases handled below
                JCO.Client client = null;
                try {
                    client = getClient();
                    client.execute(f);
                    doesAuthenticate = true;
                } catch (JCO.AbapException abapExc) {
                    // Get exception
                    String key = abapExc.getKey();
                    String message = abapExc.getLocalizedMessage();
                    if (message == null || message.trim().length() == 0) {
                        message = abapExc.getMessage();
                    }
                    TRC.debugT("SUSR_LOGIN_CHECK_RFC returns exception " + key + "(" + message + ")");
                    // An expired password still means the credentials are Ok.
                    // With the new behavior, locked and inactive users count as valid too
                    if ("PASSWORD_EXPIRED".equals(key)) {
                        doesAuthenticate = true;
                    } else if ("USER_LOCKED".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    else if ("USER_NOT_ACTIVE".equals(key) && _newLockAndOutOfValidityBehavior) {
                        TRC.debugT(METHOD, "New ABAP behavior --> credentials considered valid");
                        doesAuthenticate = true;
                    }
                    // All the other exceptions result in invalid credentials
                    else {
                        doesAuthenticate = false;
                    }
                } finally {
                    releaseClient(client);
                }
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            // Unlike the other methods, this passes the original exception to the exit trace, not
            // the wrapped one.
            LogUtil.exitMethodWithException(TRC, METHOD, e);
            throw pe;
        } finally {
            LogUtil.logExiting(TRC, METHOD, new Boolean(doesAuthenticate));
        }

        return doesAuthenticate;
    }


    /**
     * Delete principal in R/3.
     *
     * @param	principal    The IDs and attributes of the principal to be deleted.
     *
     */
    protected void deletePrincipalDatabag(IInternalPrincipalDatabag principal)
            throws PersistenceException {

        final String METHOD = "deletePrincipalDatabag()";

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[]{principal});

            assertInitialization();

            // A null principal is ignored silently, with no exception.
            if (null == principal) {
                return;
            }

            // check if this DS is responsible for this principal
            if (!isHomeForPrincipalDatabag(principal)) {
                TRC.infoT(METHOD, "Not home datasource of " + principal.getUniqueID());
                return;
            }

            // check if deletion is possible
            if (!feelsResponsible(principal)) {
                TRC.infoT(METHOD, "Not home responsible for " + principal.getUniqueID());
                return;
            }

            // Decide how to delete user based on principal type
            String[] idParts = principal.getIDParts();
            // The ID parts are read by position: index 0 holds the principal type and index 2 the
            // name sent to the backend.
            String principalType = idParts[0];
            String uniqueName = idParts[2];
            // Deleting a USER also removes its account, so a UACC request is accepted but does
            // nothing.
            if ("UACC".equals(principalType)) {
            	// R3 user and uacc are the same object
            	// therefore this call should be ignored
            	TRC.pathT(METHOD, "Ignoring deletion request for user account" +
            			principal.getUniqueID() +
            			" because in ABAP backend user and user account " +
            			"are the same object. " +
            			"User will be deleted when user object is deleted");
            	return;
            } else if ("USER".equals(principalType)) {
            	TRC.pathT(METHOD, "Performing deletion of " + 
            			principal.getUniqueID());
            	JCO.Client client = null;
            	try {
            		client = getClient();
            		doBapiUserDelete(client, uniqueName);
            	} finally {
            		releaseClient(client);
            	}
            } else {
            	// Thrown inside the try, so the catch below wraps it through
            	// newPersistenceException() before it leaves the method.
            	throw new PersistenceException("Failed to delete principal " + 
            			principal.getUniqueID() + ". Reason: " + 
            			"principal type " + principalType + 
            			" is not supported by this datasource");
            }
        } catch (Exception e) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, e);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        } finally {
        	LogUtil.logExiting(TRC, METHOD);
        }
    }
    
}
