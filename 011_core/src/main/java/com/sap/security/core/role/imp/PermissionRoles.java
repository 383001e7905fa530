/*
 * Manages which actions are assigned to a role, using two stores: plain action IDs kept as values
 * of the role attribute ACTIONS in ROLE_NAMESPACE, and JACC actions held by UIPersistenceManager
 * under the role's unique ID. Add, remove, check and set methods branch on whether the action is a
 * JACCAction, while the listing methods merge both stores and wrap the IDs in a
 * RoleServiceActionIterator. implies builds Java permissions from the role's 'N'-type actions.
 * Reading 'N'-type actions converts old package-style IDs through principal searches and an
 * application_mapping config file, and it rewrites the role while doing so. createDefaultRoles
 * walks each service's role templates, fetches or creates the matching roles, adds the template
 * actions and, when resetting, strips roles and actions that no template names.
 */
package com.sap.security.core.role.imp;

import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.PrincipalSearchFilter;
import com.sap.security.core.imp.Role;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.imp.RoleSearchFilter;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IPermission;
import com.sap.security.core.role.IRoleTemplate;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.PermissionException;
import com.sap.security.core.role.jacc.JACCAction;
import com.sap.security.core.role.persistence.PersistenceException;
import com.sap.security.core.role.persistence.UIPersistenceManager;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *         This class provides different utility methods for dealing with roles
 *         and the assigned services & actions
 */

public class PermissionRoles {

	/**
	 * Shared trace location for the whole class; path entries, debug dumps and errors from every
	 * method are written here.
	 */
	private static Location	trace	= Location.getLocation(PermissionRoles.class);

    private static final String UME_ACTION_ID_PREFIX = "ACTN.AUTH_DS.un:N$";

    /**
     * ROLE_NAMESPACE together with ACTIONS addresses the multi-valued role attribute holding the
     * non-JACC action IDs; every attribute read and write in this class uses this pair.
     */
    public static final String	ROLE_NAMESPACE	= "com.sap.security.core.role";
	public static final String	ACTIONS			= "actions";

  /**
   * Add a service action to a role
   */
	public static boolean addAction(IRole role, IAction action) {
        // Returns true only when an assignment was made; it returns false for a null role, action
        // or action ID, a role that still has no unique ID after a commit attempt, a persistence
        // failure, or a non-JACC ID already present.
        final String methodName = "addAction(IRole, IAction)";
    	if (trace.bePath()) {
			trace.entering(methodName, new Object[] { role, action });
    	}
        String actionID = null;
        if (action != null) {
            actionID = action.getUniqueID();
        }
        if ((role == null) || (action == null) || (actionID == null)) {
            trace.errorT(methodName, "Invalid parameters. Role: " + role + " Action: " + action + " ,uniqueID: " + actionID);
            return false;
        }
        
        // JACC assignments are stored outside the role, keyed by the role's unique ID, so a new
        // role that has no ID yet is committed first to obtain one.
        if (action instanceof JACCAction) {
            try {
                if (role.getUniqueID() == null) {
                    try {
                        role.commit();
                    } catch (UMException e) {
                        trace.traceThrowableT(Severity.ERROR, "Unable to determine the unique id of the new role " + role.getUniqueName() + "", e);
                    }
                }
                if (role.getUniqueID() == null) {
                    return false;
                }

                // This branch does not check for an existing assignment and reports true once the
                // call returns; setModified on the Role implementation flags the change, because
                // no attribute value was touched, and it requires the role to be a Role instance.
                UIPersistenceManager.getManager().assignActionToRole(role.getUniqueID(), actionID);
                ((Role)role).setModified(true);
                return true;
            } catch (PersistenceException e) {
                trace.traceThrowableT(Severity.DEBUG, methodName, e);
                return false;
            }
        }

        // Get actions already assigned to this role
        String[] actions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
        // A missing attribute yields null, which is counted as zero assigned actions.
        int nrOfActions = ((actions != null) ? actions.length : 0);

        // Linear duplicate scan, so this path never stores the same ID twice; for example, with
        // stored IDs {"a","b"}, adding "b" returns false without writing anything.
        for (int i = 0; i < nrOfActions; ++i) {
            if (actions[i].equals(actionID)) {
                return false;
            }
        }
        return role.addAttributeValue(ROLE_NAMESPACE, ACTIONS, actionID);
    }

  /**
   * Get an iterator to iterated over all actions of a role.
   * 
   * @param role
   *          The role, whose actions have to be taken
   * @return an iterator over the role's actions
   */
	public static Iterator<IAction> getActions(IRole role) {
    	if (trace.bePath()) {
			trace.entering("getActions(IRole)", new Object[] { role });
    	}
        // Attribute IDs come first, then the JACC IDs from persistence; no duplicate removal is
        // done, and if the persistence lookup fails the attribute IDs alone are returned.
        String[] actions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = ((actions != null) ? actions.length : 0);

        List<String> actionList = new ArrayList<String>(nrOfActions);

        for (int i = 0; i < nrOfActions; ++i) {
            actionList.add(actions[i]);
        }
        try {
            // add JACC actions to list
            actionList.addAll(UIPersistenceManager.getManager().listActionsAssignedToRole(role.getUniqueID()));
        } catch (PersistenceException e) {
            trace.traceThrowableT(Severity.ERROR, "Unable to list JACC actions to combine them with UME ones to the search!", e);
        }
        // Only IDs are collected; the wrapping iterator hands IAction values to callers.
        return new RoleServiceActionIterator(actionList.iterator());
    }

  /**
   * Get an iterator of all the Actions of a role whose name or service name starts with the search string
   */
	public static Iterator<IAction> getActions(IRole role, String searchString) {
    	if (trace.bePath()) {
			trace.entering("getActions(IRole, searchString)", new Object[] { role });
    	}
    	// A null, "*" or blank search string returns the full unfiltered list; note that " * "
    	// passes this test, is reduced to "" below and then matches everything through an empty
    	// prefix.
    	if ((searchString == null) || searchString.equals("*") || searchString.trim().equals("")) {
    		return getActions(role);
    	}
    	else {
    		// A HashSet is used, so duplicate IDs from the two stores collapse and the order of
    		// getActions(role) is lost.
    		Set<String> actions = new HashSet<String>();
    		// Lowercases, trims and drops one trailing '*' so the test below is a plain prefix
    		// match; for example, " Mana* " becomes "mana".
    		searchString = formatSearchString(searchString);

			Iterator<IAction> it = getActions(role);
			while (it.hasNext()) {
				IAction action = it.next();
    			if (compareSearchString(action, searchString)) {
    				actions.add(action.getUniqueID());
    			}
    		}
    		// Matching actions are re-wrapped from their IDs, so each one is resolved again by the
    		// iterator.
    		return new RoleServiceActionIterator(actions.iterator());
    	}
    }
  
    /**
     * Get an iterator of all actions of a role of the given type.
     * For type 'N' old format action IDs are converted and included,
     * for type 'L' the JACC actions of the role are added.
     * 
     * @param role The role
     * @param type The action type character following the UME action ID prefix
     */
	public static Iterator<IAction> getActions(IRole role, char type) {

    	if (trace.bePath()) {
			trace.entering("getActions(IRole)", new Object[] { role });
    	}
        // For new-format IDs the type character sits right after "ACTN.AUTH_DS.un:"; only IDs
        // whose character there equals type are returned.
        String[] actions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = ((actions != null) ? actions.length : 0);

        List<String> actionList = new ArrayList<String>(nrOfActions);
        List<String> oldActionIds = new ArrayList<String>();

        // Index of the type character; for "ACTN.AUTH_DS.un:N$..." the prefix is 16 characters
        // long, so charAt(16) is 'N'.
        int index = "ACTN.AUTH_DS.un:".length();

        for (int i = 0; i < nrOfActions; ++i) {
            // new format ?
            if (actions[i].startsWith("ACTN.AUTH_DS.un:")) {
                if ((actions[i].charAt(index)) == type) {
                    actionList.add(actions[i]);
                }
                // A new-format ID of another type is skipped; only IDs without the prefix count as
                // old format, and they are collected only when type 'N' is asked for.
                continue;
            } else if (type == 'N') {
                // old format, converted below
                oldActionIds.add(actions[i]);
            }
        }
        if (oldActionIds.size() > 0) {
            // The conversion also rewrites the stored role, so merely listing 'N' actions can
            // modify persisted data.
            List<String> convertedIDs = convertOldToNewActionIDs(role, oldActionIds);
            actionList.addAll(convertedIDs);
        }
        // JACC actions are merged only for type 'L'; the other types return attribute IDs alone.
        if ('L' == type) {
            try {
                // add JACC actions to list
                actionList.addAll(UIPersistenceManager.getManager().listActionsAssignedToRole(role.getUniqueID()));
            } catch (PersistenceException e) {
                trace.traceThrowableT(Severity.ERROR, "Unable to list JACC actions to combine them with UME ones to the search!", e);
            }
        }
        return new RoleServiceActionIterator(actionList.iterator());
	}

    public static boolean implies(IRole role, Permission permission) {
    	if (trace.bePath()) {
			trace.entering("implies(IRole, IServiceAction)", new Object[] { role, permission });
    	}
		// Stored permissions are instantiated through the loader of the checked permission's class
		// so that classes match for implies; bootstrap classes such as java.io.FilePermission
		// report a null loader, which is replaced by the system loader.
		ClassLoader loaderToUse = permission.getClass().getClassLoader();
		if(loaderToUse == null) {
			//Use System class loader
			loaderToUse = ClassLoader.getSystemClassLoader();
		}
        Permissions permissions = new Permissions();
        // Only 'N'-type actions, including converted old IDs, contribute permissions, and this
        // call may rewrite the role as a side effect.
        Iterator<IAction> actionIter = getActions(role, 'N');
        while (actionIter.hasNext()) {
            IAction action = actionIter.next();
            Iterator permIter = action.getPermissions();
            while (permIter.hasNext()) {
                IPermission permData = (IPermission)permIter.next();
                try {
					Permission perm = permData.getJavaPermission(loaderToUse);
                    permissions.add(perm);
				} catch (PermissionException exc) {
                    // A permission whose class cannot be loaded is left out and traced at INFO, so
                    // it can only narrow what is implied and never aborts the check.
                    trace.traceThrowableT(Severity.INFO, "Permission class not found", exc);
				}
            }
        }
        // True if any collected permission implies the requested one; with no actions the
        // collection is empty and the result is false.
        return permissions.implies(permission);
    }

  /**
   * Check if an serviceAction is assigned to the role
   */
    
	public static boolean isAssignedAction(IRole role, IAction action) {
    	if (trace.bePath()) {
			trace.entering("isAssignedAction(IRole, IAction)", new Object[] { role, action });
    	}

        // JACC assignments are looked up in persistence; a persistence failure counts as not
        // assigned.
        if (action instanceof JACCAction) {
            try {
                return UIPersistenceManager.getManager().isActionAssignedToRole(role.getUniqueID(), action.getUniqueID());
            } catch (PersistenceException e) {
                trace.traceThrowableT(Severity.ERROR, "Unable to test for assignment of UME role to JACC action!", e);
                return false;
            }
        }
        
        // Non-JACC actions match only on an exact stored ID, so an old-format ID is not treated as
        // equal to its converted form.
        String[] actions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = ((actions != null) ? actions.length : 0);

        for (int i = 0; i < nrOfActions; ++i) {
            if (actions[i].equals(action.getUniqueID())) {
                return true;
            }
        }
        return false;
    }

  /**
   * Remove a service Action of a role
   */
    
	public static boolean removeAction(IRole role, IAction action) {
        // Mirrors addAction: the same null checks, JACC removal through persistence, and an
        // attribute removal otherwise.
        final String methodName = "removeAction(IRole, IAction)";
    	if (trace.bePath()) {
			trace.entering(methodName, new Object[] { role, action });
    	}
        String actionID = null;
        if (action != null) {
            actionID = action.getUniqueID();
        }
        if ((role == null) || (action == null) || (actionID == null)) {
            trace.errorT(methodName, "Invalid parameters. Role: " + role + " Action: " + action + " ,uniqueID: " + actionID);
            return false;
        }
        // In the JACC branch, true means only that the persistence call did not throw, whether or
        // not the action was assigned.
        if (action instanceof JACCAction) {
            try {
                UIPersistenceManager.getManager().removeActionFromRole(role.getUniqueID(), action.getUniqueID());
                ((Role)role).setModified(true);
                return true;
            } catch (PersistenceException e) {
                trace.traceThrowableT(Severity.DEBUG, methodName, e);
                return false;
            }
        }

        // Get actions already assigned to this role
        String[] actions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = ((actions != null) ? actions.length : 0);

        for (int i = 0; i < nrOfActions; ++i) {
            if (actions[i].equals(actionID)) {
                if (trace.beDebug()) {
                    // A dummy exception is traced only so that the debug log records the calling
                    // stack; nothing is thrown.
                    trace.traceThrowableT(Severity.DEBUG, methodName, "Removed Action: " + actionID + " at role: " + role.getUniqueID(), new UMException("No real exception, just for debugging!"));
                }
                // The result of removeAttributeValue is returned directly; an ID that is not
                // stored yields false without writing.
                return role.removeAttributeValue(ROLE_NAMESPACE, ACTIONS, actionID);
            }
        }
        return false;
    }
	
  /**
   * Remove all actions from a role
   * 
   * @param role
   */
	public static void removeActions(IRole role) {
        final String methodName = "removeActions(IRole)";

        try {
            // JACC assignments are cleared first; if that fails it is only traced, and the
            // attribute is still cleared below, so only JACC entries can remain.
            UIPersistenceManager.getManager().removeActionsFromRole(role.getUniqueID());
            ((Role)role).setModified(true);
        } catch (PersistenceException e) {
            trace.traceThrowableT(Severity.ERROR, methodName, "Unable to removed JACC actions from role '"+role.getUniqueID()+"'!", e);
        }

    	// Setting null removes every stored ID; the readers in this class treat a null attribute
    	// as zero actions.
    	role.setAttribute(ROLE_NAMESPACE, ACTIONS, null);		

    	if(trace.beDebug()){
    		trace.traceThrowableT(Severity.DEBUG, methodName, "Removed all Actions from role: " + role.getUniqueID(), new UMException("No real exception, just for debugging!"));
    	}    	
    }

  /**
   * Set all actions for a role replacing all its existing ones. "Unavailable" actions are old but not
   * duplicate action IDs which may not be included/activated yet in the system and therefore cannot be
   * added by removing/adding so we let them transparent without further interpretation in the framework.
   * 
   * @param role
   *          The current role
   * @param actions
   *          The actual actions
   * @param unavailableActions
   *          The unavailable actions
   */
    public static void setActions(IRole role, Set<IAction> actions) {
        // Convenience form with no unavailable IDs, so the attribute ends up holding exactly the
        // non-JACC IDs of actions.
        setActions(role, actions, null);
    }

	/**
	 * Replaces both stores without committing the role; for example, a JACC action j1, a normal
	 * action a1 and the unavailable ID old.x give the attribute [a1, old.x] and the JACC list
	 * [j1].
	 */
	public static void setActions(IRole role, Set<IAction> actions, Set<String> unavailableActions) {
        final String methodName = "setActions(IRole, Set, Set)";
        if (trace.bePath()) {
            trace.entering(methodName, new Object[] { role });
        }

        // A null set counts as empty, so a null action set writes an empty attribute and passes an
        // empty JACC list.
        int actionSize = (actions != null) ? actions.size() : 0;
        int unavActionSize = (unavailableActions != null) ? unavailableActions.size() : 0;

        ArrayList<String> newActions = new ArrayList<String>();
        ArrayList<String> jaccActions = new ArrayList<String>();
        if (actionSize > 0) {
            Iterator<IAction> actionIter = actions.iterator();
            // The loop is bounded by the size taken earlier and advances the iterator once per
            // step; the unavailable IDs are appended after the resolved actions.
            for (int i = 0; i < actionSize; ++i) {
                IAction serviceAction = actionIter.next();
                if (serviceAction instanceof JACCAction) {
                    jaccActions.add(serviceAction.getUniqueID());
                } else {
                    newActions.add(serviceAction.getUniqueID());
                }
            }
        }
        if (unavActionSize > 0) {
            Iterator<String> unavActionIter = unavailableActions.iterator();
            for (int i = 0; i < unavActionSize; ++i) {
                newActions.add(unavActionIter.next());
            }
        }

        // The attribute is written before the JACC update; a persistence failure is traced only at
        // DEBUG, leaving the attribute already replaced.
        role.setAttribute(ROLE_NAMESPACE, ACTIONS, newActions.toArray(new String[0]));
        try {
            UIPersistenceManager.getManager().setActionsOfRole(role.getUniqueID(), jaccActions);
        } catch (PersistenceException e) {
            trace.traceThrowableT(Severity.DEBUG, methodName, e);
        }

        if (trace.beDebug()) {
            trace.traceThrowableT(Severity.DEBUG, methodName, "Set all Actions at role: " + role.getUniqueID(), new UMException("No real exception, just for debugging!"));
        }
        if (trace.bePath()) {
            // Exit trace reports the counts; the string starts with "" so the ints concatenate as
            // text.
            trace.exiting(methodName, "" + actionSize + "actions and " + unavActionSize + "unavailable actions set");
        }
    }

    public static void createDefaultRoles() {
    }

  /**
   * Create all roles needed by a service.
   * 
   * @param servicesUsed
   * @param reset -
   *          whether actions not given by the role templates should be removed
   *          from existing roles
   * @param deleteManualCreatedRoles -
   *          wheter other roles which might have been created manually should
   *          be deleted or not
   */
	public static void createDefaultRoles(Iterator<IService> servicesUsed, boolean reset, boolean deleteManualCreatedRoles) {

        // When reset is set, every role's actions are snapshotted and every role is presumed
        // manual; each template role is then dropped from the manual set and its template actions
        // from the snapshot, so what is left over afterwards is removed.
        final String methodName = "createDefaultRoles(Iterator,boolean,boolean)";
        IRoleFactory roleFactory = UMFactory.getRoleFactory();

        Map<String, Set<IAction>> actionsToRemove = null;
        Set<String> manualCreatedRoles = null;

        // Both collections are created before the search, so a failed search leaves them empty
        // rather than null and the cleanup below simply does nothing.
        if (reset) {
            try {
                actionsToRemove = new HashMap<String, Set<IAction>>();
                manualCreatedRoles = new HashSet<String>();
                ISearchResult roleIter = roleFactory.searchRoles(new RoleSearchFilter());
                while (roleIter.hasNext()) {
                    // Search result entries are role unique IDs; a role that cannot be read is
                    // traced and left out, so it is neither deleted nor stripped.
                    String roleID = (String)roleIter.next();
                    try {
                        IRole role = ((RoleFactory)roleFactory).getReadonlyRole(roleID);
                        Set<IAction> roleActions = new HashSet<IAction>();
                        Iterator<IAction> actionIter = getActions(role);
                        while (actionIter.hasNext()) {
                            IAction action = actionIter.next();
                            roleActions.add(action);
                        }
                        actionsToRemove.put(roleID, roleActions);
                        manualCreatedRoles.add(roleID);
                    } catch (UMException exc) {
                        trace.traceThrowableT(Severity.WARNING, methodName, "Role with ID " + roleID + " not found!", exc);
                    }
                }
            } catch (UMException exc) {
                trace.traceThrowableT(Severity.ERROR, methodName, "Search for all roles caused an error!", exc);
            }
        }

        boolean roleModified;
        while (servicesUsed.hasNext()) {
            IService service = servicesUsed.next();
            trace.debugT(methodName, "Looking up for role templates of service " + service);
			Iterator roleTempIter = service.getRoleTemplates();
            while (roleTempIter.hasNext()) {
                IRoleTemplate roleTemplate = (IRoleTemplate)roleTempIter.next();
                // forceGetRole yields an existing role in mutable form or a new uncommitted one;
                // null means lookup and creation both failed, and that template is skipped.
                IRole role = forceGetRole(roleTemplate);
                roleModified = false;
                if (role != null) {
                    trace.debugT(methodName, "Adding actions of role template " + roleTemplate);
					Iterator actionIter = roleTemplate.getServiceActions();
                    while (actionIter.hasNext()) {
                        IAction action = (IAction)actionIter.next();

                        // For a new role, addAction may commit it to obtain an ID when the action
                        // is a JACC one.
                        boolean actionAdded = addAction(role, action);
                        // Accumulates over all template actions so the role is committed once,
                        // after the loop.
                        roleModified |= actionAdded;
                        if (reset) {
                            // A new role without an ID was never in the snapshot, so removal under
                            // a null ID finds nothing.
                            manualCreatedRoles.remove(role.getUniqueID());
                            // An action that was not newly added was already present, so it is
                            // kept. A JACC add also reports true for an action already held, so
                            // JACC actions are always struck from the snapshot.
                            if (!actionAdded || (action instanceof JACCAction)) {
                                Set<IAction> roleActions = actionsToRemove.get(role.getUniqueID());
                                if (null != roleActions) {
                                    // Removal depends on the set's equality for IAction objects
                                    // coming from the template and from getActions.
                                    roleActions.remove(action);
                                }
                            }
                        }
                    }
                    try {
                        // A role still lacking an ID is committed even if no action was added, so
                        // a template without actions still yields a persisted role.
                        if (roleModified || (null == role.getUniqueID())) {
                            role.commit();
                        }
                    } catch (UMException exc) {
                        trace.traceThrowableT(Severity.ERROR, methodName, "Error at committing default role!", exc);
                    }
                }
            }
		}
        if (reset) {
            Iterator<String> roleIDIter = manualCreatedRoles.iterator();
            while (roleIDIter.hasNext()) {
                String roleID = roleIDIter.next();
                // With deleteManualCreatedRoles false, manual roles are kept, but they are still
                // dropped from the snapshot below, so their actions stay untouched.
                if (deleteManualCreatedRoles) {
                    try {
                        roleFactory.deleteRole(roleID);
                    } catch (UMException exc) {
                        trace.traceThrowableT(Severity.WARNING, methodName, "Couldn't delete non-default role " + roleID, exc);
                    }
                }
                // Deleted or kept manual roles leave the snapshot, so only template roles are
                // stripped afterwards.
                actionsToRemove.remove(roleID);
            }
            roleIDIter = actionsToRemove.keySet().iterator();
            while (roleIDIter.hasNext()) {
                try {
                    // Each remaining snapshot entry is removed action by action and the role is
                    // committed once; a failure on one role is traced and the loop continues with
                    // the next.
                    IRole role = roleFactory.getMutableRole(roleIDIter.next());
                    Set<IAction> roleActions = actionsToRemove.get(role.getUniqueID());
                    Iterator<IAction> actionIter = roleActions.iterator();
                    while (actionIter.hasNext()) {
                        IAction action = actionIter.next();
                        removeAction(role, action);
                    }
                    role.commit();
                } catch (UMException exc) {
                    trace.traceThrowableT(Severity.ERROR, methodName, "Error at removing non default actions from role!", exc);
                }
            }
        }
    }

  /**
   * Returns a role for a given roleTemplate. If the role with the corresponding
   * name does not exist, it gets created.
   * 
   * @param roleTemplate
   * @return the mutable role for the given roleTemplate, or null on failure.
   */
    private static IRole forceGetRole(IRoleTemplate roleTemplate) {
        final String methodName = "forceGetRole(IRoleTemplate)";
        IRoleFactory roleFactory = UMFactory.getRoleFactory();
        // The template name is used as the role's unique name, both for the lookup and for
        // creation.
        String roleName = roleTemplate.getName();
        try {
            IRole role = roleFactory.getRoleByUniqueName(roleName);
            // The role found by name is fetched again by ID in mutable form so the caller can
            // change it.
            return roleFactory.getMutableRole(role.getUniqueID());
        } catch (NoSuchRoleException exc) {
            // Needs to be created
            try {
                trace.debugT(methodName, "Creating role " + roleName);
                // The new role is not committed here; createDefaultRoles commits it after its
                // actions are added, and the description uses the default locale.
                IRole role = UMFactory.getRoleFactory().newRole(roleName);
                // We might even find a description for this role
                role.setDescription(roleTemplate.getDescription(Locale.getDefault()));
                return role;
            } catch (UMException ex) {
                trace.errorT(methodName, "Role creation failed :" + roleName);
                return null;
            }
        } catch (UMException ex) {
            trace.errorT(methodName, "Getting role failed :" + roleName);
            return null;
        }
    }

  /**
   * Formats a search string. Removes white spaces and converts to lower case.
   * 
   * @param searchString
   * @return String
   */
    private static String formatSearchString(String searchString) {
    	// The English locale keeps case mapping the same whatever the platform's default locale
    	// is.
    	searchString = searchString.trim().toLowerCase(Locale.ENGLISH);
        // strip of wildcards
        if (searchString.endsWith("*")) {
    		return(searchString.substring(0, searchString.length() -1));
    	}  
    	else {
    		return searchString;
    	}
    }

  /**
   * Compares the search string whether the serviceaction's name or the service
   * name starts with the search string.
   * 
   * @param action
   *          The service action
   * @param searchString
   *          The putted search string, must be in lower case!
   * @return true if matches, false otherwise
   */
    private static boolean compareSearchString(IAction action, String searchString) {
    	// A null action name becomes "", which matches only an empty search string.
    	String actionName = action.getName();

    	if (actionName != null) {
    		actionName = actionName.toLowerCase(Locale.ENGLISH);
    	}
    	else {
    		actionName = "";
    	}
    	String serviceName;
    	// The service name is preferred; the application name is the fallback for actions without
    	// a service.
    	if(action.getService() != null){
    		serviceName = action.getService().getName();
    	}else{
    		serviceName = action.getApplicationName();
    	}

		if (serviceName != null) {
    		serviceName = serviceName.toLowerCase(Locale.ENGLISH); 
    	}
    	else {
    		serviceName = ""; 
    	}	

    	// A match on either the action name prefix or the service name prefix is enough.
    	if ((actionName.startsWith(searchString)) || (serviceName.startsWith(searchString))) {
    		return true;
    	}
	
  		return false;
    }

    /**
     * Convert old ActionIDs based on package names to new UME
     * ActionIDs and replace old ActionIDs within the role by their new ones.
     */
    private static List<String> convertOldToNewActionIDs(IRole role, List<String> actionIDs) {
        // Each old ID is split at its last '.'; for example, "sap.com_app.view" gives appTitle
        // "sap.com_app" and actionName "view", which are searched as "application", then
        // "apptitle", then both again with "sap.com_" stripped, and finally through the mapping
        // file.
        final String methodName = "convertOldToNewActionID(IRole,List)";

        List<String> newActionIds = new ArrayList<String>();

        for (int i = 0; i < actionIDs.size(); ++i) {
            String actionId = actionIDs.get(i);
            if (trace.beInfo()) {
                trace.infoT(methodName, "Trying to get Action principal for old ActionID: " + actionId);
            }
            int index = actionId.lastIndexOf('.');
            // An ID with no dot, or with a dot only at position 0, cannot be split and is not
            // added to the returned list.
            if (index <= 0) {
                continue;
            }

            String appTitle = actionId.substring(0, index);
            String actionName = actionId.substring(index + 1);
            List<String> sr = searchActions("application", actionId, appTitle, actionName);
            if (sr == null) {
                sr = searchActions("apptitle", actionId, appTitle, actionName);
            }
            if ((sr == null) && appTitle.startsWith("sap.com_")) {
                sr = searchActions("application", actionId, appTitle.substring("sap.com_".length()), actionName);
            }
            if ((sr == null) && appTitle.startsWith("sap.com_")) {
                sr = searchActions("apptitle", actionId, appTitle.substring("sap.com_".length()), actionName);
            }
            if (sr == null) {
                // If this is still unsuccessful, we have to have a look into a
                // configured application mapping list
                try {
                    Properties p = new Properties();
                    // Mapping keys are old application prefixes and values are the applications to
                    // search; the first key in Properties iteration order that prefixes the ID,
                    // with or without "sap.com_", wins, and parsedAction is the rest after one
                    // separator, so key "old.app" and ID "old.app.view" give "view".
                    InputStream is = InternalUMFactory.getConfigExtended().readConfigFile("application_mapping");
                    if (is != null) {
                        p.load(is);

                        String parsedAction = null;
                        String mappedApplication = null;
                        Iterator keys = p.keySet().iterator();
                        while (keys.hasNext() && (mappedApplication == null)) {
                            String key = (String)keys.next();
                            if (actionId.startsWith(key)) {
                                parsedAction = actionId.substring(key.length() + 1);
                            } else if (actionId.startsWith("sap.com_" + key)) {
                                parsedAction = actionId.substring(("sap.com_" + key).length() + 1);
                            }
                            if (parsedAction != null) {
                                mappedApplication = p.getProperty(key);
                            }
                        }
                        if (mappedApplication != null) {
                            sr = searchActions("application", actionId, mappedApplication, parsedAction);
                            if (sr == null) {
                                sr = searchActions("apptitle", actionId, mappedApplication, parsedAction);
                            }
                        }
                    }
                } catch (IOException ioex) {
                    trace.traceThrowableT(Severity.ERROR, methodName, "Couldn't read application_mapping file.", ioex);
                }
            }
            // Every ID found is added, so one old ID can expand to several; an old ID that is not
            // found is listed unchanged.
            if (sr != null) {
                Iterator iter = sr.iterator();
                while (iter.hasNext()) {
                    String foundActionID = (String)iter.next();
                    if (trace.beInfo()) {
                        trace.infoT(methodName, "Replacing old ActionID '" + actionId + "' by new ID: " + foundActionID);
                    }
                    newActionIds.add(foundActionID);
                }
            } else {
                trace.warningT(methodName, "No Action found for old ActionID: " + actionId);
                // keep this one assigned to the role for now
                newActionIds.add(actionId);
            }
        }

        if (trace.beInfo()) {
            trace.infoT(methodName, "Converting old to new ActionIDs for role: " + role.getUniqueID());
        }
        // This method is only called when the attribute held old IDs, so roleActions is not null
        // here; the rewrite goes through a separately fetched mutable role.
        try {
            String[] roleActions = role.getAttribute(ROLE_NAMESPACE, ACTIONS);
            Set<String> existingActions = new HashSet<String>(roleActions.length);
            for (int i = 0; i < roleActions.length; ++i) {
                existingActions.add(roleActions[i]);
            }
            IRole maintRole = UMFactory.getRoleFactory().getMutableRole(role.getUniqueID());
            for (int i = 0; i < actionIDs.size(); ++i) {
                // remove old action IDs from role
                if (trace.beDebug()) {
                    trace.debugT(methodName, "Removing old ActionID: " + actionIDs.get(i));
                }
                maintRole.removeAttributeValue(ROLE_NAMESPACE, ACTIONS, actionIDs.get(i));
            }
            for (int i = 0; i < newActionIds.size(); ++i) {
                String newActionID = newActionIds.get(i);
                // New IDs are checked against the attribute as read before the removals, so IDs
                // stored beforehand are not added again.
                if (!existingActions.contains(newActionID)) {
                    // assign new action IDs to role (if not already assigned)
                    if (trace.beDebug()) {
                        trace.debugT(methodName, "Adding new ActionID: " + newActionID);
                    }
                    maintRole.addAttributeValue(ROLE_NAMESPACE, ACTIONS, newActionID);
                }
            }
            // Save is followed by commit; a failure in either is only traced.
            maintRole.save();
            maintRole.commit();
        } catch (UMException exc) {
            trace.traceThrowableT(Severity.ERROR, methodName, "Couldn't change ActionIDs", exc);
        }
        // The list is returned even if persisting failed, so the caller's listing still shows the
        // converted IDs.
        return newActionIds;
    }

    private static List<String> searchActions(String searchAttribute, String actionId, String appTitle, String actionName) {
        final String methodName = "searchActions(String,String,String,String)";
        // Searches "ACTN" principals whose given attribute matches the application and whose name
        // matches the action; null means no hit or a search error, so callers move on to the next
        // variant.
        IPrincipalSearchFilter sf = new PrincipalSearchFilter("ACTN");
        sf.setSearchAttribute("com.sap.security.core.usermanagement", searchAttribute, appTitle, 0, false);
        sf.setSearchAttribute("com.sap.security.core.usermanagement", "name", actionName, 0, false);
        try {
            ISearchResult sr = UMFactory.getPrincipalFactory().searchPrincipals(sf);
            if (sr.size() == 0) {
                trace.warningT(methodName, "No Action found for old ActionID: " + actionId);
                return null;
            }
            // Several hits are all returned after a warning, so one old ID may map to many new
            // ones.
            if (sr.size() > 1) {
                trace.warningT(methodName, "More than one Action found for old ActionID: " + actionId);
            }
            List<String> newActionIds = new ArrayList<String>(sr.size());
            while (sr.hasNext()) {
                String foundActionID = (String)sr.next();
                if (trace.beInfo()) {
                    trace.infoT(methodName, "Found new ID '" + foundActionID + "' for old ID '" + actionId + "'");
                }
                newActionIds.add(foundActionID);
            }
            return newActionIds;
        } catch (UMException exc) {
            trace.traceThrowableT(Severity.ERROR, methodName, "Error at Action search", exc);
        }
        return null;
    }
}
