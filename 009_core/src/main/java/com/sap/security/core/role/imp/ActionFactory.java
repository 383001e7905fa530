package com.sap.security.core.role.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.PrincipalSearchFilter;
import com.sap.security.core.role.ActionException;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IActionFactory;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.util.IUMTrace;

/**
 * Keeps the actions as principals of type {@link #ACTION_TYPE} ("ACTN") in the principal
 * factory; see {@link Action} for the attributes.
 * <p>
 * A context ID names the owner of an action: "vendor/application[/module]" (as made by
 * XMLServiceRepository.createContextIDFromComponentName) or a single name such as
 * "defaultContext", which stands for the application with no vendor.
 */
public class ActionFactory implements IActionFactory {

    private static final IUMTrace trace = InternalUMFactory.getTrace(ActionFactory.class.getName());

    public ActionFactory() {
    }

    /**
     * Splits a context ID into vendor, application and module: "sap.com/app" gives
     * {"sap.com", "app", null}, "sap.com/app/mod" gives {"sap.com", "app", "mod"} and
     * "defaultContext" gives {null, "defaultContext", null}. Null gives three nulls.
     */
    public static String[] splitContextID(String contextID) {
        String[] parts = new String[3];
        if (contextID == null) return parts;
        int first = contextID.indexOf('/');
        if (first < 0) {
            parts[1] = contextID;
            return parts;
        }
        parts[0] = contextID.substring(0, first);
        String rest = contextID.substring(first + 1);
        int second = rest.indexOf('/');
        if (second < 0) {
            parts[1] = rest;
        } else {
            parts[1] = rest.substring(0, second);
            parts[2] = rest.substring(second + 1);
        }
        return parts;
    }

    /**
     * A search with a null module matches actions of every module. So for "sap.com/app", actions
     * of "sap.com/app/mod" are dropped here and only those without a module remain. Each ID is
     * loaded to check, and IDs gone meanwhile are skipped.
     */
    private String[] withoutModule(String[] ids, String module) throws ActionException {
        if (module != null) return ids;
        List kept = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            try {
                if (getAction(ids[i]).getModuleName() == null) kept.add(ids[i]);
            } catch (NoSuchActionException e) {
                continue;
            }
        }
        return (String[]) kept.toArray(new String[kept.size()]);
    }

    private static IPrincipalFactory pf() {
        return UMFactory.getPrincipalFactory();
    }

    /**
     * Creates an action of the given type named externalName in the context; it is stored by
     * {@link IAction#save()}/{@link IAction#commit()}.
     * @throws ActionException if such an action exists already or creation fails
     */
    public IAction newAction(String contextID, char actionType, String externalName) throws ActionException {
        if (externalName == null) throw new ActionException("Action name missing");
        String[] parts = splitContextID(contextID);
        // The existence check uses the same filtering as getAction(contextID, type, name), so the
        // action created can be found that way.
        if (withoutModule(search(parts[0], parts[1], parts[2], actionType, externalName, false), parts[2]).length > 0) {
            throw new ActionException("Action " + externalName + " of type " + actionType + " exists already in context " + contextID);
        }
        try {
            IPrincipalMaint p = pf().newPrincipal(ACTION_TYPE);
            p.setAttribute(Action.NS, Action.ATTR_NAME, new String[] { externalName });
            p.setAttribute(Action.NS, Action.ATTR_TYPE, new String[] { String.valueOf(actionType) });
            // Only the parts present are set; an action with no vendor has no vendor attribute and
            // fits the single-name context form.
            if (parts[0] != null) p.setAttribute(Action.NS, Action.ATTR_VENDOR, new String[] { parts[0] });
            if (parts[1] != null) p.setAttribute(Action.NS, Action.ATTR_APPLICATION, new String[] { parts[1] });
            if (parts[2] != null) p.setAttribute(Action.NS, Action.ATTR_MODULE, new String[] { parts[2] });
            p.setDisplayName(externalName);
            return new Action(p);
        } catch (UMException e) {
            throw new ActionException(e);
        } catch (RuntimeException e) {
            // Runtime failures of the principal factory are reported as ActionException like the
            // checked ones.
            throw new ActionException(e);
        }
    }

    public void deleteAction(String uniqueID) throws ActionException {
        try {
            pf().deletePrincipal(uniqueID);
        } catch (UMException e) {
            throw new ActionException(e);
        }
    }

    public void deleteActions(String[] uniqueIDs) throws ActionException {
        if (uniqueIDs == null) return;
        // Stops at the first failure; the actions deleted before it stay deleted.
        for (int i = 0; i < uniqueIDs.length; i++) {
            deleteAction(uniqueIDs[i]);
        }
    }

    /**
     * Removes the actions whose IDs are given comma-separated.
     * @throws NoSuchActionException if one of them does not exist (the ones before are removed)
     */
    public void removeActions(String uniqueIDs) throws NoSuchActionException, ActionException {
        if (uniqueIDs == null) return;
        for (StringTokenizer st = new StringTokenizer(uniqueIDs, ","); st.hasMoreTokens();) {
            String id = st.nextToken().trim();
            if (id.length() == 0) continue;
            // Looked up first, so a missing ID raises NoSuchActionException before any delete is
            // tried for it.
            getAction(id);
            deleteAction(id);
        }
    }

    public IAction getAction(String uniqueID) throws NoSuchActionException, ActionException {
        // A null ID is reported as no such action.
        if (uniqueID == null) throw new NoSuchActionException((String) null);
        try {
            // The principal is mutable, so changes made through the action can be saved.
            IPrincipalMaint p = pf().getMutablePrincipal(uniqueID);
            if (p == null) throw new NoSuchActionException(uniqueID);
            return new Action(p);
        } catch (NoSuchPrincipalException e) {
            NoSuchActionException nsae = new NoSuchActionException(uniqueID);
            nsae.initCause(e);
            throw nsae;
        } catch (UMException e) {
            throw new ActionException(e);
        }
    }

    public IAction[] getActions(String[] uniqueIDs) throws NoSuchActionException, ActionException {
        // A null array gives an empty result; one missing ID fails the whole call.
        IAction[] result = new IAction[uniqueIDs == null ? 0 : uniqueIDs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getAction(uniqueIDs[i]);
        }
        return result;
    }

    /**
     * @return the action named name with the type in the context (as passed to
     *         {@link #newAction})
     * @throws NoSuchActionException if there is none
     */
    public IAction getAction(String contextID, char type, String name) throws NoSuchActionException, ActionException {
        String[] parts = splitContextID(contextID);
        String[] ids = withoutModule(search(parts[0], parts[1], parts[2], type, name, false), parts[2]);
        if (ids.length == 0) throw new NoSuchActionException(contextID + "/" + name);
        // Which ID comes first depends on the order of the search result.
        if (ids.length > 1) trace.warningT("getAction(String,char,String)", "More than one action " + name + " in context " + contextID + "; taking " + ids[0]);
        return getAction(ids[0]);
    }

    /**
     * Finds actions by owner: called as searchActions(vendor, application, module, type, name)
     * with the parts of {@link #splitContextID}; null parts match anything.
     * @return the unique IDs
     */
    public String[] searchActions(String vendor, String application, String module, char type, String name) throws ActionException {
        return search(vendor, application, module, type, name, false);
    }

    private String[] search(String vendor, String application, String module, char type, String name, boolean like) throws ActionException {
        try {
            IPrincipalSearchFilter sf = new PrincipalSearchFilter(ACTION_TYPE);
            int op = like ? ISearchAttribute.LIKE_OPERATOR : ISearchAttribute.EQUALS_OPERATOR;
            if (name != null) sf.setSearchAttribute(Action.NS, Action.ATTR_NAME, name, op, false);
            if (vendor != null) sf.setSearchAttribute(Action.NS, Action.ATTR_VENDOR, vendor, ISearchAttribute.EQUALS_OPERATOR, false);
            if (application != null) sf.setSearchAttribute(Action.NS, Action.ATTR_APPLICATION, application, ISearchAttribute.EQUALS_OPERATOR, false);
            if (module != null) sf.setSearchAttribute(Action.NS, Action.ATTR_MODULE, module, ISearchAttribute.EQUALS_OPERATOR, false);
            // A type of 0 leaves the type unfiltered.
            if (type != 0) sf.setSearchAttribute(Action.NS, Action.ATTR_TYPE, String.valueOf(type), ISearchAttribute.EQUALS_OPERATOR, true);
            List ids = new ArrayList();
            for (ISearchResult sr = pf().searchPrincipals(sf); sr.hasNext();) {
                ids.add(sr.next());
            }
            return (String[]) ids.toArray(new String[ids.size()]);
        } catch (UMException e) {
            throw new ActionException(e);
        }
    }

    /**
     * Searches actions whose name matches partialName (a pattern, "*" as wildcard). Keys of
     * searchAttributes: actionType, vendorName, applicationName, moduleName, each with
     * comma-separated values of which one has to match.
     * @param maxItems at most this many IDs are returned (0 or less: all)
     * @param sort sort by action name, ascending
     * @return the unique IDs of the actions
     */
    public ISearchResult simpleActionSearch(String partialName, int maxItems, boolean sort, Map searchAttributes) throws ActionException {
        // Only the name uses LIKE; a null name searches for "*". The attribute filter is applied
        // afterwards on the loaded actions.
        String[] ids = search(null, null, null, (char) 0, partialName == null ? "*" : partialName, true);
        final List actions = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            IAction a;
            try {
                a = getAction(ids[i]);
            } catch (NoSuchActionException e) {
                continue;
            }
            if (matches(searchAttributes, "actionType", String.valueOf(a.getType()))
                && matches(searchAttributes, "vendorName", a.getVendorName())
                && matches(searchAttributes, "applicationName", a.getApplicationName())
                && matches(searchAttributes, "moduleName", a.getModuleName())) {
                actions.add(a);
            }
        }
        if (sort) {
            // Case-insensitive by name; a null name sorts as the text "null".
            Collections.sort(actions, new Comparator() {
                public int compare(Object o1, Object o2) {
                    String n1 = ((IAction) o1).getName(), n2 = ((IAction) o2).getName();
                    return String.valueOf(n1).compareToIgnoreCase(String.valueOf(n2));
                }
            });
        }
        final List result = new ArrayList();
        // The limit applies after sorting, so with sort the first maxItems names come back: 10
        // matches with maxItems 3 give 3 IDs and state 4.
        for (Iterator it = actions.iterator(); it.hasNext() && (maxItems <= 0 || result.size() < maxItems);) {
            result.add(((IAction) it.next()).getUniqueID());
        }
        final boolean complete = maxItems <= 0 || actions.size() <= maxItems;
        return new ISearchResult() {
            private final Iterator it = result.iterator();

            /** @return 0 (SEARCH_RESULT_OK) or 4 (SIZE_LIMIT_EXCEEDED) */
            public int getState() {
                return complete ? 0 : 4;
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }

            public int size() {
                return result.size();
            }
        };
    }

    /**
     * A null map or absent key matches everything. The comparison ignores case, so "a.com, b.com"
     * matches vendor "A.com". An action lacking the attribute never matches a given key.
     */
    private static boolean matches(Map searchAttributes, String key, String value) {
        if (searchAttributes == null) return true;
        Object wanted = searchAttributes.get(key);
        if (wanted == null) return true;
        for (StringTokenizer st = new StringTokenizer(wanted.toString(), ","); st.hasMoreTokens();) {
            if (st.nextToken().trim().equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
