/*
 * Metadata of a data source, exposing only its ID as a string.
 */
package com.sap.security.api.persistence;

public interface IDataSourceMetaData {

  public String getDataSourceID();
}
