package com.sap.security.core.persistence.datasource;

import java.util.Locale;

/**
 * Metadata of a data source as the persistence layer sees it: its class, flags, properties and
 * which principals and attributes it is responsible for.
 */
public interface IDataSourceMetaData extends com.sap.security.api.persistence.IDataSourceMetaData {

  public String getClassName();

  public String getDisplayName();

  public String getDisplayName(Locale locale);

  /**
   * These two states are read through the persistence layer and can fail, unlike the other flags.
   */
  public boolean isActive() throws PersistenceException;

  public boolean isGlobal();

  public boolean isLogonActive() throws PersistenceException;

  public boolean isPolicyEnforced();

  public boolean isPrimary();

  public boolean isReadonly();

  public boolean isUsedForCheckingCredentials();

  /**
   * Properties are read and written through the persistence layer, so both calls can throw
   * PersistenceException.
   */
  public Object getProperty(String key) throws PersistenceException;

  public void setProperty(String key, Object value) throws PersistenceException;

  public String getDataSourceSpecificLogonId(String logonid) throws PersistenceException;

  public boolean isResponsibleFor(String uniqueID, String namespace, String attribute) throws PersistenceException;
}
