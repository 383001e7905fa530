package com.sap.security.core.role;

import com.sap.security.api.UMException;

import java.security.PermissionCollection;
import java.util.Iterator;
import java.util.Locale;

/**
 * The IAction is an executable code for which access can be controlled by assignment of roles. Action objects are
 * represented by a tuple: <i>name</i> / <i>vendorName</i>. These two properties are the unique key for the action, i.e.
 * the tuple name / vendorName can only exist once in the security policy.
 * <p>An IAction can be of the following type:
 * <ul>
 *   <li><b>TYPE_EXCLUDED</b> - The default exclude right (no action has a right on this action)</li>
 *   <li><b>TYPE_UNCHECKED</b> - The default unchecked right (all actions have a right on this action)</li>
 *   <li><b>TYPE_J2EE_ROLE</b> - The action name denotes a J2EE role</li>
 *   <li><b>TYPE_UME_ACTION</b> - The action name denotes an action name of the UME action store</li>
 *   <li><b>TYPE_LINKED</b> - The action is a control action for a service action</li>
 * </ul>
 */
public interface IAction {

  //Types
  /** Type of the default exclude entry */
  static final char TYPE_EXCLUDED = 'E';
  /** Type of the default unchecked entry */
  static final char TYPE_UNCHECKED = 'U';
  /** Type for J2EE roles */
  static final char TYPE_J2EE_ROLE = 'J';
  /** Type for UME actions */
  static final char TYPE_UME_ACTION = 'N';
  /** Type for control actions on service actions */  
  static final char TYPE_LINKED = 'L';

  // Names for EXCLUDE and UNCHECKED
  /** Name of the default exclude action */
  static final String NAME_EXCLUDED = "EXCLUDED";
  /** Name of the default unchecked action */
  static final String NAME_UNCHECKED = "UNCHECKED";

  /** The default context name for assigning actions to roles */
  static final String DEFAULT_CONTEXT = "defaultContext";
  
  //run as relatd constants, see methods setRunAsIdentity() and setRunAsAccountGenerationPolicy()
  /** If no account is assigned to this action or his service/application a temporary account is created */
  public static final byte RUN_AS_CREATE_ACCOUNT = 0;
  /** Only try wether an account is found if assigned otherwise do nothing */
  public static final byte RUN_AS_GET_FROM_MAPPINGS = 1;
  /** Same as RUN_AS_GET_FROM_MAPPINGS but throw an exception if no account has been found. */
  public static final byte RUN_AS_CREATION_FORBIDDEN = 2;
    
  /**
   * Returns the identifier for this action
   * @return Returns the identifier for this action
   */
  public String getName();

  /**
   * Returns string representation of this action
   * @return String representation of this action
   */
  public String toString();

  /**
   * Returns the localized description for this action
   * @param locale The requested locale
   * @return Returns the localized description for this action
   */
  public String getDescription(Locale locale);

  /**
   * Returns the unique ID of this action.
   * @return The unique ID of this action.
   */
  public String getUniqueID();

  /**
   * Returns none null only in case of action is a service action.
   * @return The according service if this an service action or null if it is not.
   */
  public IService getService(); 
 
  /**
   * Returns the VendorName this action belongs to
   * @return the VendorName this action belongs to
   */
  public String getVendorName();

  /**
   * Returns the Application Name for this action
   * @return the Application Name for this action
   */
  public String getApplicationName();

  /**
   * Returns the Module Name for this action
   * @return the Module Name for this action
   */
  public String getModuleName();

  /**
   * Returns the type of this action.
   * @return The type of this action. Possible values: #TYPE_EXCLUDED, #TYPE_UNCHECKED, #TYPE_J2EE_ROLE, #TYPE_UME_ACTION, #TYPE_LINKED
   */
  public char getType();

  /**
   * Returns the title.
   * @return The title for this i acion.
   */
  public String getTitle();

  /**
   * Returns the name of the linked UME action in case this action is a control action (getType() is TYPE_LINKED).
   * If this action is no control action only null is returned.
   * @return Reurns the name if the UME action this control action is linked to or null if this is no control action.
   */
  public String getLinkedUMEAction();

  /**
   * Resets all permissions defined for this role.
   */
  public void resetPermissions();

  /**
   * Adds a single permission for this role.
   * @param perm - one single permission for this role.
   */
  public void addPermission(PermissionData perm);

  /**
   * Adds a permission collection for this role.
   * @param pCollection the permissions to be added.
   */
  public void addPermissions(PermissionCollection pCollection);

  /**
   * Returns an iterator over all the permissions associated with this role
   * @return returns an iterator over all the permissions associated with this role
   */
  public Iterator getPermissions();

  /**
   * Returns the logon ID to use for the execution of actions to which this role is assigned.
   * Could be either a user logon id or a Portal tempalte identifier.
   * The default implementation in the service action will be ignored.
   * @return Logon ID to use for execution of actions.
   */
  public String getRunAsIdentity();

  /**
   * Returns the logon ID to use for the execution of actions to which this role is assigned.
   * Could be either a user logon id or a Portal tempalte identifier.
   * Fallback is no runAs behavior, i.e. logon ID of the actual user.
   * @param fallbackOnDefaultService - indicates, if the default RunAs identity of the service action
   * shall be used.
   * @return Logon ID to use for execution of actions.
   */
  public String getRunAsIdentity(boolean fallbackOnDefaultService);

  /**
   * Sets the logon ID to use for the execution of actions to which this role is assigned.
   * Could be either a user logon id or a Portal tempalte identifier.
   * @param id Logon ID to use for execution of actions.
   */
  public void setRunAsIdentity(String id);
  
  /**
   * Sets the RunAs account generation policy.
   * Parameter may one of the values RUN_AS_CREATE_ACCOUNT, RUN_AS_GET_FROM_MAPPINGS or 
   * RUN_AS_CREATION_FORBIDDEN.
   * @param policy desired generation policy
   * @see method setRunAsIdentity to enforce it for all roles assigned to a single action.
   */
  public void setRunAsAccountGenerationPolicy(byte policy);

  /**
   * Sets the title for this role.
   * @param sNewTitle the title for this role.
   */
  public void setTitle(String sNewTitle);

  /**
   * Sets the description for this role.
   * @param sDescrLocale The locale for the description.
   * @param sNewDescription the descriptuion of the action.
   */
  public void setDescription(Locale sDescrLocale, String sNewDescription);

  /**
   * Commits the changes for this action.
   * @throws UMException if the action cannot be committed.
   */
  public void commit() throws UMException;

  /**
   * Save modifications to the database.
   * @throws UMException if the modifications cannot be saved.
   */
  public void save() throws  UMException;

  /**
   * Rollback changes. 
   */
  public void rollback();
    
}
