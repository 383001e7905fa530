/*
 * Fills one existing R3Partner from the response of a partner list call. The path to the result
 * table must be set with setParamTableStruct before handleResult runs. getExportTable follows that
 * path through nested structures to the table, and updatePartner copies the name, address and role
 * ID from its current row. An empty table leaves the partner untouched and is only traced, with no
 * exception.
 */
package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.util.TpdException;

/**
 * Captures functionality needed to extract the one partner returned from
 * a function call.
 */
class GetPartnerHandler implements JCOAdapter.JCOFunctionHandler
{

  public static final String VERSIONSTRING =
    "$Id: //ixnolor/UserManagement/dev/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/GetPartnerHandler.java#1 $ from $DateTime: 2002/02/05 00:39:34 $ ($Change: 44566 $)";

  private static final IUMTrace trace =
    InternalUMFactory.getTrace(VERSIONSTRING);

  /**
   * Structure names ending in a table name, e.g. {"ES_BIDDERGLRSP", "BODY", "BIDDER_LIST_ITEM"};
   * it is null until setParamTableStruct is called.
   */
  private String[] paramTableStruct;
  private R3Partner partner;
  private String roleID;

  public GetPartnerHandler(String roleID, R3Partner partner)
  {
    this.partner = partner;
    this.roleID = roleID;
  }

  protected void setParamTableStruct(String[] paramTableStruct)
  {
    this.paramTableStruct = paramTableStruct;
  }

  protected String[] getParamTableStruct()
  {
    return paramTableStruct;
  }

  // extract the correct table from the function response

  private JCO.Table getExportTable(JCO.ParameterList parameters, String[] paramStruct)
  {
    // Every element but the last is read as a nested structure and the last as a table; for a
    // three-element path the loop runs once, for "BODY". The path needs at least two elements.
    JCO.Structure exportStruct = ((JCO.Record)parameters).getStructure(paramStruct[0]);
    for (int i = 1; i < paramStruct.length - 1; i++)
    {
      exportStruct = ((JCO.Record)exportStruct).getStructure(paramStruct[i]);
    }
    return ((JCO.Record)exportStruct).getTable(paramStruct[paramStruct.length - 1]);
  }

  /**
   * Process a function response and update the associated R3Partner object
   */
  public void handleResult(JCO.Function function) throws TpdException
  {
    String[] paramTableStruct = getParamTableStruct();
    JCO.Table partnerTable = getExportTable(function.getExportParameterList(),
      paramTableStruct);
    if (partnerTable.getNumRows() > 0)
    {
      updatePartner(partnerTable);
    }
    else
    {
      trace.debugT("handlResult",
        "No result is returned by EBP for partner " + partner.getPartnerID()
        + " using " + function.getName());
    }
  }

  // retrieve the partner fields from the response and update the associated R3Partner object

  private void updatePartner(JCO.Table partners) throws TpdException
  {
    // Only the current row, the first after the non-empty check, is read, and further rows are
    // ignored. The role ID is added rather than substituted, so roles the partner already holds
    // stay.
    JCO.Structure struct =
      ((JCO.Record)partners).getStructure("ADDRESS");
    partner.setDisplayName(((JCO.Record)struct).getString("COMPANY_NAME1"));
    partner.setAddress(new R3Address(struct));
    partner.addRoleID(roleID);
  }
}
