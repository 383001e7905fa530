// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

/**
 * The interface of a function module: its import, export and table parameters.
 */
public interface IFunctionTemplate {

  public String getName();

  /** A new function (with empty parameter lists) to execute this function module. */
  public JCO.Function getFunction();

  /** The import parameters (null if the module has none). */
  public IMetaData getImportParameterList();

  /** The export parameters (null if the module has none). */
  public IMetaData getExportParameterList();

  /** The table parameters (null if the module has none). */
  public IMetaData getTableParameterList();
}
