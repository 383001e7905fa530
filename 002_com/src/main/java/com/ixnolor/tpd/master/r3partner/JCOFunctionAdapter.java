package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.ixnolor.tpd.util.TpdException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class that provides common functionality for an R3 function
 */
abstract class JCOFunctionAdapter implements JCOAdapter.JCOFunction
{
  /**
   * A HashSet sets no order for handler calls, and adding the same handler twice still calls it
   * only once.
   */
  private Set handlers = new HashSet();
  private String functionName;

  /**
   * Returns the R3 function name to execute
   */
  public String getFunctionName()
  {
    return functionName;
  }

  protected void setFunctionName(String functionName)
  {
    this.functionName = functionName;
  }

  /**
   * Adds a handler to be notified on completion of the function.
   */
  public void addResultHandler(JCOAdapter.JCOFunctionHandler handler)
  {
    handlers.add(handler);
  }

  /**
   * Execute the R3 function
   */
  public abstract void execute(IRepository repository, JCO.Client client)
          throws TpdException;

  /**
   * Notify handlers of the function execution results.
   */
  protected void notifyHandlers(JCO.Function function) throws TpdException
  {
    // The first handler that throws stops the loop, so any handlers after it are not notified.
    for (Iterator itr = handlers.iterator(); itr.hasNext();)
    {
      JCOAdapter.JCOFunctionHandler handler = (JCOAdapter.JCOFunctionHandler)itr.next();
      handler.handleResult(function);
    }
  }
}
