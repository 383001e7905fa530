package com.sap.security.core.persistence.datasource.imp;
import com.sap.mw.jco.JCO;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Datasource that creates, updates and looks up USER and UACC principals by calling an ABAP system
 * through JCo clients. Every public or protected entry point wraps failures into a
 * PersistenceException and logs entry and exit.
 */
public class R3Persistence extends DataSourceBaseImplementation implements IDataSource {
    // Fetches a client only when the first function is executed
    private class ClientProxy {
        /**
         * Stays null until the first execute, so release may receive null when no function ran.
         */
        private JCO.Client __client;

        /**
         * Obtains the client lazily, so a check that never executes a function never takes a
         * client.
         */
        void execute(JCO.Function f) throws Exception {
            if (null == __client) {
                __client = getClient();
            }
            __client.execute(f);
        }

        void release() {
            releaseClient(__client);
        }
    }

    /**
     * Writes a new principal to the ABAP system. A USER creates the ABAP user itself, while a UACC
     * only updates an existing user. Unbound databags are rejected, and databags homed elsewhere
     * or of a type outside the configuration are skipped silently.
     */
    protected void createPrincipalDatabag(IInternalPrincipalDatabag copy) throws PersistenceException {
        String METHOD = "createPrincipalDatabag()";
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();

            if (null == copy.getUniqueID()) {
                throw new PersistenceException("A principal databag has to be bound before it can be created");
            }
            if (false == isHomeForPrincipalDatabag(copy)) {
                TRC.infoT(METHOD, "Not home datasource of " + copy.getUniqueID());
                return;
            }

            // The ID parts are read as type at index 0 and unique name at index 2, so the ID must
            // have at least three parts.
            String[] idParts = copy.getIDParts();
            String principalType = idParts[ 0 ];
            String uniqueName = idParts[ 2 ];
            if (false == mConfigurationModel.feelsResponsible(principalType)) {
                TRC.infoT(METHOD, "Not responsible for creating " + principalType + " principals");
                return;
            }
            // Runs before any client is taken, so a badly formed name fails without touching the
            // backend.
            Util.assertSapUidFormat(uniqueName);

            if ("USER".equals(principalType)) {
                TRC.pathT(METHOD, "Creation request for user --> creating ABAP user with password disabled");
                JCO.Client client = null;
                try {
                    client = getClient();
                    Map createValues = new HashMap();

                    // Prepare dispatch call
                    for (Enumeration ens = copy.getNameSpaces(); ens.hasMoreElements();) {
                        String ns = (String) ens.nextElement();
                        for (Enumeration eatt = copy.getAttributesOnNamespace(ns); eatt.hasMoreElements();) {
                            String att = (String) eatt.nextElement();
                            // Only attributes this datasource writes are collected. All other
                            // namespaces and attributes are ignored.
                            if (feelsResponsible("USER", ns, att)) {
                                Vector vals = copy.getAttributeValues(ns, att);
                                // A null or empty value list counts as "no value" and goes to the
                                // else branch. A single value is kept, and two or more values
                                // abort the whole creation.
                                if (false == (null == vals || 0 == vals.size())) {
                                    if (1 == vals.size()) {
                                        createValues.put(att, vals.firstElement());
                                    }
                                    else {
                                        throw new PersistenceException("Unexpected value count: " + vals.size() + ". " + ns + "|->" + att + " of " + "USER" + " principals must be SINGLE-VALUED if any datasource of class " + R3Persistence.class.getName() + " is responsible for writing it.");
                                    }
                                }
                                else {
                                    // An attribute without value is written as empty
                                    createValues.put(att, null);
                                }
                            }
                        }
                    }

                    // A USER with no writable attribute is an error, unlike a UACC, where an empty
                    // map just skips the write.
                    if (false == createValues.isEmpty()) {
                        Util.toCanonicalForm(createValues);
                        // Passes false here for a new user and true in the UACC and update paths,
                        // matching the "create" versus "update existing" log messages.
                        doDispatchWrite(client, uniqueName, principalType, false, createValues);
                    }
                    else {
                        throw new PersistenceException("Creation of users failed because not attribute set");
                    }
                }
                finally {
                    releaseClient(client);
                }
            }
            else if ("UACC".equals(principalType)) {
                TRC.pathT(METHOD, "Creation request for account --> update existing ABAP user");
                // Values are computed before a client is fetched, so an account with nothing to
                // write never takes a client.
                Map createValues = getCreateValues(copy, principalType);
                if (false == createValues.isEmpty()) {
                    Util.toCanonicalForm(createValues);
                    JCO.Client client = null;
                    try {
                        client = getClient();
                        doDispatchWrite(client, uniqueName, principalType, true, createValues);
                    }
                    finally {
                        releaseClient(client);
                    }
                }
            }
            else {
                // Reached only for types that the configuration accepts but this class cannot
                // create.
                throw new PersistenceException("Cannot create principal of type \"" + principalType + "\". Reason: datasources of class " + getClass().getName() + " can only create principals of type \"" + "USER" + "\" and \"" + "UACC" + "\". Please check your datasource configuration");
            }
        }
        catch (Exception x) {
            // Every failure, including the PersistenceExceptions thrown above, is passed through
            // newPersistenceException before it is rethrown.
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD);
        }
    }

    /**
     * Writes changed attributes of an existing principal. Nothing is sent when the configuration
     * does not cover the type or no values changed. Unlike creation, there is no check of binding,
     * home datasource or name format here.
     */
    protected void updatePrincipalDatabag(IInternalPrincipalDatabagMaint copy) throws PersistenceException {
        String METHOD = "updatePrincipalDatabag()";
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();
            String[] idParts = copy.getIDParts();
            String principalType = idParts[ 0 ];
            String uniqueName = idParts[ 2 ];

            if (mConfigurationModel.feelsResponsible(principalType)) {
                JCO.Client client = null;
                try {
                    // The client is fetched before the values are computed because getUpdateValues
                    // receives it.
                    client = getClient();
                    Map updateValues = getUpdateValues(copy, principalType, client);
                    if (false == updateValues.isEmpty()) {
                        Util.toCanonicalForm(updateValues);
                        doDispatchWrite(client, uniqueName, principalType, true, updateValues);
                    }
                }
                finally {
                    releaseClient(client);
                }
            }
            else {
                TRC.infoT(METHOD, "Not responsible for any attributes  of principal type " + principalType);
            }
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD);
        }
    }

    /**
     * @param principal the principal being processed
     * @return A vector holding the one namespace of this datasource
     */
    public Vector getAttributeNamespaces(IPrincipalDatabag principal) throws PersistenceException {
        // Always returns the single usermanagement namespace, whatever the principal.
        String METHOD = "getAttributeNamespaces()";
        Vector result = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal });
            assertInitialization();
            result = new Vector(1);
            result.add("com.sap.security.core.usermanagement");
            return result;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }
    }

    /**
     * @param principal the principal being processed
     * @param nameSpace Name space to get information about
     * @return A vector of strings representing the available attribute names.
     *         If no attribute is available the vector returned has size 0
     *         (and is not null).
     */
    public Vector getAttributeNames(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
        String METHOD = "getAttributeNames()";
        Vector result = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { principal, nameSpace });
            assertInitialization();

            // Only the type part of the principal ID decides the list.
            String type = principal.getIDParts()[ 0 ];
            if ("com.sap.security.core.usermanagement".equals(nameSpace)) {
                if ("USER".equals(type)) {
                    // The capacities are only initial sizes. USER gets 13 names and UACC gets 7.
                    result = new Vector(14);
                    result.add("uniquename");
                    result.add("firstname");
                    result.add("lastname");
                    result.add("salutation");
                    result.add("title");
                    result.add("jobtitle");
                    result.add("department");
                    result.add("email");
                    result.add("telephone");
                    result.add("fax");
                    result.add("locale");
                    result.add("timezone");
                    result.add("referenceuser");
                }
                else if ("UACC".equals(type)) {
                    result = new Vector(6);
                    result.add("j_user");
                    result.add("userid");
                    result.add("validfrom");
                    result.add("validto");
                    result.add("islocked");
                    result.add("lockreason");
                    result.add("passwordchangerequired");
                }
                else {
                    // Unknown types and other namespaces yield an empty vector, never null.
                    result = new Vector(0);
                }
            }
            else {
                result = new Vector(0);
            }

            return result;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }
    }

    public static void main(String args[]) throws Exception {
        Test.doTest();
    }

    /**
     * Derives the principal's own ID part from uniquename, falling back to j_user. The first value
     * is length-checked and upper-cased, so for example "jdoe" becomes "JDOE".
     */
    protected String getPrivateIDPart(IPrincipalDatabag copy) throws PersistenceException {
        String METHOD = "getPrivateIDPart()";
        String privateIDPart = null;

        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { copy });
            assertInitialization();
            Vector attributeValues = copy.getAttributeValues("com.sap.security.core.usermanagement", "uniquename");
            // An empty uniquename counts as missing, the same as null, so j_user is tried next.
            if (null == attributeValues || true == attributeValues.isEmpty()) {
                attributeValues = copy.getAttributeValues("com.sap.security.core.usermanagement", "j_user");
            }
            if (null == attributeValues || true == attributeValues.isEmpty()) {
                throw new PersistenceException("Cannot determine private ID part of " + copy + ". " + "Reason: Neither " + "com.sap.security.core.usermanagement" + "|->" + "uniquename" + " nor " + "com.sap.security.core.usermanagement" + "|->" + "j_user" + " is set");
            }
            privateIDPart = (String) attributeValues.firstElement();
            Util.assertSapUidLength(privateIDPart);
            privateIDPart = Util.charWiseUpperCase(privateIDPart);
            return privateIDPart;
        }
        catch (Exception x) {
            PersistenceException pe = newPersistenceException(TRC, METHOD, x);
            LogUtil.exitMethodWithException(TRC, METHOD, pe);
            throw pe;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, privateIDPart);
        }
    }

    /**
     * Picks out the search attributes this datasource can answer for the criteria's principal
     * type. The principal type attribute itself is always dropped. The result is empty, not null,
     * when nothing matches.
     */
    private List getResponsibleSearches(SearchCriteria criteria) throws Exception {
        String METHOD = "getResponsibleSearches()";
        List responsibleSearches = null;
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { criteria });
            int numAttributes = criteria.getElementSize();
            responsibleSearches = new ArrayList(numAttributes);
            ISearchAttribute searchAttribute;
            for (int i = 0; i < numAttributes; i++) {
                searchAttribute = criteria.getAttribute(i);
                String nameSpace = searchAttribute.getAttributeNameSpace();
                String attribute = searchAttribute.getAttributeName();
                if ("com.sap.security.core.usermanagement".equals(nameSpace) && "PRINCIPAL_TYPE_ATTRIBUTE".equals(attribute)) {
                    // the principal type attribute is skipped
                }
                else if (feelsResponsible(criteria.getPrincipalType(), nameSpace, attribute)) {
                    responsibleSearches.add(searchAttribute);
                }
            }
            return responsibleSearches;
        }
        catch (Exception x) {
            LogUtil.exitMethodWithException(TRC, METHOD, x);
            throw x;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, responsibleSearches);
        }
    }

    /**
     * Answers a search on j_user or uniquename by a user existence check instead of a query. The
     * vector holds at most one unique ID, of the form TYPE.datasourceId.NAME. Any other attribute
     * throws.
     */
    private Vector getExistenceCheckResult(ISearchAttribute searchAttribute, String principalType) throws Exception {
        String METHOD = "getExistenceCheckResult()";
        Vector result = new Vector(1);
        try {
            LogUtil.logEntering(TRC, METHOD, new Object[] { searchAttribute, principalType });
            String attributeName = searchAttribute.getAttributeName();
            String attributeValue = (String) searchAttribute.getAttributeValue();
            String dataSourceId = getId();
            // Name passed to the existence check; stays null if the value is no valid SAP user name
            String idForExistenceCheck = null;
            // Type prefix and dot, datasource id, dot and a user name of at most 12 characters
            int approximateIDLength = 5 + dataSourceId.length() + 1 + 12;
            StringBuffer uniqueId = new StringBuffer(approximateIDLength);
            if ("j_user".equals(attributeName)) {
                // Upper-cased first so that the existence check and the built ID use the same
                // spelling.
                String logonId = Util.charWiseUpperCase(attributeValue);
                // A value of invalid length is not an error. The search just returns an empty
                // result without calling the backend.
                if (Util.isSapUidLength(logonId)) {
                    uniqueId.append("UACC");
                    uniqueId.append(".");
                    uniqueId.append(dataSourceId);
                    uniqueId.append(".");
                    uniqueId.append(logonId);
                    idForExistenceCheck = logonId;
                }
            }
            else if ("uniquename".equals(attributeName)) {
                String uniqueName = Util.charWiseUpperCase(attributeValue);
                if (Util.isSapUidLength(uniqueName)) {
                    uniqueId.append("USER");
                    uniqueId.append(".");
                    uniqueId.append(dataSourceId);
                    uniqueId.append(".");
                    uniqueId.append(uniqueName);
                    idForExistenceCheck = uniqueName;
                }
            }
            else {
                throw new Exception("Search cannot be performed via existence check: " + searchAttribute);
            }

            if (null != idForExistenceCheck) {
                // The proxy fetches a client only if the check executes a function, and it is
                // released in all cases.
                ClientProxy client = new ClientProxy();
                try {
                    if (doBapiUserExistenceCheck(client, idForExistenceCheck)) {
                        result.add(uniqueId.toString());
                    }
                }
                finally {
                    client.release();
                }
            }
        }
        catch (Exception x) {
            LogUtil.exitMethodWithException(TRC, METHOD, x);
            throw x;
        }
        finally {
            LogUtil.logExiting(TRC, METHOD, result);
        }

        return result;
    }

}
