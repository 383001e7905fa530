/*
 * Declares the remote management contract for the virus scan interface configuration. It extends
 * both Remote and the engine's ManagementInterface, so every method declares RemoteException. Two
 * method families cover the same objects: typed methods return configuration arrays and throw
 * VSIServiceException, while the JMX variants pass everything as Object and declare plain
 * Exception. The create, activate, deactivate, modify and delete operations take Object arguments,
 * so the implementation decides which types it accepts.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface VSIServiceRuntimeInterface
  extends Remote, ManagementInterface
{
  /**
   * Names for the root path and for the runtime branches of providers, groups, profiles, adapters
   * and servers; the root value matches the node name that start() in VSIServiceFrame binds. As
   * interface fields, all are implicitly public static final.
   */
  public final static String VSI_SERVICE_ROOT_PATH         = "vsi";
  public final static String VSI_RUNTIME_PROVIDERS_STRING  = "Providers";
  public final static String VSI_RUNTIME_GROUPS_STRING     = "Groups";
  public final static String VSI_RUNTIME_PROFILES_STRING   = "Profiles";
  public final static String VSI_RUNTIME_ADAPTER_STRING    = "Virus Scan Adapter";
  public final static String VSI_RUNTIME_SERVER_STRING     = "Virus Scan Server";

  /* configuration only ************************************************ */
  public VSIProfile[]         getVSIProfileConfiguration() throws RemoteException, VSIServiceException;
  /**
   * Each configuration kind is returned as an array, while the defaults come back as a single
   * VSIDefaults object.
   */
  public VSIGroup[]           getVSIGroupConfiguration() throws RemoteException, VSIServiceException;
  public VSIServer[]          getVSIServerConfiguration() throws RemoteException, VSIServiceException;
  public VSIAdapter[]         getVSIAdapterConfiguration() throws RemoteException, VSIServiceException;
  public VSIDefaults          getVSIDefaultConfiguration() throws RemoteException, VSIServiceException;
  /* create ... */
  public void                 createVSIConfiguration(Object createObject) throws RemoteException, VSIServiceException;
  /**
   * Receives both the parent object and the new object, plus a copyValues flag that is passed
   * through to the implementation.
   */
  public void                 createSubVSIConfiguration(Object parentObject, Object createObject, boolean copyValues) throws RemoteException, VSIServiceException;
  /* logical en/disable objects in the hierarchy ... */ 
  public void                 activateVSIConfiguration(Object activateObject) throws RemoteException, VSIServiceException;
  public void                 deactivateVSIConfiguration(Object deactivateObject) throws RemoteException, VSIServiceException;
  /* change some value in the configuration */  
  public void                 modifyVSIConfiguration(Object modifyObject) throws RemoteException, VSIServiceException;
  /**
   * Deletion takes the object itself, like modify, rather than a key.
   */
  public void                 deleteVSIConfiguration(Object deleteObject) throws RemoteException, VSIServiceException;

  /* more information */
  public String[]             getRFCDestinations(boolean onlyInRepository) throws RemoteException, Exception;

  /** JMX configuration interface ............************* */

  public void                createJMXConfiguration(Object createObject) throws RemoteException, Exception;
  /**
   * JMX counterparts of the create to deactivate operations above, with the same parameters but
   * declaring plain Exception instead of VSIServiceException.
   */
  public void                createSubJMXConfiguration(Object parentObject, Object createObject, boolean copyValues) throws RemoteException, Exception;
  public void                modifyJMXConfiguration(Object modifyObject) throws RemoteException, Exception;
  public void                deleteJMXConfiguration(Object deleteObject) throws RemoteException, Exception;
  public void                activateJMXConfiguration(Object activateObject) throws RemoteException, Exception;
  public void                deactivateJMXConfiguration(Object deactivateObject) throws RemoteException, Exception;

  /**
   * The JMX getters return Object, and every kind except the defaults also has a variant that
   * looks up one entry by its String key.
   */
  public Object              getJMXProfileConfiguration() throws RemoteException, Exception;
  public Object              getJMXProfile(String key) throws RemoteException, Exception;
  public Object              getJMXGroupConfiguration() throws RemoteException, Exception;
  public Object              getJMXGroup(String key) throws RemoteException, Exception;
  public Object              getJMXServerConfiguration() throws RemoteException, Exception;
  public Object              getJMXServer(String key) throws RemoteException, Exception;
  public Object              getJMXAdapterConfiguration() throws RemoteException, Exception;
  public Object              getJMXAdapter(String key) throws RemoteException, Exception;
  public Object              getJMXDefaultConfiguration() throws RemoteException, Exception;

}
