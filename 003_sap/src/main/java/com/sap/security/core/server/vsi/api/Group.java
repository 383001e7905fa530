package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

/**
 * A named set of providers with its own parameters. Providers can be reached by name, where an
 * unknown name gives null, or by index, where an out-of-range index throws VSIServiceException.
 */
public interface Group{

  /* ---------------------- Group definition ----------------------------- */

  /**
   * Returns the name of the group
   */
  String getName();

  /**
   * Returns all parameters available for this group
   *
   * @see Parameter
   */
  Parameter[] getParameters();

  /**
   * Returns the parameter with the specified name
   *
   * @param name Name of the parameter
   * @return parameter object if found, <code>null</code> otherwise
   *
   * @see Parameter
   * @throws VSIServiceException
   */
  Parameter getParameter(String name) throws VSIServiceException;

  /**
   * Method to get all containing provider names. This method only
   * returns top level provider names and no inner master-slave relationsships
   * within a top level provider.
   *
   * @return String array with top level provider names of the group.
   * @see getProvider
   */
  String[] getProviders();

  /**
   * Get an instance of a defined provider within the group
   *
   * @param name name of the provider
   * @return provider instance or <code>null</code> if name does not exist
   */
  Provider getProvider(String name) throws VSIServiceException;

  /**
   * Alternative method to get a provider object via an integer index
   * value instead of the provider name.
   *
   * @param index provider index
   * @return provider object if found
   * @throws VSIServiceException if index out of range
   *
   * @see getProvider
   */
  Provider getProvider(int index) throws VSIServiceException;

  
}
