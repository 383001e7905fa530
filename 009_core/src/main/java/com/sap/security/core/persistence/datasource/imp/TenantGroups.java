/*
 * Presents each tenant as a read-only group principal whose ID is IDPREFIX plus the tenant name.
 * Attributes are computed on demand from the tenant list, the tenant description and a
 * display-name template. init installs a fixed configuration for the group type with two
 * namespaces. The populate methods, principalDatabagExists, getAllNamespaces and getAllAttributes
 * act only on databags whose ID parts name this data source and a tenant in DataSourceFactory's
 * tenant list. Membership is derived: a user's tenant comes from the data-source part of its
 * unique ID, and a group's members are found by a wildcard user search in that tenant's adapter.
 * Static helpers convert user IDs, tenant names and group IDs and drop cached groups from
 * GroupFactory.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Inherits objectMatchesSearch, used by searchPrincipalDatabags, from
 * VirtualDataSourceBaseImplementation, and hands it the fixed configuration in init.
 */
public class TenantGroups extends VirtualDataSourceBaseImplementation implements IDataSource {
    /**
     * Indicate a need on a trace text, for revision level, or such
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/TenantGroups.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    /**
     * Shared by instances and static helpers; each message below is built only after beInfo or
     * beWarning confirms that the level is enabled.
     */
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    private static final String IMPLEMENTATION_CLASS = "com.sap.security.core.persistence.datasource.imp.TenantGroups";
    /**
     * Same text as DATASOURCE_ID, so the populate methods' check of idParts[1] against
     * DATASOURCE_ID and their later check against getId() agree.
     */
    private static final String mID = "TENANT_GROUPS_DATASOURCE";
    /**
     * Passed as the display name argument of the configuration built in init.
     */
    private static final String mDisplayName = null;


    /******************** static variables for this data source **********************/
    public static final String DATASOURCE_ID = "TENANT_GROUPS_DATASOURCE";
    /**
     * Format definition for the display name template
     * Typically the string looks like this : Group for {tenantName}  
     */
    public static final String DISPLAYNAME_TEMPLATE = "ume.tenant_groups.displayname_template";

    /**
     * Default display name template.
     */
    public static final String DEFAULT_DISPLAYNAME_TEMPLATE = "Tenant group {tenantName}";


    /**
     * Public and not final because it is assigned in the static block below; for a tenant named
     * "t1", getUniqueIdFromName prepends it to give "GRUP.TENANT_GROUPS_DATASOURCE.t1".
     */
    public static String IDPREFIX; // computed once during class loading
    static {
        // Principal type, a dot, the data source ID and a trailing dot, so that appending a tenant
        // name directly yields a three-part group ID.
        StringBuffer idPrefix = new StringBuffer();
        idPrefix.append("GRUP");
        idPrefix.append(".");
        idPrefix.append(DATASOURCE_ID);
        idPrefix.append(".");
        IDPREFIX = idPrefix.toString();
    }

    /**
     * Constructor; the configuration is set up in init(DSConfigurationModel).
     */
    public TenantGroups() throws UMException {
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource#getId()
     */
    public String getId() {
        // Compared with idParts[1] in both populate methods to decide whether the databag is
        // marked as existing.
        return TenantGroups.mID;
    }


    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource
     * #init(com.sap.security.core.persistence.datasource.imp.DSConfigurationModel)
     */
    public void init(DSConfigurationModel dsConf) throws com.sap.security.core.persistence.datasource.PersistenceException {
        // the passed configuration is ignored, this data source always uses a fixed configuration

        DSConfigurationModel newConfig =
            new DSConfigurationModel(mID, IMPLEMENTATION_CLASS, true, true, mDisplayName, true, false);

        // The configuration covers only the "GRUP" principal type, so this data source is
        // consulted for groups alone.
        DSPrincipalModel principalModel1 = new DSPrincipalModel("GRUP");
        DSNameSpaceModel namespaceModel1 =
            new DSNameSpaceModel("com.sap.security.core.usermanagement");
        // The five core attributes that the populate methods fill: uniquename, description,
        // displayname, PRINCIPAL_CREATION_DATE and company.
        DSAttributeModel attributeModel1 =
            new DSAttributeModel("uniquename", DSAttributeModel.TYPE_STRING,
                                 true);
        DSAttributeModel attributeModel2 =
            new DSAttributeModel("description", DSAttributeModel.TYPE_STRING,
                                 true);
        DSAttributeModel attributeModel3 =
            new DSAttributeModel("displayname", DSAttributeModel.TYPE_STRING,
                                 true);
        DSAttributeModel attributeModel4 =
            new DSAttributeModel("PRINCIPAL_CREATION_DATE",
                                 DSAttributeModel.TYPE_STRING, true);
        DSAttributeModel attributeModel5 =
            new DSAttributeModel("company", DSAttributeModel.TYPE_STRING, true);
        namespaceModel1.setAttribute(attributeModel1);
        namespaceModel1.setAttribute(attributeModel2);
        namespaceModel1.setAttribute(attributeModel3);
        namespaceModel1.setAttribute(attributeModel4);
        namespaceModel1.setAttribute(attributeModel5);

        // A second namespace that holds only the member relation attribute, which is resolved by a
        // user search in the tenant's adapter.
        DSNameSpaceModel namespaceModel2 =
            new DSNameSpaceModel("com.sap.security.core.usermanagement.relation");
        DSAttributeModel attributeModel7 =
            new DSAttributeModel("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", DSAttributeModel.TYPE_STRING, true);
        namespaceModel2.setAttribute(attributeModel7);


        // Both namespaces are attached to the one principal model before it is registered, so the
        // configuration carries both.
        principalModel1.setNameSpace(namespaceModel1);
        principalModel1.setNameSpace(namespaceModel2);

        // Registers the group model on newConfig; the dsConf argument takes no part in it.
        newConfig.setResponsibleFor(principalModel1);

        // The base class receives the fixed configuration, not the one passed in.
        super.init(newConfig);

        // Reached only if super.init returns without throwing, so a failed init leaves the flag
        // unchanged.
        isInitialized = true;
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource#checkCredentials(com.sap.security.core.persistence.IPersistenceMap)
     */
    public boolean checkCredentials(IPersistenceMap credentials) {
        // Tenant groups hold no credentials, so no credential check ever succeeds here.
        return false;
    }


    /**
     * We cannot verify this value because we cannot assume that the group really exists
     * therefore we allways retrun an String with the correct format
     */
    protected String getPrivateIDPart(IPrincipalDatabag principal) throws com.sap.security.core.persistence.datasource.PersistenceException {
        // Every tenant group gets the same constant private part, whatever the databag.
        return "TENANT_GROUP_PRIVATE_PART";
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource
     * #initPrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[])
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws com.sap.security.core.persistence.datasource.PersistenceException {
        // Reading principals.length throws NullPointerException for a null array; null entries are
        // skipped.
        int length = principals.length;
        for (int i = 0; i < length; i++) {
            if (principals[i] != null) {
                // With a null attribute list only the fixed attributes and the exists flag are
                // set, and only for databags that name a known tenant.
                populatePrincipalDatabag(principals[i], null);
            }
        }
        // The same array is returned, with its databags filled in place.
        return principals;
    }

    /**
     * populate the required namespaces and attributes
     * @param principals
     * @param populateAttributes
     * @throws com.sap.security.core.persistence.datasource.PersistenceException
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals,
                                          AttributeList populateAttributes) throws com.sap.security.core.persistence.datasource.PersistenceException {
        // populateAttributes is not used here; every databag gets the same fixed attribute set as
        // in initPrincipalDatabags.
        principals = initPrincipalDatabags(principals);

    }

    /**
     * Populate the datbag with the passed namespace and attribute information
     */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace,
                                            String attribute) throws PersistenceException {
        if (principal != null) {
            // The ID is read as three parts, type, data source ID and group name, and the group
            // name is the tenant name.
            String[] idParts = principal.getIDParts();
            String type = idParts[0];
            String datasourceID = idParts[1];
            String groupName = idParts[2];

            // The tenant list is fetched on every call, so a tenant that has been added or removed
            // is reflected at once.
            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            // Only a "GRUP" ID of this data source whose name is in a non-null tenant list is
            // handled; anything else falls through to return false.
            if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID) &&
                (mTenantNames != null) && (mTenantNames.contains(groupName))) {

                //DATASOURCE_PRINCIPAL_COMPANY_ATTRIBUTE    
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "company",
                                             convertToVector(groupName));

                //DATASOURCE_PRINICPAL_UNIQUENAME_ATTRIBUTE
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "uniquename",
                                             convertToVector(groupName));

                //DATASOURCE_PRINICPAL_DESCRIPTION_ATTRIBUTE
                String description = DataSourceFactory.getInstance().getTenantDescription(groupName);
                // With no stored description for the tenant, the tenant name is used, as in
                // searchPrincipalDatabags.
                if (description == null) {
                    description = groupName;
                }
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "description",
                                             convertToVector(description));

                //DATASOURCE_PRINICPAL_DISPLAYNAME_ATTRIBUTE
                String displayName =
                    calculateTemplate(groupName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                // calculateTemplate returns null when the template has no {tenantName} token, and
                // the group name is then used; with the default template and group "t1" the result
                // is "Tenant group t1".
                if (displayName == null) {
                    displayName = groupName;
                }
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "displayname",
                                             convertToVector(displayName));

                //DATA_SOURCE_PRINICPAL_CREATION_DATE
                String now = Util.getTimeStamp(); // use system Time
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "PRINCIPAL_CREATION_DATE",
                                             convertToVector(now));

                // make sure the requested attribute is present, even if it is empty
                if (principal.getValues(nameSpace, attribute) == null) {
                    principal.setAttributeValues(nameSpace, attribute, new PersistenceCollection());
                }

                if (nameSpace.equals("com.sap.security.core.usermanagement.relation") &&
                    attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                    //get all Members of this group
                    //do a wildcard search on uniquename in the data source of this tenant
                    SearchCriteria sc = new SearchCriteria("USER");
                    // A "*" like search on uniquename limited to the tenant's adapter, so every
                    // user in that adapter becomes a member of this group.
                    sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);
                    sc.setDataSourcesToSearch(new String[] { DataSourceFactory.getInstance().getAdapterIdForTenant(groupName) });
                    IPersistenceCollection res =
                        PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
                    // A null search result is stored as an empty member collection.
                    if (res == null) {
                        res = new PersistenceCollection();
                    }
                    principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                 res);
                }

                // idParts[1] already equals DATASOURCE_ID, which is the same text as getId(), so
                // every databag handled here is marked as existing.
                if (principal.getIDParts()[1].equals(getId())) {
                    principal.setExists(true);
                }
                // true means this data source recognised and filled the databag.
                return true;
            }
        }
        // Returned for a null databag, a non-group or foreign ID, or a name that is not a tenant.
        return false;
    }

    /**
     * Builds the unique ID of the tenant group with the given name.
     */
    public static String getUniqueIdFromName(String groupName) {
        // A null name gives null; otherwise the buffer is sized exactly for prefix plus name, for
        // example "GRUP.TENANT_GROUPS_DATASOURCE." plus "t1".
        if (groupName != null) {
            StringBuffer result = new StringBuffer(IDPREFIX.length() + groupName.length());
            result.append(IDPREFIX);
            result.append(groupName);
            return result.toString();
        } else {
            return null;
        }
    }


    /**
     *
     * @see com.sap.security.core.persistence.datasource.IDataSource#getDirectParents(java.lang.String[], java.lang.String[])
     */

    public IPersistenceCollection[] getDirectParents(String[] principalids,
                                                     String[] principalTypes) throws PersistenceException {
        // we return null if no group parents are requested

        int size = principalTypes.length;
        // The parent types are scanned for "GRUP", since tenant groups are the only parents this
        // source can supply.
        boolean found = false;
        for (int i = 0; i < size; i++) {
            if (principalTypes[i].equals("GRUP")) {
                found = true;
            }
        }

        // null tells the caller that this source has nothing to add when no group parents are
        // wanted.
        if (found == false) {
            return null;
        }

        // this is the case we can handle
        // and now we have to set the specific parents
        size = principalids.length;
        // Results line up index by index with principalids; an entry stays null for a null ID, a
        // non-user ID, a user of a global data source, an adapter without a tenant, or an error.
        IPersistenceCollection[] result = new IPersistenceCollection[size];

        for (int i = 0; i < size; i++) {
            if (principalids[i] != null) {
                // Only users have a tenant group as parent, and the tenant is read from the user
                // ID itself without any lookup of the user.
                if (principalids[i].startsWith("USER")) {

                    try {
                        // get tenant groups for specific user.
                        String groupId = getTenantGroupUniqueIDfromUserUniqueID(principalids[i]);

                        if (groupId != null) {
                            // A user has exactly one direct tenant-group parent, the group of its
                            // adapter's tenant.
                            result[i] = new PersistenceCollection();
                            result[i].add(groupId);
                        }

                    } catch (UMException umex) {
                        // A failure on one ID is logged at info level and leaves that entry null,
                        // so the remaining IDs are still resolved.
                        if (mTrace.beInfo()) {
                            mTrace.infoT("getDirectParents",
                                         new StringBuffer().append("Error while resolving parents of \"").append(principalids[i]).append("\".").toString(),
                                         umex);
                        }
                    }
                }

            }
        }

        return result;
    }

    public static boolean isTenantGroupDatasource(String dataSourceID) {
        // An exact, case-sensitive comparison with DATASOURCE_ID.
        return dataSourceID.equals(DATASOURCE_ID);
    }

    public IDataSourceTransaction beginTransaction() {
        // Each call returns a new transaction object bound to this instance.
        return new TenantGroupsTransaction(this);
    }


    /**
     * @return true if the passed principals exists in the data source, false otherwise
     */
    public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
        // Existence rests only on the tenant list containing the name in the ID; nothing is stored
        // for the group.
        boolean exists = false;
        if (principal != null) {
            String[] idParts = principal.getIDParts();
            String type = idParts[0];
            String datasourceID = idParts[1];
            String groupName = idParts[2];

            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            // The same three-part test the populate methods apply to ID parts, type, data source
            // and tenant name.
            return (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID) &&
                    (mTenantNames.contains(groupName)));
        }
        return exists;
    }


    /**
     * This method should be invoked after creating a user in a tenant, to refresh the correct groups in the group factory
     * cache of an tenant.
     * @param u
     */
    public static void invalidateTenantGroupsOfUser(IUser u) {
        // Only the unique ID is used, and the cast requires the user object to also be an
        // IPrincipal.
        String uniqueID = ((IPrincipal)u).getUniqueID();
        if (uniqueID != null) {
            try {
                String groupId = getTenantGroupUniqueIDfromUserUniqueID(uniqueID);
                // For a user of a global data source, or an adapter without a tenant, no group is
                // derived and the cache is left untouched.
                if (groupId != null)
                  GroupFactory.invalidateGroupInCache(groupId);
            } catch (UMException umex) {
                // Resolution errors are logged at info level only and not passed on to the caller.
                if (mTrace.beInfo()) {
                    mTrace.infoT("invalidateTenantGroupsOfUser", umex);
                }
            }
        }
    }

    /**
     * parses USER-Unique ID for tenant id and creates a tenant group id out of it 
     * @param userUniqueID
     * @return tenant group id or null if user id is not tenant specific
     * @throws UMException
     */
    private static String getTenantGroupUniqueIDfromUserUniqueID(String userUniqueID) throws UMException {
        if (userUniqueID != null) {
            // Expects "USER.<dsId>.<rest>"; index 5 is just after "USER.", so for
            // "USER.ADAPTER1.u1" the second dot is at 13 and dsId is "ADAPTER1". Without a second
            // dot substring throws StringIndexOutOfBoundsException.
            int secondIndexofSeparator = userUniqueID.indexOf(".", 5);
            String dsId = userUniqueID.substring(5, secondIndexofSeparator);
            // IDs of global data sources belong to no tenant and give null.
            if (!PrincipalDatabagFactory.getInstance().isGlobalId(dsId)) { // is it a tenant specific user?
                String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(dsId);
                // An adapter that maps to no tenant also gives null, rather than a group ID built
                // from null.
                if (tenant != null) {
                    return getUniqueIdFromName(tenant);
                }
            }
        }
        return null;
    }
    
    
    /**
     * parses USER-Unique ID for the tenant id
     * @param userUniqueID
     * @return tenant id or null if user id is not tenant specific
     * @throws UMException
     */
    public static String getTenantGroupfromUserUniqueID(String userUniqueID) throws UMException {
        if (userUniqueID != null) {
            // Parses the ID exactly as getTenantGroupUniqueIDfromUserUniqueID does, but returns
            // the tenant name itself, which getGroupMembers uses as a map key matching the tenant
            // names iterated in searchPrincipalDatabags.
            int secondIndexofSeparator = userUniqueID.indexOf(".", 5);
            String dsId = userUniqueID.substring(5, secondIndexofSeparator);
            if (!PrincipalDatabagFactory.getInstance().isGlobalId(dsId)) { // is it a tenant specific user?
                return DataSourceFactory.getInstance().getTenantIdForAdapter(dsId);
            }
        }
        return null;
    }

    public static void invalidateTenantGroup(String groupName) {
        if (groupName != null) {
            // Turns the tenant name into the group unique ID, which is the key GroupFactory caches
            // under.
            GroupFactory.invalidateGroupInCache(getUniqueIdFromName(groupName));
        }
    }

    public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
        String methodName = "searchPrincipalDatabags";

        // newSc receives only the criteria elements this source can evaluate and keeps the
        // caller's OR/AND mode and principal type.
        String type = criteria.getPrincipalType();
        ISearchCriteria newSc = new SearchCriteria(criteria.isOrMode(), type);
        int size = criteria.getElementSize();
        boolean notResponsibleAttributeFound = false;
        // unique IDs of users searched for as members
        Vector userIds = new Vector();

        // only known attributes can produce results; any other attribute with a value
        // means that in AND mode no tenant group can match the search criteria

        for (int i = 0; i < size; i++) {
            // In AND mode the scan stops examining elements after the first unsupported attribute,
            // since the result is already known to be empty; OR mode examines every element.
            if (criteria.isOrMode() || !notResponsibleAttributeFound) { //break only in AND mode
                ISearchAttribute se = criteria.getAttribute(i);
                String namespace = se.getAttributeNameSpace();
                String attribute = se.getAttributeName();
                Object attributeValue = se.getAttributeValue();

                // A member criterion whose value starts with "USER" is collected whatever the
                // principal type, because group membership is derived from the user ID.
                if (namespace.equals("com.sap.security.core.usermanagement.relation") &&
                    attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") &&
                    ((String)attributeValue).startsWith("USER")) {
                    userIds.add(attributeValue);
                }

                // Only group searches are translated; for other types elements are still scanned,
                // but the method returns null in the end.
                if (type.equals("GRUP")) {

                    // can only except search attributes we know for sure
                    if (namespace.equals("com.sap.security.core.usermanagement") &&
                        (attribute.equals("description") ||
                         attribute.equals("displayname") ||
                         attribute.equals("company") ||
                         attribute.equals("uniquename"))
                        ||
                        namespace.equals("com.sap.security.core.usermanagement.relation") &&
                        attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") &&
                        ((String)attributeValue).startsWith("USER")) {


                        // The operator is copied into newSc together with its value and case
                        // sensitivity.
                        int operatore = se.getOperator();

                        switch (operatore) {
                        case ISearchAttribute.EQUALS_OPERATOR:
                            newSc.addEqualsElement(namespace, attribute, se.getAttributeValue(),
                                                   se.isCaseSensitive());
                            break;
                        case ISearchAttribute.LIKE_OPERATOR:
                            newSc.addLikeElement(namespace, attribute, se.getAttributeValue(),
                                                 se.isCaseSensitive());
                            break;
                        case ISearchAttribute.GREATER_THAN_OPERATOR:
                            newSc.addGreaterThanElement(namespace, attribute, se.getAttributeValue(),
                                                        se.isCaseSensitive());
                            break;
                        case ISearchAttribute.LESS_THAN_OPERATOR:
                            newSc.addLessThanElement(namespace, attribute, se.getAttributeValue(),
                                                     se.isCaseSensitive());
                            break;
                        default:
                            // An operator outside the four handled ones aborts the whole search.
                            throw new PersistenceException("Unknown search operator!");
                        }

                    } else {

                        // this attribute is not provided by this data source, so no group can match it
                        // attributes without a value and the principal type attribute are ignored
                        if (se.getAttributeValue() != null && !attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                            // A valued attribute that this source does not provide rules out every
                            // tenant group in AND mode; valueless attributes and
                            // PRINCIPAL_TYPE_ATTRIBUTE do not count.
                            notResponsibleAttributeFound = true;
                        }
                    }
                }
            }
        }

        // null, not an empty collection, is returned when an AND search names an attribute this
        // source lacks.
        if (!criteria.isOrMode() && notResponsibleAttributeFound) {
            return null;
        }

        // now with all the single entries try to find a valid result
        IPersistenceCollection result = new PersistenceCollection();

        if (type.equals("GRUP")) {
            // When the translated criteria holds exactly one element the method returns null and
            // evaluates no tenant.
            if (newSc.getElementSize() == 1) {
                return null;
            }
            //if we come here, only realistic search attributes should be specified.
            Map dummy = getGroupMembers(userIds);

            // Each tenant is evaluated as a candidate group against the translated criteria.
            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            Iterator it=mTenantNames.iterator();
            while(it.hasNext()) 
            {
                String groupName=(String)it.next();
                //all attribute are strings, their name is in our case equal the group name
                String description = DataSourceFactory.getInstance().getTenantDescription(groupName);
                // The same description and display-name fallbacks as in population, so search sees
                // the values a populated databag would hold.
                if (description == null) {
                    description = groupName;
                }
                String displayName =
                    calculateTemplate(groupName,UMFactory.getProperties().get( DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                if (displayName == null) {
                    displayName = groupName;
                }

                // use java.util.Properties as container for all attributes
                java.util.Properties p = new java.util.Properties();
                p.put("com.sap.security.core.usermanagement" + "." + "description",
                      new String[] { description });
                p.put("com.sap.security.core.usermanagement" + "." + "displayname",
                      new String[] { displayName });
                p.put("com.sap.security.core.usermanagement" + "." + "uniquename",
                      new String[] { groupName });
                p.put("com.sap.security.core.usermanagement" + "." + "company",
                      new String[] { groupName });

                // A tenant with no member named in the criteria gets an empty member array, so it
                // cannot match an equality on members.
                Vector userMembers = (Vector)dummy.get(groupName);
                if (userMembers == null) {
                    userMembers = new Vector();
                }

                p.put("com.sap.security.core.usermanagement.relation" + "." + "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                      (String[])userMembers.toArray(new String[userMembers.size()]));

                if (objectMatchesSearch(p, newSc)) {
                    String uniqueID = getUniqueIdFromName(groupName);
                    // A unique ID longer than 255 characters is left out with a warning, because a
                    // shortened ID would name a different principal.
                    if (uniqueID.length() > 255) {
                        // the ID must not be shortened, it has to be exactly the ID of the principal
                        if (mTrace.beWarning()) {
                            mTrace.warningT(methodName,
                                            "Unique ID of group \"" + uniqueID + "\" is longer than the maximum " +
                                            255 +
                                            " therefore this group will not be returned as result though it matches the search criteria." );
                        }
                    } else {
                        result.add(uniqueID);
                    }
                }
            }
            // A group search returns a collection, possibly empty; any other principal type
            // returns null.
            return result;
        }
        return null;
    }


    private Map getGroupMembers(Vector users) {
        Iterator it;
        String userid;
        String groupName;
        // Keys are tenant names and values are Vectors of user unique IDs, for example {"t1":
        // ["USER.A1.u1", "USER.A1.u2"]} when adapter A1 belongs to tenant t1.
        Map result = new PersistenceMap();
        for (it = users.iterator(); it.hasNext(); ) {
            userid = (String)it.next();

            try {
                groupName=getTenantGroupfromUserUniqueID(userid);
                // Users of global data sources, or of adapters without a tenant, are left out of
                // the map.
                if (groupName != null) {
                    Vector dummy = (Vector)result.get(groupName);
                    if (dummy == null) {
                        dummy = new Vector();
                        result.put(groupName, dummy);
                    }
                    // Duplicate user IDs are kept, since the Vector is appended to without a
                    // check.
                    dummy.add(userid);
                }
            } catch (UMException umex) {
                // An error for one user is logged at info level and that user is skipped; the
                // others are still grouped.
                if (mTrace.beInfo()) {
                    mTrace.infoT("getGroupMembers", new StringBuffer().append("Error while getGroupMembers for user \"").append(userid).append("\".").toString(),
                                 umex);
                }
            }

        }
        return result;
    }

    /**
     * Replaces the token {tenantName} in the template with the group name.
     * @param groupName name of the group for which a display name should be calculated
     * @param templateString display name template
     * @return display name or <code>null</code> if display name could not be calculated
     */
    private String calculateTemplate(String groupName, String templateString) {
        // Example: "Tenant group {tenantName}" with "t1" finds '{' at 13 and '}' at 24, appends
        // "Tenant group ", then "t1", and gives "Tenant group t1".
        String displayNameTemplate = templateString;

        boolean allTokensOK = true;
        boolean atLeastOneOK = false;

        int index = 0;
        int startIndex = 0;
        int endIndex = 0;
        String currentToken = null;
        boolean hasMoreTokens = false;

        startIndex = displayNameTemplate.indexOf('{');
        // When there is no '{', startIndex is -1 and indexOf('}', -1) searches from the start, so
        // the startIndex check below is needed to reject that case.
        endIndex = displayNameTemplate.indexOf('}', startIndex);
        // A token exists only when a '}' follows a '{'; a lone '{' or a '}' before it ends the
        // scan.
        hasMoreTokens = (endIndex > startIndex) && (startIndex != -1);

        StringBuffer result = new StringBuffer();

        while (hasMoreTokens) {
            // Literal text between the previous token and this one is copied unchanged.
            result.append(displayNameTemplate.substring(index, startIndex));

            // A token other than tenantName (case is ignored) is dropped with its braces, so "{x}
            // for {tenantName}" with "t1" gives " for t1".
            currentToken = displayNameTemplate.substring(startIndex + 1, endIndex);

            //tenantName
            if (currentToken.equalsIgnoreCase("tenantName")) {
                if (groupName != null) {
                    result.append(groupName);
                    atLeastOneOK = true;
                } else {
                    allTokensOK = false;
                }
            }


            //find new token
            index = endIndex + 1;
            // The scan resumes just after the closing brace, so index is at least 1 once any token
            // has been seen.
            startIndex = displayNameTemplate.indexOf('{', index);
            endIndex = displayNameTemplate.indexOf('}', startIndex);
            hasMoreTokens = (endIndex > startIndex) && (startIndex != -1);
            if (!hasMoreTokens) { //print rest
                // When no further token follows, the rest of the template is appended once.
                result.append(displayNameTemplate.substring(index, displayNameTemplate.length()));
            }
        }

        //no tokens were found, use template as display name
        if (index == 0) {
            result.append(displayNameTemplate);
        }

        // Only a template in which at least one tenantName token was replaced yields text;
        // otherwise null is returned and callers fall back to the group name.
        if (atLeastOneOK)
            return result.toString();

        return null;
    }

    /**
     * Populate the datbag with the passed namespace and attribute information
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal,
                                         AttributeList populateAttributes) throws PersistenceException {
        if (principal != null) {
            // Same three-part ID test as the three-argument overload, which also requires a
            // non-null tenant list.
            String[] idParts = principal.getIDParts();
            String type = idParts[0];
            String datasourceID = idParts[1];
            String groupName = idParts[2];

            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID) &&
                mTenantNames.contains(groupName)) {

                //DATASOURCE_PRINCIPAL_COMPANY_ATTRIBUTE    
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "company",
                                             convertToVector(groupName));

                //DATASOURCE_PRINICPAL_UNIQUENAME_ATTRIBUTE
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "uniquename",
                                             convertToVector(groupName));

                //DATASOURCE_PRINICPAL_DESCRIPTION_ATTRIBUTE
                String description = DataSourceFactory.getInstance().getTenantDescription(groupName);
                if (description == null) {
                    description = groupName;
                }
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "description",
                                             convertToVector(description));

                //DATASOURCE_PRINICPAL_DISPLAYNAME_ATTRIBUTE
                String displayName =
                    calculateTemplate(groupName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                if (displayName == null) {
                    displayName = groupName;
                }
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "displayname",
                                             convertToVector(displayName));

                //DATA_SOURCE_PRINICPAL_CREATION_DATE
                String now = Util.getTimeStamp(); // use system Time
                principal.setAttributeValues("com.sap.security.core.usermanagement",
                                             "PRINCIPAL_CREATION_DATE",
                                             convertToVector(now));


                // With a null list only the fixed attributes and the exists flag are set.
                if (populateAttributes != null) {

                    int size = populateAttributes.getSize();
                    String attributeName = null;
                    String nameSpace = null;

                    for (int i = 0; i < size; i++) {
                        attributeName = populateAttributes.getAttributeNameOfAttributeAt(i);
                        nameSpace = populateAttributes.getNameSpaceOfAttributeAt(i);

                        // Attributes already filled above are not overwritten; only missing
                        // requested ones are added.
                        if (principal.getValues(nameSpace, attributeName) == null) {
                            if (nameSpace.equals("com.sap.security.core.usermanagement.relation") &&
                                attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                //get all Members of this group
                                //do a wildcard search on uniquename in the data source of this tenant

                                SearchCriteria sc = new SearchCriteria("USER");
                                // Members are every user in the tenant's adapter, found by a "*"
                                // like search on uniquename.
                                sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);
                                sc.setDataSourcesToSearch(new String[] { DataSourceFactory.getInstance().getAdapterIdForTenant(groupName) });
                                IPersistenceCollection res =
                                    PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

                                if (res == null) {
                                    res = new PersistenceCollection();
                                }
                                principal.setAttributeValues("com.sap.security.core.usermanagement.relation",
                                                             "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", res);
                            } else {
                                // Any other requested attribute gets an empty collection, so it
                                // reads as present with no values.
                                principal.setAttributeValues(nameSpace, attributeName,
                                                             new PersistenceCollection());
                            }
                        }
                    }

                }


                // As in the other overload, the ID's data source part is already DATASOURCE_ID, so
                // a handled databag is always marked as existing.
                if (principal.getIDParts()[1].equals(getId())) {
                    principal.setExists(true);
                }

            }
        }
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource#getAllNamespaces(com.sap.security.core.persistence.IPrincipalDatabag)
     */
    public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {

        // Stays null for a null databag or one that is not a known tenant group.
        IPersistenceCollection namespaces = null;
        if (principal != null) {
            String[] idParts = principal.getIDParts();
            String type = idParts[0];
            String datasourceID = idParts[1];
            String groupName = idParts[2];

            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID) &&
                mTenantNames.contains(groupName)) {

                if (namespaces == null) {
                    // A new collection is created every time, since namespaces is still null at
                    // this point.
                    namespaces = new PersistenceCollection();
                }
                namespaces.add("com.sap.security.core.usermanagement");
                namespaces.add("com.sap.security.core.usermanagement.relation");
                return namespaces;
            }
        }

        return namespaces;
    }

    /**
     * @see com.sap.security.core.persistence.datasource.IDataSource#getAllAttributes(com.sap.security.core.persistence.IPrincipalDatabag, java.lang.String)
     */
    public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal,
                                                   String nameSpace) throws PersistenceException {
        // Stays null for a null databag, a non-tenant group, or any namespace other than the core
        // one.
        IPersistenceCollection attributes = null;
        if (principal != null) {
            String[] idParts = principal.getIDParts();
            String type = idParts[0];
            String datasourceID = idParts[1];
            String groupName = idParts[2];

            Collection mTenantNames = DataSourceFactory.getInstance().getTenants();
            if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID) &&
                mTenantNames.contains(groupName)) {

                // Only the core namespace lists attribute names; a valid group asked about the
                // relation namespace also gets null.
                if (nameSpace.equals("com.sap.security.core.usermanagement")) {
                    if (attributes == null) {
                        attributes = new PersistenceCollection();
                    }

                    attributes.add("uniquename");
                    attributes.add("company");
                    attributes.add("description");
                    attributes.add("displayname");
                    attributes.add("PRINCIPAL_CREATION_DATE");
                    attributes.add("PRINCIPAL_MODIFY_DATE");

                }
                return attributes;
            }
        }

        return attributes;
    }

    /**
     * Wraps the given value in a collection; an empty collection for null.
     */
    protected IPersistenceCollection convertToVector(Object o) {
        // Capacity 1 because each attribute here has a single value; a null value gives an empty
        // collection, not one holding null.
        IPersistenceCollection newVector = new PersistenceCollection(1);
        if (o == null) {
            return newVector;
        }
        newVector.add(o);
        return newVector;
    }
    
}
