// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

/**
 * Looks up the interfaces of function modules in an ABAP system.
 */
public interface IRepository {

  /**
   * @return the template of the function module, or null if the system has none of this name.
   */
  public IFunctionTemplate getFunctionTemplate(String functionName);

  /**
   * @return the interface of the function module (one field per parameter), or null.
   */
  public IMetaData getFunctionInterface(String functionName);
}
