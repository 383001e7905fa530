/*
 * Blocks create, delete and update of three reserved group IDs in the super-groups data source,
 * and lets every other request through without doing anything. Each of the three methods reads the
 * principal's unique ID and throws PersistenceException when it equals one of the three IDs. The
 * message names the ID and the refused action. The class holds no state, binding always answers
 * false, and commit and rollback do nothing, so calls may come in any order.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

public class SuperGroupsTransaction implements
    IDataSourceTransaction
{
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/SuperGroupsTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  
  public SuperGroupsTransaction() {
  }
  
  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principalDatabag)
  throws PersistenceException
  {
    // Returns false for any argument, including null, without reading it.
    return false;
  }

  public void createPrincipalDatabag(IInternalPrincipalDatabag principalDatabag)
  throws PersistenceException
  {
    // A null databag, or a databag whose unique ID is null, is not rejected; the method just
    // returns.
    if (principalDatabag != null)
    {
      String uniqueID = principalDatabag.getUniqueID();
      if (uniqueID != null)
      {
        // String.equals is an exact, case-sensitive match, so a differently cased ID such as
        // "GRUP.SUPER_GROUPS_DATASOURCE.everyone" is not refused.
        if (uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"))
        {
          throw new PersistenceException("Group "+uniqueID+" cannot be created.");
        }
      }
    }
  }

  public void deletePrincipalDatabag(IPrincipalDatabag id)
  throws PersistenceException
  {
    if (id != null)
    {
      String uniqueID = id.getUniqueID();
      if (uniqueID != null)
      {
        // Same three IDs as createPrincipalDatabag and updatePrincipalDatabag; the list is written
        // out in each method, so changing it means editing all three.
        if (uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"))
        {
          throw new PersistenceException("Group "+uniqueID+" cannot be deleted.");
        }
      }
    }
  }

  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principaldatabagMaint)
  throws PersistenceException
  {
    if (principaldatabagMaint != null)
    {
      String uniqueID = principaldatabagMaint.getUniqueID();
      if (uniqueID != null)
      {
        if (uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") ||
            uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE"))
        {
          throw new PersistenceException("Group "+uniqueID+" cannot be modified.");
        }
      }
    }
  }

  /**
   * Nothing is buffered by the other methods, so there is no work to flush here or to undo in
   * rollback.
   */
  public void commit() throws PersistenceException
  {
  }

  public void rollback()
  {
  }
  
}
