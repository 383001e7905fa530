package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * This DataSource implementation is a substitute for a data source that 
 * is out of order. Every method call except beginTransaction throws a 
 * PersistenceException that states that the data source is out of order.
 */

public class OutOfOrderSubstituteDataSource extends DataSourceBaseImplementation implements IDataSource {
  

  /**
   * Method to get private ID Part of principal.
   * The out of order datasource only throws an exception.
   * @param principal the principal of which to get the id part
   * @return Never returns normally.
   */
  protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());  
  }

  /**
   * This method is used to fill/initiate PrincipalDatabags when they 
   * are searched or newly created.
   * The out of order datasource only throws an exception.
   *@param principals an array of IInternalPrincipalDatabag[]
   *@return Never returns normally.
   */
  public IInternalPrincipalDatabag[] initPrincipalDatabags(
    IInternalPrincipalDatabag[] principals)
    throws PersistenceException {
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString()); 
  }

  /** Method to validate credentials.
   * The out of order datasource only throws an exception.
   * @param credentials an IPersistenceMap containing the attributes and 
   * values with which to log on
   * @return Never returns normally.
   */
  public boolean checkCredentials(IPersistenceMap credentials)
    throws PersistenceException {
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());
  }

  /** Method to populate the given principal databags with the
   * namespace and attribute names mentioned in the populateAttributes
   * parameter.
   * The out of order datasource only throws an exception.
   * @param principals An array of principal databags
   * @param populateAttributes An attribute list containing 
   * the namespace and attribute names that are to be populated.
   */
  public void populatePrincipalDatabags(
    IInternalPrincipalDatabag[] principals,
    AttributeList populateAttributes)
    throws PersistenceException {
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString()); 
  }

  /** Method to populate one attribute of one PrincipalDatabag.
   * The out of order datasource only throws an exception.
   * @param principal the principal to populate
   * @param nameSpace the namespace in which the attribute is
   * @param attribute the attribute to populate
   * @return Never returns normally.
   */
  public boolean populatePrincipalDatabag(
    IInternalPrincipalDatabag principal,
    String nameSpace,
    String attribute)
    throws PersistenceException {
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString()); 
  }

  /**
   * Begins and returns a transaction for this persistence.<br>
   * @return An OutOfOrderSubstituteTransaction for the id of this data source.
   */
  public IDataSourceTransaction beginTransaction() throws PersistenceException {
    return new OutOfOrderSubstituteTransaction(this.getId());
  }

  /**
   * @see com.sap.security.core.persistence.datasource.IDataSource
   */
  public boolean principalDatabagExists(IPrincipalDatabag principal)
    throws PersistenceException {      
    throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());    
  }

  /** @see com.sap.security.core.persistence.datasource.IDataSource
   */
  public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria)
    throws PersistenceException {
      throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());   
  }

  /**  
   * @see com.sap.security.core.persistence.datasource.IDataSource
   */
  public void populatePrincipalDatabag(
    IInternalPrincipalDatabag principal,
    AttributeList populateAttributes)
    throws PersistenceException {
      throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());
    }

  /**
   * @see com.sap.security.core.persistence.datasource.IDataSource
   */
  public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal)
    throws PersistenceException {
      throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());
    }

  /**
   * @see com.sap.security.core.persistence.datasource.IDataSource
   */
  public IPersistenceCollection getAllAttributes(
    IPrincipalDatabag principal,
    String nameSpace)
    throws PersistenceException {
      throw new PersistenceException(
      new StringBuffer()
        .append("Datasource ")
        .append(this.getId())
        .append(" is currently out of order.")
        .toString());
    }
}
