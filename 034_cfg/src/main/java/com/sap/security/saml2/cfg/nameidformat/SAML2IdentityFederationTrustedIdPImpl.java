/*
 * Holds the identity federation settings of one trusted identity provider for a single name ID
 * format, and moves them between storage and memory. Settings are loaded from a configuration node
 * by readConfiguration, or copied from an older data object by the migration constructor. Callers
 * then change them through the setters. createAndWriteConfiguration stores them again: it reuses
 * or creates the node, writes the flat properties, replaces the template user, profile,
 * authorization and default attribute sub-nodes, and finally calls the superclass write. A flag
 * set during reading stops the write from deleting stored template users that could not be listed.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.SAML2ModifiableTrustedIdPImpl;
import com.sap.security.saml2.cfg.SAML2TrustedIdPImpl;
import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2AuthorizationAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2RuleEntry;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2AuthorizationAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2DefaultAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2RuleEntrySetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2TemplateUserSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the implementation of the identity federation configuration of a trusted IdP.
 */
public class SAML2IdentityFederationTrustedIdPImpl
        extends SAML2IdentityFederationImpl
        implements SAML2IdentityFederationTrustedIdP, SAML2IdentityFederationTrustedIdPSetter
{

    /**
     * Fixed version id for Java serialization of this configuration object.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Used only in the catch blocks of the readers, where failures to list sub-configurations are
     * logged and not rethrown.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(SAML2IdentityFederationTrustedIdPImpl.class);

    /**
     * Name of the sub-path holding one property sheet per profile attribute;
     * readAttributesAndAuthorizations lists the sheets and writeAttributesAndAuthorizations
     * deletes and recreates them.
     */
    protected static final String CFG_SUB_PATH_PROFILE_ATTRIBUTES = "profile_attributes";
    /**
     * Sub-path for authorization attributes; unlike the other sub-paths it is listed with
     * getSubCfgPaths, which returns node paths rather than sheet names.
     */
    protected static final String CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES = "authz_attributes";
    protected static final String CFG_SUB_PATH_CONSTANT_ATTRIBUTES = "constant_attributes";
    /**
     * Sub-path with one property sheet per default attribute, read and rewritten the same way as
     * the profile attributes.
     */
    protected static final String CFG_SUB_PATH_DEFAULT_ATTRIBUTES = "default_attributes";
    /**
     * Sub-path with one property sheet per template user; it is rewritten only while
     * templateUsersUnread is false.
     */
    protected static final String CFG_SUB_PATH_TEMPLATE_USERS = "template_users";

    /**
     * Keys of the flat properties on this node; readConfiguration reads each key and
     * createAndWriteConfiguration writes each key, so a key changed here changes the stored layout
     * on both sides.
     */
    private static final String KEY_FEDERATION_MODE = "federation_mode";
    private static final String KEY_IS_ALLOW_CREATE = "allow_create";
    private static final String KEY_IS_INTERACTIVE_ACCOUNT_LINKING = "interactive_account_linking";
    private static final String KEY_IS_AUTOMATIC_ACCOUNT_CREATION = "automatic_account_creation";
    private static final String KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN =
            "update_user_attrs_at_login";
    private static final String KEY_IS_TO_LOCK_UPDATED_USERS = "lock_updated_users";
    private static final String KEY_USER_ID_SOURCE = "user_id_source";
    private static final String KEY_USER_MAPPING_MODE = "user_mapping_mode";
    private static final String KEY_UME_ATTRIBUTE_NAME = "ume_attr_name";
    private static final String KEY_UME_ATTRIBUTE_NAMESPACE = "ume_attr_namespace";
    private static final String KEY_ASSERTION_ATTRIBUTE_NAME = "assertion_attribute_name";
    private static final String KEY_USER_ID_FILTER = "user_id_filter";
    private static final String KEY_USER_ID_PREFIX = "user_id_prefix";
    private static final String KEY_USER_ID_SUFFIX = "user_id_suffix";
    private static final String KEY_SP_PROVIDED_ID_SOURCE = "sp_provided_id_source";
    private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAME = "sp_provided_id_ume_attr_name";
    private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE =
            "sp_provided_id_ume_attr_namespace";

    /**
     * Group and role ids are stored as array properties, and the default template user as a plain
     * property handled together with the template users.
     */
    private static final String KEY_DEFAULT_GROUPS = "default_groups";
    private static final String KEY_DEFAULT_ROLES = "default_roles";
    private static final String KEY_DEFAULT_TEMPLATE_USER = "default_template_user";

    /**
     * The enum settings are written only when non-null, so a null value adds no key on write.
     */
    private SAML2FederationModeTrustedIdP federationMode;
    /**
     * Primitive flags default to false, and reading yields false whenever the stored text is not a
     * case-insensitive "true".
     */
    private boolean isAllowCreate;
    private boolean isAutomaticAccountCreationAllowed;
    private boolean isInteractiveAccountLinkingAllowed;
    private boolean updateUserDataAtLogin;
    private boolean lockUpdatedUsers;
    private SAML2UserIDSource userIDSource;
    private SAML2UserIDMappingMode userIDMappingMode;
    private String umeAttributeNamespace;
    private String umeAttributeName;
    private String assertionAttributeName;
    private String userIDFilter;
    private String userIDPrefix;
    private String userIDSuffix;
    private SPProvidedIDTrustedIdPOption spProvidedIdSource;
    private String spProvidedIdUMEAttributeName;
    private String spProvidedIdUMEAttributeNamespace;
    /**
     * Raw-typed so the field can hold either implementation objects loaded from storage or the
     * setter collection a caller passes in; the writer casts each non-null element to
     * SAML2DefaultAttributeTrustedIdPImpl.
     */
    private Collection defaultAttributes = new ArrayList();
    /**
     * Starts as an empty mutable list; when storage holds at least one id, reading replaces it
     * with a fixed-size Arrays.asList view of the stored array.
     */
    private Collection<String> defaultGroups = new ArrayList<String>();
    private Collection<String> defaultRoles = new ArrayList<String>();
    /**
     * Filled by reading profile attribute sheets; on write each non-null element is cast to
     * SAML2ProfileAttributeTrustedIdPImpl.
     */
    private Collection assertionBasedAttributes = new ArrayList();
    /**
     * Filled by reading authorization sub-nodes; on write each non-null element is cast to
     * SAML2AuthorizationAttributeTrustedIdPImpl.
     */
    private Collection assertionBasedAuthorizations = new ArrayList();
    private String defaultTemplateUser;
    /**
     * Template users in read order; on write each non-null element is cast to
     * SAML2TemplateUserImpl.
     */
    private List templateUsers = new ArrayList();
    /**
     * Set when the stored template users could not be listed; the stored ones are then kept on
     * write unless setTemplateUsers supplies a new list.
     */
    private boolean templateUsersUnread = false;

    /**
     * Reads nothing, so every field keeps its declared initial value until set through the
     * setters.
     */
    public SAML2IdentityFederationTrustedIdPImpl()
    {
    }

    /**
     * @param oldIdentityFederationData
     */
    public SAML2IdentityFederationTrustedIdPImpl(
            SAML2IdentityFederationTrustedIdPOldDataImpl oldIdentityFederationData)
    {
        // The superclass receives the support flag and the name ID format, and the format later
        // selects the node to reuse on write.
        super(oldIdentityFederationData.isSupported(), oldIdentityFederationData.getNameIdFormat());

        // Migrate existing values
        this.federationMode = oldIdentityFederationData.getFederationMode();
        this.isAllowCreate = oldIdentityFederationData.isAllowCreate();
        this.isAutomaticAccountCreationAllowed =
                oldIdentityFederationData.isAutomaticAccountCreationAllowed();
        this.isInteractiveAccountLinkingAllowed =
                oldIdentityFederationData.isInteractiveAccountLinkingAllowed();
        this.updateUserDataAtLogin = oldIdentityFederationData.isToUpdateUserDataAtLogin();
        this.lockUpdatedUsers = oldIdentityFederationData.isToLockUpdatedUsers();
        this.userIDSource = oldIdentityFederationData.getUserIDSource();
        this.userIDMappingMode = oldIdentityFederationData.getUserIDMappingMode();
        this.umeAttributeNamespace = oldIdentityFederationData.getUMEAttributeNamespace();
        this.umeAttributeName = oldIdentityFederationData.getUMEAttributeName();
        this.assertionAttributeName = oldIdentityFederationData.getAssertionAttributeName();
        this.userIDFilter = oldIdentityFederationData.getUserIDFilter();
        this.userIDPrefix = oldIdentityFederationData.getUserIDPrefix();
        this.userIDSuffix = oldIdentityFederationData.getUserIDSuffix();
        this.spProvidedIdSource = oldIdentityFederationData.getSPProvidedIdSource();
        this.spProvidedIdUMEAttributeName = oldIdentityFederationData.getSPProvidedIdUMEAttributeName();
        this.spProvidedIdUMEAttributeNamespace =
                oldIdentityFederationData.getSPProvidedIdUMEAttributeNamespace();
        this.defaultGroups = oldIdentityFederationData.getDefaultGroupsForUserCreation();
        this.defaultRoles = oldIdentityFederationData.getDefaultRolesForUserCreation();
        this.defaultTemplateUser = oldIdentityFederationData.getDefaultTemplateUser();
        // The helper returns null when the old data has no default attributes, and the write path
        // skips a null collection rather than failing.
        this.defaultAttributes = getDefaultAttributeSetters(oldIdentityFederationData);
        this.assertionBasedAttributes = getAssertionBasedAttributeSetters(oldIdentityFederationData);
        this.assertionBasedAuthorizations =
                getAssertionBaseAuthorizationSetters(oldIdentityFederationData);
        // Also null when the old data has no template users; writeUsers checks for null before
        // iterating.
        this.templateUsers = getTemplateUserSetters(oldIdentityFederationData);

    }

    /**
     * 
     * @param parent
     * @param cfgPath
     */
    public SAML2IdentityFederationTrustedIdPImpl(SAML2TrustedIdPImpl parent,
            String cfgPath)
    {
        // Same as the three-argument constructor with update mode off, which is passed down to the
        // superclass and to every child object read.
        this(parent, cfgPath, false);
    }

    /**
     * 
     * @param parent
     * @param cfgPath
     * @param isUpdateMode
     *            is this cfg object created to update an existing one
     */
    public SAML2IdentityFederationTrustedIdPImpl(SAML2TrustedIdPImpl parent,
            String cfgPath, boolean isUpdateMode)
    {
        // The superclass constructor runs before this class's field initializers, so the empty
        // lists only exist once it returns.
        super(parent, cfgPath, isUpdateMode);
        // Reading is therefore done here, after super returns, because readUsers and
        // readAttributesAndAuthorizations add to those lists.
        readConfiguration(isUpdateMode);
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getAssertionAttributeName()
     */
    @Override
    public String getAssertionAttributeName()
    {
        return assertionAttributeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getAssertionBasedAttributes()
     */
    @Override
    public Collection<SAML2ProfileAttributeTrustedIdP> getAssertionBasedAttributes()
    {
        // Returns the field itself, so changes a caller makes to the collection are what a later
        // createAndWriteConfiguration writes.
        return assertionBasedAttributes;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getAssertionBasedAuthorizations()
     */
    @Override
    public Collection<SAML2AuthorizationAttributeTrustedIdP> getAssertionBasedAuthorizations()
    {
        return assertionBasedAuthorizations;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getDefaultAttributes()
     */
    @Override
    public Collection<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes()
    {
        return defaultAttributes;
    }

    // **************** getters ****************

    /**
     * This method returns the unique id (UUID) of the preferred default group to which users will be
     * assigned after JIT based user creation.
     * 
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getDefaultGroupsForUserCreation()
     */
    @Override
    public Collection<String> getDefaultGroupsForUserCreation()
    {
        // May be the fixed-size list built from storage, on which add and remove throw
        // UnsupportedOperationException.
        return defaultGroups;
    }

    /**
     * This method returns the unique id (UUID) of the preferred default roles to which users will be
     * assigned after JIT based user creation.
     * 
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getDefaultRolesForUserCreation()
     */
    @Override
    public Collection<String> getDefaultRolesForUserCreation()
    {
        return defaultRoles;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getDefaultTemplateUser()
     */
    @Override
    public String getDefaultTemplateUser()
    {
        return defaultTemplateUser;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getFederationMode()
     */
    @Override
    public SAML2FederationModeTrustedIdP getFederationMode()
    {
        return federationMode;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getSPProvidedIdSource()
     */
    @Override
    public SPProvidedIDTrustedIdPOption getSPProvidedIdSource()
    {
        return spProvidedIdSource;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getSPProvidedIdUMEAttributeName()
     */
    @Override
    public String getSPProvidedIdUMEAttributeName()
    {
        return spProvidedIdUMEAttributeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getSPProvidedIdUMEAttributeNamespace()
     */
    @Override
    public String getSPProvidedIdUMEAttributeNamespace()
    {
        return spProvidedIdUMEAttributeNamespace;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getTemplateUsers()
     */
    @Override
    public List<SAML2TemplateUser> getTemplateUsers()
    {
        // Returns the live list; its elements are the read SAML2TemplateUserImpl objects or
        // whatever setTemplateUsers last stored.
        return templateUsers;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUMEAttributeName()
     */
    @Override
    public String getUMEAttributeName()
    {
        return umeAttributeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUMEAttributeNamespace()
     */
    @Override
    public String getUMEAttributeNamespace()
    {
        return umeAttributeNamespace;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUserIDFilter()
     */
    @Override
    public String getUserIDFilter()
    {
        return userIDFilter;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUserIDMappingMode()
     */
    @Override
    public SAML2UserIDMappingMode getUserIDMappingMode()
    {
        return userIDMappingMode;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUserIDPrefix()
     */
    @Override
    public String getUserIDPrefix()
    {
        return userIDPrefix;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUserIDSource()
     */
    @Override
    public SAML2UserIDSource getUserIDSource()
    {
        return userIDSource;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#getUserIDSuffix()
     */
    @Override
    public String getUserIDSuffix()
    {
        return userIDSuffix;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#isAllowCreate()
     */
    @Override
    public boolean isAllowCreate()
    {
        return isAllowCreate;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#isAutomaticAccountCreationAllowed()
     */
    @Override
    public boolean isAutomaticAccountCreationAllowed()
    {
        return isAutomaticAccountCreationAllowed;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#isInteractiveAccountLinkingAllowed()
     */
    @Override
    public boolean isInteractiveAccountLinkingAllowed()
    {
        return isInteractiveAccountLinkingAllowed;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#isToLockUpdatedUsers()
     */
    @Override
    public boolean isToLockUpdatedUsers()
    {
        return lockUpdatedUsers;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP#isToUpdateUserDataAtLogin()
     */
    @Override
    public boolean isToUpdateUserDataAtLogin()
    {
        return updateUserDataAtLogin;
    }

    // *********** setters *************

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setAllowCreate(java.lang.Boolean)
     */
    @Override
    public void setAllowCreate(Boolean allowCreate)
    {
        // The Boolean is auto-unboxed into the primitive field, so passing null throws
        // NullPointerException.
        isAllowCreate = allowCreate;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setAssertionAttributeName(java.lang.String)
     */
    @Override
    public void setAssertionAttributeName(String attributeName)
    {
        assertionAttributeName = attributeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setAssertionBasedAttributes(java.util.Collection)
     */
    @Override
    public void setAssertionBasedAttributes(
            Collection<SAML2ProfileAttributeTrustedIdPSetter> assertionBasedAttributes)
    {
        // Keeps the caller's collection by reference; at write time every non-null element must be
        // a SAML2ProfileAttributeTrustedIdPImpl, because the writer casts to that class.
        this.assertionBasedAttributes = assertionBasedAttributes;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setAssertionBasedAuthorizations(java.util.Collection)
     */
    @Override
    public void setAssertionBasedAuthorizations(
            Collection<SAML2AuthorizationAttributeTrustedIdPSetter> assertionBasedAuthorizations)
    {
        // Stored by reference; the writer casts each non-null element to
        // SAML2AuthorizationAttributeTrustedIdPImpl.
        this.assertionBasedAuthorizations = assertionBasedAuthorizations;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setAutomaticAccountCreationAllowed(java.lang.Boolean)
     */
    @Override
    public void setAutomaticAccountCreationAllowed(Boolean isAllowed)
    {
        // Auto-unboxing, so a null argument throws NullPointerException.
        isAutomaticAccountCreationAllowed = isAllowed;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setDefaultAttributes(java.util.Collection)
     */
    @Override
    public void setDefaultAttributes(
            Collection<SAML2DefaultAttributeTrustedIdPSetter> defaultAttributes)
    {
        // Stored by reference; the writer casts each non-null element to
        // SAML2DefaultAttributeTrustedIdPImpl, and a null collection writes no default attributes.
        this.defaultAttributes = defaultAttributes;
    }

    /**
     * This method sets the unique id (UUID) of the preferred default group to which users will be
     * assigned after JIT based user creation.
     * 
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setDefaultGroupsForUserCreation(java.util.Collection)
     */
    @Override
    public void setDefaultGroupsForUserCreation(Collection<String> groupsUniqueIds)
    {
        // A null collection is accepted and written as a null array property.
        defaultGroups = groupsUniqueIds;
    }

    /**
     * This method sets the unique id (UUID) of the preferred default roles to which users will be
     * assigned after JIT based user creation.
     * 
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setDefaultRolesForUserCreation(java.util.Collection)
     */
    @Override
    public void setDefaultRolesForUserCreation(Collection<String> rolesUniqueIds)
    {
        defaultRoles = rolesUniqueIds;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setDefaultTemplateUser(java.lang.String)
     */
    @Override
    public void setDefaultTemplateUser(String user)
    {
        defaultTemplateUser = user;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setFederationMode(com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP)
     */
    @Override
    public void setFederationMode(SAML2FederationModeTrustedIdP federationMode)
    {
        this.federationMode = federationMode;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setInteractiveAccountLinkingAllowed(java.lang.Boolean)
     */
    @Override
    public void setInteractiveAccountLinkingAllowed(Boolean isAllowed)
    {
        // Auto-unboxing, so a null argument throws NullPointerException.
        isInteractiveAccountLinkingAllowed = isAllowed;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setLockUpdatedUsers(boolean)
     */
    @Override
    public void setLockUpdatedUsers(boolean isToLock)
    {
        lockUpdatedUsers = isToLock;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setSPProvidedIdSource(com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption)
     */
    @Override
    public void setSPProvidedIdSource(SPProvidedIDTrustedIdPOption source)
    {
        spProvidedIdSource = source;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setSPProvidedIdUMEAttributeName(java.lang.String)
     */
    @Override
    public void setSPProvidedIdUMEAttributeName(String umeName)
    {
        spProvidedIdUMEAttributeName = umeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setSPProvidedIdUMEAttributeNamespace(java.lang.String)
     */
    @Override
    public void setSPProvidedIdUMEAttributeNamespace(String umeNamespace)
    {
        spProvidedIdUMEAttributeNamespace = umeNamespace;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setTemplateUsers(java.util.List)
     */
    @Override
    public void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers)
    {
        // Replaces the whole list, and the writer deletes the stored template users before writing
        // these.
        this.templateUsers = templateUsers;
        // Clearing the flag means this list replaces the stored template users on the next write,
        // even if reading them failed before.
        this.templateUsersUnread = false;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUMEAttributeName(java.lang.String)
     */
    @Override
    public void setUMEAttributeName(String attributeName)
    {
        umeAttributeName = attributeName;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUMEAttributeNamespace(java.lang.String)
     */
    @Override
    public void setUMEAttributeNamespace(String attributeNamespace)
    {
        umeAttributeNamespace = attributeNamespace;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUpdateUserDataAtLogin(java.lang.Boolean)
     */
    @Override
    public void setUpdateUserDataAtLogin(Boolean isToUpdate)
    {
        // Auto-unboxing, so a null argument throws NullPointerException.
        updateUserDataAtLogin = isToUpdate;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUserIDFilter(java.lang.String)
     */
    @Override
    public void setUserIDFilter(String userIDFilter)
    {
        this.userIDFilter = userIDFilter;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUserIDMappingMode(com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode)
     */
    @Override
    public void setUserIDMappingMode(SAML2UserIDMappingMode userIDMappingMode)
    {
        this.userIDMappingMode = userIDMappingMode;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUserIDPrefix(java.lang.String)
     */
    @Override
    public void setUserIDPrefix(String userIDPrefix)
    {
        this.userIDPrefix = userIDPrefix;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUserIDSource(com.sap.security.saml2.cfg.enums.SAML2UserIDSource)
     */
    @Override
    public void setUserIDSource(SAML2UserIDSource userIDSource)
    {
        this.userIDSource = userIDSource;
    }

    /**
     * @see com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter#setUserIDSuffix(java.lang.String)
     */
    @Override
    public void setUserIDSuffix(String userIDSuffix)
    {
        this.userIDSuffix = userIDSuffix;
    }

    @Override
    protected void readConfiguration()
    {
        // The no-argument variant reads in non-update mode.
        readConfiguration(false);
    }

    @Override
    protected void readConfiguration(boolean isUpdateMode)
    {
        // The superclass reads its own properties first; only then are this class's keys read from
        // the same node.
        super.readConfiguration(isUpdateMode);

        // Each enum setting is read by key and cast to its own enum class.
        federationMode = (SAML2FederationModeTrustedIdP) readEnumValue(KEY_FEDERATION_MODE,
                SAML2FederationModeTrustedIdP.class);

        // parseBoolean accepts only "true" in any letter case, so "TRUE" gives true while "yes",
        // "1" or a missing value (null) all give false.
        isAllowCreate = Boolean.parseBoolean(readProperty(KEY_IS_ALLOW_CREATE));

        isInteractiveAccountLinkingAllowed = Boolean
                .parseBoolean(readProperty(KEY_IS_INTERACTIVE_ACCOUNT_LINKING));

        isAutomaticAccountCreationAllowed = Boolean
                .parseBoolean(readProperty(KEY_IS_AUTOMATIC_ACCOUNT_CREATION));

        updateUserDataAtLogin =
                Boolean.parseBoolean(readProperty(KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN));

        lockUpdatedUsers =
                Boolean.parseBoolean(readProperty(KEY_IS_TO_LOCK_UPDATED_USERS));

        userIDSource = (SAML2UserIDSource) readEnumValue(KEY_USER_ID_SOURCE,
                SAML2UserIDSource.class);

        userIDMappingMode = (SAML2UserIDMappingMode) readEnumValue(KEY_USER_MAPPING_MODE,
                SAML2UserIDMappingMode.class);

        // String settings are kept exactly as read, without trimming or defaults.
        umeAttributeName = readProperty(KEY_UME_ATTRIBUTE_NAME);
        umeAttributeNamespace = readProperty(KEY_UME_ATTRIBUTE_NAMESPACE);
        assertionAttributeName = readProperty(KEY_ASSERTION_ATTRIBUTE_NAME);

        userIDFilter = readProperty(KEY_USER_ID_FILTER);

        userIDPrefix = readProperty(KEY_USER_ID_PREFIX);
        userIDSuffix = readProperty(KEY_USER_ID_SUFFIX);

        spProvidedIdSource = (SPProvidedIDTrustedIdPOption) readEnumValue(
                KEY_SP_PROVIDED_ID_SOURCE, SPProvidedIDTrustedIdPOption.class);

        spProvidedIdUMEAttributeName = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME);
        // After the flat keys come the template users and then the attribute and authorization
        // sub-nodes, both reading with the same update-mode flag.
        spProvidedIdUMEAttributeNamespace = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE);

        // user mapping configuration
        readUsers(isUpdateMode);

        // attribute & authorization mapping
        readAttributesAndAuthorizations(isUpdateMode);
    }

    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException
    {
        // The parent must be a SAML2ModifiableTrustedIdPImpl, otherwise the cast throws
        // ClassCastException. The parent is asked for a node already holding this name ID format.
        String cfgPathOfExistingIdentityFederation =
                ((SAML2ModifiableTrustedIdPImpl) parent)
                        .getCfgPathOfExistingIdentityFederation(getNameIdFormat());

        // A non-null path means a node exists for this format, so that node is reused and no
        // second node is created.
        if (cfgPathOfExistingIdentityFederation != null)
        {
            // reuse the existing configuration node
            useExistingConfiguration(cfgPathOfExistingIdentityFederation);
        }
        else
        {
            // No existing node was found, so a new one is created under the parent.
            createConfiguration(parent);
        }

        // The five flags are always written, so false is stored explicitly rather than left
        // absent.
        setProperty(KEY_IS_ALLOW_CREATE, isAllowCreate);
        setProperty(KEY_IS_INTERACTIVE_ACCOUNT_LINKING, isInteractiveAccountLinkingAllowed);
        setProperty(KEY_IS_AUTOMATIC_ACCOUNT_CREATION, isAutomaticAccountCreationAllowed);
        setProperty(KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN, updateUserDataAtLogin);
        setProperty(KEY_IS_TO_LOCK_UPDATED_USERS, lockUpdatedUsers);
        // Enum values are stored by their toString text and only when set; a null enum writes
        // nothing for its key.
        if (federationMode != null)
            setProperty(KEY_FEDERATION_MODE, federationMode.toString());

        if (userIDSource != null)
            setProperty(KEY_USER_ID_SOURCE, userIDSource.toString());

        if (userIDMappingMode != null)
            setProperty(KEY_USER_MAPPING_MODE, userIDMappingMode.toString());

        // String settings are passed to setProperty whether or not they are null.
        setProperty(KEY_UME_ATTRIBUTE_NAME, umeAttributeName);
        setProperty(KEY_UME_ATTRIBUTE_NAMESPACE, umeAttributeNamespace);
        setProperty(KEY_ASSERTION_ATTRIBUTE_NAME, assertionAttributeName);

        setProperty(KEY_USER_ID_FILTER, userIDFilter);

        setProperty(KEY_USER_ID_PREFIX, userIDPrefix);
        setProperty(KEY_USER_ID_SUFFIX, userIDSuffix);

        if (spProvidedIdSource != null)
            setProperty(KEY_SP_PROVIDED_ID_SOURCE, spProvidedIdSource.toString());

        setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME, spProvidedIdUMEAttributeName);
        setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE, spProvidedIdUMEAttributeNamespace);

        // Template users and then the attribute and authorization sub-nodes are written before the
        // superclass write, which comes last.
        writeUsers();

        writeAttributesAndAuthorizations();

        super.writeConfiguration();
    }

    /**
     * The isWriteMode parameter receives the constructor's isUpdateMode and is handed to every
     * template user constructed.
     */
    private void readUsers(boolean isWriteMode)
    {
        // The default template user is a plain property of this node, read before the template
        // user sheets are listed.
        defaultTemplateUser = readProperty(KEY_DEFAULT_TEMPLATE_USER);
        String[] templateUserSheets = null;
        try
        {
            // Each sheet name under the template user sub-path becomes one template user.
            templateUserSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_TEMPLATE_USERS);
        }
        catch (CfgStorageException e)
        {
            logger.error("Could not load template users for user mappings in trusted IdP persistent nameId-format", e);
            // Marks the stored template users as unread, so writeUsers leaves them in storage
            // instead of deleting them.
            templateUsersUnread = true;
        }
        // After a failure the array stays null and the list keeps its contents; an empty array
        // adds nothing.
        if (templateUserSheets != null)
        {
            for (String templateUserSheet : templateUserSheets)
            {
                // Each child reads its own sheet, with this object as parent and the same
                // sub-path.
                SAML2TemplateUser templateUser =
                        new SAML2TemplateUserImpl(this, CFG_SUB_PATH_TEMPLATE_USERS,
                                templateUserSheet, isWriteMode);
                templateUsers.add(templateUser);
            }
        }
    }

    private void writeUsers() throws CfgStorageException
    {
        // The default template user is written even when the template user list itself is skipped.
        setProperty(KEY_DEFAULT_TEMPLATE_USER, defaultTemplateUser);
        // Stored template users are deleted only when they were listed at read time or replaced
        // through setTemplateUsers. Otherwise the write would erase entries this object never
        // loaded.
        if (!templateUsersUnread)
            deleteSubConfiguration(CFG_SUB_PATH_TEMPLATE_USERS);
        // Under the same flag the current list is written out, so the stored set becomes exactly
        // the in-memory list.
        if (templateUsers != null && !templateUsersUnread)
        {
            for (Object obj : templateUsers)
            {
                // Null entries are skipped rather than written.
                if (obj == null)
                    continue;

                // Any element that is not a SAML2TemplateUserImpl, such as a setter object of
                // another class, throws ClassCastException here.
                SAML2TemplateUserImpl templateUser = (SAML2TemplateUserImpl) obj;
                templateUser.createAndWriteConfiguration(this, CFG_SUB_PATH_TEMPLATE_USERS);
            }
        }

    }

    /**
     * @param isWriteMode
     */
    private void readAttributesAndAuthorizations(boolean isWriteMode)
    {
        // Group ids replace the initial empty list only when the stored array has at least one
        // entry. A null or empty array leaves the list as it was.
        String[] dbDefaultGroups = readArrayProperty(KEY_DEFAULT_GROUPS);
        if (dbDefaultGroups != null && dbDefaultGroups.length > 0)
        {
            // Arrays.asList returns a fixed-size view backed by the array, so the list can be read
            // and its items replaced but not grown or shrunk.
            defaultGroups = Arrays.asList(dbDefaultGroups);
        }

        String[] dbDefaultRoles = readArrayProperty(KEY_DEFAULT_ROLES);
        if (dbDefaultRoles != null && dbDefaultRoles.length > 0)
        {
            // Same rule as for groups: the stored roles are used only when there is at least one.
            defaultRoles = Arrays.asList(dbDefaultRoles);
        }

        String[] profileAttributeSheets = null;
        try
        {
            // One profile attribute per sheet name under the profile attribute sub-path.
            profileAttributeSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_PROFILE_ATTRIBUTES);
        }
        catch (CfgStorageException e)
        {
            // A failure is logged with the name ID format and the collection keeps what it held;
            // nothing else records the failure.
            logger.error(
                    new StringBuilder("Could not load profile attributes for nameId format ")
                            .append(this.getNameIdFormat()).toString(), e);
        }
        if (profileAttributeSheets != null)
        {
            for (String profileAttributeSheet : profileAttributeSheets)
            {
                // Each child reads its own sheet, with this object as parent and the same
                // update-mode flag.
                SAML2ProfileAttributeTrustedIdPImpl profileAttribute =
                        new SAML2ProfileAttributeTrustedIdPImpl(this,
                                CFG_SUB_PATH_PROFILE_ATTRIBUTES, profileAttributeSheet, isWriteMode);

                assertionBasedAttributes.add(profileAttribute);
            }
        }

        String[] authzAttributeSubNodes = null;
        try
        {
            // Authorization attributes are listed as sub-node paths, not sheet names.
            authzAttributeSubNodes = getSubCfgPaths(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
        }
        catch (CfgStorageException e)
        {
            logger.error(
                    new StringBuilder(
                            "Could not load authorization attributes for nameId format ").append(
                            this.getNameIdFormat()).toString(), e);
        }
        if (authzAttributeSubNodes != null)
        {
            for (String authzAttributeSubNode : authzAttributeSubNodes)
            {
                // The child is built from its node path and the mode alone, without this object as
                // parent.
                SAML2AuthorizationAttributeTrustedIdPImpl authzAttribute =
                        new SAML2AuthorizationAttributeTrustedIdPImpl(
                                authzAttributeSubNode, isWriteMode);

                assertionBasedAuthorizations.add(authzAttribute);
            }
        }

        String[] defaultAttributeSheets = null;
        try
        {
            // One default attribute per sheet name under the default attribute sub-path.
            defaultAttributeSheets =
                    getSubCfgPropertySheetNames(CFG_SUB_PATH_DEFAULT_ATTRIBUTES);
        }
        catch (CfgStorageException e)
        {
            // Failure is logged with the name ID format and the default attribute collection keeps
            // what it held.
            logger.error(
                    new StringBuilder("Could not load default attributes for nameId format ")
                            .append(this.getNameIdFormat()).toString(), e);
        }
        if (defaultAttributeSheets != null)
        {

            for (String defaultAttributeSheet : defaultAttributeSheets)
            {
                // Each child reads its own sheet, with this object as parent.
                SAML2DefaultAttributeTrustedIdPImpl defaultAttribute =
                        new SAML2DefaultAttributeTrustedIdPImpl(this,
                                CFG_SUB_PATH_DEFAULT_ATTRIBUTES, defaultAttributeSheet, isWriteMode);

                defaultAttributes.add(defaultAttribute);
            }
        }
    }

    /**
     * Writes group and role arrays and then replaces each of the three attribute sub-paths, in the
     * order profile, authorization, default.
     */
    private void writeAttributesAndAuthorizations() throws CfgStorageException
    {
        // default groups
        String[] dbDefaultGroups = null;
        // A null collection becomes a null array. For example, a list of two ids becomes a
        // two-element String array in the same order.
        if (defaultGroups != null)
            dbDefaultGroups = defaultGroups.toArray(new String[defaultGroups.size()]);

        // Written even when null, so the property is always passed on to storage.
        setProperty(KEY_DEFAULT_GROUPS, dbDefaultGroups);

        // default roles
        String[] dbDefaultRoles = null;
        if (defaultRoles != null)
            dbDefaultRoles = defaultRoles.toArray(new String[defaultRoles.size()]);

        setProperty(KEY_DEFAULT_ROLES, dbDefaultRoles);

        // profile attributes
        deleteSubConfiguration(CFG_SUB_PATH_PROFILE_ATTRIBUTES);

        // The profile sub-path is deleted just before this, so the stored entries become exactly
        // the non-null elements of the current collection.
        if (assertionBasedAttributes != null)
        {
            for (Object obj : assertionBasedAttributes)
            {
                // Null entries are skipped and leave no sheet behind.
                if (obj == null)
                    continue;

                // Elements must be SAML2ProfileAttributeTrustedIdPImpl; any other class throws
                // ClassCastException.
                SAML2ProfileAttributeTrustedIdPImpl profileAttribute =
                        (SAML2ProfileAttributeTrustedIdPImpl) obj;
                profileAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_PROFILE_ATTRIBUTES);
            }
        }

        // authorization attributes
        deleteSubConfiguration(CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);

        // The authorization sub-path is deleted just before this and then rebuilt from the current
        // collection.
        if (assertionBasedAuthorizations != null)
        {
            for (Object obj : assertionBasedAuthorizations)
            {
                if (obj == null)
                    continue;

                // Despite its variable name this is an authorization attribute, written under the
                // authorization sub-path.
                SAML2AuthorizationAttributeTrustedIdPImpl profileAttribute =
                        (SAML2AuthorizationAttributeTrustedIdPImpl) obj;
                profileAttribute.createAndWriteConfiguration(this,
                        CFG_SUB_PATH_AUTHORIZATION_ATTRIBUTES);
            }
        }

        // default attributes
        deleteSubConfiguration(CFG_SUB_PATH_DEFAULT_ATTRIBUTES);

        // The default attribute sub-path is deleted just before this and then rebuilt.
        if (defaultAttributes != null)
        {
            for (Object obj : defaultAttributes)
            {
                if (obj == null)
                    continue;

                // Elements must be SAML2DefaultAttributeTrustedIdPImpl; any other class throws
                // ClassCastException.
                SAML2DefaultAttributeTrustedIdPImpl defaultAttribute =
                        (SAML2DefaultAttributeTrustedIdPImpl) obj;
                defaultAttribute.createAndWriteConfiguration(this, CFG_SUB_PATH_DEFAULT_ATTRIBUTES);
            }
        }
    }

    /**
     * This method migrates the default attributes to the new format by creating a setter
     * collection with all the data.
     * 
     * @param oldIdentityFederationData
     */
    private Collection<SAML2DefaultAttributeTrustedIdPSetter> getDefaultAttributeSetters(
            SAML2IdentityFederationTrustedIdPOldDataImpl oldIdentityFederationData) {

        // A null result from the old data is passed on as null, not as an empty collection.
        Collection<SAML2DefaultAttributeTrustedIdP> oldDefaultAttributes = oldIdentityFederationData
                .getDefaultAttributes();
        if (oldDefaultAttributes == null)
            return null;

        Collection<SAML2DefaultAttributeTrustedIdPSetter> result = new ArrayList<SAML2DefaultAttributeTrustedIdPSetter>();

        // One new setter is made per old entry, so the result has the same size and order as the
        // old collection.
        for (SAML2DefaultAttributeTrustedIdP oldDefaultAttribute : oldDefaultAttributes) {
            SAML2DefaultAttributeTrustedIdPSetter setter = SAML2CfgSetterFactory.getInstance()
                    .createSAML2DefaultAttributeTrustedIdP();
            // The setter gets the default value and the UME alias, name and namespace of the old
            // entry.
            setter.setDefaultValue(oldDefaultAttribute.getDefaultValue());
            setter.setUMEAttributeAlias(oldDefaultAttribute.getUMEAttributeAlias());
            setter.setUMEAttributeName(oldDefaultAttribute.getUMEAttributeName());
            setter.setUMEAttributeNamespace(oldDefaultAttribute.getUMEAttributeNamespace());

            result.add(setter);
        }

        return result;
    }

    private Collection<SAML2ProfileAttributeTrustedIdPSetter> getAssertionBasedAttributeSetters(
            SAML2IdentityFederationTrustedIdPOldDataImpl oldIdentityFederationData) {

        // A null result from the old data is returned as null.
        Collection<SAML2ProfileAttributeTrustedIdP> oldAssertionBasedAttributes = oldIdentityFederationData
                .getAssertionBasedAttributes();
        if (oldAssertionBasedAttributes == null)
            return null;

        Collection<SAML2ProfileAttributeTrustedIdPSetter> result = new ArrayList<SAML2ProfileAttributeTrustedIdPSetter>();

        for (SAML2ProfileAttributeTrustedIdP oldAssertionAttribute : oldAssertionBasedAttributes) {
            SAML2ProfileAttributeTrustedIdPSetter setter = SAML2CfgSetterFactory.getInstance()
                    .createSAML2ProfileAttributeTrustedIdP();

            // The setter gets the mandatory flag, the SAML2 attribute name and the UME alias, name
            // and namespace of the old entry.
            setter.setMandatory(oldAssertionAttribute.isMandatory());
            setter.setSAML2AttributeName(oldAssertionAttribute.getSAML2AttributeName());
            setter.setUMEAttributeAlias(oldAssertionAttribute.getUMEAttributeAlias());
            setter.setUMEAttributeName(oldAssertionAttribute.getUMEAttributeName());
            setter.setUMEAttributeNamespace(oldAssertionAttribute.getUMEAttributeNamespace());

            result.add(setter);
        }

        return result;
    }

    private Collection<SAML2AuthorizationAttributeTrustedIdPSetter> getAssertionBaseAuthorizationSetters(
            SAML2IdentityFederationTrustedIdPOldDataImpl oldIdentityFederationData) {

        // A null result from the old data is returned as null.
        Collection<SAML2AuthorizationAttributeTrustedIdP> oldAssertionBasedAuthorizations = oldIdentityFederationData
                .getAssertionBasedAuthorizations();
        if (oldAssertionBasedAuthorizations == null)
            return null;

        Collection<SAML2AuthorizationAttributeTrustedIdPSetter> result = new ArrayList<SAML2AuthorizationAttributeTrustedIdPSetter>();

        for (SAML2AuthorizationAttributeTrustedIdP oldAssertionBasedAuthorization : oldAssertionBasedAuthorizations) {
            SAML2AuthorizationAttributeTrustedIdPSetter authorizationAttributeSetter = SAML2CfgSetterFactory
                    .getInstance().createSAML2AuthorizationAttributeTrustedIdP();

            // Names and type are copied as the old entry returns them; only the rules are rebuilt.
            authorizationAttributeSetter.setAuthorizationNames(oldAssertionBasedAuthorization
                    .getAuthorizationNames());
            authorizationAttributeSetter.setAuthorizationType(oldAssertionBasedAuthorization
                    .getAuthorizationType());

            // Rules are copied into new rule setters one by one instead of being handed over as
            // they are.
            List<SAML2RuleEntrySetter> ruleSetters = new ArrayList<SAML2RuleEntrySetter>();
            // getRules must not return null, because the for-each loop dereferences it. An entry
            // with three rules yields three rule setters in the same order.
            for (SAML2RuleEntry ruleEntry : oldAssertionBasedAuthorization.getRules()) {
                SAML2RuleEntrySetter ruleSetter = SAML2CfgSetterFactory.getInstance()
                        .createSAML2RuleEntry();
                // Each rule setter gets the attribute name and the values as the old rule returns
                // them.
                ruleSetter.setAttributeName(ruleEntry.getAttributeName());
                ruleSetter.setAttributeValues(ruleEntry.getAttributeValues());

                ruleSetters.add(ruleSetter);
            }

            authorizationAttributeSetter.setRules(ruleSetters);

            result.add(authorizationAttributeSetter);
        }

        return result;
    }

    private List<SAML2TemplateUserSetter> getTemplateUserSetters(
            SAML2IdentityFederationTrustedIdPOldDataImpl oldIdentityFederationData) {

        // A null list from the old data gives a null result, which writeUsers tolerates.
        List<SAML2TemplateUser> oldTemplateUsers = oldIdentityFederationData.getTemplateUsers();
        if (oldTemplateUsers == null)
            return null;

        List<SAML2TemplateUserSetter> result = new ArrayList<SAML2TemplateUserSetter>();

        for (SAML2TemplateUser oldTemplateUser : oldTemplateUsers) {
            SAML2TemplateUserSetter setter = SAML2CfgSetterFactory.getInstance()
                    .createSAML2TemplateUser();
            // Group rules, role rules and the user name are copied onto a new setter per old
            // template user, keeping list order.
            setter.setGroupRuleEntries(oldTemplateUser.getGroupRuleEntries());
            setter.setRoleRuleEntries(oldTemplateUser.getRoleRuleEntries());
            setter.setUser(oldTemplateUser.getUser());

            result.add(setter);
        }

        return result;
    }

    @Override
    public String toString()
    {
        // Builds a one-line summary of the scalar settings followed by indented lines for the
        // collections, for logging.
        final StringBuilder builder = new StringBuilder();
        // The superclass text comes first, and every later field is appended after it with a ",
        // name: " label.
        builder.append(super.toString());
        builder.append(", federation mode: ");
        builder.append(federationMode);
        builder.append(", user id source: ");
        builder.append(userIDSource);
        builder.append(", assertion attribute name: ");
        builder.append(assertionAttributeName);
        builder.append(", user id filter: ");
        builder.append(userIDFilter);
        builder.append(", user id prefix: ");
        builder.append(userIDPrefix);
        builder.append(", user id suffix: ");
        builder.append(userIDSuffix);
        builder.append(", user id mapping mode: ");
        builder.append(userIDMappingMode);
        builder.append(", UME attribute namespace: ");
        builder.append(umeAttributeNamespace);
        builder.append(", UME attribute name: ");
        builder.append(umeAttributeName);
        builder.append(", allow create: ");
        builder.append(isAllowCreate);
        builder.append(", automatic account creation allowed: ");
        builder.append(isAutomaticAccountCreationAllowed);
        builder.append(", interactive account linking allowed: ");
        builder.append(isInteractiveAccountLinkingAllowed);
        builder.append(", update user data at login: ");
        builder.append(updateUserDataAtLogin);
        builder.append(", lock updated users: ");
        builder.append(lockUpdatedUsers);
        builder.append(", SPProvidedId source: ");
        builder.append(spProvidedIdSource);
        builder.append(", SPProvidedId UME attribute namespace: ");
        builder.append(spProvidedIdUMEAttributeNamespace);
        builder.append(", SPProvidedId UME attribute name: ");
        builder.append(spProvidedIdUMEAttributeName);
        builder.append(", default groups: ");
        builder.append(defaultGroups);
        builder.append(", default roles: ");
        builder.append(defaultRoles);
        // Collections are appended through their own toString, so their elements decide how each
        // entry looks; a null field prints as "null".
        builder.append("\n  default user attributes: ");
        builder.append(defaultAttributes);
        builder.append("\n  assertion-based user attributes: ");
        builder.append(assertionBasedAttributes);
        builder.append("\n  assertion-based authorizations: ");
        builder.append(assertionBasedAuthorizations);
        builder.append("\n  default template user: ");
        builder.append(defaultTemplateUser);
        builder.append("\n  template users: ");
        builder.append(templateUsers);

        return builder.toString();
    }

}
