/*
 * Stores a role's service actions as a string array of action IDs in one role attribute, and
 * offers add, remove, replace, list, search and permission checks over that array. Reads that
 * return actions go through RoleServiceActionIterator, which resolves each ID through the service
 * repository and skips unknown ones; getUnavailableActions reports those unknown IDs instead. The
 * write methods only set the attribute, while createDefaultRoles commits: it creates or updates
 * one role per service role template and, on reset, strips actions no template gives and can
 * delete roles no template names. Search overloads filter by case-insensitive substring on action
 * or service name, and getVisibleActions filters repository actions by the partner's access.
 */
package com.sap.security.core.role.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.imp.RoleSearchFilter;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IRoleTemplate;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.TradingPartnerInterface;

import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PermissionRoles {

    private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/PermissionRoles.java#3 $ from $DateTime: 2013/12/16 17:14:47 $ ($Change: 27434 $)";

    private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * This namespace and attribute name together address the single role attribute that holds the
     * action ID array; every read and write in this class uses that pair.
     */
    public final static String ROLE_NAMESPACE = "com.sap.security.core.role";

    public final static String ACTIONS = "actions";

    /**
     * Appends the action's unique ID unless it is already stored; a duplicate returns false with
     * no write, otherwise the result of setAttribute is returned. Example: stored {"a","b"},
     * adding "c" writes {"a","b","c"}. Nothing is committed here.
     */
    public static boolean addAction(final IRole role, final IAction action) {
        if (trace.bePath()) {
            trace.entering("addAction(IRole, IServiceAction)", new Object[] { role, action });
        }
        String[] actions = ((IPrincipal) role).getAttribute(ROLE_NAMESPACE, ACTIONS);
        // A role without the attribute yields null, which is treated as an empty list here and in
        // the other readers.
        int nrOfActions = actions != null ? actions.length : 0;

        for (int i = 0; i < nrOfActions; i++) {
            if (actions[i].equals(action.getUniqueID())) {
                return false;
            }
        }

        String[] newActions = new String[nrOfActions + 1];
        for (int i = 0; i < nrOfActions; i++) {
            newActions[i] = actions[i];
        }
        newActions[nrOfActions] = action.getUniqueID();

        return ((IPrincipalMaint) role).setAttribute(ROLE_NAMESPACE, ACTIONS, newActions);
    }

    /**
     * This IServiceAction overload, like the ones for isAssignedAction and removeAction, just
     * delegates to the IAction form.
     */
    public static boolean addAction(final IRole role, final IServiceAction action) {
        return addAction(role, (IAction) action);
    }

    /**
     * Returns resolved IServiceAction objects in stored order; IDs the repository no longer knows
     * are skipped by RoleServiceActionIterator, so fewer actions than stored IDs can come back.
     */
    public static Iterator getActions(final IRole role) {
        if (trace.bePath()) {
            trace.entering("getActions(IRole)", new Object[] { role });
        }
        String[] actions = ((IPrincipal) role).getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = actions != null ? actions.length : 0;

        List actionList = new ArrayList(nrOfActions);

        for (int i = 0; i < nrOfActions; i++) {
            actionList.add(actions[i]);
        }

        return new RoleServiceActionIterator(actionList.iterator());
    }

    /**
     * Returns the role's actions whose name or service name contains the search string.
     * 
     */
    public static Iterator getActions(final IRole role, String searchString) {
        if (trace.bePath()) {
            trace.entering("getActions(IRole, searchString)", new Object[] { role });
        }
        // A null, a lone "*" or a blank search string means no filter, so every resolved action is
        // returned.
        if (searchString == null || searchString.equals("*") || searchString.trim().equals("")) {
            return getActions(role);
        }

        // Collecting IDs in a HashSet drops duplicates and the stored order, and the new iterator
        // resolves each kept ID through the repository a second time.
        Set actions = new HashSet();
        searchString = formatSearchString(searchString);

        for (Iterator it = getActions(role); it.hasNext();) {
            final IAction action = (IAction) it.next();
            if (compareSearchString(action, searchString)) {
                actions.add(action.getUniqueID());
            }
        }

        return new RoleServiceActionIterator(actions.iterator());
    }

    /**
     * Lists stored IDs that the repository can't resolve, which are exactly the ones getActions
     * drops; a role without the attribute gives an empty array. Passing these IDs as the
     * unavailable set to setActions keeps them stored.
     */
    public static String[] getUnavailableActions(final IRole role) {
        String methodName = "getUnavailableActions(IRole)";
        if (trace.bePath()) {
            trace.entering("getUnavailableActions(IRole)", new Object[] { role });
        }
        String[] actions = ((IPrincipal) role).getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = actions != null ? actions.length : 0;

        List actionList = new ArrayList();

        for (int i = 0; i < nrOfActions; i++) {
            try {
                // Only the NoSuchActionException matters here; the looked-up action itself is
                // discarded.
                InternalUMFactory.getServiceRepository().getServiceActionById(actions[i]);
            } catch (NoSuchActionException ex) {
                trace.infoT("getUnavailableActions(IRole)", ex);
                trace.infoT("getUnavailableActions(IRole)", "Found unavailable action: " + actions[i]);
                actionList.add(actions[i]);
            }
        }

        String[] unavActions = new String[actionList.size()];
        return (String[]) actionList.toArray(unavActions);
    }

    /**
     * Gathers the permissions of every resolved action into one Permissions collection and asks
     * that collection whether it implies the requested permission. A role with no resolvable
     * actions, or whose data yields no permissions, returns false.
     */
    public static boolean implies(final IRole role, final Permission permission) {
        if (trace.bePath()) {
            trace.entering("implies(IRole, IServiceAction)", new Object[] { role, permission });
        }
        // Each PermissionData is handed the class loader of the requested permission's class;
        // entries for which get returns null are skipped.
        ClassLoader loaderToUse = permission.getClass().getClassLoader();
        Permissions permissions = new Permissions();

        for (Iterator actionIter = getActions(role); actionIter.hasNext();) {
            IServiceAction action = (IServiceAction) actionIter.next();
            for (Iterator permIter = action.getPermissions(); permIter.hasNext();) {
                final PermissionData permData = (PermissionData) permIter.next();
                Permission perm = permData.get(loaderToUse);
                if (null != perm) {
                    permissions.add(perm);
                }
            }
        }

        return permissions.implies(permission);
    }

    /**
     * Compares stored IDs with the action's unique ID without any repository lookup, so an ID the
     * repository no longer knows still counts as assigned.
     */
    public static boolean isAssignedAction(final IRole role, final IAction action) {
        if (trace.bePath()) {
            trace.entering("isAssignedAction(IRole, IServiceAction)", new Object[] { role, action });
        }
        String[] actions = ((IPrincipal) role).getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = actions != null ? actions.length : 0;

        for (int i = 0; i < nrOfActions; i++) {
            if (actions[i].equals(action.getUniqueID())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAssignedAction(final IRole role, final IServiceAction action) {
        return isAssignedAction(role, (IAction) action);
    }

    /**
     * Returns false without writing when the ID is absent. Every matching ID is left out of the
     * array written back, so that array is shorter than the stored one.
     */
    public static boolean removeAction(final IRole role, final IAction action) {
        if (trace.bePath()) {
            trace.entering("removeAction(IRole, IServiceAction)", new Object[] { role, action });
        }
        String[] actions = ((IPrincipal) role).getAttribute(ROLE_NAMESPACE, ACTIONS);
        int nrOfActions = actions != null ? actions.length : 0;
        boolean found = false;
        List remaining = new ArrayList(nrOfActions);

        // Example: stored {"a","b","a"}, removing "a" sets found and writes {"b"}.
        for (int i = 0; i < nrOfActions; i++) {
            if (actions[i].equals(action.getUniqueID())) {
                found = true;
            } else {
                remaining.add(actions[i]);
            }
        }

        if (found) {
            return ((IPrincipalMaint) role).setAttribute(ROLE_NAMESPACE, ACTIONS, (String[]) remaining.toArray(new String[remaining.size()]));
        } else {
            return false;
        }
    }

    public static boolean removeAction(final IRole role, final IServiceAction action) {
        return removeAction(role, (IAction) action);
    }

    /**
     * Writes null, which every reader here treats as an empty list.
     */
    public static void removeActions(final IRole role) {
        if (trace.bePath()) {
            trace.entering("removeActions(IRole)", new Object[] { role });
        }
        ((IPrincipalMaint) role).setAttribute(ROLE_NAMESPACE, ACTIONS, null);
    }

    public static void setActions(final IRole role, final Set actions) {
        setActions(role, actions, null);
    }

    /**
     * Replaces the whole stored list: the unique IDs of the IServiceAction elements come first,
     * then the elements of the unavailable set taken as ID strings. A null set counts as empty.
     * Example: two actions and one unavailable ID give an array of length three, with the string
     * at index 2.
     */
    public static void setActions(final IRole role, final Set actions, final Set unavailableActions) {
        String methodName = "setActions(IRole, Set, Set)";
        if (trace.bePath()) {
            trace.entering("setActions(IRole, Set, Set)", new Object[] { role });
        }
        int actionSize = actions != null ? actions.size() : 0;
        int unavActionSize = unavailableActions != null ? unavailableActions.size() : 0;

        String[] newActions = new String[actionSize + unavActionSize];

        if (actionSize > 0) {
            IServiceAction serviceAction;
            Iterator actionIter = actions.iterator();
            // The loop bound comes from size, read before iterating, so neither set may change
            // while this runs.
            for (int i = 0; i < actionSize; i++) {
                serviceAction = (IServiceAction) actionIter.next();
                newActions[i] = serviceAction.getUniqueID();
            }
        }
        if (unavActionSize > 0) {
            Iterator unavActionIter = unavailableActions.iterator();
            for (int i = 0; i < unavActionSize; i++) {
                newActions[actionSize + i] = (String) unavActionIter.next();
            }
        }
        ((IPrincipalMaint) role).setAttribute(ROLE_NAMESPACE, ACTIONS, newActions);

        if (trace.bePath()) {
            trace.exiting("setActions(IRole, Set, Set)", actionSize + "actions and " + unavActionSize + "unavailable actions set");
        }
    }

    /**
     * Syncs templates for every repository service with reset and deletion off, so existing roles
     * only gain template actions and are never stripped or deleted.
     */
    public static void createDefaultRoles() {
        trace.entering("createDefaultRoles()");
        Iterator servicesUsed = InternalUMFactory.getServiceRepository().getAllServices();
        createDefaultRoles(servicesUsed, false, false);
    }

    /**
     * For each service role template, fetches or creates the matching role, adds the template's
     * actions, and commits the role when it changed or is new. With reset, every existing role is
     * first snapshotted; afterwards roles no template touched are left alone or deleted, and
     * touched roles lose each snapshotted action the template didn't supply. Errors are logged per
     * role and processing continues.
     */
    public static void createDefaultRoles(final Iterator servicesUsed, boolean reset, boolean deleteManualCreatedRoles) {
        String methodName = "createDefaultRoles(Iterator,boolean,boolean)";
        IRoleFactory roleFactory = UMFactory.getRoleFactory();

        Map actionsToRemove = null;
        Set manualCreatedRoles = null;
        // Reset phase one: record each existing role's current actions as removal candidates and
        // mark every role as manually created; the templates below clear both marks as they match.
        // If the role search fails, the maps stay partly or wholly empty and those roles are not
        // reset.
        if (reset) {
            try {
                actionsToRemove = new HashMap();
                manualCreatedRoles = new HashSet();

                for (ISearchResult roleIter = roleFactory.searchRoles(new RoleSearchFilter()); roleIter.hasNext();) {
                    String roleID = (String) roleIter.next();
                    try {
                        IRole role = (IRole) ((RoleFactory) roleFactory).getReadonlyRole(roleID);
                        Set roleActions = new HashSet();
                        for (Iterator actionIter = getActions(role); actionIter.hasNext();) {
                            IServiceAction action = (IServiceAction) actionIter.next();
                            roleActions.add(action);
                        }

                        actionsToRemove.put(roleID, roleActions);
                        manualCreatedRoles.add(roleID);
                    } catch (UMException exc) {
                        trace.warningT(methodName, "Role with ID " + roleID + " not found!", exc);
                    }
                }
            } catch (UMException exc) {
                trace.errorT(methodName, "Search for all roles caused an error!", exc);
            }
        }

        IService service = null;
        IRole role = null;
        IRoleTemplate roleTemplate = null;
        IServiceAction action = null;
        boolean isRoleModified = false;

        while (servicesUsed.hasNext()) {
            service = (IService) servicesUsed.next();

            trace.debugT(methodName, "Looking up for role templates of service " + service);

            for (Iterator roleTempIter = service.getRoleTemplates(); roleTempIter.hasNext();) {
                roleTemplate = (IRoleTemplate) roleTempIter.next();

                // forceGetRole returns null on failure, and the template is then skipped without
                // touching the reset bookkeeping.
                role = forceGetRole(roleTemplate);
                isRoleModified = false;

                if (role != null) {
                    trace.debugT(methodName, "Adding actions of role template " + roleTemplate);

                    for (Iterator actionIter = roleTemplate.getServiceActions(); actionIter.hasNext();) {
                        action = (IServiceAction) actionIter.next();
                        boolean actionAdded = PermissionRoles.addAction(role, action);
                        isRoleModified = isRoleModified || actionAdded;

                        // Any template action unmarks the role as manually created, so a role
                        // whose template yields no actions stays marked. An action that was
                        // already present is taken off the removal candidates because the template
                        // still wants it; for a new role the ID and candidate set are null, so
                        // nothing is removed.
                        if (reset) {
                            manualCreatedRoles.remove(role.getUniqueID());
                            if (!actionAdded) {
                                Set roleActions = (Set) actionsToRemove.get(role.getUniqueID());
                                if (null != roleActions) {
                                    roleActions.remove(action);
                                }
                            }
                        }
                    }

                    try {
                        // New roles have no unique ID yet and must always be committed
                        if (isRoleModified || null == role.getUniqueID()) {
                            ((IPrincipalMaint) role).commit();
                        }
                    } catch (UMException exc) {
                        trace.errorT(methodName, "Error at committing default role!", exc);
                    }
                }
            }
        }

        // Reset phase two: roles still marked were named by no template. They are deleted when
        // requested, and in either case their actions are dropped from the removal map so they are
        // never stripped.
        if (reset) {
            for (Iterator roleIDIter = manualCreatedRoles.iterator(); roleIDIter.hasNext();) {
                String roleID = (String) roleIDIter.next();

                if (deleteManualCreatedRoles) {
                    try {
                        roleFactory.deleteRole(roleID);
                    } catch (UMException exc) {
                        trace.warningT(methodName, "Couldn't delete non-default role " + roleID, exc);
                    }
                }
                actionsToRemove.remove(roleID);
            }

            // Each remaining role is loaded mutably, loses its leftover non-template actions, and
            // is committed even if nothing was left to remove. The lookup in actionsToRemove
            // relies on the mutable role's unique ID matching the key.
            for (Iterator roleIDIter = actionsToRemove.keySet().iterator(); roleIDIter.hasNext();) {
                try {
                    role = (IRole) roleFactory.getMutableRole((String) roleIDIter.next());
                    Set roleActions = (Set) actionsToRemove.get(role.getUniqueID());

                    for (Iterator actionIter = roleActions.iterator(); actionIter.hasNext();) {
                        action = (IServiceAction) actionIter.next();
                        removeAction(role, action);
                    }

                    ((IPrincipalMaint) role).commit();
                } catch (UMException exc) {
                    trace.errorT(methodName, "Error at removing non default actions from role!", exc);
                }
            }
        }
    }

    /**
     * Finds the role whose unique name equals the template name and returns a mutable copy. If no
     * such role exists, it builds a new, uncommitted role named after the template, with the
     * template's description in the default locale. Any other failure is logged and gives null.
     */
    private static IRole forceGetRole(final IRoleTemplate roleTemplate) {
        String methodName = "forceGetRole(IRoleTemplate)";
        IRole role = null;
        IRoleFactory roleFactory = UMFactory.getRoleFactory();

        String roleName = roleTemplate.getName();
        try {
            role = roleFactory.getRoleByUniqueName(roleName);
            return (IRole) roleFactory.getMutableRole(role.getUniqueID());
        } catch (NoSuchRoleException exc) {
            trace.debugT(methodName, exc);
            try {
                trace.debugT(methodName, "Creating role " + roleName);
                role = UMFactory.getRoleFactory().newRole(roleName);
                role.setDescription(roleTemplate.getDescription(Locale.getDefault()));
                return role;
            } catch (UMException ex) {
                trace.errorT(methodName, ex);
                trace.errorT(methodName, "Role creation failed :" + roleName);
                return null;
            }
        } catch (UMException ex) {
            trace.errorT(methodName, ex);
            trace.errorT(methodName, "Getting role failed :" + roleName);
            return null;
        }
    }

    /**
     * Walks every service action in the repository and keeps those for which hasAccess reports the
     * partner has access, logging each decision. The result is a HashSet of IServiceAction with no
     * order.
     */
    public static Set getVisibleActions(TradingPartnerInterface tp) {
        String methodName = "getVisibleActions(TradingPartnerInterface)";

        trace.entering(methodName, new Object[] { tp });
        IServiceRepository serviceRepository = InternalUMFactory.getServiceRepository();
        Iterator serviceActions = serviceRepository.getAllServiceActions();
        IServiceAction serviceAction;
        Set visibleActions = new HashSet();
        while (serviceActions.hasNext()) {
            serviceAction = (IServiceAction) serviceActions.next();
            if (serviceRepository.hasAccess(tp, serviceAction)) {
                visibleActions.add(serviceAction);
                trace.infoT(methodName, "This Action is visible to this user. " + serviceAction.getUniqueID()); //$NON-NLS-1$
            } else {
                trace.infoT(methodName, "This Action is not visible to this user. " + serviceAction.getUniqueID()); //$NON-NLS-1$
            }
        }

        trace.exiting(methodName);
        return visibleActions;
    }

    /**
     * Returns the visible actions whose name or service name contains the search string.
     */
    public static Set getVisibleActions(TradingPartnerInterface tp, String searchString) {
        // The same no-filter rule as the role search applies: null, "*" or blank returns every
        // visible action.
        if (searchString == null || searchString.equals("*") || searchString.trim().equals("")) {
            return getVisibleActions(tp);
        }

        Set returnSet = new HashSet();
        searchString = formatSearchString(searchString);
        Set visibleActions = getVisibleActions(tp);
        for (Iterator it = visibleActions.iterator(); it.hasNext();) {
            final IAction action = (IAction) it.next();
            if (compareSearchString(action, searchString)) {
                returnSet.add(action);
            }
        }
        return returnSet;
    }

    /**
     * Trims and lowercases the search string and strips one leading and one trailing '*'.
     * 
     * @param searchString
     */
    private static String formatSearchString(String searchString) {
        // Example: " *Role* " becomes "role". "**" becomes the empty string, which
        // compareSearchString matches against any name. Asterisks in the middle stay literal
        // characters.
        searchString = searchString.trim().toLowerCase();
        if (searchString.endsWith("*")) {
            searchString = searchString.substring(0, searchString.length() - 1);
        }
        if (searchString.startsWith("*")) {
            searchString = searchString.substring(1, searchString.length());
        }
        return searchString;
    }

    /**
     * search on action.getName() and action.getService().getName() String.indexOf() returns -1 if no match is found
     * 
     * @param action
     * @param searchString
     */
    private static boolean compareSearchString(final IAction action, final String searchString) {
        // A null action or service name becomes "", so it matches only an empty search string. The
        // match is case-insensitive only because callers pass a search string already lowercased
        // by formatSearchString.
        String actionName = action.getName();
        if (actionName != null) {
            actionName = actionName.toLowerCase();
        } else {
            actionName = "";
        }

        String serviceName;

        if (action.getService() != null) {
            serviceName = action.getService().getName();
            if (serviceName != null) {
                serviceName = serviceName.toLowerCase();
            } else {
                serviceName = "";
            }
        } else {
            serviceName = "";
        }
        if ((actionName.indexOf(searchString) != -1) || (serviceName.indexOf(searchString) != -1)) {
            return true;
        }
        return false;

    }

}
