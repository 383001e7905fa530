package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.Group;
import com.sap.security.core.server.vsi.api.Infection;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.Provider;
import com.sap.security.core.server.vsi.api.ScanError;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfigurationProxy;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;
import com.sap.security.core.util.SecurityAudit;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class VirusScanGroup implements Group {

	/**
	 * LOCATION
	 * variable used for logging / tracing.
	 */
  private final static Location LOCATION = Location.getLocation(VirusScanGroup.class);

	/**
	 * m_GroupName
	 * variable used to store the name of the group.
	 */
  private String m_GroupName = null;
	/**
	 * m_Parameters
	 * variable used to store the parameters defined for this group.
	 */
  private TreeMap m_Parameters = new TreeMap();
	/**
	 * m_ProviderTable
	 * variable used to store the provider implementations referred by this group.
	 */
  private Hashtable m_ProviderTable;
	/**
	 * m_LocalScanServer
	 * variable used to store the name of the local scan server, or an empty string if there is none.
	 */
  private String m_LocalScanServer = null;
	/**
	 * m_Adapters
	 * variable used to store the keys of the adapters of this group.
	 */
  private Vector m_Adapters = new Vector();
	/**
	 * m_Servers
	 * variable used to store the keys of the servers of this group.
	 */
  private Vector m_Servers = new Vector();


/**
 * VirusScanGroup
 * creates a vsi group instance.
 *
 * @param name the name of the service group.
 * @param serviceProviders the provider implementations referred by this group.
 */
  protected VirusScanGroup(String name, Hashtable serviceProviders){
    m_GroupName = name;
    m_ProviderTable = serviceProviders;
  }


/**
 * checkForLocalServer
 * returns the server of this group running on the current host, if it is available and not overloaded.
 */
  private VirusScanServer checkForLocalServer() throws VSIServiceException{
	  VirusScanServer currentscanner = null;
	  // The local server is looked up once and cached; the empty string marks that no local server
	  // was found, so later calls skip the loop. Servers added afterwards are not rechecked.
	  if (m_LocalScanServer == null){
	  	for (int i=0;i<m_Servers.size();i++){
				Object scanner = m_ProviderTable.get(m_Servers.get(i));
			  if (scanner != null && scanner instanceof VirusScanServer){
			    currentscanner = (VirusScanServer)scanner;
			    if (currentscanner.isLocalHost()){
			    	m_LocalScanServer = currentscanner.getName();
			    	break;
			    } 
			  }
	  	}
			if (m_LocalScanServer == null){
				//there is no localhost server.
				m_LocalScanServer = "";
			}
	  }
	  // The cached name is looked up again on every call, so a provider replaced in the table is
	  // seen; it is used only when available and below 90 percent load.
	  if (m_LocalScanServer.length() > 0){
	  	Object scanner = m_ProviderTable.get(m_LocalScanServer);
	  	if (scanner instanceof VirusScanServer) {
	  		currentscanner = (VirusScanServer)scanner;
	  		//Check the load
	  		if (currentscanner != null && currentscanner.isLocalHost() && currentscanner.isAvailable() && currentscanner.getLoad(true) < 90){
			    return currentscanner;
			  }
	  	}
	  }
  	return null;
  }

/**
 * Adds a provider to this group
 *
 */
	public void addProvider(Object provider) {
		// The provider is cast to VSIConfigurationProxy before its type is checked, so any other
		// type fails here with ClassCastException. A proxy that is neither an adapter nor a server
		// is silently ignored.
		String key = ((VSIConfigurationProxy)provider).getKey();
		if (provider instanceof VSIAdapter) {
			m_Adapters.add(key);
		} else if (provider instanceof VSIServer) {
			m_Servers.add(key);
		}
  }

	/**
	 * getName
	 * returns the name of the group.
	 *
	 * @return a string object containing the name of the group.
	 */
	public String getName() {
    return m_GroupName;
  }

	/**
	 * getParameter
	 * returns the requested parameter object.
	 *
	 * @return a compatible object implementing the parameter interface.
	 */
	public Parameter getParameter(String name) {
		if (m_Parameters.containsKey(name)){
      return (Parameter)m_Parameters.get(name);
    }
    else{
      return null;
    }
  }

	/**
	 * getParameters
	 * returns all parameter objects attached to this group.
	 *
	 * @return an array of parameters.
	 */
	public Parameter[] getParameters() {
		return (Parameter[])m_Parameters.values().toArray(new Parameter[0]);
  }

	/**
	 * setParameter
	 * set and/or store parameters at run time
	 *
	 * @return true if the parameter could be processed and set.
	 */
	public boolean setParameter(Parameter param) throws VSIServiceException{
    String key = param.getParameterName();
    m_Parameters.put(key, param);
    return true;
  }

/**
 * getProvider
 * returns the provider by index
 *
 * @return the requested provider.
 */
  public Provider getProvider(int index) throws VSIServiceException {
  	int size = m_ProviderTable.size();
  	if (index < size && index >= 0) {
  		// The index runs over the table's values in Hashtable iteration order, not in the order
  		// providers were added; this order is not stable across changes to the table.
  		Object[] list = m_ProviderTable.values().toArray();
  		if (list[index] instanceof VSIServiceException) {
  			throw (VSIServiceException)list[index];
  		}
  		return (Provider)list[index];
  	}
    throw new VSIServiceException(VSIServiceMessage.ID0309_INDEX_OUT_OF_RANGE
                                                 .create(String.valueOf(index),
                                                         String.valueOf(size)),
                                  null);
	  
  }
  
	/**
	 * getProvider
	 * returns the provider identified by name
	 *
	 * @return the requested provider.
	 */
	public Provider getProvider(String name) throws VSIServiceException {
		if (m_ProviderTable.containsKey(name)){
      if (m_ProviderTable.get(name) instanceof VSIServiceException) {
        throw (VSIServiceException)m_ProviderTable.get(name);
      }
      return (Provider)m_ProviderTable.get(name);
    }
    throw new VSIServiceException(VSIServiceMessage.ID0306_PROVIDER_NOT_AVAILABLE.
                                                 create(name),null);
  }

	/**
	 * getProviders
	 * returns a list for all service providers by getName()
	 *
	 * @return an array of strings containing the lookup names to fetch a provider configuration.
	 */
	public String[] getProviders() {
		// Adapter keys come before server keys, which matches the preference order used by
		// getInstance.
		Vector allProviders = new Vector(m_Adapters.size() + m_Servers.size());
		allProviders.addAll(m_Adapters);
		allProviders.addAll(m_Servers);
		return (String[])allProviders.toArray(new String[0]);
  }

/**
 * String toString()
 * returns the group name as string object.
 *
 * @return a copy of the group name.
 */
  public String toString(){
    return getName();
  }

	/**
	 * getInstance
	 * returns a reference to one vsi service provider of this group.
	 * Adapters are preferred, then a local server, then the server with the lowest load.
	 *
	 * @return a reference implementing the scan instance interface.
	 */
	public Instance getInstance() throws VSIServiceException{
		// An empty group fails at once; otherwise the order is adapters, the single-provider
		// shortcut, the local server, then the least loaded server.
		if (m_Adapters.size() == 0 && m_Servers.size() == 0){
			throw new VSIServiceException(VSIServiceMessage.ID0318_NO_PROVIDER_IN_GROUP
                                                       .create(m_GroupName),
					                                    	null);
		} 
		Object scanner = null;
    VSIServiceException ex = null;
    VirusScanAdapter adapter = null;
    VirusScanServer   server = null;
    int i = 0;
	  //try the adapters
    for (i=0;i<m_Adapters.size();i++){
		  scanner = m_ProviderTable.get(m_Adapters.get(i));
    	if (scanner instanceof VirusScanAdapter){
		    adapter = (VirusScanAdapter)scanner;
        if (adapter != null && adapter.isAvailable()){
		      return new GroupInstance(this, adapter.getInstance(), m_Parameters);
        }
      }else if (scanner instanceof VSIServiceException){
        ex = new VSIServiceException(VSIServiceMessage.ID0323_VSI_PROVIDER_ERROR
                                                      .create(m_Adapters.get(i), 
                                                              ((VSIServiceException)scanner).getMessage()),
                                    (VSIServiceException)scanner);
      } 
    }
    
    
	  //take a shortcut in case there is only one server
	  if (m_ProviderTable.size() == 1){
      scanner = m_ProviderTable.elements().nextElement();
      if (scanner instanceof VirusScanServer){
	    	server = (VirusScanServer)scanner;
	    	return new GroupInstance(this, server.getInstance(), m_Parameters);
      } else if (scanner instanceof VSIServiceException){
        throw new VSIServiceException(VSIServiceMessage.ID0323_VSI_PROVIDER_ERROR
                                                       .create(m_ProviderTable.keys().nextElement(), 
                                                               ((VSIServiceException)scanner)
                                                                .getMessage()),
                                      (VSIServiceException)scanner);
      }
	  }  
    

	  if ((server=checkForLocalServer()) != null){
	    return new GroupInstance(this, server.getInstance(), m_Parameters);
	  }
    
    //try the servers 
    int load = 75;
    String servername = null;
    for (i=0;i<m_Servers.size();i++){
		  scanner = m_ProviderTable.get(m_Servers.get(i));
      if (scanner instanceof VirusScanServer){
        server = (VirusScanServer)scanner;
        // This repeats the local server rule for local servers that were not cached by
        // checkForLocalServer.
        if (server !=null && server.isLocalHost() && server.isAvailable() && server.getLoad(true) < 90){
          return new GroupInstance(this, server.getInstance(), m_Parameters);
        } else if (server != null && server.isAvailable() && 0 <= server.getLoad(true) && server.getLoad(true) < load){
          load = server.getLoad(true);
          servername = (String)m_Servers.get(i);
          // A load below 10 ends the search early, so a later server with an even lower load is
          // not considered.
          if (load < 10) {
            //load is low enough, stop searching
          	break;
          }
        } 
      } else if (scanner instanceof VSIServiceException){
        ex = new VSIServiceException(VSIServiceMessage.ID0323_VSI_PROVIDER_ERROR
                                                      .create(m_Servers.get(i),
                                                      ((VSIServiceException)scanner).getMessage()),
                                     (VSIServiceException)scanner);
      }
    }
     
    // The chosen server is fetched again by name, because the table may have changed since the
    // loop.
    if (servername != null){
		  scanner = m_ProviderTable.get(servername);
      if (scanner instanceof VirusScanServer){
			  server = (VirusScanServer)scanner;
	      return new GroupInstance(this, server.getInstance(), m_Parameters);
      } else if (scanner instanceof VSIServiceException){
        throw new VSIServiceException(VSIServiceMessage.ID0323_VSI_PROVIDER_ERROR
                                                       .create(servername,
                                                               ((VSIServiceException)scanner).getMessage()), 
                                     (VSIServiceException)scanner);
      }else 	
    			throw new VSIServiceException(VSIServiceMessage.ID0318_NO_PROVIDER_IN_GROUP
                                                       .create(m_GroupName),
					                                    	null);
    }
    // When no candidate server was found, a stored provider error is preferred over the generic
    // "no provider in group" error.
    if (ex != null){
      throw ex;
    } else 	
    throw new VSIServiceException(VSIServiceMessage.ID0318_NO_PROVIDER_IN_GROUP
                                                   .create(m_GroupName),
					                                    null);
  }
   
	/**
	 * returnInstance
	 * use this method to signal to the VSI service provider that the instance is no longer used.
	 *
	 * @param instance the reference to the scan instance. The given instance might become
   *                 invalid after this call.
	 */
	public void returnInstance(Instance instance) {
    // A null instance is ignored. A foreign instance type is only traced, never thrown, so the
    // caller never sees a failure from this method.
    if (instance == null){
      return;
    }
    try{
		  if (instance instanceof GroupInstance){
        GroupInstance ginst = (GroupInstance)instance;
        ginst.releaseInstance();
      }else{
        throw new VSIServiceException(VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create(),null);
      }
    } catch(Exception e){
      LOCATION.traceThrowableT(Severity.ERROR,"returnInstance()",e);
    }
  }

	/**
	 * method: evaluate the return code
	 */
  protected static boolean evalReturnCode(final String objectName, final String objectType, final boolean treatNotScannedAsSuccess, final LinkedList infections, final LinkedList scanErrors, final int returnCode) throws VSIServiceException, VirusInfectionException, VirusScanException {
		// Zero means a clean result and returns true with no audit entry; negative codes mean a
		// finding and always throw VirusInfectionException; positive codes throw
		// VirusScanException unless the code is 14 and the caller opted in.
		if (returnCode == 0) {
			return true;
		} else if (returnCode < 0) {
			VSIServiceMessage error = null;
			// there was infection found
			if (infections != null && infections.size() != 0) {
				// With exactly one infection the message names that object and its virus; -3 and
				// -6 get their own messages, every other negative code is reported as a virus
				// found.
				if (infections.size() == 1) {
					switch (returnCode) {
					case -3:
						error = VSIServiceMessage.ID0414_VSI_ACTIVE_CONTENT_0.create(((Infection)infections.get(0)).getObjectName(),((Infection)(infections.get(0))).getVirusName());
						break;
					case -6:
						error = VSIServiceMessage.ID0417_VSI_POLICY_BLOCK_0.create(((Infection)infections.get(0)).getObjectName(),((Infection)(infections.get(0))).getVirusName());
						break;
					default:
						error = VSIServiceMessage.ID0402_VSI_VIRUS_FOUND_2.create(((Infection)infections.get(0)).getVirusName(),((Infection)(infections.get(0))).getObjectName());
						break;
					}
				} else {
					// With several infections each one is audited separately before the summary is
					// built; eventInfo is reused, so each log call sees only the current detail.
					if (SecurityAudit.isLogged("VIRUS_FOUND")) {
						Map eventInfo = new HashMap();
						for (int i=0; i<infections.size();i++) {
							switch (returnCode) {
							case -3:
								error = VSIServiceMessage.ID0414_VSI_ACTIVE_CONTENT_0.create(((Infection)infections.get(i)).getObjectName(),((Infection)(infections.get(i))).getVirusName());
								break;
							case -6:
								error = VSIServiceMessage.ID0417_VSI_POLICY_BLOCK_0.create(((Infection)infections.get(i)).getObjectName(),((Infection)(infections.get(i))).getVirusName());
								break;
							default:
								error = VSIServiceMessage.ID0402_VSI_VIRUS_FOUND_2.create(((Infection)infections.get(i)).getVirusName(),((Infection)(infections.get(i))).getObjectName());
								break;
							}
							eventInfo.put("Detail",error.toString());
							SecurityAudit.log("VIRUS_FOUND", objectType, eventInfo);
						}
					}					
					// The summary message carries the object name and the infection count, for
					// example "3" for three infections, and overwrites the last per-infection
					// message.
					switch (returnCode) {
					case -3:
						error = VSIServiceMessage.ID0415_VSI_ACTIVE_CONTENT_1.create(objectName, String.valueOf(infections.size()));
						break;
					case -6:
						error = VSIServiceMessage.ID0418_VSI_POLICY_BLOCK_1.create(objectName, String.valueOf(infections.size()));
						break;
					default:
						error = VSIServiceMessage.ID0401_VSI_VIRUS_FOUND_0.create(objectName, String.valueOf(infections.size()));
						break;
					}
				}
			} else {
				// A negative code with a null or empty infection list still throws, with a message
				// that names only the object.
				switch (returnCode) {
				case -3:
					error = VSIServiceMessage.ID0413_VSI_ACTIVE_CONTENT.create(objectName);
					break;
				case -6:
					error = VSIServiceMessage.ID0416_VSI_POLICY_BLOCK.create(objectName);
					break;
				default:
					error = VSIServiceMessage.ID0400_VSI_VIRUS_FOUND.create(objectName);
					break;
				}			
			}
			// The summary is audited after any per-infection entries, so with several infections
			// the audit shows n detail entries followed by one summary.
			if (SecurityAudit.isLogged("VIRUS_FOUND")) {
				Map eventInfo = new HashMap();
				eventInfo.put("Detail",error.toString());
				SecurityAudit.log("VIRUS_FOUND", objectType, eventInfo);
			}
			throw new VirusInfectionException(infections,error,returnCode,null);
		} else if (returnCode == 14 && treatNotScannedAsSuccess) {
			// object could not be scanned, but the caller wants this 
			// to be treated as success.
			VSIServiceMessage message = null;
			// Code 14 with the opt-in returns true instead of throwing; the message names the
			// object type only when scan errors were reported.
			if (scanErrors != null && scanErrors.size() != 0) {
				message = VSIServiceMessage.ID0452_VSI_NOT_SCAN.create(objectType);
			} else {
				message = VSIServiceMessage.ID0451_VSI_NOT_SCAN.create();
			}
			// The event is written either to the security audit or to the trace at severity 300,
			// never to both.
			if (SecurityAudit.isLogged("NOT_SCANNED")) {
				Map eventInfo = new HashMap();
				eventInfo.put("Detail",message.toString());
				SecurityAudit.log("NOT_SCANNED", objectType, eventInfo);
			} else {
				message.log(Severity.INFO,VSILoggingCategories.VSI_VIRUS,LOCATION,objectName);
			}
			return true;
		} else {
			VSIServiceMessage error = null;
			// there were scan errors reported
			if (scanErrors != null && scanErrors.size() != 0) {
				if (scanErrors.size() == 1) {				
					error = VSIServiceMessage.ID0411_VSI_SCAN_ERROR_0.create(((ScanError)scanErrors.get(0)).getObjectName(),((ScanError)(scanErrors.get(0))).getErrorText());
				} else {
					if (SecurityAudit.isLogged("SCAN_FAILED")) {
						Map eventInfo = new HashMap();
						for (int i=0; i<scanErrors.size();i++) {
							error = VSIServiceMessage.ID0411_VSI_SCAN_ERROR_0.create(((ScanError)scanErrors.get(i)).getObjectName(),((ScanError)(scanErrors.get(i))).getErrorText());
							eventInfo.put("Detail",error.toString());
							SecurityAudit.log("SCAN_FAILED", objectType, eventInfo);
						}
					}					
					error = VSIServiceMessage.ID0412_VSI_SCAN_ERROR_1.create(objectName, String.valueOf(scanErrors.size()));
				}
			} else {
				error = VSIServiceMessage.ID0410_VSI_SCAN_ERROR.create(objectName);
			}
			if (SecurityAudit.isLogged("SCAN_FAILED")) {
				Map eventInfo = new HashMap();
				eventInfo.put("Detail",error.toString());
				SecurityAudit.log("SCAN_FAILED", objectType, eventInfo);
			}
			throw new VirusScanException(scanErrors,error,returnCode,null);
		}
	}	
	
    /**
     * Loads a class by name, rethrowing a ClassNotFoundException
     * as a NoClassDefFoundError. */
    static Class loadClass(String forName) {
        try {
            return Class.forName(forName);
        } catch (ClassNotFoundException failed) {
            throw new NoClassDefFoundError(failed.getMessage());
        }
    }
}
