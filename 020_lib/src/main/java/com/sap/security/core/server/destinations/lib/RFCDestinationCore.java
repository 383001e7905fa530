/*
 * Keeps an RFC destination's stored settings in one Properties object and turns them into a new
 * JCo connection Properties each time getJCoProperties is called. setJcoProperties clears the
 * known connection keys, merges in new ones and then writes the three mode keys; getJCoProperties
 * reads the authentication, connection, pool and SNC modes and copies the matching keys, or fills
 * in defaults. The SNC library and SNC name are static, so every instance shares them, and they
 * must be set before an SNC destination is converted. A CURRENT_USER destination needs
 * setLoginTicket first. Ticket and user-mapping authentication are handed to
 * AssertionTicketJCOProperties or to a UserMappingRetriever loaded by class name.
 */
package com.sap.security.core.server.destinations.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * BAckend-System specific Destination configuration class for SAP J2EE Engine.
 * Stores the configuration data of an RFC destination and converts it
 * into JCo connection properties.
 */

public class RFCDestinationCore implements Serializable {
   
  /**
   * Holds both jco.* keys and this class's own keys (AUTHENTICATION_MODE, CONNECTION_MODE,
   * POOL_MODE, QOP_TEXT, destination.name), all read by getJCoProperties.
   */
  protected Properties destinationProperties;
  
  /**
   * Static, so one setSNCLib call applies to every destination; getJCoProperties requires it and
   * SNCMyName to be non-null and non-empty once snc_mode is "1".
   */
  protected static String SNCLib = null;
  protected static String SNCMyName = null;

  // authentication types
  /**
   * <code>AUTHENTICATION_MODE</code> constant used as a key in the Settings
   * map that specifies which credentials are used for the target R/3 connection.
   */
  public static final String RFCDestinationCore_AUTHENTICATION_MODE = "AUTHENTICATION_MODE";
  /**
   * Each authentication value picks a branch in getJCoProperties: CURRENT_USER copies the ticket
   * from setLoginTicket, ASSERTION_TICKET returns an AssertionTicketJCOProperties, CONFIGURED_USER
   * copies the stored user and password, and USER_MAPPING asks a UserMappingRetriever.
   */
  public static final String RFCDestinationCore_AUTHENTICATION_MODE_CURRENT_USER = "CURRENT_USER";
  public static final String RFCDestinationCore_AUTHENTICATION_MODE_CURRENT_USER_ASSERTION_TICKET = "ASSERTION_TICKET";
  public static final String RFCDestinationCore_AUTHENTICATION_MODE_CONFIGURED_USER = "CONFIGURED_USER";
  public static final String RFCDestinationCore_AUTHENTICATION_MODE_USER_MAPPING = "USER_MAPPING";

  // connection modes
  /**
   * <code>CONNECTION_MODE</code> constant used as a key in the Settings
   * map that specifies the connection parameters to be used. You 
   * should check the associated value for either <code>LOAD_BALANCING</code>
   * or <code>DIRECT_CONNECTION</code>. 
   *
   * If this constant is not contained in the map, <code>DIRECT_CONNECTION</code>
   * will be assumed.
   */
  public static final String RFCDestinationCore_CONNECTION_MODE = "CONNECTION_MODE";
  /**
   * If {@link RFCDestinationCore#RFCDestinationCore_CONNECTION_MODE} is set to <code>LOAD_BALANCING</code>,
   * the following keys are used: <br/>
   * 
   *     jco.client.group
   *     jco.client.mshost
   *     jco.client.msserv
   *     jco.client.r3name
   */
  public static final String RFCDestinationCore_CONNECTION_MODE_LOAD_BALANCING = "LOAD_BALANCING";
  /**
   * If {@link RFCDestinationCore#RFCDestinationCore_CONNECTION_MODE} is set to <code>DIRECT_CONNECTION</code>,
   * the following keys are used: <br/>
   *     jco.client.ashost
   *     jco.client.sysnr
   */
  public static final String RFCDestinationCore_CONNECTION_MODE_DIRECT_CONNECTION = "DIRECT_CONNECTION";

  /**
   * use this destination for its Repository function
   */
  private static String RFCDestinationCore_REPOSITORY_DESTINATION_THIS = "This Destination";

  /**
   * <code>POOL_MODE</code> constant used as a key in the Settings
   * map that specifies the pooling mode to be used.  You should
   * expect the associated value to be either <code>POOL_MODE_SINGLE</code>
   * or <code>POOL_MODE_POOLED</code>.
   * <br/>
   *
   * If this constant is not contained in the map, <code>POOL_MODE_POOLED</code>
   * will be assumed.
   */
  public static final String RFCDestinationCore_POOL_MODE = "POOL_MODE";
  /**
   * Use this <code>POOL_MODE</code> value for destinations
   * without pool settings.
   */
  public static final String RFCDestinationCore_POOL_MODE_SINGLE = "POOL_MODE_SINGLE";

  /**
   * Use this <code>POOL_MODE</code> value for destinations
   * with pool settings.
   */
  public static final String RFCDestinationCore_POOL_MODE_POOLED = "POOL_MODE_POOLED";
  
  /**
   * Stored exactly as passed to setLoginTicket; getJCoProperties copies it into
   * jco.client.mysapsso2 and fails if it is still null in CURRENT_USER mode.
   */
  private String SSO2CredentialEncoded = null;
  
  public  RFCDestinationCore(){
    destinationProperties = new Properties();
  }

  public static void setSNCLib(String lib) {
		SNCLib = lib;
	}
	
	public static String getSNCLib() {
		return SNCLib;
	}  

	public static String getSNCMyName() {
		return SNCMyName;
	}
	
	public static void setSNCMyName(String myName) {
		SNCMyName = myName;
	}
  
    
  /**
   * Keeps the caller's object itself, so later setJcoProperties, setName and wipe calls change
   * that same instance.
   */
  public void setDestinationProperties(Properties p){
  	this.destinationProperties = p;
  }
  
  /**
   * Builds a new Properties on every call and only reads destinationProperties. It throws
   * IllegalStateException when ticket mode lacks r3name or client, when CURRENT_USER has no logon
   * ticket, when SNC settings are missing, or when user mapping fails.
   */
  public Properties getJCoProperties() throws IllegalStateException {
  	Properties jcoProperties = null;
	  
	String authenticationMode = (String) destinationProperties.get(RFCDestinationCore_AUTHENTICATION_MODE);
 	// The returned object starts with a placeholder under jco.client.mysapsso2 and fetches a new
 	// ticket whenever that key is read, so the ticket is never stored here.
 	if (RFCDestinationCore_AUTHENTICATION_MODE_CURRENT_USER_ASSERTION_TICKET.equals(authenticationMode)) {
 		String targetSID = destinationProperties.getProperty("jco.client.r3name",null);
 		String targetClient = destinationProperties.getProperty("jco.client.client",null);
 		if (targetSID != null && targetClient != null) {
 			if (targetSID != null && targetClient != null) {
 				jcoProperties = new AssertionTicketJCOProperties(targetSID, targetClient);
 			}
 		} else {
 			// For example, r3name "ABC" with no jco.client.client ends here, before any other key
 			// is built.
 			throw new IllegalStateException("Client and System ID must be configured when using assertion tickets. Please add System ID and Client to the destination.");
 		}
 	} else {
 		jcoProperties = new Properties();
 	}	
	// AUTHENTICATION_MODE must be set: a null mode reaches Hashtable.put here as a null value,
	// which throws NullPointerException.
	jcoProperties.setProperty("jco.client.auth_type", authenticationMode);
	jcoProperties.setProperty("jco.client.type", "3");

	// Only the exact value "LOAD_BALANCING" selects message-server keys; a missing or any other
	// value gives a direct connection. Missing keys become "" and are removed by the final empty
	// filter.
	if (RFCDestinationCore_CONNECTION_MODE_LOAD_BALANCING.equals(destinationProperties.get(RFCDestinationCore_CONNECTION_MODE))){
		jcoProperties.setProperty("jco.client.group", 
							destinationProperties.getProperty("jco.client.group", ""));      
		jcoProperties.setProperty("jco.client.mshost",
							destinationProperties.getProperty("jco.client.mshost", ""));     
		jcoProperties.setProperty("jco.client.r3name",
							destinationProperties.getProperty("jco.client.r3name", ""));     
		jcoProperties.setProperty("jco.client.msserv",
							destinationProperties.getProperty("jco.client.msserv", "")); 
	 }
	 else{
		jcoProperties.setProperty("jco.client.ashost", 
							destinationProperties.getProperty("jco.client.ashost", ""));     
		jcoProperties.setProperty("jco.client.sysnr", 
							destinationProperties.getProperty("jco.client.sysnr", ""));      
	 }
	// The gateway is copied only as a pair: gwhost "gw1" with a blank gwserv copies neither value.
	if (!destinationProperties.getProperty("jco.client.gwhost", "").trim().equals("") &&
		!destinationProperties.getProperty("jco.client.gwserv", "").trim().equals("")) {
	  // gwhost and gwserv are set - use them as connection parameters
	  jcoProperties.setProperty("jco.client.gwhost", destinationProperties.getProperty("jco.client.gwhost"));
	  jcoProperties.setProperty("jco.client.gwserv", destinationProperties.getProperty("jco.client.gwserv"));
	}
	  
	if (RFCDestinationCore_AUTHENTICATION_MODE_CONFIGURED_USER.equals(authenticationMode)) {
	  jcoProperties.setProperty("jco.client.user", destinationProperties.getProperty("jco.client.user", ""));
	  jcoProperties.setProperty("jco.client.passwd", destinationProperties.getProperty("jco.client.passwd", ""));
	}
	
	// Target system class and name may be null here; the retriever implementation is then expected
	// to reject them.
	if (RFCDestinationCore_AUTHENTICATION_MODE_USER_MAPPING.equals(authenticationMode)) {
		String targetSystemCreationClassName = destinationProperties.getProperty("targetsystemcreationclassname");
		String targetSystemName = destinationProperties.getProperty("targetsystemname");
		UserMappingRetriever retriever = null;    
		try {			
			// The implementation is loaded by name, so any failure to find or create it becomes an
			// IllegalStateException, not a checked error.
			Class clazz = Class.forName("com.sap.security.core.server.destinations.lib.UserMappingRetrieverImpl");
			retriever = (UserMappingRetriever) clazz.newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("User mapping could data could not be retrieved",ex);
		}
		try {
			// The retriever writes jco.client.user and jco.client.passwd straight into
			// jcoProperties; its exceptions are rethrown unchecked with the same message.
			retriever.addUserMappingData(jcoProperties,targetSystemCreationClassName,targetSystemName);
		} catch (Exception e) {
			throw new IllegalStateException(e.getLocalizedMessage(),e);
		}
	}	
	if (RFCDestinationCore_AUTHENTICATION_MODE_CURRENT_USER.equals(authenticationMode)) {
		if (SSO2CredentialEncoded == null) {
			throw new IllegalStateException("No SAP logon ticket found");
		} else {
			jcoProperties.setProperty("jco.client.mysapsso2", SSO2CredentialEncoded);
		}
	}
	
	// Client, language and router are copied only when non-blank, so whitespace-only values are
	// left out entirely.
	if (!destinationProperties.getProperty("jco.client.client", "").trim().equals("")) {
	 jcoProperties.setProperty("jco.client.client",
	                    destinationProperties.getProperty("jco.client.client"));
	}
	if (!destinationProperties.getProperty("jco.client.lang", "").trim().equals("")) {
	 jcoProperties.setProperty("jco.client.lang",
	                    destinationProperties.getProperty("jco.client.lang"));
	}
	if (!destinationProperties.getProperty("jco.client.saprouter", "").trim().equals("")) {
	 jcoProperties.setProperty("jco.client.saprouter",
	                    destinationProperties.getProperty("jco.client.saprouter"));
	}
	// Accepts "true" or "1" after trimming and always writes "1"; a value such as "yes" leaves the
	// flag unset. The same rule applies to trace below.
	if (destinationProperties.getProperty("jco.client.abap_debug", "false").trim().equals("true") ||
	    destinationProperties.getProperty("jco.client.abap_debug", "0").trim().equals("1")) {
	 jcoProperties.setProperty("jco.client.abap_debug",
	                    "1");
	}
	if (destinationProperties.getProperty("jco.client.trace", "false").trim().equals("true") ||
	    destinationProperties.getProperty("jco.client.trace", "0").trim().equals("1")) {
	 jcoProperties.setProperty("jco.client.trace",
	                    "1");
	}
	// A missing POOL_MODE counts as pooled, so such a destination gets the defaults peak_limit 10,
	// pool_capacity 5, max_get_client_time 10000 and expiration_time 300000 unless it stores its
	// own values.
	if (RFCDestinationCore_POOL_MODE_POOLED.equals(
	        destinationProperties.getProperty(RFCDestinationCore_POOL_MODE, RFCDestinationCore_POOL_MODE_POOLED))) {
	  jcoProperties.setProperty("jco.destination.peak_limit",
	                     destinationProperties.getProperty("jco.destination.peak_limit", "10"));
	  jcoProperties.setProperty("jco.destination.pool_capacity",
	                     destinationProperties.getProperty("jco.destination.pool_capacity", "5"));
	  jcoProperties.setProperty("jco.destination.max_get_client_time",
	                     destinationProperties.getProperty("jco.destination.max_get_client_time", "10000"));
	  jcoProperties.setProperty("jco.destination.expiration_time",
	                     destinationProperties.getProperty("jco.destination.expiration_time", "300000"));
	}
	
	// The fallback is the fixed marker "This Destination". Any other configured name is passed on
	// without repository user or password; otherwise those two are copied and are dropped later if
	// empty.
	String repositoryDestination =
	destinationProperties.getProperty("jco.destination.repository_destination",
	                                                   this.RFCDestinationCore_REPOSITORY_DESTINATION_THIS);
	if (!RFCDestinationCore_REPOSITORY_DESTINATION_THIS.equals(repositoryDestination)) {
	  // don't set an user and passowrd because the repository
	  // destination uses other connection parameters
	  jcoProperties.setProperty("jco.destination.repository_destination", repositoryDestination);
	} else {
	  jcoProperties.setProperty("jco.destination.repository.user",
	                     destinationProperties.getProperty("jco.destination.repository.user", ""));
	  jcoProperties.setProperty("jco.destination.repository.passwd",
	                     destinationProperties.getProperty("jco.destination.repository.passwd", ""));
	}
	//codepage does NOT default to anything if it is not in the destination properties
	jcoProperties.setProperty("jco.client.codepage",
	                   destinationProperties.getProperty("jco.client.codepage", ""));
	
	// Copied even when absent; the empty filter then drops it along with codepage.
	jcoProperties.setProperty("jco.client.cpic_trace",
	                   destinationProperties.getProperty("jco.client.cpic_trace", ""));
	
	// SNC is switched on only by exactly "1"; "0", a missing key or any other text skips the whole
	// block.
	if ("1".equals(destinationProperties.getProperty("jco.client.snc_mode","0"))) {
	  // use SNC

	  // take over all non-empty SNC settings of the destination
	  Enumeration keyEnumerator = destinationProperties.keys();
	  // Copies every non-empty jco.client.snc* key, including snc_mode, snc_partnername and any
	  // stored snc_qop. snc_lib and snc_myname are then overwritten with the static values.
	  while (keyEnumerator.hasMoreElements()) {
	      String key = (String)keyEnumerator.nextElement();
	      if ((key.startsWith("jco.client.snc")) && (!"".equals(destinationProperties.getProperty(key,"")))) {
	          jcoProperties.setProperty(key,destinationProperties.getProperty(key));
	      }
	  }
	  // The call continues only if both static SNC values are non-null and non-empty; otherwise
	  // the message names this destination, or nothing if it has no name.
	  if ((this.SNCLib != null) && (!"".equals(this.SNCLib)) && (this.SNCMyName != null) && (!("".equals(this.SNCMyName)))) {
	  } else {
	     String m = "RFC destination " + ((getName() != null)? getName() : "");
	     m += " configured to use SNC, but one or more of required parameters \n";
	     m +=  "are not set in the profile. Please check for the availability of the following parameters: \n";
	     m += "\"snc/gssapi_lib\" specifies the path to the SNC Library, \n";
	     m +=	"\"snc/identity/as\" specifies the engine's SNC name. \n";
	     throw new IllegalStateException(m);	      
	  }
	  jcoProperties.setProperty("jco.client.snc_lib", this.SNCLib);
	  jcoProperties.setProperty("jco.client.snc_myname", this.SNCMyName);
	  
	  // SNC QoP is available in three levels
	  // examine the TEXT part of the properties entry to extract it
	  if (destinationProperties.getProperty("QOP_TEXT","").startsWith("1:")) {
	      // Reached when QOP_TEXT starts with "1:"; a text such as "2: ..." takes the next branch
	      // and sets "2". With no matching prefix, any snc_qop copied by the loop above stays.
	      jcoProperties.setProperty("jco.client.snc_qop","1");
	  }
	  if (destinationProperties.getProperty("QOP_TEXT","").startsWith("2:")) {
	      jcoProperties.setProperty("jco.client.snc_qop","2");
	  }
	  if (destinationProperties.getProperty("QOP_TEXT","").startsWith("3:")) {
	      jcoProperties.setProperty("jco.client.snc_qop","3");
	  }
	}
	
	//filter out empty values
	Enumeration keyEnumerator = jcoProperties.keys();
	// Keys are collected first and removed only after the enumeration ends, so the table is not
	// changed while it is being walked.
	List emptyEntryList =new ArrayList();
	while (keyEnumerator.hasMoreElements()) {
	  String key = (String)keyEnumerator.nextElement();
	  // On an AssertionTicketJCOProperties this read of jco.client.mysapsso2 goes through its
	  // overriding getProperty and fetches a ticket; if none comes back, the "" default causes the
	  // key to be removed.
	  if ("".equals(jcoProperties.getProperty(key,"").trim())) {
	     emptyEntryList.add(key);
	  }
	}
	for(int i=0;i<emptyEntryList.size();i++){
		jcoProperties.remove(emptyEntryList.get(i));
	}		
	return jcoProperties;  	
  }

  /**
   * Stale keys are wiped first, so a switch from load balancing to a direct connection does not
   * leave mshost behind. The three modes are written last and override the same keys in
   * jcoProperties; destinationProperties must be non-null here and the modes must not be null.
   */
  public void setJcoProperties(String authenticationMode, String connectionMode,String poolMode, Properties jcoProperties) {
	    wipeJCOProperties();
	    destinationProperties.putAll(jcoProperties);
	    destinationProperties.setProperty(RFCDestinationCore_AUTHENTICATION_MODE,authenticationMode);
	    destinationProperties.setProperty(RFCDestinationCore_CONNECTION_MODE,connectionMode);
	    destinationProperties.setProperty(RFCDestinationCore_POOL_MODE,poolMode);
  }

  /**
   * Defaults to POOL_MODE_SINGLE, so destinations stored this way get no pool keys from
   * getJCoProperties, unlike one with no POOL_MODE at all.
   */
  public void setJcoProperties(String authenticationMode, String connectionMode, Properties jcoProperties) {
	  setJcoProperties(authenticationMode, connectionMode, RFCDestinationCore_POOL_MODE_SINGLE, jcoProperties);
  }

  /**
   * Removes only the listed keys; destination.name, QOP_TEXT, the mode keys and any other jco.*
   * keys survive, and the caller overwrites the mode keys.
   */
  private void wipeJCOProperties() {
	  if (destinationProperties == null) return;
	  destinationProperties.remove("jco.client.group");
	  destinationProperties.remove("jco.client.mshost");
	  destinationProperties.remove("jco.client.r3name");
	  destinationProperties.remove("jco.client.ashost");
	  destinationProperties.remove("jco.client.sysnr");
	  destinationProperties.remove("jco.client.gwhost");
	  destinationProperties.remove("jco.client.gwserv");
	  destinationProperties.remove("jco.client.user");
	  destinationProperties.remove("jco.client.passwd");
	  destinationProperties.remove("jco.client.client");
	  destinationProperties.remove("jco.client.lang");
	  destinationProperties.remove("jco.client.saprouter");
	  destinationProperties.remove("jco.client.abap_debug");
	  destinationProperties.remove("jco.client.trace");
	  destinationProperties.remove("jco.client.cpic_trace");
	  destinationProperties.remove("jco.client.msserv");
	  destinationProperties.remove("jco.client.codepage");
	  destinationProperties.remove("jco.destination.peak_limit");
	  destinationProperties.remove("jco.destination.pool_capacity");
	  destinationProperties.remove("jco.destination.max_get_client_time");
	  destinationProperties.remove("jco.destination.repository_destination");
	  destinationProperties.remove("jco.destination.expiration_time");
	  destinationProperties.remove("jco.destination.repository.user");
	  destinationProperties.remove("jco.destination.repository.passwd");
	  destinationProperties.remove("jco.client.snc_mode");
	  destinationProperties.remove("jco.client.snc_qop");
	  destinationProperties.remove("jco.client.snc_partnername");
	  destinationProperties.remove("jco.client.snc_myname");
	  destinationProperties.remove("jco.client.snc_lib");
	  destinationProperties.remove("targetsystemcreationclassname");
	  destinationProperties.remove("targetsystemname");
  }

  
  public int getMaxPoolSize() {
	  // Uses "10000" when pool_capacity is absent; a non-numeric value throws
	  // NumberFormatException.
	  return Integer.parseInt(getDestinationProperties().getProperty("jco.destination.pool_capacity","10000"));
  }
  
  public long getMaxWaitTime() {
	  // Uses "10" when max_get_client_time is absent; a non-numeric value throws
	  // NumberFormatException.
	  return Long.parseLong(getDestinationProperties().getProperty("jco.destination.max_get_client_time", "10")); 
  }
	
  public Properties getDestinationProperties() {
	return destinationProperties;
  }
  
  public String getName() {
	// Returns null until setName or an assigned Properties supplies destination.name.
	return destinationProperties.getProperty("destination.name");
  }
  
  public void setName(String name) {
    destinationProperties.setProperty("destination.name",name);
  }
  
  /**
   * Returns the name of the destination whose user and password authenticate
   * the repository's RFC connections: the configured repository destination,
   * or this destination's name if none is configured.
   * @return destination name for authenticating repository's RFC connections.
   */
  public String getRepositoryAuthenticationDestination() {
	String repositoryDestination =
		destinationProperties.getProperty("jco.destination.repository_destination",
	    		                                                   this.RFCDestinationCore_REPOSITORY_DESTINATION_THIS);
	// With no repository destination and no name set, this returns null.
	if (!RFCDestinationCore_REPOSITORY_DESTINATION_THIS.equals(repositoryDestination)) {
		return repositoryDestination;
	}
	else
		return getName();
	  }
  
  /**
   * Stores the ticket without any change; in CURRENT_USER mode it must be called before
   * getJCoProperties, which otherwise throws.
   */
  public void setLoginTicket(String SSO2CredentialRaw) {
    String method = "setLoginTicket";
    this.SSO2CredentialEncoded = SSO2CredentialRaw;
  }

}
