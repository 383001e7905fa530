/*
 * Runs a batch of remote functions over one connection to the configured system. getInstance
 * lazily creates the single instance. invoke opens a connection, builds a function repository on
 * it, executes each function in iteration order, and disconnects afterwards whether or not they
 * succeed.
 */
package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Connect;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.util.TpdException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Executes R3 functions synchronously over a connection to the configured
 * R3 system.
 */
class JCOFunctionInvoker
{
  public static final String VERSIONSTRING =
    "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/JCOFunctionInvoker.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)";

  private static final IUMTrace trace =
    InternalUMFactory.getTrace(VERSIONSTRING);

  static final String TPD_PREFIX = "TPD_";
  static final IUMParameters mySAPProperties = UMFactory.getProperties();
  /**
   * The system ID comes from TPD_ADAPTERID, falling back to TPD_SYSID and then to "001"; it is
   * read once, when the class loads.
   */
  static final String SYSTEM =
    mySAPProperties.get(TPD_PREFIX + "ADAPTERID",
      mySAPProperties.get(TPD_PREFIX + "SYSID", "001"));

  private static JCOFunctionInvoker instance;

  private JCOFunctionInvoker()
  {
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances.
   */
  static final synchronized JCOFunctionInvoker getInstance() throws TpdException
  {
    if (instance == null)
    {
      instance = new JCOFunctionInvoker();
    }
    return instance;
  }

  /**
   * Execute the functions in the supplied list
   */
  void invoke(Collection functions) throws TpdException
  {

    // Declared outside the try so the error message can name the function that failed. It stays
    // null if connecting or building the repository fails, and the message then reads "null".
    JCOAdapter.JCOFunction function = null;
    JCO.Client r3Client = null;
    try
    {
      r3Client = UmR3Connect.connectR3(SYSTEM);
      IRepository repository = JCO.createRepository("R3PartnerDirectory", r3Client);
      for (Iterator itr = functions.iterator(); itr.hasNext();)
      {
        function = (JCOAdapter.JCOFunction)itr.next();
        trace.infoT("invoke", "Executing R3 function: " + function.getFunctionName());
        function.execute(repository, r3Client);
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a TpdException raised by a handler, stops the remaining functions
      // and is rethrown as a new TpdException that carries only the original message.
      trace.errorT("Error invoking R3 function: "
                   + (function == null ? null : function.getFunctionName()), ex);
      throw new TpdException("Error invoking R3 function: "
                             + (function == null ? null : function.getFunctionName()) + "; "
                             + ex.getMessage());
    }
    finally
    {
      // The null check covers a failed connect, where there is no client to disconnect.
      if (r3Client != null)
      {
        UmR3Connect.disconnectR3(SYSTEM, r3Client);
      }
    }
  }
}
