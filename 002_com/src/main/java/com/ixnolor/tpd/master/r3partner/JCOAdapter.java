package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.ixnolor.tpd.util.TpdException;

/**
 * The function manager adapts JCO function objects to the indirect purpose of
 * invoking R3 functions.
 */
public interface JCOAdapter
{

  /**
   * Interface that must be implemented by any R3 function to be executed
   */
  public interface JCOFunction
  {
    /**
     * Returns the R3 function name to execute
     */
    public String getFunctionName();

    /**
     * Adds a handler to be notified on completion of the function.
     */
    public void addResultHandler(JCOFunctionHandler handler);

    /**
     * Execute the R3 function
     */
    public void execute(IRepository repository, JCO.Client client) throws TpdException;
  }

  /**
   * Interface that must be implemented to process a JCO function response.
   * Multiple handlers per function are supported to permit a function to be
   * executed only once without repeated desired results.
   */
  public interface JCOFunctionHandler
  {
    /**
     * Called after the function has run, with its filled parameter lists. Throwing stops the
     * remaining handlers and surfaces as a TpdException from the invoker.
     */
    public void handleResult(JCO.Function function) throws TpdException;
  }

}
