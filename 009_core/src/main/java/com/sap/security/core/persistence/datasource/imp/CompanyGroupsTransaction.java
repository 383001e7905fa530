/*
 * Turns changes to the member list of company groups into changes of each user's company and
 * rejects creating or deleting company groups. updatePrincipalDatabag reads only the member
 * attribute of a changed company group. It gathers, per company ID, three pieces of state:
 * companies whose users are all reset, users to assign and users to clear. commit then applies
 * them in that order, writing each user through the user factory and invalidating each affected
 * company group. rollback drops the gathered state, so updates must come before commit to have any
 * effect.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;
import java.util.Iterator;

/**
* Implementation of IDataSourceTransaction. Works with CompanyGroups to keep/update
* the 'USER/GRUP' relationship and invalidates affected company groups on commit.
* Gets notified about intended persistence operations (update, delete, create).
*
* @see       com.sap.security.core.persistence.datasource.imp.CompanyGroups
*/
public class CompanyGroupsTransaction implements IDataSourceTransaction{

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/CompanyGroupsTransaction.java#2 $ from $DateTime: 2008/03/28 20:01:47 $ ($Change: 23425 $)";
  /**
   * Used only in commit, to trace users that no longer exist at debug level.
   */
  public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

  private IDataSource mDatasource;

  /**
   * Maps a company ID to the user unique IDs whose company is emptied at commit. Stays null until
   * an update of a company group reaches step 1, and becomes null again on rollback.
   */
  private Hashtable mUsersToClear;
  /**
   * Maps a company ID to the user unique IDs that get that company at commit. It has the same null
   * lifecycle as mUsersToClear.
   */
  private Hashtable mUsersToAdd;
  /**
   * Company IDs whose current users all lose their company at commit. The constructor and rollback
   * both create it, so commit can iterate it without a null check.
   */
  private IPersistenceCollection mDeleteAllUsers;

  public CompanyGroupsTransaction(IDataSource datasource){
    this.mDatasource = datasource;
    mDeleteAllUsers = new PersistenceCollection();
  }

  /*
  * Company groups must not be created. If someone tries to create
  * a group of a company group datasource, an exception is thrown.
  */
  public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException{
    // A null principal is ignored instead of failing.
    if (principal == null){
      return;
    }
    // As used here, part 0 is the principal type, part 1 the datasource and part 2 the company ID.
    String[] idParts = principal.getIDParts();
    if (idParts[0].equals("GRUP")){ //new group to be created
      // Only groups whose datasource part names a company group datasource are rejected; other
      // groups may be created.
      if (CompanyGroups.isCompanyGroupDatasource(idParts[1])){ //new group to be created is a company group: forbidden
        throw new PersistenceException("Group " +principal.getUniqueID()+ " of company "+idParts[2]+" cannot be created.");
      }
    } else{
      // Principals that are not groups need no check.
      return;
    }
  }

  /*
  * Company groups must not be deleted. If someone tries to delete
  * a group of a company group datasource, an exception is thrown.
  */
  public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException{
    if (principal == null){
      return;
    }
    String[] idParts = principal.getIDParts();
    if (idParts[0].equals("GRUP")){ //group to be deleted?
      if (CompanyGroups.isCompanyGroupDatasource(idParts[1])){ //group to be deleted is company group
        throw new PersistenceException("Group "+  principal.getUniqueID() + " of company "+idParts[2]+" cannot be deleted.");
      }
      // A group outside a company group datasource may be deleted; a principal that is not a group
      // also falls through and is allowed.
      return;
    }
  }

  /**
   * Records membership changes of a company group until commit. Only the attribute
   * PRINCIPAL_RELATION_MEMBER_ATTRIBUTE in namespace com.sap.security.core.usermanagement.relation
   * is considered.
   */
  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint) throws PersistenceException{

    // only handle principal datasource update
    if (principalMaint == null){
      return;
    }
    String id = principalMaint.getUniqueID();
    if (id == null){
      // Without an ID the principal is not handled.
      return;
    }

    // only handle company groups
    String[] idParts = principalMaint.getIDParts();
    if (!idParts[0].equals("GRUP")){
      return;
    }
    // Groups of other datasources are left alone, so non-company groups never add state here.
    if (!CompanyGroups.isCompanyGroupDatasource(idParts[1])){
      return;
    }

    // Both maps are created together here, so steps 1 to 4 and commit can use either one once any
    // update has got this far.
    if (mUsersToAdd == null){
      mUsersToAdd = new Hashtable();
    }

    if (mUsersToClear == null){
      mUsersToClear = new Hashtable();
    }

    // The company ID is the key in all three structures.
    String companyID = idParts[2];

    // 1. member attribute in value set 2: mark company for reset and collect users to add
    Iterator en = principalMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
    String namespace = "";
    String attribute = "";
    IPersistenceCollection values = null;
    Iterator iter = null;

    // Step 1: a set of the member attribute replaces the whole member list. So the company is
    // marked for a full reset, and the given users are queued to get the company back.
    while (en.hasNext()) {
      namespace = (String)en.next();
      Iterator en2 = principalMaint.getAllAttributes(namespace,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
      while (en2.hasNext()) {
        attribute = (String)en2.next();
        // get values of group member attribute
        if (namespace.equals("com.sap.security.core.usermanagement.relation") &&
            attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ){
          values = principalMaint.getValues(namespace,attribute,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
          if (!mDeleteAllUsers.contains(companyID)){
            mDeleteAllUsers.add(companyID);
          }
          if (values != null){
            //read where new users are added
            IPersistenceCollection dummy = (IPersistenceCollection)mUsersToAdd.get(companyID);
            // Reusing an existing collection merges these users with ones queued by earlier
            // updates in this transaction.
            if (dummy == null){
              dummy = new PersistenceCollection();
            }
            iter = values.iterator();
            while (iter.hasNext()){
              Object obj = iter.next();
              // Each member must be a String starting with "USER". Any other value throws
              // PersistenceException and stops this update.
              if (obj instanceof String){
                if (!((String)obj).startsWith("USER")){
                  throw new PersistenceException(obj+" is not a unique ID of a user!");
                }
                if (!dummy.contains(obj)){
                  dummy.add(obj);
                }
              } else{
                throw new PersistenceException(obj+" is not a unique ID of a user!");
              }
            }
            // Putting the collection back matters when it was just created above.
            mUsersToAdd.put(companyID,dummy);
          }
        }
      }
    }

    // 2. member attribute in value set 3: reset users to add and clear for this company
    en = principalMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
    // Step 2: deleting the member attribute marks the company for reset and replaces its pending
    // adds and clears with empty collections. For example, if step 1 of the same call queued
    // USER.a, it will no longer be assigned.
    while (en.hasNext()) {
      namespace = (String)en.next();
      Iterator en2 = principalMaint.getAllAttributes(namespace,IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
      while (en2.hasNext()) {
        attribute = (String)en2.next();
        // get values of group member attribute
        if (namespace.equals("com.sap.security.core.usermanagement.relation") &&
            attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ){
          if (!mDeleteAllUsers.contains(companyID)){
            mDeleteAllUsers.add(companyID);
          }
          // This put needs mUsersToAdd to exist, which the lazy creation above ensures.
          mUsersToAdd.put(companyID,new PersistenceCollection());
          mUsersToClear.put(companyID,new PersistenceCollection());
        }
      }
    }

    // 3. member attribute in value set 0: collect users to add
    en = principalMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
    // Step 3: added members are merged into the same add queue that step 1 uses.
    while (en.hasNext()) {
      namespace = (String)en.next();
      Iterator en2 = principalMaint.getAllAttributes(namespace,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
      while (en2.hasNext()) {
        attribute = (String)en2.next();
        // get values of group member attribute
        if (namespace.equals("com.sap.security.core.usermanagement.relation") &&
            attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ){
          values = principalMaint.getValues(namespace,attribute,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
          if (values != null){
            //read where new users are added
            IPersistenceCollection dummy = (IPersistenceCollection)mUsersToAdd.get(companyID);
            if (dummy == null){
              dummy = new PersistenceCollection();
            }
            iter = values.iterator();
            while (iter.hasNext()){
              Object obj = iter.next();
              if (obj instanceof String){
                if (!((String)obj).startsWith("USER")){
                  throw new PersistenceException(obj+" is not a unique ID of a user!");
                }
                if (!dummy.contains(obj)){
                  dummy.add(obj);
                }
              } else{
                throw new PersistenceException(obj+" is not a unique ID of a user!");
              }
            }
            mUsersToAdd.put(companyID,dummy);
          }
        }
      }
    }

    // 4. member attribute in value set 1: collect users to clear
    en = principalMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
    // Step 4: removed members are queued to have their company emptied at commit.
    while (en.hasNext()) {
      namespace = (String)en.next();
      Iterator en2 = principalMaint.getAllAttributes(namespace,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
      while (en2.hasNext()) {
        attribute = (String)en2.next();
        // get values of group member attribute
        if (namespace.equals("com.sap.security.core.usermanagement.relation") &&
            attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ){
          values = principalMaint.getValues(namespace,attribute,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
          if (values != null){
            //read where users were removed
            IPersistenceCollection dummy = (PersistenceCollection)mUsersToClear.get(companyID);
            if (dummy == null){
              dummy = new PersistenceCollection();
            }
            iter = values.iterator();
            while (iter.hasNext()){
              Object obj = iter.next();
              if (obj instanceof String){
                if (!((String)obj).startsWith("USER")){
                  throw new PersistenceException(obj+" is not a unique ID of a user!");
                }
                if (!dummy.contains(obj)){
                  dummy.add(obj);
                }
              } else{
                throw new PersistenceException(obj+" is not a unique ID of a user!");
              }
            }
            mUsersToClear.put(companyID,dummy);
          }
        }
      }
    }
  }

  /**
   * Applies the gathered state. Phase 1 resets whole companies, phase 2 assigns users and phase 3
   * clears removed users. Because clearing comes last, a user both added to and removed from
   * company C ends with an empty company: setCompany(C) runs first, then setCompany("").
   */
  public void commit() throws PersistenceException{
    // 1. clear current users of this company
    SearchCriteria sc = new SearchCriteria(true,"USER");
    Iterator iter = mDeleteAllUsers.iterator();
    String uniqueid = null;
    while (iter.hasNext()){
      uniqueid = (String)iter.next();
      // GUEST_USERS_COMPANY is not searched for, so the users of the guest company keep their
      // company in phase 1.
      if (!uniqueid.equals("GUEST_USERS_COMPANY")){
        sc.addEqualsElement("com.sap.security.core.usermanagement","company",uniqueid,true);
      }
    }
    // Every user returned here gets an empty company before phase 2 assigns new ones. So a user
    // both in a reset company and on the add list ends with the newly assigned company.
    IPersistenceCollection usersOfThisCompany = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
    int size = usersOfThisCompany.size();
    Iterator iter1 = usersOfThisCompany.iterator();
    while (iter1.hasNext()){
      try{
        IUserMaint dummy = UMFactory.getUserFactory().getMutableUser((String)iter1.next());
        dummy.setCompany("");
        ((IPrincipalMaint)dummy).commit();
      } catch (NoSuchUserException nsuex){
        // A user that no longer exists is only traced and skipped. Any other UMException aborts
        // the rest of commit as a PersistenceException, and users written before it stay changed.
        if (mTrace.beDebug()) mTrace.debugT("commit",nsuex);
      } catch(UMException umex){
        throw new PersistenceException(umex);
      }
    }

    size = mDeleteAllUsers.size();

    // Reset groups are invalidated once their users have been cleared.
    Iterator iter2 = mDeleteAllUsers.iterator();
    while (iter2.hasNext()){
      CompanyGroups.invalidateCompanyGroup((String)iter2.next());
    }

    IPersistenceCollection usersToAdd = null;
    IUserMaint dummy = null;

    // Null when no update of a company group happened, or after rollback.
    if (mUsersToAdd != null){
      Iterator en = mUsersToAdd.keySet().iterator();
      String companyID = null;
      while (en.hasNext()){
        companyID = (String)en.next();
        usersToAdd = (PersistenceCollection)mUsersToAdd.get(companyID);
        if (usersToAdd != null){
          iter = usersToAdd.iterator();
          while (iter.hasNext()){
            String id = (String)iter.next();
            try{
              dummy = UMFactory.getUserFactory().getMutableUser(id);
              // Adding a user to the guest company group stores an empty company instead of the
              // guest ID.
              if (!companyID.equals("GUEST_USERS_COMPANY")){
                dummy.setCompany(companyID);
              } else {
                dummy.setCompany("");
              }
              ((IPrincipalMaint)dummy).commit();
            } catch (NoSuchUserException nsuex){
              if (mTrace.beDebug()) mTrace.debugT("commit",nsuex);
            } catch(UMException umex){
              throw new PersistenceException(umex);
            }
          }
          // The group is invalidated after all its users have been written.
          CompanyGroups.invalidateCompanyGroup(companyID);
        }
      }
    }

    IPersistenceCollection usersToClear = null;

    if (mUsersToClear != null){
      Iterator en = mUsersToClear.keySet().iterator();
      String companyID = null;
      while (en.hasNext()){
        companyID = (String)en.next();
        // Removals from the guest company are skipped, because its users already have an empty
        // company.
        if (!companyID.equals("GUEST_USERS_COMPANY")){
          usersToClear = (IPersistenceCollection)mUsersToClear.get(companyID);
          if (usersToClear != null){
            iter = usersToClear.iterator();
            while (iter.hasNext()){
              String id = (String)iter.next();
              try{
                dummy = UMFactory.getUserFactory().getMutableUser(id);
                dummy.setCompany("");
                ((IPrincipalMaint)dummy).commit();
              } catch (NoSuchUserException nsuex){
                if (mTrace.beDebug()) mTrace.debugT("commit",nsuex);
              } catch(UMException umex){
                throw new PersistenceException(umex);
              }
            }
            CompanyGroups.invalidateCompanyGroup(companyID);
          }
        }
      }
    }
  }

  /**
   * Discards everything gathered since construction or the last rollback. commit then finds only
   * an empty reset list and null maps.
   */
  public void rollback(){
    mUsersToAdd = null;
    mUsersToClear = null;
    mDeleteAllUsers = new PersistenceCollection();
  }

  //new principal databags are never bound to this transaction
  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
    // Returning false keeps new principals out of this transaction.
    return false;
  }
}
