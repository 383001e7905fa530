/*
 * Simulates a remote role provider in memory for tests. A lazily created singleton holds five
 * virtual producers, PRODUCER_A to PRODUCER_E, each with three roles stored as maps of shortid,
 * pcdurl and description. send accepts only registered producer IDs and passes the request to
 * handleRequest, which dispatches on the numeric request type. Lookups by unique ID take the third
 * ID part as the short ID and run an equals search through getRolesByAttribute, which also serves
 * search requests directly. Connectivity checks fail only for PRODUCER_C, and exceptions raised
 * while handling a request come back inside the Response instead of being thrown.
 */
package com.sap.security.core.test;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.CommunicationException;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccessListener;
import com.sap.security.core.persistence.remote.imp.Response;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.imp.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Test implementation for remote identity adapters.
 */
public class RemoteProducerDummyImpl implements IRemoteProducerAccess {

	// singleton
	private static IRemoteProducerAccess mInstance;
	/**
	 * IDs of the registered producers; send rejects any producer ID that is not in this set.
	 */
	private Collection mProducerIDs;
	private Collection mListeners;
	/**
	 * Kept in step with mProducerAliasToID by addVirtualProducer, so IDs and aliases can be looked
	 * up in both directions.
	 */
	private Map mProducerIDsToAlias;
	private Map mProducerAliasToID;
	/**
	 * Maps each producer ID to its collection of role maps, which getRolesByAttribute reads.
	 */
	private Map mProducerIDsToDummyRoles;
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances; every later call
	 * returns the same object.
	 */
	public synchronized static IRemoteProducerAccess getInstance() throws Exception {
		if (mInstance == null) mInstance = new RemoteProducerDummyImpl();
		return mInstance;	
	} 

	/**
	 * Registers the five producers in order. It declares Exception because computing each role's
	 * short ID encodes the URL as UTF-8 and hashes it.
	 */
	private RemoteProducerDummyImpl() throws Exception {
		mProducerIDs = new HashSet();
		mListeners = new HashSet();
		mProducerIDsToAlias = new HashMap();
		mProducerAliasToID = new HashMap();
		mProducerIDsToDummyRoles = new HashMap();
					
		Collection dummyRoles = new HashSet();
		dummyRoles.add(newRole("pcd:portal_content/test producer a/roleA", "Testrole A in test producer A"));
		dummyRoles.add(newRole("pcd:portal_content/test producer a/roleB", "Testrole B in test producer A"));
		dummyRoles.add(newRole("pcd:portal_content/test producer a/roleC", "Testrole C in test producer A"));
		addVirtualProducer("PRODUCER_A", "Test Producer A", dummyRoles);
		dummyRoles = new HashSet();
		dummyRoles.add(newRole("pcd:portal_content/test producer b/roleA", "Testrole A in test producer B"));
		dummyRoles.add(newRole("pcd:portal_content/test producer b/roleB", "Testrole B in test producer B"));
		dummyRoles.add(newRole("pcd:portal_content/test producer b/roleC", "Testrole C in test producer B"));
		addVirtualProducer("PRODUCER_B", "Test Producer B", dummyRoles);
		dummyRoles = new HashSet();
		dummyRoles.add(newRole("pcd:portal_content/test producer c/roleA", "Testrole A in test producer C"));
		dummyRoles.add(newRole("pcd:portal_content/test producer c/roleB", "Testrole B in test producer C"));
		dummyRoles.add(newRole("pcd:portal_content/test producer c/roleC", "Testrole C in test producer C"));
		addVirtualProducer("PRODUCER_C", "Test Producer C", dummyRoles);
		dummyRoles = new HashSet();
		dummyRoles.add(newRole("pcd:portal_content/test producer d/roleA", "Testrole A in test producer D"));
		dummyRoles.add(newRole("pcd:portal_content/test producer d/roleB", "Testrole B in test producer D"));
		dummyRoles.add(newRole("pcd:portal_content/test producer d/roleC", "Testrole C in test producer D"));
		addVirtualProducer("PRODUCER_D", "Test Producer D", dummyRoles);		
		dummyRoles = new HashSet();
		dummyRoles.add(newRole("pcd:portal_content/test producer e/roleA", "Testrole A in test producer E"));
		dummyRoles.add(newRole("pcd:portal_content/test producer e/roleB", "Testrole B in test producer E"));
		dummyRoles.add(newRole("pcd:portal_content/test producer e/roleC", "Testrole C in test producer E"));
		addVirtualProducer("PRODUCER_E", "Test Producer E", dummyRoles);		

	}
	
	/**
	 * Base64 text of the MD5 digest of the URL's UTF-8 bytes, so the same PCD URL always yields
	 * the same short ID.
	 */
	private String getShortID(String pcdURL) throws Exception {
		return Base64.encode(Util.createMD5HashValue(pcdURL.getBytes("UTF-8")));
	}
	
	/**
	 * Role records use the keys shortid, pcdurl and description, and getRolesByAttribute looks up
	 * search attribute names directly against these keys.
	 */
	private Map newRole(String pcdURL, String description) throws Exception {
		Map p = new HashMap();
		p.put("shortid", getShortID(pcdURL));
		p.put("pcdurl", pcdURL);
		p.put("description", description);
		return p;
	}

	/**
	 * Filters one producer's roles by the criteria. In AND mode (isOrMode false) a role is kept
	 * only when every element matches, and a missing attribute or a failed match drops it. In OR
	 * mode the first matching element adds the role and stops further checks on it. Elements named
	 * PRINCIPAL_TYPE_ATTRIBUTE are skipped, and uniquename is searched against pcdurl.
	 */
	private IPersistenceCollection getRolesByAttribute(String producerID, ISearchCriteria criteria) {
		IPersistenceCollection result = new PersistenceCollection();
		int size = criteria.getElementSize();
		// With one element or none, the result is empty without any role being examined.
		if (size <= 1) return result; 
		// The producer ID is registered at this point, because send checks it before handleRequest
		// runs.
		Collection roles = (Collection)mProducerIDsToDummyRoles.get(producerID);
		Iterator iter = roles.iterator();
		while(iter.hasNext()) {			
			Map role = (Map)iter.next();
			boolean loopLeft = false;
			for (int i=0; i<size && !loopLeft; i++) {
				ISearchAttribute sa = criteria.getAttribute(i);
				String attribute = sa.getAttributeName();
				if ("PRINCIPAL_TYPE_ATTRIBUTE".equals(attribute)) continue;
				if ("uniquename".equals(attribute)) attribute = "pcdurl";
				if ("description".equals(attribute)) attribute = "description";
				String value = (String)role.get(attribute);
				// In OR mode a missing attribute does not end the loop: the match test below
				// returns false for a null value, and the next element is tried.
				if (value == null && !criteria.isOrMode()) {
					loopLeft = true;	
				} else {
					String filter = (String)sa.getAttributeValue();
					// A filter without the pcd: prefix is compared only with the last path
					// segment. For pcd:portal_content/test producer a/roleA the value becomes
					// roleA, so a filter such as roleA or role* can match.
					if ("pcdurl".equals(attribute) && !(filter.startsWith("pcd:"))) {
						int index = value.lastIndexOf("/");
						if (index >= 0) value = value.substring(index+1);
					}
					if (attributeMatchesSimpleSearch(value, filter, sa.getOperator(), sa.isCaseSensitive())) {
						if (criteria.isOrMode()) {
							result.add(role);
							loopLeft = true;	
						}
					} else if (!criteria.isOrMode()) {
						loopLeft = true; 						
					}
				}
			}
			// If loopLeft is still false in AND mode, every element matched. In OR mode, matches
			// were already added inside the loop, so nothing is added here.
			if (!loopLeft) {
				if (!criteria.isOrMode()) result.add(role);
			}
		}
		return result;
	}
	
	/**
	 * True when the producer has a role whose shortid equals, case-sensitively, the third part of
	 * the given unique ID.
	 */
	private boolean roleExists(String producerID, String uniqueID) throws Exception {
		IInternalPrincipalDatabag result = new PrincipalDatabag(uniqueID);
		String shortID = result.getIDParts()[2];
		ISearchCriteria sc = new SearchCriteria(false, "ROLE");
		sc.addEqualsElement("com.sap.security.core.usermanagement",
							"shortid",
							shortID,
							true);
		Collection c = getRolesByAttribute(producerID, sc);
		if (c.size() > 0) return true;
		return false;  
	}			 
	
	/**
	 * Returns a databag for the unique ID, or null when none of the producer's roles has that
	 * short ID. Only uniquename (taken from pcdurl) and description in the usermanagement
	 * namespace are filled from attrList, and other requested attributes are ignored. A null
	 * attrList yields a databag with no attribute values.
	 */
	private IPrincipalDatabag getRole(String producerID, String uniqueID, AttributeList attrList) throws Exception {
		IInternalPrincipalDatabag result = new PrincipalDatabag(uniqueID);
		String shortID = result.getIDParts()[2];
		ISearchCriteria sc = new SearchCriteria(false, "ROLE");
		sc.addEqualsElement("com.sap.security.core.usermanagement",
			                "shortid",
					        shortID,
							true);
		Collection c = getRolesByAttribute(producerID, sc);
		if (c.size() > 0) {
			Map role = (Map)c.iterator().next();
			if (attrList != null) {
				for (int i=0; i<attrList.getSize(); i++) {
					String namespace = attrList.getNameSpaceOfAttributeAt(i);
					if ("com.sap.security.core.usermanagement".equals(namespace)) {
						String attribute = attrList.getAttributeNameOfAttributeAt(i);
						if ("uniquename".equals(attribute)) {
							result.setAttributeValues("com.sap.security.core.usermanagement",
		        						                        "uniquename",
		        						                        convertToCollection(role.get("pcdurl")));	
						}
						if ("description".equals(attribute)) {
							result.setAttributeValues("com.sap.security.core.usermanagement",
		        						                        "description",
		        						                        convertToCollection(role.get("description")));
						}
					}
				}
			} 
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Same lookup as getRole, but fills at most the one named attribute, and only when it is in
	 * the usermanagement namespace.
	 */
	private IPrincipalDatabag getRoleWithSingleAttribute(String producerID, String uniqueID, String namespace, String attribute) throws Exception {
		IInternalPrincipalDatabag result = new PrincipalDatabag(uniqueID);
		String shortID = result.getIDParts()[2];
		ISearchCriteria sc = new SearchCriteria(false, "ROLE");
		sc.addEqualsElement("com.sap.security.core.usermanagement",
			                "shortid",
					        shortID,
							true);
		Collection c = getRolesByAttribute(producerID, sc);
		if (c.size() > 0) {
			Map role = (Map)c.iterator().next();
			if ("com.sap.security.core.usermanagement".equals(namespace)) {
				if ("uniquename".equals(attribute)) {
					result.setAttributeValues("com.sap.security.core.usermanagement",
		        						      "uniquename",
		        						      convertToCollection(role.get("pcdurl")));	
				}
				if ("description".equals(attribute)) {
					result.setAttributeValues("com.sap.security.core.usermanagement",
		        						      "description",
		        						      convertToCollection(role.get("description")));
				}			
			} 
			return result;
		} else {
			return null;
		}
	}	

	/**
	 * Wraps the one value, so every attribute set by this class is a single-valued collection.
	 */
	private IPersistenceCollection convertToCollection(Object o) {
		IPersistenceCollection result = new PersistenceCollection();
		result.add(o);
		return result;	
	}
	
	/**
	 * Compares by operator code: 0 is equals, 1 is a wildcard match through Util.patternMatch, 2
	 * is greater than and 3 is less than, all lexicographic. For example, with code 2 the value
	 * roleB matches the filter roleA, because "roleB".compareTo("roleA") is 1. A null value, a
	 * null filter or any other code gives false.
	 */
	private boolean attributeMatchesSimpleSearch(String value, String filter, int mode, boolean caseSensitive) {
		boolean found = false;
		if (value == null || filter == null) return found;
		switch(mode) {
			// equals
			case 0:
				if (caseSensitive) {
					found = value.equals(filter);
				} else {
					found = value.equalsIgnoreCase(filter);
				}
				break;
			// greater than
			case 2:
				if (caseSensitive) {
					found = value.compareTo(filter) > 0;
				} else {
					// Lowercasing both sides makes the ordering case-insensitive, so ROLEB against
					// rolea is compared as roleb against rolea.
					found = value.toLowerCase().compareTo(filter.toLowerCase()) > 0;
				}
				break;
			// less than
			case 3:
				if (caseSensitive) {
					found = value.compareTo(filter) < 0;
				} else {
					found = value.toLowerCase().compareTo(filter.toLowerCase()) < 0;
				}
				break;
			// wildcard pattern
			case 1:
				// patternMatch takes an ignore-case flag, which is why caseSensitive is negated
				// here.
				found = Util.patternMatch(value, filter, !caseSensitive);
				break;			
			default:
				found = false;
		}
		return found;
	}
	
	/**
	 * A repeated ID or alias replaces the earlier mapping, because both maps are plain puts and
	 * the ID set ignores duplicates.
	 */
	private void addVirtualProducer(String producerID, String producerAlias, Collection dummyRoles) {
		mProducerIDs.add(producerID);
		mProducerIDsToAlias.put(producerID, producerAlias);
		mProducerAliasToID.put(producerAlias, producerID);
		mProducerIDsToDummyRoles.put(producerID, dummyRoles);
	}
		
	// overrides 
		
	public Collection getAvailabeProducers() {
		// Returns the same set object that send checks producer IDs against.
		return mProducerIDs;
	}

	/**
	 * Result positions follow the input, and an unknown ID gives null at its position;
	 * getProducerIDs works the same way for aliases.
	 */
	public String[] getProducerAliases(String[] producerIDs) {
		int size = producerIDs.length;
		String[] result = new String[size];
		for (int i=0; i<size; i++) {
			result[i] = (String)mProducerIDsToAlias.get(producerIDs[i]);
		}
		return result;
	}
	
	public String[] getProducerIDs(String[] producerAliases) {
		int size = producerAliases.length;
		String[] result = new String[size];
		for (int i=0; i<size; i++) {
			result[i] = (String)mProducerAliasToID.get(producerAliases[i]);
		}
		return result;	
	}

	/**
	 * Fails only for PRODUCER_C, to simulate a broken connection, and names the requested locale
	 * in the message. Every other ID passes, whether or not it is registered.
	 */
	public void checkConnectivity(String producerID, Locale userLocale) throws Exception {
		// simulate broken connection to producer C
		if ("PRODUCER_C".equals(producerID)) {
			throw new Exception("Connection to producer \"Test Producer C\" is broken. Requested locale is: ("+userLocale.toString()+")");			
		}
	}
	
	public void createRoleAssignment(String producerID, String uniqueIDOfRole, String uniqueIDOfMember) {
		;
	}
	
	public void registerListener(IRemoteProducerAccessListener listener) {
		mListeners.add(listener);
	}
	
	public void deregisterListener(IRemoteProducerAccessListener listener) {
		mListeners.remove(listener);
	}
	
	public void removeRoleAssignment(String producerID, String uniqueIDOfRole, String uniqueIDOfMember) {
		;
	}
	
	/**
	 * An unknown producer is reported as a Response carrying a plain Exception, not by throwing
	 * CommunicationException.
	 */
	public IResponse send(String producerID, IRequest request) throws CommunicationException {
		if (mProducerIDs.contains(producerID)) {
			return handleRequest(producerID, request);
		} else {
			// invalid producerID
			Exception e = new Exception();
			return new Response(request.getRequestType(), e);	
		}
	}

	/**
	 * Parameter positions depend on the request type. A missing or wrongly typed parameter raises
	 * an exception, which the catch below turns into an error Response.
	 */
	private IResponse handleRequest(String producerID, IRequest request) {
		int requestType = request.getRequestType();
		try {
			IResponse response = null;
			String attribute = null;
			String namespace = null;
			String uniqueid = null;
			String[] uniqueids = null;
			IPrincipalDatabag p = null;
			IPrincipalDatabag[] ps = null;
			AttributeList attrList = null;
			switch (requestType) {
				// attribute names of a namespace
				case 1002:
					// Returns a databag built from the unique ID together with the attribute
					// names. Only the usermanagement namespace has names; any other namespace
					// yields an empty collection.
					uniqueid = (String)request.getParameters()[0];
					namespace = (String)request.getParameters()[1];
					p = new PrincipalDatabag(uniqueid);
					IPersistenceCollection allAttributes = new PersistenceCollection();
					if ("com.sap.security.core.usermanagement".equals(namespace)) {
						allAttributes.add("uniquename");
						allAttributes.add("description");
					}
					response = new Response(requestType, new Object[] { p, allAttributes });
					break;							
				// namespace list
				case 1003:
					uniqueid = (String)request.getParameters()[0];
					p = new PrincipalDatabag(uniqueid);
					IPersistenceCollection allNamespaces = new PersistenceCollection();
					allNamespaces.add("com.sap.security.core.usermanagement");
					response = new Response(requestType, new Object[] { p, allNamespaces });
					break;
				// single role
				case 1004:
					// The response carries null when no role matches the ID.
					uniqueid = (String)request.getParameters()[0];
					attrList = (AttributeList) request.getParameters()[1];
					p = getRole(producerID, uniqueid, attrList);
					response = new Response(requestType, p);
					break;
				// single role with one attribute
				case 1005:
					uniqueid = (String)request.getParameters()[0];
					namespace = (String)request.getParameters()[1];
					attribute = (String)request.getParameters()[2];
					p = getRoleWithSingleAttribute(producerID, uniqueid, namespace, attribute);
					response = new Response(requestType, p);
					break;
				// several roles
				case 1006:
					uniqueids = (String[])request.getParameters()[0];
					attrList = (AttributeList) request.getParameters()[1];
					// The result array follows uniqueids by position, with null entries for IDs
					// that match no role.
					ps = new IPrincipalDatabag[uniqueids.length];
					for (int i=0; i< uniqueids.length; i++) {
						ps[i] = getRole(producerID, uniqueids[i], attrList);
					}
					response = new Response(requestType, ps);
					break;
				// role exists
				case 1007:
					uniqueid = (String)request.getParameters()[0];
					p = new PrincipalDatabag(uniqueid);
					boolean dummy = roleExists(producerID, uniqueid);  
					// The answer is Boolean.TRUE or Boolean.FALSE rather than a databag.
					response = new Response(requestType, dummy ? Boolean.TRUE : Boolean.FALSE);
					break;
				// search request type
				case 1008:
					ISearchCriteria sc= (ISearchCriteria)request.getParameters()[0];
					IPersistenceCollection localResult = getRolesByAttribute(producerID, sc);
					IPersistenceCollection searchResult = new PersistenceCollection();
					Iterator iter = localResult.iterator();
					while(iter.hasNext()) {						
						Map role = (Map)iter.next();
						// Each hit is reported as a unique ID of the form
						// ROLE.PCD_ROLE_PERSISTENCE.<shortid>.
						searchResult.add(new StringBuffer("ROLE.PCD_ROLE_PERSISTENCE.")
						                                  .append(role.get("shortid").toString()).toString());
					}
					response = new Response(requestType, searchResult);
					break;
				// An unknown request type produces a null response rather than an error Response.
				default:
					response = null;
			}
			return response;
		} catch (Exception e) {
			// Any exception from parameter casts or role lookups is returned to the caller inside
			// the Response, tagged with the request type.
			return new Response(requestType, e);
		}
	}

}
