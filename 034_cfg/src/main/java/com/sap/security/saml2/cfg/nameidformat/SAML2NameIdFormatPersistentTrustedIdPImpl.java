/*
 * Holds the persistent NameID format settings for a trusted identity provider, loads them from
 * configuration storage and writes them back. The constructors that take a parent call
 * readConfiguration, which lets the base class read first and then fills each field from its
 * property key. It also builds one SAML2TemplateUserImpl for each sheet found under the
 * template_users sub-path. createAndWriteConfiguration creates the node under the parent, sets
 * every property, replaces the template user sub-configuration and finally calls
 * writeConfiguration. The templateUsersUnread flag links the two directions: a failed listing on
 * read stops the write from touching stored template users until setTemplateUsers supplies a list.
 */
package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2TemplateUser;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2TemplateUserSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2NameIdFormatPersistentTrustedIdPImpl extends SAML2NameIdFormatCfgObjectBaseTrustedIdP implements SAML2NameIdFormatPersistentTrustedIdP,
  SAML2NameIdFormatPersistentTrustedIdPSetter {

  /**
   * Placeholders {0} to {17} are filled by position from the argument list in toString, with {1}
   * taking the base class output.
   */
  private final static String TOSTRING_PATTERN = "type: {0}, {1}, allow create: {2}, data source: {3}, default groups: {4}, default roles: {5}, update user attributes at login: {6}, automatic account creation: {7}, interactive account linking: {8}, lock updated users: {9}, SPProvidedID source: {10}, SPProvidedID UME attribute name: {11}, SPProvidedID UME attribute namespace: {12}\n  Profile attributes: {13}\n  Default User attributes: {14}\n  Authorization attributes: {15}\n  Default template user: {16}\n  Template users: {17}";

  private final static Logger logger = LoggerFactory.getLogger(SAML2NameIdFormatPersistentTrustedIdPImpl.class);

  public final static String CFG_SUB_PATH = "persistent";
  /**
   * Each template user is stored as its own property sheet below this sub-path of the persistent
   * node.
   */
  private static final String CFG_SUB_PATH_TEMPLATE_USERS = "template_users";

  private static final String KEY_TYPE = "type";
  private static final String KEY_IS_ALLOW_CREATE = "allow_create";
  private static final String KEY_DATA_SOURCE_ID = "data_source_id";
  private static final String KEY_DEFAULT_GROUPS = "default_groups";
  private static final String KEY_DEFAULT_ROLES = "default_roles";
  private static final String KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN = "update_user_attrs_at_login";
  private static final String KEY_IS_AUTOMATIC_ACCOUNT_CREATION = "automatic_account_creation";
  private static final String KEY_IS_INTERACTIVE_ACCOUNT_LINKING = "interactive_account_linking";
  private static final String KEY_IS_TO_LOCK_UPDATED_USERS = "lock_updated_users";
  private static final String KEY_DEFAULT_TEMPLATE_USER = "default_template_user";
  private static final String KEY_SP_PROVIDED_ID_SOURCE = "sp_provided_id_source";
  private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAME = "sp_provided_id_ume_attr_name";
  private static final String KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE = "sp_provided_id_ume_attr_namespace";

  private NameIdFormatPersistentTrustedIdPOption type;
  private boolean allowCreate;
  private String dataSourceId;
  private List<String> defaultGroups = new ArrayList<String>();
  private List<String> defaultRoles = new ArrayList<String>();
  private boolean updateUserAttributes;
  /**
   * Boxed so the read can tell an absent key from false; on an object made with the no-argument
   * constructor it stays null until its setter runs, and isAutomaticAccountCreation unboxes it.
   */
  private Boolean automaticAccountCreation;
  private Boolean interactiveAccountLinking;
  private boolean lockUpdatedUsers;
  private String defaultTemplateUser;
  /**
   * Raw list: after a read it holds SAML2TemplateUser objects, after setTemplateUsers it holds
   * setter objects, and the write casts every non-null element to SAML2TemplateUserImpl.
   */
  @SuppressWarnings("rawtypes")
  private List templateUsers = new ArrayList<String>();
  /**
   * Set when the stored template users could not be listed; the stored ones are then kept on
   * write unless setTemplateUsers supplies a new list.
   */
  private boolean templateUsersUnread = false;
  private SPProvidedIDTrustedIdPOption spProvidedIdSource;
  private String spProvidedIdUMEAttributeName;
  private String spProvidedIdUMEAttributeNamespace;

  /**
   * Reads nothing, so type and the two Boolean fields stay null, the lists stay empty and the
   * boolean flags stay false until setters fill them.
   */
  public SAML2NameIdFormatPersistentTrustedIdPImpl() {
    super();
  }

  /**
   * Constructor for reading configuration.
   *
   * @param parent
   *          the parent configuration object
   */
  public SAML2NameIdFormatPersistentTrustedIdPImpl(SAML2CfgObject parent) {
    super(parent, CFG_SUB_PATH);
    // Reads with write mode off, the same as calling the two-argument constructor with false.
    readConfiguration();

  }

  /**
   * Constructor for reading configuration.
   *
   * @param parent
   *          the parent configuration object
   */
  public SAML2NameIdFormatPersistentTrustedIdPImpl(SAML2CfgObject parent, boolean isWriteMode) {
    super(parent, CFG_SUB_PATH, isWriteMode);
    readConfiguration(isWriteMode);
    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder("SAML2NameIdFormatPersistentTrustedIdPImpl, isWriteMode = ").append(
          isWriteMode).toString());
    }
  }

  /**
   * Reads the configuration of the persistent name id format object and all of its sub configuration objects.
   */
  @Override
  protected void readConfiguration() {
    readConfiguration(false);
  }

  @Override
  protected void readConfiguration(boolean isWriteMode) {

    // The base class reads its shared settings first; this class then reads only its own keys.
    super.readConfiguration(isWriteMode);

    // A missing or empty type falls back to INTERACTIVE_ACCOUNT_LINKING, while a name that matches
    // no constant makes valueOf throw IllegalArgumentException.
    String typeName = readProperty(KEY_TYPE);
    if (typeName != null && typeName.length() > 0) {
      type = NameIdFormatPersistentTrustedIdPOption.valueOf(typeName);
    }
    else {
      type = NameIdFormatPersistentTrustedIdPOption.INTERACTIVE_ACCOUNT_LINKING;
    }

    // Absent keys default to "false"; parseBoolean returns true only for "true" in any letter
    // case, so a stored "yes" reads as false.
    allowCreate = Boolean.parseBoolean(readProperty(KEY_IS_ALLOW_CREATE, "false"));
    updateUserAttributes = Boolean.parseBoolean(readProperty(KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN, "false"));

    // Without a stored key the flag follows the type: for example, type
    // AUTHOMATIC_ACCOUNT_CREATION and neither flag key stored gives automaticAccountCreation true
    // and interactiveAccountLinking false.
    String aacPropery = readProperty(KEY_IS_AUTOMATIC_ACCOUNT_CREATION);
    if (aacPropery != null) {
      automaticAccountCreation = Boolean.parseBoolean(aacPropery);
    }
    else {
      automaticAccountCreation = type == NameIdFormatPersistentTrustedIdPOption.AUTHOMATIC_ACCOUNT_CREATION;
    }

    String ialPropery = readProperty(KEY_IS_INTERACTIVE_ACCOUNT_LINKING);
    if (ialPropery != null) {
      interactiveAccountLinking = Boolean.parseBoolean(ialPropery);
    }
    else {
      interactiveAccountLinking = type == NameIdFormatPersistentTrustedIdPOption.INTERACTIVE_ACCOUNT_LINKING;
    }

    dataSourceId = readProperty(KEY_DATA_SOURCE_ID);
    // No default is passed here, but parseBoolean(null) is false, so a missing key still reads as
    // false.
    lockUpdatedUsers = Boolean.parseBoolean(readProperty(KEY_IS_TO_LOCK_UPDATED_USERS));

    String spProvidedIdSourceName = readProperty(KEY_SP_PROVIDED_ID_SOURCE);
    // An empty or missing source leaves the field unchanged (null on a freshly built object); an
    // unknown name makes valueOf throw.
    if (!CfgUtils.isEmpty(spProvidedIdSourceName)) {
      spProvidedIdSource = SPProvidedIDTrustedIdPOption.valueOf(spProvidedIdSourceName);
    }

    spProvidedIdUMEAttributeName = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME);
    spProvidedIdUMEAttributeNamespace = readProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE);

    defaultTemplateUser = readProperty(KEY_DEFAULT_TEMPLATE_USER);

    String[] templateUserSheets = null;
    // A storage failure only logs and leaves the template user list empty, so the rest of the
    // configuration still loads; a later save then keeps the stored template users.
    try {
      templateUserSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_TEMPLATE_USERS);
    } catch (CfgStorageException e) {
      logger.error("Could not load template users for user mappings in trusted IdP persistent nameId-format", e);
      templateUsersUnread = true;
    }
    if (templateUserSheets != null) {
      for (String templateUserSheet : templateUserSheets) {
        // Each sheet name becomes a template user that reads its own sheet with the same write
        // mode as this object.
        SAML2TemplateUser templateUser = new SAML2TemplateUserImpl(this, CFG_SUB_PATH_TEMPLATE_USERS, templateUserSheet, isWriteMode);
        templateUsers.add(templateUser);
      }
    }

    // A missing or empty array keeps the initial empty ArrayList; otherwise Arrays.asList gives a
    // fixed-size list, so add or remove on the list returned by the getter throws
    // UnsupportedOperationException.
    String[] dbDefaultGroups = this.readArrayProperty(KEY_DEFAULT_GROUPS);
    if (dbDefaultGroups != null && dbDefaultGroups.length > 0) {
      defaultGroups = Arrays.asList(dbDefaultGroups);
    }

    String[] dbDefaultRoles = this.readArrayProperty(KEY_DEFAULT_ROLES);
    if (dbDefaultRoles != null && dbDefaultRoles.length > 0) {
      defaultRoles = Arrays.asList(dbDefaultRoles);
    }
  }

  /**
   * Creates the name id format object and all of its sub configuration objects in the configuration DB.
   *
   * @param parent
   *          The parent configuration object
   * @throws CfgStorageException
   *           if the configuration could not be persisted
   */
  @Override
  public void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {

    // Creates this object's node under the parent at the persistent sub-path; every property write
    // below follows it.
    super.createConfiguration(parent, CFG_SUB_PATH);
    if (type != null) {
      setProperty(KEY_TYPE, type.name());
    }
    else {
      // The cast makes a null argument resolve to the String overload of setProperty.
      setProperty(KEY_TYPE, (String) null);
    }
    setProperty(KEY_IS_ALLOW_CREATE, allowCreate);
    setProperty(KEY_IS_TO_UPDATE_USER_ATTRIBUTES_AT_LOGIN, updateUserAttributes);
    setProperty(KEY_IS_AUTOMATIC_ACCOUNT_CREATION, automaticAccountCreation);
    setProperty(KEY_IS_INTERACTIVE_ACCOUNT_LINKING, interactiveAccountLinking);
    setProperty(KEY_DATA_SOURCE_ID, dataSourceId);
    setProperty(KEY_IS_TO_LOCK_UPDATED_USERS, lockUpdatedUsers);
    // The enum is stored by its name, which is the form valueOf expects on the next read; null
    // when unset.
    setProperty(KEY_SP_PROVIDED_ID_SOURCE, spProvidedIdSource != null ? spProvidedIdSource.name() : null);
    setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAME, spProvidedIdUMEAttributeName);
    setProperty(KEY_SP_PROVIDED_ID_UME_ATTR_NAMESPACE, spProvidedIdUMEAttributeNamespace);
    setProperty(KEY_DEFAULT_TEMPLATE_USER, defaultTemplateUser);

    // Stored template users are deleted before the list is rewritten, so entries dropped from the
    // list do not survive; when the read could not list them, both the delete and the rewrite are
    // skipped and the stored ones stay.
    if (!templateUsersUnread) {
      deleteSubConfiguration(CFG_SUB_PATH_TEMPLATE_USERS);
    }
    if (templateUsers != null && !templateUsersUnread) {
      // Null elements are skipped; any other element that is not a SAML2TemplateUserImpl raises
      // ClassCastException.
      for (Object obj : templateUsers) {
        if (obj != null) {
          SAML2TemplateUserImpl templateUser = (SAML2TemplateUserImpl) obj;
          templateUser.createAndWriteConfiguration(this, CFG_SUB_PATH_TEMPLATE_USERS);
        }
      }
    }

    // A null list writes a null array; an empty list writes an empty array, which the next read
    // treats like a missing key and answers with an empty list.
    String[] dbDefaultGroups = null;
    if (defaultGroups != null) {
      dbDefaultGroups = defaultGroups.toArray(new String[defaultGroups.size()]);
    }
    this.setProperty(KEY_DEFAULT_GROUPS, dbDefaultGroups);

    String[] dbDefaultRoles = null;
    if (defaultRoles != null) {
      dbDefaultRoles = defaultRoles.toArray(new String[defaultRoles.size()]);
    }
    this.setProperty(KEY_DEFAULT_ROLES, dbDefaultRoles);

    // Runs last, after every property of this object and its template users has been set.
    super.writeConfiguration();
  }

  @Override
  public SPProvidedIDTrustedIdPOption getSPProvidedIdSource() {
    return spProvidedIdSource;
  }

  @Override
  public String getSPProvidedIdUMEAttributeName() {
    return spProvidedIdUMEAttributeName;
  }

  @Override
  public String getSPProvidedIdUMEAttributeNamespace() {
    return spProvidedIdUMEAttributeNamespace;
  }

  @Override
  public void setSPProvidedIdSource(SPProvidedIDTrustedIdPOption source) {
    this.spProvidedIdSource = source;
  }

  @Override
  public void setSPProvidedIdUMEAttributeName(String umeName) {
    this.spProvidedIdUMEAttributeName = umeName;
  }

  @Override
  public void setSPProvidedIdUMEAttributeNamespace(String umeNamespace) {
    this.spProvidedIdUMEAttributeNamespace = umeNamespace;
  }

  @Override
  public boolean isToLockUpdatedUsers() {
    return lockUpdatedUsers;
  }

  @Override
  public void setLockUpdatedUsers(boolean isToLock) {
    lockUpdatedUsers = isToLock;
  }

  @Override
  public NameIdFormatPersistentTrustedIdPOption getType() {
    return type;
  }

  @Override
  public String getDefaultTemplateUser() {
    return defaultTemplateUser;
  }

  /**
   * Returns the internal list itself, so changes made by the caller reach the next write.
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<SAML2TemplateUser> getTemplateUsers() {
    return templateUsers;
  }

  @Override
  public boolean isAllowCreate() {
    return allowCreate;
  }

  @Override
  public boolean isToUpdateUserAttributesAtLogin() {
    return updateUserAttributes;
  }

  @Override
  public boolean isAutomaticAccountCreation() {
    // Unboxes the Boolean field, which readConfiguration always assigns.
    return automaticAccountCreation;
  }

  @Override
  public boolean isInteractiveAccountLinking() {
    return interactiveAccountLinking;
  }

  @Override
  public void setAllowCreate(boolean allowCreate) {
    this.allowCreate = allowCreate;
  }

  @Override
  public void setType(NameIdFormatPersistentTrustedIdPOption type) {
    this.type = type;
  }

  @Override
  public void setUpdateUserAttributesAtLogin(boolean isToUpdate) {
    updateUserAttributes = isToUpdate;
  }

  @Override
  public void setAutomaticAccountCreation(boolean isToCreate) {
    automaticAccountCreation = isToCreate;
  }

  @Override
  public void setInteractiveAccountLinking(boolean isToLink) {
    interactiveAccountLinking = isToLink;
  }

  @Override
  public String getDataSourceIdForAutomaticUserCreation() {
    return dataSourceId;
  }

  @Override
  public void setDataSourceIdForAutomaticUserCreation(String dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  @Override
  public List<String> getDefaultGroupsForAutomaticUserCreation() {
    return defaultGroups;
  }

  @Override
  public List<String> getDefaultRolesForAutomaticUserCreation() {
    return defaultRoles;
  }

  @Override
  public void setDefaultGroupsForAutomaticUserCreation(List<String> groups) {
    // Stored by reference; a null list is allowed and is written as a null array.
    defaultGroups = groups;
  }

  @Override
  public void setDefaultRolesForAutomaticUserCreation(List<String> roles) {
    defaultRoles = roles;
  }

  @Override
  public void setDefaultTemplateUser(String user) {
    defaultTemplateUser = user;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void setTemplateUsers(List<SAML2TemplateUserSetter> templateUsers) {
    // Stored by reference; clearing the flag makes the next write delete the stored template users
    // and write this list in their place.
    this.templateUsers = (List) templateUsers;
    this.templateUsersUnread = false;
  }

  @Override
  public SAML2NameIdFormat getNameIdFormat() {
    return SAML2NameIdFormat.PERSISTENT;
  }

  @Override
  public String toString() {
    // Argument order must match the placeholder numbers in TOSTRING_PATTERN; the profile, default
    // and authorization attributes come from the base class getters.
    String output = MessageFormat.format(TOSTRING_PATTERN, type, super.toString(), allowCreate, dataSourceId,
        defaultGroups, defaultRoles, updateUserAttributes, automaticAccountCreation, interactiveAccountLinking,
        lockUpdatedUsers, spProvidedIdSource, spProvidedIdUMEAttributeName, spProvidedIdUMEAttributeNamespace,
        getProfileAttributes(), getDefaultAttributes(), getAuthorizationAttributes(), defaultTemplateUser, templateUsers);
    return output;
  }
}
