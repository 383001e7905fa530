/*
 * Holds the transient name ID format settings of a trusted identity provider and moves them
 * between memory and the configuration store. Constructing with a parent reads the stored values:
 * the type option, the default template user, one SAML2TemplateUserImpl per sheet under the
 * template_users sub-path, and the default groups and roles for virtual user creation. Setters
 * change only the fields. Nothing is written until createAndWriteConfiguration re-creates the
 * transient sub-configuration under a parent, sets each property, rewrites the template users and
 * then calls writeConfiguration. The templateUsersUnread flag links the read and write paths when
 * the template users could not be listed.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2TemplateUserSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2NameIdFormatTransientTrustedIdPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedIdP
        implements SAML2NameIdFormatTransientTrustedIdP, SAML2NameIdFormatTransientTrustedIdPSetter {

    /**
     * Argument {1} is the base class text and {4} to {6} come from the base class attribute
     * getters, so toString must pass its arguments in exactly this order.
     */
    private static final String TOSTRING_PATTERN = "type: {0}, {1}, default groups: {2}, default roles: {3}\n"
            + "  Profile attributes: {4}\n"
            + "  Default User attributes: {5}\n"
            + "  Authorization attributes: {6}\n"
            + "  Default template user: {7}\n"
            + "  Template users: {8}";
    
    private static final Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatTransientTrustedIdPImpl.class);

    public final static String CFG_SUB_PATH = "transient";

    private static final String CFG_SUB_PATH_TEMPLATE_USERS = "template_users";

    // properties
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT_GROUPS = "default_groups";
    private static final String KEY_DEFAULT_ROLES = "default_roles";
    private static final String KEY_DEFAULT_TEMPLATE_USER = "default_template_user";
    
    private NameIdFormatTransientTrustedIdPOption type = NameIdFormatTransientTrustedIdPOption.GENERATED;
    private String defaultTemplateUser; 
    /**
     * Raw list: reading fills it with SAML2TemplateUserImpl objects, and writing casts every
     * non-null element to that class, so any other element type fails with a ClassCastException on
     * write.
     */
    private List templateUsers = new ArrayList();
    /**
     * Set when the stored template users could not be listed; the stored ones are then kept on
     * write unless setTemplateUsers supplies a new list.
     */
    private boolean templateUsersUnread = false;
    /**
     * Both lists start empty. On read they are replaced, not merged, and only when the store
     * returns at least one entry. A setter may set them to null, which is then written as a null
     * array.
     */
    private List<String> defaultGroups = new ArrayList<String>();
    private List<String> defaultRoles = new ArrayList<String>();

    public SAML2NameIdFormatTransientTrustedIdPImpl() {
        super();
    }
    public SAML2NameIdFormatTransientTrustedIdPImpl(SAML2CfgObject parent) {
        super(parent, CFG_SUB_PATH);
        // Reading happens in the constructor, so the object reflects the store as of construction;
        // the no-argument constructor skips this and keeps the field defaults.
        readConfiguration();
    }
    public SAML2NameIdFormatTransientTrustedIdPImpl(SAML2CfgObject parent, boolean isWriteMode) {
        super(parent, CFG_SUB_PATH, isWriteMode);
        readConfiguration(isWriteMode);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
                    .append("SAML2NameIdFormatTransientTrustedIdPImpl, isWriteMode = ")
                    .append(isWriteMode)
                    .toString());
        }
    }

    @Override
    protected void readConfiguration() {
        readConfiguration(false);
    }

    @Override
    protected void readConfiguration(boolean isWriteMode) {
        super.readConfiguration(isWriteMode);
        String typeName = readProperty(KEY_TYPE);
        if (typeName != null && typeName.length() > 0) {
            // valueOf needs the exact constant name: a stored GENERATED gives that option, and an
            // unknown name throws IllegalArgumentException. A missing or empty value keeps the
            // current type, which is GENERATED by default.
            type = NameIdFormatTransientTrustedIdPOption.valueOf(typeName);
        }
        defaultTemplateUser = readProperty(KEY_DEFAULT_TEMPLATE_USER);

        // read template users for user mappings
        String[] templateUserSheets = null;
        try {
            templateUserSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_TEMPLATE_USERS);
        } catch (CfgStorageException e) {
            logger.error("Could not load template users for user mappings in trusted IdP transient nameId-format", e);
            // The error is logged and not rethrown, so construction still succeeds. The flag then
            // stops createAndWriteConfiguration from deleting and rewriting the stored template
            // users, which would otherwise be replaced by the empty in-memory list.
            templateUsersUnread = true;
        }
        if (templateUserSheets != null) {
            for (String templateUserSheet : templateUserSheets) {
                // Each sheet name becomes one template user object reading from template_users and
                // that name, created in the same write mode; users are appended in the order the
                // store returns the names.
                SAML2TemplateUser templateUser = new SAML2TemplateUserImpl(this, CFG_SUB_PATH_TEMPLATE_USERS,
                        templateUserSheet, isWriteMode);
                templateUsers.add(templateUser);
            }
        }

        // read default groups for virtual user creation
        String[] dbDefaultGroups = readArrayProperty(KEY_DEFAULT_GROUPS);
        if (dbDefaultGroups != null && dbDefaultGroups.length > 0) {
            // Arrays.asList gives a fixed-size list backed by the stored array, so callers can
            // replace elements but adding or removing throws UnsupportedOperationException.
            defaultGroups = Arrays.asList(dbDefaultGroups);
        }

        // read default roles for virtual user creation
        String[] dbDefaultRoles = readArrayProperty(KEY_DEFAULT_ROLES);
        if (dbDefaultRoles != null && dbDefaultRoles.length > 0) {
            defaultRoles = Arrays.asList(dbDefaultRoles);
        }
    }

    @Override
    public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
        // createConfiguration runs before any setProperty, and writeConfiguration runs last, after
        // all properties and template users are set.
        super.createConfiguration(parent, CFG_SUB_PATH);
        
        if (type != null) {
            setProperty(KEY_TYPE, type.name());
        }
        // Written even when null, unlike type, which is skipped when null.
        setProperty(KEY_DEFAULT_TEMPLATE_USER, defaultTemplateUser);

        // store template users
        if (!templateUsersUnread) {
            // Deleting first makes the stored template users match the list exactly, so users
            // removed from the list also disappear. With the flag set, both the delete and the
            // loop below are skipped and the stored users stay as they were.
            deleteSubConfiguration(CFG_SUB_PATH_TEMPLATE_USERS);
        }
        if (templateUsers != null && !templateUsersUnread) {
            for (Object obj : templateUsers) {
                if (obj != null) {
                    SAML2TemplateUserImpl templateUser = (SAML2TemplateUserImpl) obj;
                    // Each user writes itself under this object's template_users sub-path; null
                    // entries in the list are skipped.
                    templateUser.createAndWriteConfiguration(this, CFG_SUB_PATH_TEMPLATE_USERS);
                }
            }
        }

        String[] dbDefaultGroups = null;
        if (defaultGroups != null) {
            // An empty list gives an empty array, while a null list leaves the array null and
            // writes null.
            dbDefaultGroups =  defaultGroups.toArray(new String[defaultGroups.size()]);
        }
        setProperty(KEY_DEFAULT_GROUPS, dbDefaultGroups);
        
        String[] dbDefaultRoles = null;
        if (defaultRoles != null) { 
            dbDefaultRoles = defaultRoles.toArray(new String[defaultRoles.size()]);
        }
        setProperty(KEY_DEFAULT_ROLES, dbDefaultRoles);
        
        super.writeConfiguration();
    }

    // getters and setters

    @Override
    public String getDefaultTemplateUser() {
        return defaultTemplateUser;
    }

    @Override
    public List<SAML2TemplateUser> getTemplateUsers() {
        return templateUsers;
    }

    @Override
    public NameIdFormatTransientTrustedIdPOption getType() {
        return type;
    }

    @Override
    public void setType(NameIdFormatTransientTrustedIdPOption type) {
        this.type = type;
    }

    @Override
    public List<String> getDefaultGroupsForVirtualUserCreation() {
        return this.defaultGroups;
    }

    @Override
    public List<String> getDefaultRolesForVirtualUserCreation() {
        return this.defaultRoles;
    }

    @Override
    public void setDefaultGroupsForVirtualUserCreation(List<String> groups) {
        this.defaultGroups = groups;
    }

    @Override
    public void setDefaultRolesForVirtualUserCreation(List<String> roles) {
        this.defaultRoles = roles;
    }

    @Override
    public void setDefaultTemplateUser(String user) {
        this.defaultTemplateUser = user;
    }

    @Override
    public void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers) {
        this.templateUsers = templateUsers;
        this.templateUsersUnread = false;
    }

    @Override
    public SAML2NameIdFormat getNameIdFormat() {
        return SAML2NameIdFormat.TRANSIENT;
    }

    @Override
    public String toString() {
        return MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), defaultGroups, defaultRoles,
                getProfileAttributes(), getDefaultAttributes(), getAuthorizationAttributes(), defaultTemplateUser,
                templateUsers);
    }
}
