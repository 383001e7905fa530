/*
 * Turns each row of a partner list response into a new R3Partner stored in an R3PartnerDirectory,
 * and records whether the list may have been cut short. handleResult locates the result table
 * through the path set by setParamTableStruct, stores one partner per row via storePartners, then
 * compares the row count with maxParamValue to set the directory's complete flag. Both the table
 * path and the ID name pair from setPartnerIDParamName must be set before handleResult.
 */
package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.util.TpdException;

/**
 * Captures functionality needed to extract the partners returned from
 * a function call.
 */
class GetPartnersHandler implements JCOAdapter.JCOFunctionHandler
{

  public static final String VERSIONSTRING =
          "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/GetPartnersHandler.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)";

  private static final IUMTrace trace =
          InternalUMFactory.getTrace(VERSIONSTRING);

  private String roleID;
  private R3PartnerDirectory directory;
  private String[] paramTableStruct;
  /**
   * Two names: the structure inside each row that holds the partner ID, then the field within it,
   * e.g. {"VENDOR_IDENTIFIER", "VENDOR_ID"}.
   */
  private String[] partnerIDParamName;
  /**
   * Row limit the search ran with; zero or less disables the check, so the result always counts as
   * complete.
   */
  private int maxParamValue;

  public GetPartnersHandler(String roleID, R3PartnerDirectory directory, int maxParamValue)
  {
    this.roleID = roleID;
    this.directory = directory;
    this.maxParamValue = maxParamValue;
  }

  protected void setParamTableStruct(String[] paramTableStruct)
  {
    this.paramTableStruct = paramTableStruct;
  }

  protected String[] getParamTableStruct()
  {
    return paramTableStruct;
  }

  protected String[] getPartnerIDParamName()
  {
    return partnerIDParamName;
  }

  protected void setPartnerIDParamName(String[] partnerIDParamName)
  {
    this.partnerIDParamName = partnerIDParamName;
  }

  // extract the correct table from the function response

  private JCO.Table getExportTable(JCO.ParameterList parameters, String[] paramStruct)
  {
    JCO.Structure exportStruct = ((JCO.Record)parameters).getStructure(paramStruct[0]);
    for (int i = 1; i < paramStruct.length - 1; i++)
    {
      exportStruct = ((JCO.Record)exportStruct).getStructure(paramStruct[i]);
    }
    return ((JCO.Record)exportStruct).getTable(paramStruct[paramStruct.length - 1]);
  }

  /**
   * Process a function response and create partner instances for each row in the table
   */
  public void handleResult(JCO.Function function) throws TpdException
  {
    String[] paramTableStruct = getParamTableStruct();
    JCO.Table partnerTable = getExportTable(function.getExportParameterList(),
            paramTableStruct);
    if (partnerTable.getNumRows() > 0)
    {
      storePartners(partnerTable);
    }
    else
    {
      trace.debugT("handleResult",
              "No result is returned by EBP using " + function.getName());
    }

    int numResults = partnerTable.getNumRows();
    // Reaching the limit means more matches may exist: with a limit of 50, 50 rows mark the
    // directory incomplete and 49 mark it complete. An empty result is always marked complete.
    if (this.maxParamValue > 0 && numResults >= this.maxParamValue)
    {
      directory.setComplete(false);
    }
    else
    {
      directory.setComplete(true);
    }
  }

  // extract fields for each Partner object in the response

  protected void storePartners(JCO.Table partners) throws TpdException
  {
    // The do-while reads the current row before advancing, so it needs at least one row, which
    // handleResult checks. Each partner gets an ID made by the directory, COMPANY_NAME1 as its
    // name, the handler's role ID and the row's address, and its expiration is reset after it is
    // stored.
    do
    {
      JCO.Structure addressStruct = ((JCO.Record)partners).getStructure("ADDRESS");
      JCO.Structure idStruct = ((JCO.Record)partners).getStructure(getPartnerIDParamName()[0]);
      String partnerID = ((JCO.Record)idStruct).getString(getPartnerIDParamName()[1]);
      R3Partner partner = new R3Partner((BupaID)directory.createPartnerID(partnerID), ((JCO.Record)addressStruct).getString("COMPANY_NAME1"));
      partner.addRoleID(roleID);
      R3Address address = new R3Address(addressStruct);
      partner.setAddress(address);
      directory.storePartner(partner);
      partner.resetExpiration();
    }
    while (partners.nextRow());
  }
}
