/*
 * Refuses to create, delete or update the single user whose unique ID is
 * "USER.SUPERUSER_DATASOURCE.SAPASTERISK", and accepts any other request without acting on it.
 * Each check throws PersistenceException with a message naming the refused action. A null argument
 * or a null ID passes silently. The class keeps no state, bind always returns false, and commit
 * and rollback are empty, so the transaction needs no particular call order.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

public class SuperUserTransaction implements
    IDataSourceTransaction
{

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/SuperUserTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  

  public SuperUserTransaction() {
  }
  
  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principalDatabag)
  throws PersistenceException
  {
    // Returns false whatever databag is passed.
    return false;
  }

  public void createPrincipalDatabag(IInternalPrincipalDatabag principalDatabag)
  throws PersistenceException
  {
    if (principalDatabag != null)
    {
      String uniqueID = principalDatabag.getUniqueID();
      // The null test comes first, so a databag with no unique ID returns normally instead of
      // throwing; the match is exact and case-sensitive.
      if (uniqueID != null && uniqueID.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK"))
      {
        throw new PersistenceException("User SAP* cannot be created.");
      }
    }    
  }

  public void deletePrincipalDatabag(IPrincipalDatabag id)
  throws PersistenceException
  {
    if (id != null)
    {
      String uniqueID = id.getUniqueID();
      // Deleting by a databag that carries the reserved ID throws; deleting any other ID, or
      // passing null, returns with nothing removed here.
      if (uniqueID != null && uniqueID.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK"))
      {
        throw new PersistenceException("User SAP* cannot be deleted.");
      }
    } 
  }

  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principaldatabagMaint)
  throws PersistenceException
  {
    if (principaldatabagMaint != null)
    {
      String uniqueID = principaldatabagMaint.getUniqueID();
      if (uniqueID != null && uniqueID.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK"))
      {
        throw new PersistenceException("User SAP* cannot be modified.");
      }
    } 
  }

  /**
   * No changes are recorded by the other methods, so commit and rollback have nothing to apply or
   * discard.
   */
  public void commit() throws PersistenceException
  {
  }

  public void rollback()
  {
  }

}
