/*
 * Queues create, delete and update requests for principal databags and replays them against an
 * LDAPPersistence, in queue order, only when commit is called. rollback drops the queue without
 * touching the data source. bindNewPrincipalDatabag bypasses the queue entirely. During commit, a
 * queued user creation is merged with a later queued account creation that names the user's unique
 * ID, so both go out in one createUserAndAccount call. After a commit that completes, or after any
 * rollback, the queue starts empty.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 * This class implements a transaction controller for 
 * createPrincipalDatabag, deletePrincipalDatabag and updatePrincipalDatabag.
 * It uses an internal Vector for storing all the transactional events
 * and starts running the Transaction on a call of commit.
 * bindNewPrincipalDatabag is passed directly to the data source.
 */

public class LDAPDataSourceTransaction implements IDataSourceTransaction {

  private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPDataSourceTransaction.java#3 $ from $DateTime: 2012/08/24 12:35:36 $ ($Change: 26786 $)";

  private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
  
  private class LDAPAction {
    private int mAction;
    private IPrincipalDatabag mPrincipal;
    
    public LDAPAction(int action, IPrincipalDatabag principal) {
      mAction = action;
      mPrincipal = principal;
    }
  
    public int getAction() {
      return mAction;
    }
  
    public IPrincipalDatabag getPrincipal() {
      return mPrincipal;
    }
  }
  
  /**
   * Action codes stored in LDAPAction; no method here queues BIND_PRINCIPAL, so commit only meets
   * the other three.
   */
  private static final int BIND_PRINCIPAL = 0;
  private static final int CREATE_PRINCIPAL = 1;
  private static final int DELETE_PRINCIPAL = 2;
  private static final int MODIFY_PRINCIPAL = 3;
  
  /**
   * Pending actions in call order; commit and rollback replace this with a new empty Vector.
   */
  private Vector actions = null;
  private LDAPPersistence ds = null;
  
  public LDAPDataSourceTransaction (LDAPPersistence dataSource) {
    ds = dataSource;
    actions = new Vector();
  }
  
  /**
   * Null is rejected at queue time, so commit can use getPrincipal without a null check.
   */
  public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
    if (trace.bePath()) trace.entering("createPrincipalDatabag",new Object[] {principal});
    if (principal != null) {
      LDAPAction ldapAction = new LDAPAction(CREATE_PRINCIPAL, principal);
      actions.add(ldapAction);
    } else {
      trace.errorT("createPrincipalDatabag","Can not create principal null");
      throw new PersistenceException("Can not create a null principal");
    }
  }
  
  /**
   * Any IPrincipalDatabag is accepted here, but commit casts the queued object to
   * IInternalPrincipalDatabag before deleting, so callers must pass an object of that type.
   */
  public void deletePrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
    if (trace.bePath()) trace.entering("deletePrincipalDatabag",new Object[] {principal});
    if (principal != null) {
      LDAPAction ldapAction = new LDAPAction(DELETE_PRINCIPAL, principal);
      actions.add(ldapAction);
    } else {
      trace.errorT("deletePrincipalDatabag","Can not delete a principal null");
      throw new PersistenceException("Can not delete a null principal");
    }
  }
  
  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principal) throws PersistenceException {
    if (trace.bePath()) trace.entering("updatePrincipalDatabag",new Object[] {principal});
    if (principal != null) {
      LDAPAction ldapAction = new LDAPAction(MODIFY_PRINCIPAL, principal);
      actions.add(ldapAction);
    } else {
      trace.errorT("updatePrincipalDatabag","Can not update a principal null");
      throw new PersistenceException("Can not modify a null principal");
    }
  }
  
  /**
   * Walks the queue by index because the create branch removes a later entry during the walk.
   * Example: the queue [create USER u1, update X, create UACC with userid u1] gives
   * createUserAndAccount(u1, account) at index 0 and removes index 2. The update then runs at
   * index 1, and the loop ends because the size is now 2.
   */
  public void commit() throws PersistenceException {
    String mn = "commit";
    if (trace.bePath()) trace.entering("commit");
    int count = 0;
    while (count < actions.size()) {
      LDAPAction action = (LDAPAction)actions.get(count);
      switch (action.getAction()) {
        case CREATE_PRINCIPAL:
          IPrincipalDatabag dbag = action.getPrincipal();
          // a user is created together with a later queued account that belongs to it
          if (dbag.getIDParts()[0].equals("USER") && actions.size() > 1) {
            // Only entries after the user are scanned, so an account queued before its user is
            // created on its own. The size check skips the scan when the user is the only queued
            // action.
            boolean userAndUserAccountCommited = false;
            int offsetCount = count + 1;
            while (offsetCount < actions.size() && !userAndUserAccountCommited) {
              if (((LDAPAction)actions.get(offsetCount)).getAction() == CREATE_PRINCIPAL) {
                IPrincipalDatabag accountPD = ((LDAPAction)actions.get(offsetCount)).getPrincipal();
                if (accountPD.getIDParts()[0].equals("UACC")) {
                  // The account's owner is the first value of its userid attribute in the
                  // com.sap.security.core.usermanagement namespace.
                  String assignedUserUniqueID = (String)accountPD.getAttributeValues("com.sap.security.core.usermanagement","userid").firstElement();
                  if (assignedUserUniqueID.equals(dbag.getUniqueID())) {
                    if (trace.beInfo()) trace.infoT(mn,new StringBuffer().append("Creating user ").append(assignedUserUniqueID).append(" and user account together").toString());
                    ds.createUserAndAccount((IInternalPrincipalDatabag)dbag,(IInternalPrincipalDatabag)accountPD);
                    userAndUserAccountCommited = true;
                    // Removing the matched account stops the outer loop from creating it again.
                    // The flag ends the scan, so at most one account is merged per user.
                    actions.remove(offsetCount);
                  }
                }
              }
              offsetCount++;
            }
            // No later account matched, so the user is created alone.
            if (!userAndUserAccountCommited) {
              ds.createPrincipalDatabag((IInternalPrincipalDatabag)action.getPrincipal());
              if (trace.beInfo()) trace.infoT(mn,new StringBuffer().append("Principal ").append(action.getPrincipal().getUniqueID()).append(" created").toString());
            }
          }
          else {
            ds.createPrincipalDatabag((IInternalPrincipalDatabag)action.getPrincipal());
            if (trace.beInfo()) trace.infoT(mn,new StringBuffer().append("Principal ").append(action.getPrincipal().getUniqueID()).append(" created").toString());
          }
          break;
        case DELETE_PRINCIPAL:
          ds.deletePrincipalDatabag((IInternalPrincipalDatabag)action.getPrincipal());
          if (trace.beInfo()) trace.infoT(mn,new StringBuffer().append("Principal ").append(action.getPrincipal().getUniqueID()).append(" deleted").toString());
        break;
        case MODIFY_PRINCIPAL:
          ds.updatePrincipalDatabag((IInternalPrincipalDatabagMaint)action.getPrincipal());
          if (trace.beInfo()) trace.infoT(mn,new StringBuffer().append("Principal ").append(action.getPrincipal().getUniqueID()).append(" updated").toString());
        break;
        case BIND_PRINCIPAL:
      }
      count++;
    }
    // Reached only when every data source call returned normally. An exception from ds leaves the
    // loop with the queue not cleared.
    actions = new Vector();
  }
  
  public void rollback() {
    if (trace.bePath()) trace.entering("rollback");
    actions = new Vector();
  }
  
  /**
   * Calls the data source at once; it does not touch the queue, so rollback does not undo it.
   */
  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException{
    if (trace.bePath()) trace.entering("bindNewPrincipal",new Object[] {principal});
    return ds.bindNewPrincipalDatabag(principal);
  }
  
}
