package com.sap.security.core.role.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the assignments of JACC actions ({@link com.sap.security.core.role.jacc.JACCAction}) to
 * UME roles, keyed by the role's unique ID. The store of the engine that persisted them is not
 * part of this code base, so this manager keeps them in memory for the lifetime of the VM.
 * A null role ID is rejected with a PersistenceException.
 */
public class UIPersistenceManager {

    /**
     * Created eagerly. The constructor is protected, so subclasses can still make further
     * instances.
     */
    private static final UIPersistenceManager INSTANCE = new UIPersistenceManager();

    /**
     * One LinkedHashSet per role keeps assignment order and drops duplicates. A role without
     * actions has no entry.
     */
    private final Map<String, Set<String>> assignments = new HashMap<String, Set<String>>();

    protected UIPersistenceManager() {
    }

    /** @return the manager of this VM */
    public static UIPersistenceManager getManager() {
        return INSTANCE;
    }

    private static void check(String roleId) throws PersistenceException {
        if (roleId == null) throw new PersistenceException("Role unique ID is null");
    }

    public synchronized void assignActionToRole(String roleId, String actionId) throws PersistenceException {
        check(roleId);
        if (actionId == null) throw new PersistenceException("Action unique ID is null");
        Set<String> set = assignments.get(roleId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            assignments.put(roleId, set);
        }
        // Assigning the same action twice leaves a single entry in its first position.
        set.add(actionId);
    }

    /** @return the IDs of the JACC actions assigned to the role (a copy; empty if none) */
    public synchronized List<String> listActionsAssignedToRole(String roleId) throws PersistenceException {
        check(roleId);
        Set<String> set = assignments.get(roleId);
        // Returns a copy, so callers can change or iterate the list outside the lock without
        // touching the store.
        return set == null ? new ArrayList<String>() : new ArrayList<String>(set);
    }

    public synchronized boolean isActionAssignedToRole(String roleId, String actionId) throws PersistenceException {
        check(roleId);
        Set<String> set = assignments.get(roleId);
        // A null actionId is never stored by assignActionToRole, so asking for it gives false.
        return set != null && set.contains(actionId);
    }

    public synchronized void removeActionFromRole(String roleId, String actionId) throws PersistenceException {
        check(roleId);
        Set<String> set = assignments.get(roleId);
        if (set != null) {
            set.remove(actionId);
            // Empty sets are removed, so the map only holds roles that have actions.
            if (set.isEmpty()) assignments.remove(roleId);
        }
    }

    public synchronized void removeActionsFromRole(String roleId) throws PersistenceException {
        check(roleId);
        assignments.remove(roleId);
    }

    /** Replaces the JACC actions of the role by the given IDs (none if the collection is empty). */
    public synchronized void setActionsOfRole(String roleId, Collection<String> actionIds) throws PersistenceException {
        check(roleId);
        if (actionIds == null || actionIds.isEmpty()) {
            assignments.remove(roleId);
        } else {
            // Copying keeps later changes to the caller's collection out of the store. Duplicates
            // collapse to one.
            assignments.put(roleId, new LinkedHashSet<String>(actionIds));
        }
    }
}
