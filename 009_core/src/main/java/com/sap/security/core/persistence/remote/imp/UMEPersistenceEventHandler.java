/*
 * Serves persistence requests from a remote consumer: it checks the request version and the
 * caller's permission, then dispatches on the numeric request type to the local principal databag
 * factory or to the metadata of a single data source. Each case reads its positional parameters
 * from the request, calls the factory and wraps the result in a Response tagged with the same
 * request type. Exceptions raised after the permission check, including those from wrong parameter
 * types or counts, come back inside a Response instead of being thrown. Unknown request types, and
 * metadata requests whose data source ID matches nothing, return null.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.ICommunicationEventHandler;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.persistence.remote.fpn.imp.RemoteProducerAccessPermission;
import com.sap.security.core.util.IUMTrace;

import java.security.AccessControlException;
import java.util.Locale;

/**
 * Has no instance state; each request is handled within handleRequest, using local variables and
 * the static trace and permission constants.
 */
public class UMEPersistenceEventHandler implements ICommunicationEventHandler {
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/remote/imp/UMEPersistenceEventHandler.java#5 $ from $DateTime: 2008/07/25 11:23:39 $ ($Change: 23699 $)";
    /**
     * Used only in the catch block of handleRequest, to log failures at debug level.
     */
    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    /**
     * Checked for every request type outside the write set, including a plain ping.
     */
    private static RemoteProducerAccessPermission READ_PERMISSION = new RemoteProducerAccessPermission("READ");
    /**
     * Required instead of read permission for request types 2000, 2001, 2002 and 3002.
     */
    private static RemoteProducerAccessPermission WRITE_PERMISSION = new RemoteProducerAccessPermission("WRITE");
	
	/**
	 * Handles one request in this order: version check, permission check, then parameter decoding
	 * and the factory call inside a single try block. The returned Response carries the request's
	 * own type, so the caller can match the answer to the request.
	 */
	public IResponse handleRequest(IRequest request) {		
		int requestType  = request.getRequestType();
		long requestVersion = request.getRequestVersion();
		// Versions 0 to 3 are accepted. A request of version 4 is refused with a
		// CommunicationException before any user lookup or factory access.
		if (requestVersion > 3L){
			return new Response(requestType, new CommunicationException("Request cannot be handled because of version incompatibility: "+requestVersion+">"+3L));
		}
		
		// Looked up again for every request, so the permission check applies to whoever is
		// authenticated on this call.
		IUser loggedInUser  = UMFactory.getAuthenticator().getLoggedInUser();
		
		
		// Both permission checks sit inside this branch, so they run only when a logged-in user is
		// returned.
		if(loggedInUser != null){
			// Only write permission is tested for these types; a user who has write but not read
			// permission still gets through.
			if(requestType == 2000 || requestType == 2001 || requestType == 2002 || requestType == 3002){
				if(!loggedInUser.hasPermission(WRITE_PERMISSION))
					return new Response(requestType, new AccessControlException("User \""+((IPrincipal)loggedInUser).getUniqueID()+"\" has no write permission on producer system. Assign a role that contains action \"Remote_Producer_Write_Access\" to this user on the producer system to grant write access."));
			}else if(!loggedInUser.hasPermission(READ_PERMISSION)){
				// The error response names the caller's unique ID and the role action needed, so
				// the consumer side can show the cause.
				return new Response(requestType, new AccessControlException("User \""+((IPrincipal)loggedInUser).getUniqueID()+"\" has no read permission on producer system. Assign a role that contains action \"Remote_Producer_Read_Access\" to this user on the producer system to grant read access."));
			}
		}
			
		
		// From here on, every Exception, including ClassCastException or
		// ArrayIndexOutOfBoundsException from malformed parameters, becomes an error Response in
		// the catch block below.
		try{
	 		IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
			// Reused by several cases for a boolean result from the factory, which is then sent as
			// Boolean.TRUE or Boolean.FALSE.
			boolean dummy;
			// Stays null when no case assigns it, which is what an unknown type or an unmatched
			// data source ID returns.
			IResponse response = null;
			// read parameters
			String  attribute = null;
	 		String  namespace = null;
			String  uniqueid = null;
	 		String  type = null;
			String  uniqueids[] = null;
	 		IPrincipalDatabag  p = null;
			String  types[] = null;
	 		IPrincipalDatabag  ps[] = null;
			AttributeList attrList = null;
	 		String datasourceID = null;
			IDataSourceMetaData[] dsmd = null;
			String key = null;
			IPersistenceCollection collection = null;
			IPersistenceCollection[] collections = null;
		 	
		 	
		 	
		 	// Types 1000 to 1015 read principal data, 2000 to 2002 change data, and 3000 to 3005
		 	// address the metadata of one data source chosen by its ID. The variables above are
		 	// shared by all cases.
		 	switch (requestType){
		 		// Takes no parameters and touches no data; it only confirms that the handler is
		 		// reachable and that the version and read permission checks passed.
		 		case 1000: response = new Response(requestType,"OK"); //Ping request
		 										break;
		 									  
		 		case 1001: //checkCredentials request
		 											p = (IPrincipalDatabag) request.getParameters()[0];
								 					IPersistenceMap credentials = (IPersistenceMap) request.getParameters()[1];
					 								// The int from the factory is boxed and sent back
					 								// unchanged; this handler does not interpret its
					 								// value.
					 								int intdummy = factory.checkCredentials(p,credentials);
					 								response = new Response(requestType, new Integer(intdummy));
					 								break;
		 									  
		 		case 1002: //getAttributeNames for a UUID request
		 		 									// get parameters
									 				uniqueid = (String) request.getParameters()[0];
									 				namespace = (String) request.getParameters()[1];
 					 								// Only the unique ID is sent, so a new databag is
 					 								// built locally. It goes back together with the
 					 								// names as a two-element array, databag first and
 					 								// collection second.
 					 								p = new PrincipalDatabag(uniqueid);
								 					IPersistenceCollection allAttributes = factory.getAttributeNames(p, namespace);
								 					response = new Response(requestType, new Object[]{p, allAttributes});
								 					break;

		 		// Answers in the same two-element shape as 1002: the locally built databag, then
		 		// the namespace collection.
		 		case 1003: //getAttributeNamespaces for a UUID request
		 											uniqueid = (String) request.getParameters()[0];
						 							p = new PrincipalDatabag(uniqueid);
						 							collection = factory.getAttributeNamespaces(p);
	                                                response = new Response(requestType, new Object[]{p,collection});
	                                                break;
	                                                
                                                
		 		case 1004: //getPrincipalDatabag
		 											// get parameters
													uniqueid = (String) request.getParameters()[0];
													// May be null. A list is created only when an ACL
													// principal must be added below.
													attrList = (AttributeList) request.getParameters()[1];
													
													
													//
													// ACL: add the unique ID of the user with the given logon ID
													//      as ACL principal
													//
													if (request.getParameters().length > 2) {
														// A third parameter means the databag is read on
														// behalf of the user with this logon ID.
														String logonID = (String) request.getParameters()[2];
														IUser u = null;
														try {
															// A NoSuchPrincipalException here is rethrown unless
															// exactly four parameters were sent. A rethrown
															// exception, or one from the fallback lookup, ends
															// up as an error Response.
															u = UMFactory.getUserFactory().getUserByLogonID(logonID);
														} catch (NoSuchPrincipalException nspex) {
															// logon ID not found locally: fall back to the
															// alternative logon ID in the fourth parameter, if present
															if (request.getParameters().length != 4)
																throw nspex;
															else {
																u = UMFactory.getUserFactory().getUserByLogonID((String) request.getParameters()[3]);
															}
														}
														// When a user is found, its unique ID is appended to
														// the attribute list under the ACL principal key
														// before the databag is read.
														if (u != null) {
															if (attrList == null)
																attrList = new AttributeList();
															attrList.addAttribute("com.sap.security.pcd.aclprincipal", ((IPrincipal)u).getUniqueID());
														}
													}

								 					// The ACL attribute, if one was added, travels to
								 					// the factory inside attrList together with the
								 					// requested attributes.
								 					p = factory.getPrincipalDatabag(uniqueid, attrList, true);
	                                                response = new Response(requestType, p);
	                                                break;
		 									  
		 		// Unlike 1004, only one attribute in one namespace is filled, into a databag built
		 		// from the unique ID, and that databag is returned.
		 		case 1005: //getPrincipalDatabag(attribute)
							 					// get parameters
												uniqueid = (String) request.getParameters()[0];
												namespace = (String) request.getParameters()[1];
				 								attribute = (String) request.getParameters()[2];
						 						p = new PrincipalDatabag(uniqueid);
						 						factory.populatePrincipalDatabagAttribute(p, namespace, attribute);
	                                            response = new Response(requestType, p);
	                                            break;
		 									  
		 		case 1006: //getPrincipalDatabags
		 											// get parameters
 													uniqueids = (String[]) request.getParameters()[0];
													attrList = (AttributeList) request.getParameters()[1];
													
													
													//
													// ACL: add the unique ID of the user with the given logon ID
													//      as ACL principal
													//
													if (request.getParameters().length > 2) {
														// Same ACL handling as 1004. It is applied once for
														// the whole batch, so every requested databag is
														// read with the same attribute list.
														String logonID = (String) request.getParameters()[2];
														IUser u = null;
														try {
															u = UMFactory.getUserFactory().getUserByLogonID(logonID);
														} catch (NoSuchPrincipalException nspex) {
															// logon ID not found locally: fall back to the
															// alternative logon ID in the fourth parameter, if present
															if (request.getParameters().length != 4)
																throw nspex;
															else {
																u = UMFactory.getUserFactory().getUserByLogonID((String) request.getParameters()[3]);
															}
														}
														if (u != null) {
															if (attrList == null)
																attrList = new AttributeList();
															attrList.addAttribute("com.sap.security.pcd.aclprincipal", ((IPrincipal)u).getUniqueID());
														}
													}
	                                                  
 						 							// The databag array from the factory is returned as
 						 							// it is.
 						 							ps = factory.getPrincipalDatabags(uniqueids, attrList, true);
						 							response = new Response(requestType, ps);
	                                                break;
		 									  
		 		case 1007: //principalDatabagExists a UUID request
		 											// get parameter
													uniqueid = (String) request.getParameters()[0];
													p = new PrincipalDatabag(uniqueid);
						 							// Existence is tested on a databag that carries only
						 							// the unique ID.
						 							dummy = factory.principalDatabagExists(p);
						 							response = new Response(requestType, dummy ? Boolean.TRUE : Boolean.FALSE);
						 							break;
						 							
		 		case 1008: //searchPrincipalDatabags
		 											// get parameter
					 								ISearchCriteria sc = (ISearchCriteria) request.getParameters()[0];
					 								// The search criteria object comes fully built from
					 								// the caller and is passed through unchanged.
					 								IPersistenceCollection searchResult = factory.searchPrincipalDatabags(sc);
					 								response = new Response(requestType, searchResult);
					 								break;

		 		case 1009: //getDirectParents
		 											// get parameters
													uniqueids = (String[]) request.getParameters()[0];
													types = (String[]) request.getParameters()[1];
													// The two arrays are passed as received, and the
													// resulting array of collections is returned as it
													// is.
													collections = factory.getDirectParents(uniqueids,types);
													response = new Response(requestType,collections);
													break;
						 							

		 		case 1010: //isPrincipalDatabagAttributeModifiable
		 											// get parameter
							 						uniqueid = (String) request.getParameters()[0];

                                                    namespace = (String) request.getParameters()[1];
							 						attribute = (String) request.getParameters()[2];

							 						p = new PrincipalDatabag(uniqueid);
							 						// Asks about one attribute in one namespace on an
							 						// ID-only databag.
							 						dummy = factory.isPrincipalDatabagAttributeModifiable(p, namespace, attribute);
							 						response = new Response(requestType, dummy ? Boolean.TRUE : Boolean.FALSE);
							 						break;
		 				
		 				
		 		case 1011: //isPrincipalDatabagModifiable
		 											// get parameter
						 							uniqueid = (String) request.getParameters()[0];
						 							// Takes the bare unique ID string, whereas 1010
						 							// wraps the ID in a databag first.
						 							dummy = factory.isPrincipalDatabagModifiable(uniqueid);
                						  			response = new Response(requestType, dummy ? Boolean.TRUE : Boolean.FALSE);
		 											break;
		 									  
		 		case 1012: //isPrincipalDatabagDeletable
		 											// get parameter
						 							uniqueid = (String) request.getParameters()[0];
						 							dummy = factory.isPrincipalDatabagDeletable(uniqueid);
                						  			response = new Response(requestType, dummy ? Boolean.TRUE : Boolean.FALSE);
		 											break;
		 									  
		 		case 1013: //getDataSourcesForPrincipalCreation
									 				// get parameter
					 								p = (IPrincipalDatabag) request.getParameters()[0];
                                                    
                                                    // call target object
                                                    dsmd = factory.getDataSourcesForPrincipalCreation(p);
                                                    
                                                    // transform metadata
                                                    collection = new PersistenceCollection();
                                                    // Only the data source IDs are sent back, not the
                                                    // metadata objects. For example, metadata for two
                                                    // data sources becomes a collection of their two ID
                                                    // strings.
                                                    for (int i=0; i<dsmd.length; i++){
                                                        collection.add(dsmd[i].getDataSourceID());
                                                    }
		 											response = new Response(requestType, collection);
		 											break;
		 									  
		 		case 1014: //getDataSourcesForPrincipalSearch
                								 	// get parameter
			 										SearchCriteria searchCriteria = (SearchCriteria) request.getParameters()[0];

                                                    // call target object
                                                    dsmd = factory.getDataSourcesForPrincipalSearch(searchCriteria);

                                                    // transform metadata
                                                    collection = new PersistenceCollection();
                                                    // Same conversion as 1013: each matching data source
                                                    // contributes only its ID.
                                                    for (int i=0; i<dsmd.length; i++){
                                                        collection.add(dsmd[i].getDataSourceID());
                                                    }
		 											response = new Response(requestType, collection);
		 											break;
		 									  
		 		
		 		case 1015: //getMandatoryAttributes
			 								 		// get parameter
			 								 		datasourceID = (String) request.getParameters()[0];
			 								 		type = (String) request.getParameters()[1];
			 								 		
			 								 		// The request sends the data source ID first, but
			 								 		// the factory takes the principal type first, so the
			 								 		// order is swapped here.
			 								 		attrList = factory.getMandatoryAttributes(type, datasourceID);
                                                    
		 											response = new Response(requestType, attrList);
		 											break;
		 									  
		 		case 2000: //createDistributedTransaction and commit
                											// get parameter
                											IDistributedTransaction dTrans = (IDistributedTransaction) request.getParameters()[0];
                
                											// call target object
                											IDistributedTransaction newTrans = factory.createDistributedTransaction(dTrans);
                											// The new transaction is committed at once. TRUE is
                											// sent only when commit returns normally; an
                											// exception from commit is returned as an error
                											// Response instead.
                											newTrans.commit();
                											response = new Response(requestType, Boolean.TRUE);
                											break;
                
		 		case 2001: //bindNewPrincipalDatabag
		 										// get parameter
					 							p = (IPrincipalDatabag) request.getParameters()[0];
										 		// The databag is bound through the factory before
										 		// its unique ID is read for the answer.
										 		factory.bindNewPrincipalDatabag(p);
                                                
					 							// Only the unique ID read from the databag after
					 							// binding is returned, not the whole databag.
					 							response = new Response(requestType, p.getUniqueID());
					 							break;
                
                
		 		case 2002: //sendCommandToDataSources
		 										// get parameter
												datasourceID = (String) request.getParameters()[0];
                                                String command = (String) request.getParameters()[1];
					 							IPersistenceCollection arguments = (IPersistenceCollection) request.getParameters()[2];
                                                
										 		// Command name and arguments go to the factory
										 		// unchanged, and its result map is returned.
										 		IPersistenceMap result = factory.sendCommandToDataSources(datasourceID, command, arguments);
                                                
					 							response = new Response(requestType, result);
					 							break;


		 		case 3000: //IDataSourceMetaData as string array
												// get parameter
		 										datasourceID = (String) request.getParameters()[0];
                                               	// The loop has no break. If several entries share
                                               	// the ID, the last one wins; if none matches,
                                               	// response stays null.
                                               	dsmd = factory.getDataSourceMetaData();
                								for (int i=0; i<dsmd.length; i++){
						 							// Calling equals on the parameter means a null data
						 							// source ID throws a NullPointerException, which
						 							// comes back as an error Response.
						 							if (datasourceID.equals(dsmd[i].getDataSourceID())){
						 								// A nine-element array: class name, display name,
						 								// then seven flags as "true" or "false" in this
						 								// order: credential checking, read-only, primary,
						 								// policy enforced, logon active, global, active.
						 								response =	new Response(requestType, 
						 										new String[]{
						 												dsmd[i].getClassName(), 
						 												dsmd[i].getDisplayName(),
																		dsmd[i].isUsedForCheckingCredentials() ? "true" : "false",
																		dsmd[i].isReadonly () ? "true" : "false",
																		dsmd[i].isPrimary () ? "true" : "false",
																		dsmd[i].isPolicyEnforced () ? "true" : "false",
																		dsmd[i].isLogonActive () ? "true" : "false",
																		dsmd[i].isGlobal () ? "true" : "false",
                                                                        dsmd[i].isActive() ? "true" : "false",
						 								});
						 							}
						 						}
                                                break;



		 		case 3001: //IDataSourceMetaData.getProperty
		 										// get parameters
		 										datasourceID = (String) request.getParameters()[0];
		 										key = (String) request.getParameters()[1];

                                               	dsmd = factory.getDataSourceMetaData();
                								for (int i=0; i<dsmd.length; i++){
						 							if (datasourceID.equals(dsmd[i].getDataSourceID())){
						 								// As in 3000, the last matching entry decides the
						 								// value, and no match leaves response null.
						 								response =	new Response(requestType, dsmd[i].getProperty(key));
						 							}
						 						}
                                                break;

		 		case 3002: //IDataSourceMetaData.setProperty
                					    		// get parameters
                					    		datasourceID = (String) request.getParameters()[0];
                					    		key = (String) request.getParameters()[1];
                					    		Object value = request.getParameters()[2];
                					    		
                					    		dsmd = factory.getDataSourceMetaData();
                					    		for (int i=0; i<dsmd.length; i++){
                					    			// As in 3000, there is no break, so every entry with
                					    			// this ID is updated.
                					    			if (datasourceID.equals(dsmd[i].getDataSourceID())){
                                                        // The inner catch turns a UMException from
                                                        // setProperty into the response and lets the loop go
                                                        // on. Any other exception reaches the outer catch.
                                                        try {
                    					    			    dsmd[i].setProperty(key,value);
                					    				    // An empty string marks success, because setProperty
                					    				    // returns nothing.
                					    				    response = new Response(requestType, "");
                                                        } catch (UMException umex) {
                                                            response = new Response(requestType, umex);
                                                        }
                					    			}
                					    		}
                								break;
                
                								
                		case 3003: //IDataSourceMetaData.getDataSourceSpecificLogonId
														// get parameters
		 												datasourceID = (String) request.getParameters()[0];
		 												String logonid = (String) request.getParameters()[1];
		 												
                                                       	dsmd = factory.getDataSourceMetaData();
                        								for (int i=0; i<dsmd.length; i++){
						 									if (datasourceID.equals(dsmd[i].getDataSourceID())){
						 										// The logon ID is translated by the metadata of each
						 										// matching data source, and the last match wins.
						 										response =	new Response(requestType, dsmd[i].getDataSourceSpecificLogonId(logonid));
						 								}
						 						}
                                                        break;
                						
                						
                		case 3004: //IDataSourceMetaData.getDisplayName(Locale)
                													// get parameter
								 									datasourceID = (String) request.getParameters()[0];
								 									String[] localeInfo = (String[]) request.getParameters()[1];
												                  	// The array must hold at least three entries,
												                  	// language, country and variant in that order; fewer
												                  	// cause an ArrayIndexOutOfBoundsException and an
												                  	// error Response.
												                  	Locale loc = new Locale(localeInfo[0], localeInfo[1], localeInfo[2]);
               													dsmd = factory.getDataSourceMetaData();
										                      	for (int i=0; i<dsmd.length; i++){
												 					if (datasourceID.equals(dsmd[i].getDataSourceID())){
												 						response =	new Response(requestType, dsmd[i].getDisplayName(loc));
												 					}
						               				 			}
                												break;
				case 3005: //IDataSourceMetaData.isResponsibleFor
													datasourceID = (String) request.getParameters()[0];
													uniqueid = (String) request.getParameters()[1];
													namespace = (String)request.getParameters()[2];
													attribute = (String)request.getParameters()[3];
													dsmd = factory.getDataSourceMetaData();
													response = null;
													// The response == null condition stops the loop at
													// the first match, unlike cases 3000 to 3004, which
													// take the last one.
													for(int i=0;i<dsmd.length && response == null;i++) {
														// Here equals is called on the stored ID, so a null
														// parameter never matches and the case returns null
														// instead of an error Response.
														if (dsmd[i].getDataSourceID().equals(datasourceID)) {
															dummy = dsmd[i].isResponsibleFor(uniqueid,namespace,attribute);
															response = new Response(requestType,dummy ? Boolean.TRUE : Boolean.FALSE);
														}
													}
													break;
				// Any unlisted type, 1016 for example, returns null, which tells the caller
				// nothing about the reason.
				default:
		 											response = null;
		 											break;
		 				}
		 				return response;
		 		}
       	catch (Exception e){
       		// Tracing depends on the debug level, but the exception is returned either way.
       		if (mTrace.beDebug()) mTrace.debugT("handleRequest",e);
       		// The exception object is handed back to the caller under the original request type,
       		// instead of escaping from this method.
       		return new Response(requestType, e);
       	}
	 }

}
