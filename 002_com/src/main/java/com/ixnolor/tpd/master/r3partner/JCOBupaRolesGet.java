/*
 * Runs the BAPI_BUPA_ROLES_GET remote function for one partner ID and passes the response to every
 * registered handler. The constructor fixes the partner ID and the function name. execute builds a
 * fresh function from the repository template, sets the partner ID as the BUSINESSPARTNER import
 * parameter, executes it synchronously on the given client, then calls notifyHandlers.
 */
package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.util.TpdException;

class JCOBupaRolesGet extends JCOFunctionAdapter
{
  public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/JCOBupaRolesGet.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)";

  private static final IUMTrace trace =
    InternalUMFactory.getTrace(VERSIONSTRING);

  protected final static String PARTNER_PARAM_NAME = "IV_PARTNER";

  private static final String FUNCTION_NAME = "BAPI_BUPA_ROLES_GET";

  private String partnerID;

  JCOBupaRolesGet(String partnerID)
  {
    if (trace.beInfo())
    {
      trace.infoT("JCOBupaRolesGet"
                  , "to set partnerID"
                  , new String[] {partnerID});
    }

    this.partnerID = partnerID;
    setFunctionName(FUNCTION_NAME);
  }

  /**
   * Execute the R3 function
   */
  public void execute(IRepository repository, JCO.Client client)
          throws TpdException
  {
    if (trace.beInfo())
    {
      trace.infoT("execute"
                  , " repository and client respectively"
                  , new String[] {repository.toString(), client.toString()});
    }

    // A new function object is built on each call, so running execute twice sends two requests and
    // notifies the handlers twice.
    IFunctionTemplate ftemplate = repository.getFunctionTemplate(getFunctionName());
    JCO.Function function = new JCO.Function(ftemplate);
    ((JCO.Record)function.getImportParameterList()).setValue(partnerID, "BUSINESSPARTNER");
    client.execute(function);
    notifyHandlers(function);
  }
}
