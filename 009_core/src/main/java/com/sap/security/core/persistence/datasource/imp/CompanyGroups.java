package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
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
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;
import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.AddressInterface;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This implementation of the {@link com.sap.security.core.persistence.datasource.IDataSource IDataSource} interface
 * offers one group for each company of the
 * {@link com.ixnolor.tpd.master.TradingPartnerDirectoryInterface TPD}, plus an optional pseudo group for guest
 * users.
 * <br>
 * The unique ID of every group is of format <code>GRUP.COMPANY_GROUPS_DATASOURCE.[companyID]</code>.
 * <br>
 * Each group has the following attributes:<br>
 * <li><code>uniquename</code> - has the value of the ID of the company the group represents <li><code>description</code>
 * - contains a description of the group <li><code>displayname</code> - contains a "nice" name for the group <li><code>company
 * </code> - the company this group represents <li><code>PRINCIPAL_CREATION_DATE</code> <li><code>PRINCIPAL_MODIFY_DATE</code>
 * <li><code>PRINCIPAL_RELATION_MEMBER_ATTRIBUTE</code> - contains the IDs of the users of the company.
 * <br>
 * The <code>description</code> and <code>displayname</code> attributes are populated using a template string read
 * from the UME properties. If the {@link #DISPLAYNAME_TEMPLATE DISPLAYNAME_TEMPLATE} or
 * {@link #DESCRIPTION_TEMPLATE DESCRIPTION_TEMPLATE} property (or both) is not set, the default template
 * ({@link #DEFAULT_DISPLAYNAME_TEMPLATE DEFAULT_DISPLAYNAME_TEMPLATE} or
 * {@link #DEFAULT_DESCRIPTION_TEMPLATE DEFAULT_DESCRIPTION_TEMPLATE}) is used.
 * <p>
 * Every element wrapped in a surrounding <code>{</code> and a <code>}</code> will be treated as a placeholder. Unknown
 * placeholders are replaced by an empty string. Defined placeholders include:<br>
 * <li><code>{companyID}</code> - the ID of the company the described group represents <li><code>{companyName}</code> -
 * the name of the company the described group represents
 */
public class CompanyGroups extends VirtualDataSourceBaseImplementation implements IDataSource {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/" + "com/sap/security/core/persistence/datasource/imp/CompanyGroups.java#2 $ from $DateTime: 2008/03/28" + " 20:01:47 $ ($Change: 23425 $)";

    /**
     * Class specific trace instance.
     */
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Class specific implementation information.
     */
    private static final String IMPLEMENTATION_CLASS = "com.sap.security.core.persistence.datasource.imp.CompanyGroups";

    /**
     * Class specific configuration property.
     */
    public static final String DISPLAYNAME_TEMPLATE = "ume.company_groups.displayname_template";

    /**
     * Class specific configuration property.
     */
    public static final String GUEST_COMPANY_ENABLED = "ume.company_groups.guestusercompany_enabled";

    /**
     * Class specific configuration property.
     */
    public static final String GUEST_COMPANY_NAME = "ume.company_groups.guestusercompany_name";

    /**
     * Class specific configuration property.
     */
    public static final String COMPANY_GROUPS_ENABLED = "ume.company_groups.enabled";

    /**
     * Property defaults.
     */
    public static final String DEFAULT_DISPLAYNAME_TEMPLATE = "{companyName} ({companyID})";

    /**
     * Class specific configuration property.
     */
    public static final String DESCRIPTION_TEMPLATE = "ume.company_groups.description_template";

    /**
     * Property defaults.
     */
    public static final String DEFAULT_DESCRIPTION_TEMPLATE = "Company {companyName}";
    
    /**
     * constant value of the attribute for company
     */
    public static final String COMPANY_ATTRIBUTE = "company";
    
    /**
     * Class specific datasource ID.
     */
    private static final String mID = "COMPANY_GROUPS_DATASOURCE";

    /**
     * Class specific datasource ID.
     */
    public static final String DATASOURCE_ID = mID;

    /**
     * Guest users have an ID = blank, thus a workaround string has to be applied
     */
    public static final String GUEST_COMPANY_GROUP_ID = "GUEST_USERS_COMPANY";

    /**
     * The default display name of the pseudo guest company
     */
    public static final String GUEST_COMPANY_GROUP_NAME = "Guest Users";

    /**
     * Class specific display name.
     */
    private static final String mDisplayName = null;

    /**
     * The ID prefix of every group, containing the datasource ID, and the principal type.
     */
    public static String IDPREFIX;

    /**
     * computing the ID prefix
     */
    static {
        // This yields "GRUP.COMPANY_GROUPS_DATASOURCE.". A group's unique ID is this prefix
        // followed by the company ID, for example "GRUP.COMPANY_GROUPS_DATASOURCE.ACME".
        StringBuffer idPrefix = new StringBuffer();
        idPrefix.append("GRUP");
        idPrefix.append(".");
        idPrefix.append(mID);
        idPrefix.append(".");
        IDPREFIX = idPrefix.toString();
    }

    /**
     * Reference to Trading Partner Directory.
     */
    private TradingPartnerDirectoryInterface mTradingPartnerDirectory;

    /**
     * "Super" enumeration. TPD enumeration plus additional guest users element.
     */
    private static class TradingPartnerEnumeration implements Enumeration {
        /**
         * Encapsulated TPD enumeration.
         */
        Enumeration mEnumeration;

        /**
         * Has the additional guest user element been already resolved?
         */
        boolean mFinished;

        /**
         * Is guest company support enabled?
         */
        boolean mGuestCompanyEnabled;

        /**
         * Guest company name.
         */
        String mGuestCompanyName;

        /**
         * PartnerID class for guest company (no ID available).
         */
        static class GuestPartnerID extends PartnerID {
            TradingPartnerEnumeration owner;

            /**
             * Workaround - guest users have no company (empty value).
             */
            GuestPartnerID(TradingPartnerEnumeration owner) {
                super();
                this.owner = owner;
            }

            /**
             * Implements <code>Object.hashCode</code>.
             */
            public int hashCode() {
                // Every GuestPartnerID is equal to every other one and they share one hash code. A
                // fresh instance from each getPartnerID call therefore still compares equal.
                return GuestPartnerID.class.hashCode();
            }

            /**
             * Implements <code>Object.equals</code>.
             */
            public boolean equals(Object other) {
                return (other instanceof GuestPartnerID);
            }

            /**
             * Implements <code>Object.toString</code>.
             */
            public String toString() {
                // toString is what callers compare against the ID part of a group, so the guest
                // group's ID part must be GUEST_COMPANY_GROUP_ID.
                return GUEST_COMPANY_GROUP_ID;
            }
        }

        /**
         * Wrapper for GUEST_USERS_COMPANY element.
         */
        class GuestTradingPartner implements TradingPartnerInterface {
            /**
             * Implements <code>TradingPartnerInterface.getAddress</code>.
             */
            public AddressInterface getAddress() {
                // Only getId, getName, getDisplayName and getPartnerID are supported on the guest
                // element. Code iterating partners must touch only these, or it throws for the
                // guest element.
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getCreateTimestamp</code>.
             */
            public String getCreateTimestamp() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getCurrency</code>.
             */
            public String getCurrency() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getDescription</code>.
             */
            public String getDescription() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getDisabled</code>.
             */
            public boolean getDisabled() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getDisplayName</code>.
             */
            public String getDisplayName() {
                return mGuestCompanyName;
            }

            /**
             * Implements <code>TradingPartnerInterface.getDUNS</code>.
             */
            public String getDUNS() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getEmail</code>.
             */
            public String getEmail() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getFax</code>.
             */
            public String getFax() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getGroupNames</code>.
             */
            public String[] getGroupNames() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getId</code>.
             */
            public String getId() {
                return GUEST_COMPANY_GROUP_ID;
            }

            /**
             * Implements <code>TradingPartnerInterface.getLanguage</code>.
             */
            public String getLanguage() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getLogoURL</code>.
             */
            public String getLogoURL() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getModifyTimestamp</code>.
             */
            public String getModifyTimestamp() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getMpid</code>.
             */
            public String getMpid() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getName</code>.
             */
            public String getName() {
                return mGuestCompanyName;
            }

            /**
             * Implements <code>TradingPartnerInterface.getOrgId</code>.
             */
            public String getOrgId() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getPartnerID</code>.
             */
            public PartnerID getPartnerID() {
                return new GuestPartnerID(TradingPartnerEnumeration.this);
            }

            /**
             * Implements <code>TradingPartnerInterface.getRoleIDs</code>.
             */
            public String[] getRoleIDs() throws TpdException {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getTandC</code>.
             */
            public String getTandC() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getTelephone</code>.
             */
            public String getTelephone() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getTimezone</code>.
             */
            public String getTimezone() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getTPOrderBy</code>.
             */
            public String getTPOrderBy() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getTPShortName</code>.
             */
            public String getTPShortName() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getType</code>.
             */
            public String getType() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getVisibility</code>.
             */
            public String getVisibility() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.getWebsite</code>.
             */
            public String getWebsite() {
                throw new UnsupportedOperationException();
            }

            /**
             * Implements <code>TradingPartnerInterface.isSameTradingPartner</code>.
             */
            public boolean isSameTradingPartner(TradingPartnerInterface td) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Constructor.
         */
        public TradingPartnerEnumeration(CompanyGroups companyGroups) throws TpdException {
            // Guest support defaults to enabled when the property is absent. The guest name is
            // read only when support is enabled, and it stays null otherwise.
            mGuestCompanyEnabled = UMFactory.getProperties().getBoolean(GUEST_COMPANY_ENABLED, true);
            if (mGuestCompanyEnabled == true) {
                mGuestCompanyName = UMFactory.getProperties().get(GUEST_COMPANY_NAME, GUEST_COMPANY_GROUP_NAME);
            }
            // A new directory enumeration is fetched on every construction. Each lookup below
            // therefore scans all partners and sees the current directory contents.
            mEnumeration = companyGroups.mTradingPartnerDirectory.getPartners();
            mFinished = false;
        }

        /**
         * Implements <code>Enumeration.hasMoreElements</code>.
         */
        public boolean hasMoreElements() {
            if (mGuestCompanyEnabled == true) {
                // With guest support on, one extra element is reported after the directory
                // partners run out. mFinished makes sure this happens only once per enumeration.
                return (mEnumeration.hasMoreElements() || mFinished == false);
            } else {
                return mEnumeration.hasMoreElements();
            }
        }

        /**
         * Implements <code>Enumeration.nextElement</code>.
         */
        public Object nextElement() {
            if (mGuestCompanyEnabled == true) {
                if (mEnumeration.hasMoreElements()) {
                    return mEnumeration.nextElement();
                } else if (mFinished == false) {
                    // The flag is set before returning so that hasMoreElements becomes false once
                    // the guest element has been handed out.
                    mFinished = true;
                    return new GuestTradingPartner();
                } else {
                    // Reached only after the guest element has already been returned. It delegates
                    // to the exhausted directory enumeration, which decides what happens.
                    return mEnumeration.nextElement();
                }
            } else {
                return mEnumeration.nextElement();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.core.persistence.datasource.IDataSource#getId()
     */
    public String getId() {
        return mID;
    }

    /**
     * Initializes this datasource with its fixed configuration; the passed configuration is not used.
     */
    public void init(DSConfigurationModel dsConf) throws PersistenceException {
        DSConfigurationModel newConfig;
        // The passed configuration is ignored. The ID, class, principal type and attribute list
        // are all fixed here.
        newConfig = new DSConfigurationModel(mID, IMPLEMENTATION_CLASS, false, true, mDisplayName, true, false);
        DSPrincipalModel principalModel = new DSPrincipalModel("GRUP");
        DSNameSpaceModel namespaceModel = new DSNameSpaceModel("com.sap.security.core.usermanagement");
        DSAttributeModel attributeModel = new DSAttributeModel("uniquename", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel("description", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel("displayname", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel(COMPANY_ATTRIBUTE, DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel("PRINCIPAL_CREATION_DATE", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel("PRINCIPAL_MODIFY_DATE", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);
        attributeModel = new DSAttributeModel("LAST_MODIFIED_BY", DSAttributeModel.TYPE_STRING, true);
        namespaceModel.setAttribute(attributeModel);

        // additional namespace for membership handling
        DSNameSpaceModel relationNamespaceModel = new DSNameSpaceModel("com.sap.security.core.usermanagement.relation");
        // The member attribute is registered as the only relation attribute. The last constructor
        // argument is false here, unlike the true used for the main attributes.
        DSAttributeModel relationAttributeModel = new DSAttributeModel("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", DSAttributeModel.TYPE_STRING, false);
        relationNamespaceModel.setAttribute(relationAttributeModel);
        principalModel.setNameSpace(namespaceModel);
        principalModel.setNameSpace(relationNamespaceModel);
        newConfig.setResponsibleFor(principalModel);
        super.init(newConfig);

        /**
         * Get reference to Trading Partner Directory.
         */
        mTradingPartnerDirectory = TradingPartnerDirectoryCommon.getTPD();

        /**
         * set initialized flag
         */
        isInitialized = true;
    }

    /**
     * Not needed - always returns false.
     */
    public boolean checkCredentials(IPersistenceMap pm) {
        // This datasource holds groups only, so credential checks always fail.
        return false;
    }

    /**
     * Returns the private part of the ID of the principal.
     * 
     * @param principal principal, from where the private part should be taken
     */
    protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
        // Every principal gets the same constant private part.
        return "SUPER_GROUP_PRIVATE_PART";
    }

    /*
     * for real comment look at IDataSource
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
        // we have to populate either way
        int siz = principals.length;
        for (int i = 0; i < siz; i++) {
            if (principals[i] != null) {
                // Every non-null bag is populated with a null attribute list, which fills the
                // fixed attributes only. Null entries are left in place.
                populatePrincipalDatabag(principals[i], null);
            }
        }
        return principals;
    }

    /*
     * for real comment look at IDataSource
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes) throws PersistenceException {
        // we have to populate either way, thus ignoring the attributelist
        principals = initPrincipalDatabags(principals);
    }

    /*
     * for real comment look at IDataSource
     */
    public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {
        if (principal != null) {
            try {
                String[] idParts = principal.getIDParts();
                // This assumes getIDParts returns at least three parts. Indexes 0 to 2 are read
                // unguarded.
                String type = idParts[0];
                String datasourceID = idParts[1];
                String companyID = idParts[2];
                // Only group principals of this datasource are resolved. Anything else falls
                // through and returns false.
                if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID)) {
                    // this principal has to be created
                    Enumeration en = new TradingPartnerEnumeration(this);
                    while (en.hasMoreElements()) {
                        TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                        // The match is by the string form of the partner ID. For the guest element
                        // this is GUEST_COMPANY_GROUP_ID, so the guest group resolves like any
                        // company.
                        if (tpd != null && companyID.equals(tpd.getPartnerID().toString())) {
                            String companyName = tpd.getDisplayName();
                            // and now fill dat baby
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", convertToVector(tpd.getPartnerID().toString()));
                            String description = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
                            if (description == null) {
                                description = tpd.getPartnerID().toString();
                            }
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "description", convertToVector(description));
                            String displayName = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                            if (displayName == null) {
                                displayName = tpd.getPartnerID().toString();
                            }
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "displayname", convertToVector(displayName));
                            String timeStamp = Util.getTimeStamp();
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", convertToVector(timeStamp));
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", convertToVector(timeStamp));
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "company", convertToVector(tpd.getPartnerID().toString()));
                            // check if requested attribute is set - late calculated -
                            // should be given back now
                            if (principal.getValues(nameSpace, attribute) == null) {
                                // empty collection to indicate it
                                principal.setAttributeValues(nameSpace, attribute, new PersistenceCollection());
                            }
                            // Members are computed only when this relation attribute is requested,
                            // because it requires a user search.
                            if (nameSpace.equals("com.sap.security.core.usermanagement.relation") && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                // here come the populated relation member for this
                                // group
                                SearchCriteria sc = new SearchCriteria("USER");
                                // Guest users are stored with an empty company, so the guest group
                                // searches for "" rather than its own ID string.
                                if (idParts[2].equals(GUEST_COMPANY_GROUP_ID)) {
                                    // guest users have an empty company
                                    sc.addEqualsElement("com.sap.security.core.usermanagement", "company", "", true);
                                } else {
                                    sc.addEqualsElement("com.sap.security.core.usermanagement", "company", idParts[2], true);
                                }
                                IPersistenceCollection res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
                                if (res != null) {
                                    principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", res);
                                }
                            }
                            // mark as existing if the principal belongs to this datasource
                            if (principal.getIDParts()[1].equals(getId())) {
                                principal.setExists(true);
                            }
                            // we're done
                            return true;
                        }
                    }
                }
            } catch (TpdException tpdex) {
                throw new PersistenceException(tpdex);
            }
        }
        return false;
    }

    /**
     * Checks if a given ID is the ID of this datasource <code>dataSourceID</code>.
     * 
     * @param dataSourceID ID of the datasource to be checked
     * @return true if the given ID is the ID of this datasource
     */
    public static boolean isCompanyGroupDatasource(String dataSourceID) {
        // This throws on a null ID.
        if (dataSourceID.equals(CompanyGroups.DATASOURCE_ID)) {
            return true;
        }
        return false;
    }

    /**
     * returns transaction implementation class
     */
    public IDataSourceTransaction beginTransaction() {
        return new CompanyGroupsTransaction(this);
    }

    /**
     * Checks if the given Databag exists within this datasource. The CompanyGroup has to be in passed DataBag and has to
     * be in the Trading Partner Directory.
     * 
     * @param principal the DataBag which needs to be checked
     * @return true if this principal exists within this datasource.
     */
    public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
        boolean ret = false;

        if (principal != null) {
            try {
                String[] idParts = principal.getIDParts();
                String type = idParts[0];
                String datasourceID = idParts[1];
                String companyID = idParts[2];

                if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID)) {
                    Enumeration en = new TradingPartnerEnumeration(this);
                    while (en.hasMoreElements()) {
                        TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                        // Existence means the company, or the guest pseudo company when enabled,
                        // is currently present in the enumeration.
                        if (tpd != null && companyID.equals(tpd.getPartnerID().toString())) {
                            ret = true;
                            break;
                        }
                    }
                }
            } catch (TpdException exp) {
                throw new PersistenceException(exp);
            }
        }
        return ret;
    }

    /**
     * invalidates the group in the group cache
     */
    public static void invalidateCompanyGroup(String companyId) {
        // Null and empty IDs are ignored, so no cache entry is built from the bare prefix.
        if (companyId != null && !companyId.equals("")) {
            GroupFactory.invalidateGroupInCache(getUniqueIdFromName(companyId));
        }
    }

    /**
     * returns the uniqueID for the company group
     */
    private static String getUniqueIdFromName(String companyId) {
        if (companyId != null) {
            StringBuffer result = new StringBuffer(IDPREFIX.length() + companyId.length());
            result.append(IDPREFIX).append(companyId);
            return result.toString();
        }

        return null;
    }

    /**
     * Gets the company groups of the given users. Returns <code>null</code> if none of the given principal types is a
     * group type; entries for principals that are not users stay <code>null</code>.
     * 
     * @param principalids IDs of the principals whose parents are requested
     * @param principalTypes requested principal types
     * @return one collection of parent group IDs per principal
     */
    public IPersistenceCollection[] getDirectParents(String[] principalids, String[] principalTypes) throws PersistenceException {
        // Parents are answered only if group type is among the requested types. Otherwise null is
        // returned for the whole call.
        int siz = principalTypes.length;
        boolean found = false;
        for (int i = 0; i < siz; i++) {
            if (principalTypes[i].equals("GRUP")) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }

        // here we have a list of users - we can get their parents (i.e. the user
        // groups within his company)
        IPersistenceCollection[] result = null;
        siz = principalids.length;
        result = new IPersistenceCollection[siz];
        for (int i = 0; i < siz; i++) {
            // Only user IDs get parents; other entries stay null.
            if (principalids[i] != null && principalids[i].startsWith("USER")) {
                try {
                    // find out who this user belongs to
                    IUser dummy = UMFactory.getUserFactory().getUser(principalids[i]);
                    String companyID = dummy.getCompany();
                    if (companyID != null) {
                        // yes, this user belongs to that group
                        if (result[i] == null) {
                            result[i] = new PersistenceCollection();
                        }
                        // An empty company maps the user to the guest group, a null company gives
                        // no parent, and any other value gives that company's group.
                        if (companyID.equals("")) {
                            result[i].add(getUniqueIdFromName(GUEST_COMPANY_GROUP_ID));
                        } else {
                            result[i].add(getUniqueIdFromName(companyID));
                        }
                    } else {
                        result[i] = null;
                    }
                } catch (UMException exp) {
                    if (mTrace.beInfo()) {
                        mTrace.infoT("getDirectParents", "Error while resolving parents of \"" + principalids[i] + "\".", exp);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gets the IDs of the company groups matching the given search criteria.
     * 
     * @param criteria criteria to search for
     * @return set if IDs into PersistenceCollection, or <code>null</code> if this datasource cannot answer the search
     */
    public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
        String methodName = "searchPrincipalDatabags";
        String type = criteria.getPrincipalType();
        // collect all attributes we are responsible for
        ISearchCriteria newSc = new SearchCriteria(criteria.isOrMode(), type);
        int siz = criteria.getElementSize();
        boolean notResponsibleAttributeFound = false;
        ISearchAttribute se;
        String namespace, attribute;
        Object attributeValue;
        // we need this to remember user specific stuff
        Vector userIds = new Vector();
        // In AND mode scanning stops at the first attribute this datasource cannot answer. In OR
        // mode all attributes are scanned.
        for (int i = 0; i < siz && (criteria.isOrMode() || !notResponsibleAttributeFound); i++) {
            se = criteria.getAttribute(i);
            namespace = se.getAttributeNameSpace();
            attribute = se.getAttributeName();
            attributeValue = se.getAttributeValue();
            // Relation criteria naming a user are collected so their companies can be turned into
            // group members below. The value is cast to String and assumed to be one.
            if (namespace.equals("com.sap.security.core.usermanagement.relation") && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && ((String) attributeValue).startsWith("USER")) {
                userIds.add(attributeValue);
            }
            // check if we have to add this to our search criteria - or not
            if (type.equals("GRUP")) {
                if ((namespace.equals("com.sap.security.core.usermanagement") && (attribute.equals("description") || attribute.equals("displayname") || attribute.equals(COMPANY_ATTRIBUTE) || attribute.equals("uniquename")))
                    || (namespace.equals("com.sap.security.core.usermanagement.relation") && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && ((String) attributeValue).startsWith("USER"))) {
                    // all these attributes we handle by taking them as is
                    int operatore = se.getOperator();
                    // Operator codes 0 to 3 are equals, like, greater and less. Any other code
                    // fails the whole search.
                    switch(operatore){
                        case ISearchAttribute.EQUALS_OPERATOR: // equals
                            newSc.addEqualsElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
                            break;
                        case ISearchAttribute.LIKE_OPERATOR: // like
                            newSc.addLikeElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
                            break;
                        case ISearchAttribute.GREATER_THAN_OPERATOR: // greater than
                            newSc.addGreaterThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
                            break;
                        case ISearchAttribute.LESS_THAN_OPERATOR: // less than
                            newSc.addLessThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
                            break;
                        default:
                            throw new PersistenceException("Unknown search operator!");
                    }
                } else {
                    // an attribute this datasource cannot answer
                    if (se.getAttributeValue() != null && !attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                        notResponsibleAttributeFound = true;
                    }
                }
            }
        }

        // In AND mode a single foreign attribute makes the result depend on another datasource, so
        // null is returned instead of a partial answer.
        if (!criteria.isOrMode() && notResponsibleAttributeFound) {
            // no need to go on in "AND" mode
            return null;
        }

        IPersistenceCollection result = new PersistenceCollection();
        if (type.equals("GRUP")) {
            // if no fields in search criteria beside the principal type: return null
            if (newSc.getElementSize() == 1) {
                return null;
            }
            // inspect userIds
            siz = userIds.size();
            String[] companyIds = new String[siz];
            for (int i = 0; i < siz; i++) {
                try {
                    IUser dummy = UMFactory.getUserFactory().getUser((String) userIds.elementAt(i));
                    String companyID = dummy.getCompany();
                    if (companyID != null) {
                        if (companyID.equals("")) {
                            // Users with an empty company are matched to the guest group by its
                            // fixed ID string.
                            companyIds[i] = GUEST_COMPANY_GROUP_ID;
                        } else {
                            companyIds[i] = companyID;
                        }
                    } else {
                        companyIds[i] = null;
                    }
                } catch (UMException exp) {
                    // Here a user lookup failure aborts the whole search, unlike in
                    // getDirectParents.
                    throw new PersistenceException(exp);
                }
            }

            // here we can check existent groups now (from TPD) -
            try {
                Enumeration en = new TradingPartnerEnumeration(this);
                while (en.hasMoreElements()) {
                    TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                    if (tpd != null) {
                        String companyName = tpd.getDisplayName();
                        String description = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
                        if (description == null) {
                            description = tpd.getPartnerID().toString();
                        }
                        String displayName = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                        if (displayName == null) {
                            displayName = tpd.getPartnerID().toString();
                        }
                        // Keys join namespace and attribute with a dot, and values are String
                        // arrays; objectMatchesSearch is evaluated against this layout.
                        Properties p = new Properties();
                        p.put("com.sap.security.core.usermanagement.description", new String[] { description });
                        p.put("com.sap.security.core.usermanagement.displayname", new String[] { displayName });
                        p.put("com.sap.security.core.usermanagement.uniquename", new String[] { tpd.getPartnerID().toString() });
                        p.put("com.sap.security.core.usermanagement.company", new String[] { tpd.getPartnerID().toString() });
                        // check for the users of this group
                        Vector userMembers = new Vector();
                        for (int i = 0; i < siz; i++) {
                            if (companyIds[i] != null && companyIds[i].equals(tpd.getPartnerID().toString())) {
                                // user is in current group
                                userMembers.add(userIds.elementAt(i));
                            }
                        }
                        // The member list holds only the users named in the criteria, not all
                        // users of the company, which keeps the search from running a user query
                        // per company.
                        p.put("com.sap.security.core.usermanagement.relation.PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", (String[]) userMembers.toArray(new String[userMembers.size()]));
                        if (objectMatchesSearch(p, newSc)) {
                            String uniqueID = getUniqueIdFromName(tpd.getPartnerID().toString());
                            // IDs over 255 characters are skipped with a warning even when they
                            // match.
                            if (uniqueID.length() > 255) {
                                if (mTrace.beWarning()) {
                                    mTrace.warningT(methodName, "Unique ID of group \"" + uniqueID + "\" is longer than the maximum " + 255 + " therefore this group will not " + "be returned as result though it matches the search " + "criteria.");
                                }
                                continue;
                            }
                            result.add(uniqueID);
                        }
                    }
                }
                return result;
            } catch (TpdException tpdex) {
                throw new PersistenceException(tpdex);
            }
        }
        return null;
    }

    /**
     * Replaces the <code>{companyName}</code> and <code>{companyID}</code> placeholders of the template. Returns
     * <code>null</code> if no placeholder could be filled.
     */
    private String calculateTemplate(String companyID, String companyName, String templateString) {
        String TOKEN_COMPANYNAME = "companyName";
        String TOKEN_COMPANYID = "companyID";
        String displayNameTemplate = templateString;
        boolean atLeastOneOK = false;
        String currentToken = null;

        // now try to parse the displayname/description template
        // check if there is at least one token in template to replace
        int startIndex = displayNameTemplate.indexOf('{');
        // If the template has no '{', indexOf('}', -1) searches from the start, so a lone '}'
        // still gives endIndex greater than startIndex and the loop runs. For example "a}b" gives
        // startIndex -1 and endIndex 1, and the first substring call is then made with -1.
        int endIndex = displayNameTemplate.indexOf('}', startIndex);
        // Any text before the first '{' is copied by the first append in the loop, so a template
        // such as "Company {companyName}" keeps its "Company " prefix.
        boolean hasMoreTokens = endIndex > startIndex;
        StringBuffer result = new StringBuffer();
        int index = 0;
        while (hasMoreTokens) {
            result.append(displayNameTemplate.substring(index, startIndex));
            currentToken = displayNameTemplate.substring(startIndex + 1, endIndex);
            // start replacing some text
            if (currentToken.equalsIgnoreCase(TOKEN_COMPANYNAME)) {
                if (companyName != null) {
                    result.append(companyName);
                    atLeastOneOK = true;
                }
            } else if (currentToken.equalsIgnoreCase(TOKEN_COMPANYID) && companyID != null) {
                result.append(companyID);
                atLeastOneOK = true;
            }

            // end of token replacing text
            // search for the next placeholder
            index = endIndex + 1;
            startIndex = displayNameTemplate.indexOf('{', index);
            endIndex = displayNameTemplate.indexOf('}', startIndex);
            // A '}' that comes before the next '{' does not start a token. Only a '{' followed
            // later by a '}' continues the loop; otherwise the remaining text is copied literally.
            if (endIndex > startIndex && startIndex != -1) { // next attribute
                // token exists
                hasMoreTokens = true;
            } else { // no more tokens
                hasMoreTokens = false;
                // This appends the tail after the last closed placeholder. With "{companyName}
                // ({companyID})" the final ")" is added here.
                result.append(displayNameTemplate.substring(index, displayNameTemplate.length()));
            }
        }
        // now nothing was processed (no tokens found at all)
        if (index == 0) {
            // An index still at 0 means the loop never ran, so the whole template is used
            // unchanged. atLeastOneOK is still false in that case, so the method returns null
            // anyway and the caller uses the partner ID instead.
            result.append(displayNameTemplate);
        }

        // A null result means no placeholder was filled. With the default description template
        // "Company {companyName}" and a null company name, the caller falls back to the bare
        // partner ID rather than showing "Company ".
        if (atLeastOneOK == true) {
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Populates the given <code>principal</code> with the company group data and with the requested
     * <code>populateAttributes</code>.
     * 
     * @param principal principal to populate
     * @param populateAttributes attributes to populate, may be <code>null</code>
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
        if (principal != null) {
            try {
                String[] idParts = principal.getIDParts();
                String type = idParts[0];
                String datasourceID = idParts[1];
                String companyID = idParts[2];
                if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID)) {
                    // this principal has to be created
                    Enumeration en = new TradingPartnerEnumeration(this);
                    while (en.hasMoreElements()) {
                        TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                        if (tpd != null && companyID.equals(tpd.getPartnerID().toString())) {
                            String companyName = tpd.getDisplayName();
                            // and now fill dat baby
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", convertToVector(tpd.getPartnerID().toString()));
                            String description = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
                            if (description == null) {
                                description = tpd.getPartnerID().toString();
                            }
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "description", convertToVector(description));
                            String displayName = calculateTemplate(tpd.getPartnerID().toString(), companyName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
                            if (displayName == null) {
                                displayName = tpd.getPartnerID().toString();
                            }
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "displayname", convertToVector(displayName));
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "company", convertToVector(tpd.getPartnerID().toString()));
                            String timeStamp = Util.getTimeStamp();
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", convertToVector(timeStamp));
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE", convertToVector(timeStamp));

                            if (populateAttributes != null) {
                                int siz = populateAttributes.getSize();
                                // loop all attributes
                                String attributeName = null;
                                String namespace = null;
                                for (int i = 0; i < siz; i++) {
                                    attributeName = populateAttributes.getAttributeNameOfAttributeAt(i);
                                    namespace = populateAttributes.getNameSpaceOfAttributeAt(i);
                                    // check if attribute is set - late calculated -
                                    // should be given back now
                                    if (principal.getValues(namespace, attributeName) == null) {
                                        // The member list is computed only when it is in the
                                        // requested attributes and not yet set. Other unset
                                        // requested attributes get an empty collection.
                                        if (namespace.equals("com.sap.security.core.usermanagement.relation") && attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                            // here come the populated relation member
                                            // for this
                                            // group
                                            SearchCriteria sc = new SearchCriteria("USER");
                                            if (idParts[2].equals(GUEST_COMPANY_GROUP_ID)) {
                                                // guest users have an empty company
                                                sc.addEqualsElement("com.sap.security.core.usermanagement", "company", "", true);
                                            } else {
                                                sc.addEqualsElement("com.sap.security.core.usermanagement", "company", idParts[2], true);
                                            }
                                            IPersistenceCollection res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
                                            if (res != null) {
                                                principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", res);
                                            }
                                        } else {
                                            // empty collection to indicate it
                                            principal.setAttributeValues(namespace, attributeName, new PersistenceCollection());
                                        }
                                    }
                                } // end loop
                            }
                            // mark as existing if the principal belongs to this datasource
                            if (principal.getIDParts()[1].equals(getId())) {
                                principal.setExists(true);
                            }
                        }
                    }
                }
            } catch (TpdException tpdex) {
                throw new PersistenceException(tpdex);
            }
        }
    }

    /**
     * Gets the existing namespaces of the given <code>principal</code>.
     * 
     * @param principal principal whose namespaces are requested
     * @return the namespaces, or <code>null</code> if the principal is not known
     */
    public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
        IPersistenceCollection namespaces = null;
        if (principal != null) {
            try {
                String[] idParts = principal.getIDParts();
                String type = idParts[0];
                String datasourceID = idParts[1];
                String companyID = idParts[2];
                if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID)) {
                    Enumeration en = new TradingPartnerEnumeration(this);
                    while (en.hasMoreElements()) {
                        TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                        if (tpd != null && companyID.equals(tpd.getPartnerID().toString())) {
                            // if correct one is found return namespace
                            if (namespaces == null) {
                                namespaces = new PersistenceCollection();
                            }
                            // These are the same two namespaces that init registers.
                            namespaces.add("com.sap.security.core.usermanagement");
                            namespaces.add("com.sap.security.core.usermanagement.relation");
                            break;
                        }
                    }
                }
            } catch (TpdException tpdex) {
                throw new PersistenceException(tpdex);
            }
        }
        return namespaces;
    }

    /**
     * Gets the existing attributes of the given <code>principal</code> for specified <code>nameSpace</code>.
     * 
     * @param principal principal whose attributes are requested
     * @param nameSpace namespace of the attributes
     * @return the attribute names, or <code>null</code> if there are none
     */
    public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
        IPersistenceCollection attributes = null;
        if (principal != null) {
            try {
                String[] idParts = principal.getIDParts();
                String type = idParts[0];
                String datasourceID = idParts[1];
                String companyID = idParts[2];
                if (type.equals("GRUP") && datasourceID.equals(DATASOURCE_ID)) {
                    Enumeration en = new TradingPartnerEnumeration(this);
                    while (en.hasMoreElements()) {
                        TradingPartnerInterface tpd = (TradingPartnerInterface) en.nextElement();
                        if (tpd != null && companyID.equals(tpd.getPartnerID().toString())) {
                            // if correct one is found return attribute
                            if (nameSpace.equals("com.sap.security.core.usermanagement")) {
                                if (attributes == null) {
                                    attributes = new PersistenceCollection();
                                }
                                attributes.add("uniquename");
                                attributes.add("description");
                                attributes.add("displayname");
                                attributes.add("company");
                                attributes.add("PRINCIPAL_CREATION_DATE");
                                attributes.add("PRINCIPAL_MODIFY_DATE");
                            }
                            break;
                        }
                    }
                }
            } catch (TpdException tpdex) {
                throw new PersistenceException(tpdex);
            }
        }
        return attributes;
    }
}
