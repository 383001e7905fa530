/*
 * Checks changes to groups that belong to a virtual group datasource and queues the allowed ones
 * as user-side edits that run on commit. Creating or deleting such a group is refused.
 * updatePrincipalDatabag accepts only changes to the member relation attribute, plus the modify
 * date, and records them in three pieces of shared state: the groups whose whole membership is
 * replaced, and per-group lists of user IDs to add and to remove. commit works through that state
 * in a fixed order: it wipes replaced groups from every user found to hold them, then runs the add
 * queue, then the remove queue. rollback discards the queued work, and commit itself never empties
 * it.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Transaction for the virtual group datasource
 */

public class VirtualGroupsTransaction implements IDataSourceTransaction
{
    /**
     * Only used as the argument to the trace factory below.
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/VirtualGroupsTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)"; //$NON-NLS-1$
    public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Datasource whose user-side methods commit calls to change group membership.
     */
    private VirtualGroups mDatasource;
    /**
     * Group name to Vector of user IDs whose membership in that group is removed at commit;
     * created lazily on the first virtual group update.
     */
    private Hashtable     mUsersToClear;
    /**
     * Group name to Vector of user IDs that get the group at commit; created lazily together with
     * mUsersToClear.
     */
    private Hashtable     mUsersToAdd;
    /**
     * Names of groups whose complete membership is replaced; unlike the two maps it is never null,
     * because the constructor and rollback both create it.
     */
    private IPersistenceCollection mDeleteAllUsers;

    /**
     * Creates a transaction object for the given dataSource
     *
     * @param dataSource  the dataSource
     */
    public VirtualGroupsTransaction(VirtualGroups dataSource)
    {
        mDatasource = dataSource;
        mDeleteAllUsers = new PersistenceCollection();
    }


    /**
     * Called before a principal databag is created
     *
     * @param principal the new principal databag but not yet persistent
     * @throws PersistenceException if the principal is a group of a virtual group datasource
     */
    public void createPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag principal) throws PersistenceException
    {
        if (principal != null)
        {
            // The parts are read as type prefix, owning datasource and group name; only a group of
            // a virtual group datasource is refused, and every other principal passes without a
            // check.
            String[] idParts = VirtualGroups.getIdParts(principal);
            if (idParts[0].equals("GRUP") && VirtualGroups.isVirtualGroupDatasource(idParts[1]))
            {
                // never allow to create a virtual group on this datasource
                throw new PersistenceException("Group " + principal.getUniqueID() + " of virtual group " + idParts[2] + " cannot be created."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }


    /**
     * Called before a principal databag is deleted
     *
     * @param principal the deleted principal databag but not yet persistent
     * @throws PersistenceException if the principal is a group of a virtual group datasource
     */
    public void deletePrincipalDatabag(com.sap.security.core.persistence.IPrincipalDatabag principal) throws PersistenceException
    {
        if (principal != null)
        {
            // Same test as on create, so a virtual group can neither appear nor disappear through
            // this transaction.
            String[] idParts = VirtualGroups.getIdParts(principal);
            if (idParts[0].equals("GRUP") && VirtualGroups.isVirtualGroupDatasource(idParts[1]))
            {
                // never allow to delete a virtual group on this datasource
                throw new PersistenceException("Group " + principal.getUniqueID() + " of virtual group " + idParts[2] + " cannot be deleted."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }

    /**
     * Any updated principal (new an old) is passed to the datasource transaction
     * in this method
     *
     * @param principal the changed attribute data
     *
     */
    public void updatePrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabagMaint principal) throws PersistenceException
    {
        if (principal != null)
        {
            // A databag without a unique ID is ignored silently rather than rejected.
            String id = principal.getUniqueID();
            if (id != null)
            {
                String[] idParts = VirtualGroups.getIdParts(principal);
                if (idParts[0].equals("GRUP") && VirtualGroups.isVirtualGroupDatasource(idParts[1]))
                {
                    // Both maps are created together here, so later code in this method may use
                    // either without a null check, while commit still has to check because no
                    // virtual group may have been updated.
                    if (mUsersToAdd == null)
                    {
                        mUsersToAdd = new Hashtable();
                    }
                    if (mUsersToClear == null)
                    {
                        mUsersToClear = new Hashtable();
                    }
                    String    groupName = idParts[2];
                    // Four passes follow in fixed order (SET, DELETE, ADD, REMOVE), and each later
                    // pass builds on what earlier ones left in the shared queues. State is kept
                    // across calls, so a second update for the same group merges into the same
                    // lists.
                    Iterator namespaces = principal.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
                    String namespace;
                    String attribute;
                    IPersistenceCollection values;
                    while (namespaces.hasNext())
                    {
                        namespace = (String) namespaces.next();
                        Iterator attributes = principal.getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
                        while (attributes.hasNext())
                        {
                            attribute = (String) attributes.next();
                            // In the relation namespace only the member attribute may change; any
                            // other attribute there aborts the whole update.
                            if (namespace.equals("com.sap.security.core.usermanagement.relation"))
                            {
                                if (attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
                                {
                                    // they want to replace all
                                    values = principal.getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
                                    // The group is marked for a full wipe before its values are
                                    // checked, so if a value is rejected below, the mark stays
                                    // queued until rollback.
                                    if (!mDeleteAllUsers.contains(groupName))
                                    {
                                        mDeleteAllUsers.add(groupName);
                                    }
                                    if (values != null)
                                    {
                                        // A SET is a replace: the wipe at commit removes the old
                                        // members, and the new values are appended to any list
                                        // already queued for this group.
                                        Vector dummy = (Vector) mUsersToAdd.get(groupName);
                                        if (dummy == null)
                                        {
                                            dummy = new Vector();
                                        }
                                        Iterator iter = values.iterator();
                                        while (iter.hasNext())
                                        {
                                            Object obj = iter.next();
                                            // Each value must be a String starting with USER; the
                                            // first value that is not aborts the call, and values
                                            // accepted before it stay in the local list, which is
                                            // not stored.
                                            if (!(obj instanceof String))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            if (!((String) obj).startsWith("USER"))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            // Duplicates are skipped, so setting u1, u1, u2 queues
                                            // just u1 and u2.
                                            if (!dummy.contains(obj))
                                            {
                                                dummy.add(obj);
                                            }
                                        }
                                        mUsersToAdd.put(groupName, dummy);
                                    }
                                }
                                else
                                {
                                    throw new PersistenceException("Attribute " + attribute + " on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                            else
                            {
                                // Only the core namespace is restricted, and there only the modify
                                // date may change; attributes in any other namespace are accepted
                                // and ignored.
                                if (!attribute.equals("PRINCIPAL_MODIFY_DATE") && namespace.equals("com.sap.security.core.usermanagement"))
                                {
                                    throw new PersistenceException("Attributes on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                        }
                    }
                    // DELETE of the member attribute means removing every member. It marks the
                    // group for the wipe and replaces both queued lists with empty ones. Example:
                    // SET u1 then DELETE in the same update leaves nothing to add, and an ADD of
                    // u3 in the next pass queues u3 alone.
                    namespaces = principal.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
                    while (namespaces.hasNext())
                    {
                        namespace = (String) namespaces.next();
                        Iterator attributes = principal.getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
                        while (attributes.hasNext())
                        {
                            attribute = (String) attributes.next();
                            if (namespace.equals("com.sap.security.core.usermanagement.relation"))
                            {
                                if (attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
                                {
                                    // they want to replace all
                                    if (!mDeleteAllUsers.contains(groupName))
                                    {
                                        // Resetting the remove list as well is enough because the
                                        // wipe at commit already takes the group from every
                                        // current member.
                                        mDeleteAllUsers.add(groupName);
                                    }
                                    // clear the new user list, we do not care anymore
                                    mUsersToAdd.put(groupName, new Vector());
                                    // as we removed all, clear also all before we so we do not need to remove them from any user
                                    mUsersToClear.put(groupName, new Vector());
                                }
                                else
                                {
                                    // Any other relation attribute is refused, exactly as in the
                                    // SET pass.
                                    throw new PersistenceException("Attribute " + attribute + " on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                            else
                            {
                                if (!attribute.equals("PRINCIPAL_MODIFY_DATE") && namespace.equals("com.sap.security.core.usermanagement"))
                                {
                                    throw new PersistenceException("Attributes on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                        }
                    }
                    // ADD appends members without marking the group for the wipe, so existing
                    // members keep it.
                    namespaces = principal.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
                    while (namespaces.hasNext())
                    {
                        namespace = (String) namespaces.next();
                        Iterator attributes = principal.getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
                        while (attributes.hasNext())
                        {
                            attribute = (String) attributes.next();
                            if (namespace.equals("com.sap.security.core.usermanagement.relation"))
                            {
                                if (attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
                                {
                                    // append users
                                    values = principal.getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
                                    if (values != null)
                                    {
                                        // Reuses the list built by the SET or DELETE pass, so SET
                                        // u1, u2 followed by ADD u2, u3 queues u1, u2, u3.
                                        Vector dummy = (Vector) mUsersToAdd.get(groupName);
                                        if (dummy == null)
                                        {
                                            dummy = new Vector();
                                        }
                                        Iterator iter = values.iterator();
                                        while (iter.hasNext())
                                        {
                                            Object obj = iter.next();
                                            if (!(obj instanceof String))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            if (!((String) obj).startsWith("USER"))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            if (!dummy.contains(obj))
                                            {
                                                dummy.add(obj);
                                            }
                                        }
                                        mUsersToAdd.put(groupName, dummy);
                                    }
                                }
                                else
                                {
                                    throw new PersistenceException("Attribute " + attribute + " on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                            else
                            {
                                if (!attribute.equals("PRINCIPAL_MODIFY_DATE") && namespace.equals("com.sap.security.core.usermanagement"))
                                {
                                    throw new PersistenceException("Attributes on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                        }
                    }
                    // REMOVE collects users whose membership in this group is dropped at commit,
                    // after the adds have run.
                    namespaces = principal.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
                    while (namespaces.hasNext())
                    {
                        namespace = (String) namespaces.next();
                        Iterator attributes = principal.getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
                        while (attributes.hasNext())
                        {
                            attribute = (String) attributes.next();
                            if (namespace.equals("com.sap.security.core.usermanagement.relation"))
                            {
                                if (attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
                                {
                                    // remove users
                                    values = principal.getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
                                    if (values != null)
                                    {
                                        // The remove list is separate from the add list, so a user
                                        // may sit in both; commit adds first and removes
                                        // afterwards.
                                        Vector dummy = (Vector) mUsersToClear.get(groupName);
                                        if (dummy == null)
                                        {
                                            dummy = new Vector();
                                        }
                                        Iterator iter = values.iterator();
                                        while (iter.hasNext())
                                        {
                                            Object obj = iter.next();
                                            if (!(obj instanceof String))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            if (!((String) obj).startsWith("USER"))
                                            {
                                                throw new PersistenceException(obj + " is not a unique ID of a user!"); //$NON-NLS-1$
                                            }
                                            if (!dummy.contains(obj))
                                            {
                                                dummy.add(obj);
                                            }
                                        }
                                        // Values pass the same USER prefix and duplicate checks as
                                        // the add paths.
                                        mUsersToClear.put(groupName, dummy);
                                    }
                                }
                                else
                                {
                                    throw new PersistenceException("Attribute " + attribute + " on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                            else
                            {
                                if (!attribute.equals("PRINCIPAL_MODIFY_DATE") && namespace.equals("com.sap.security.core.usermanagement"))
                                {
                                    throw new PersistenceException("Attributes on namespace " + namespace + " of group " + id + " of virtual group " + idParts[2] + " cannot be modified."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the transaction is to be commited.
     *
     * @throws PersistenceException if there was an error while committing
     */
    public void commit() throws PersistenceException
    {
        // find all users that are in this groups
        // create the search criteria
        SearchCriteria sc = new SearchCriteria(true/*AND*/, "USER");
        // The first argument true is the OR mode, whatever its label says: the search returns
        // users whose attribute matches any one of the listed groups.
        Iterator      it = mDeleteAllUsers.iterator();
        // One criterion per group marked for a full wipe; when no group is marked the search and
        // the removal below still run.
        while (it.hasNext())
        {
            // With a multi-valued user attribute the group name must equal one stored value.
            if (VirtualGroups.mUserAttributeMultivalue)
            {
                sc.addEqualsElement(VirtualGroups.mUserAttributeNamespace,
                                    VirtualGroups.mUserAttribute,
                                    (String)it.next(),
                                    true /*AND*/);
            }
            else
            {
                // With a single-valued attribute the group name is matched as a substring with
                // wildcards on both sides, so group g matches a value such as x,g,y.
                sc.addLikeElement(VirtualGroups.mUserAttributeNamespace,
                                  VirtualGroups.mUserAttribute,
                                  "*" + (String)it.next() + "*", //$NON-NLS-1$ //$NON-NLS-2$
                                  true /*AND*/);
            }
        }
        // find all users
        IPersistenceCollection usersOfTheGroups = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
        // Takes all wiped groups from every user the search returned, before any queued add, so
        // users added back by a SET keep the group.
        mDatasource.removeGroupsFromUsers(usersOfTheGroups, mDeleteAllUsers);
        // Cached data for each wiped group is invalidated so readers see the new membership.
        it = mDeleteAllUsers.iterator();
        while (it.hasNext())
        {
            VirtualGroups.invalidateVirtualGroup((String) it.next());
        }
        // run the add-queue
        String groupName;
        // Null when no virtual group was updated in this transaction.
        if (mUsersToAdd != null)
        {
            it = mUsersToAdd.keySet().iterator();
            while (it.hasNext())
            {
                groupName  = (String)it.next();
                Vector  usersToAdd = (Vector) mUsersToAdd.get(groupName);
                if (usersToAdd != null)
                {
                    int size = usersToAdd.size();
                    for (int i = 0; i < size;i++)
                    {
                        // Invalidation runs once per queued user; a group with an empty list, such
                        // as one emptied by DELETE, is never invalidated here, but the wipe loop
                        // above has already covered it.
                        mDatasource.addGroupToUser((String)usersToAdd.elementAt(i), groupName);
                        VirtualGroups.invalidateVirtualGroup(groupName);
                    }
                }
            }
        }
        // Removals run last, so a user queued both to gain and to lose a group ends this phase
        // with the remove applied after the add.
        if (mUsersToClear != null)
        {
            it = mUsersToClear.keySet().iterator();
            while (it.hasNext())
            {
                groupName  = (String)it.next();
                Vector  usersToClear = (Vector) mUsersToClear.get(groupName);
                if (usersToClear != null)
                {
                    int size = usersToClear.size();
                    for (int i = 0; i < size;i++)
                    {
                        // Removes only this group from the user, unlike the bulk call used for the
                        // wipe.
                        mDatasource.removeGroupFromUser((String)usersToClear.elementAt(i), groupName);
                        VirtualGroups.invalidateVirtualGroup(groupName);
                    }
                }
            }
        }
    }

    /**
     * Called to cleanup. The transaction will not be used anymore after rollback
     */
    public void rollback()
    {
        // Setting the maps to null returns them to their state before any update, which commit
        // tolerates.
        mUsersToAdd = null;
        mUsersToClear = null;
        // A fresh collection keeps the invariant that mDeleteAllUsers is never null.
        mDeleteAllUsers = new PersistenceCollection();
    }

    /**
     * Bind a new principal databag. Binding is not supported here.
     *
     * @param principal the attribute data for the new databag
     * @return always false
     */
    public boolean bindNewPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag principal) throws PersistenceException
    {
        // New databags are never bound by this datasource, so the caller gets false for every
        // principal.
        return false;
    }
}
