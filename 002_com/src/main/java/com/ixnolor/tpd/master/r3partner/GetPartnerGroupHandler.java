/*
 * Copies the role IDs returned by a roles-get remote call into one R3Partner. handleResult first
 * gathers any rows of the RETURN table into a single debug trace, then storePartner reads the
 * BUSINESSPARTNERROLES table. A non-empty table replaces the partner's role IDs, while an empty
 * one raises PartnerNotFoundException.
 */
package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.util.TpdException;

/**
 * Stores the business partner roles returned from a function call in the
 * associated R3Partner object.
 */
class GetPartnerGroupHandler implements JCOAdapter.JCOFunctionHandler
{
  public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/GetPartnerGroupHandler.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)";

  private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  private R3Partner partner;

  public GetPartnerGroupHandler(R3Partner partner)
  {
    this.partner = partner;
  }

  public void handleResult(JCO.Function function) throws TpdException
  {
    JCO.Table messageTable = ((JCO.Record)function.getTableParameterList()).getTable("RETURN");
    if(messageTable.getNumRows() > 0)
    {
      StringBuffer messages = new StringBuffer();
      // The do-while reads the current row before advancing, so it is guarded by the row-count
      // check; messages "A" and "B" are traced as "A; B; ".
      do
      {
        String message = ((JCO.Record)messageTable).getString("MESSAGE");
        messages.append(message);
        messages.append("; ");
      } while(messageTable.nextRow());
      trace.debugT("handlResult", messages.toString());
    }

    storePartner(function);
  }

  private void storeRoleIDs(JCO.Table table) throws TpdException
  {
    // Clearing first makes the stored roles exactly the rows of this response rather than a union
    // with earlier calls; rows with a null PARTNERROLE are skipped.
    partner.clearRoleIDs();
    do
    {
      String roleID =  ((JCO.Record)table).getString("PARTNERROLE");
      if(roleID != null) partner.addRoleID(roleID);
    } while(table.nextRow());
  }

  private void storePartner(JCO.Function function) throws TpdException
  {
    JCO.Table table = ((JCO.Record)function.getTableParameterList()).getTable("BUSINESSPARTNERROLES");
    if(table.getNumRows() > 0)
    {
      storeRoleIDs(table);
    }
    else
    {
      // An empty roles table is reported as a missing partner, with the partner ID and function
      // name in both the trace and the exception.
      trace.debugT("storePartner", "No result is returned by EBP for partner " + partner.getPartnerID() + " using " + function.getName());
      throw new PartnerNotFoundException(partner.getPartnerID(), "No result is returned by EBP for " + partner.getPartnerID() + " using " + function.getName());
    }
  }
}
