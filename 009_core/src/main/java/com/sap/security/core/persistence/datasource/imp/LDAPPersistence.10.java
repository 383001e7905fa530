package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource{
	private static IUMTrace trace = null;

	/**
	 * Maps principal type to the base path its entries live under.
	 */
	private Hashtable mm_principalPaths = null;
	/**
	 * Maps principal type to a Vector of objectclasses; more than one switches on
	 * objectclass-prefixed attribute lookup.
	 */
	private Hashtable mm_principalObjectclasses = null;
	/**
	 * Maps principal type to an ArrayList of unique attributes used to turn unique IDs into DNs.
	 */
	private Hashtable mm_principalUniqueAttributes = null;


	private boolean mm_userAsUseraccount = false;
	/**
	 * Number of attempts made for each directory modification or delete.
	 */
	private int mm_action_retrial;
	private static NameParser _centralNameParser = null;

	private static AccessAudit aa = null;

	// caches for search and existence results
	private ICache search_cache = null;
	private ICache exist_cache = null;

	private LDAPConnectionManager _manager = null;

	private Attributes getUpDateAttributes(IInternalPrincipalDatabagMaint principal,  int mode, String dn, boolean updateDoubleLink) throws PersistenceException{
		String mn = "getUpDateAttributes";
		Attributes updateAttributes = new BasicAttributes();
		String[] ids = principal.getIDParts();
		String objectclass = "";
		Vector objectclasses = (Vector) mm_principalObjectclasses.get(ids[0]);

		if(objectclasses != null && objectclasses.size()>1){
			// With more than one objectclass for the principal type, the logical name is looked up
			// as "objectclass:attribute", so the same logical attribute can map differently per
			// objectclass.
			objectclass = getObjectclass(ids[0], dn)+":";
		}

		for(Enumeration upNS = principal.getNameSpaces(mode); upNS.hasMoreElements();){
			String ns = (String) upNS.nextElement();
			for(Enumeration upAN = principal.getAttributesOnNamespace(ns, mode); upAN.hasMoreElements();){
				String an = (String) upAN.nextElement();
				// Passwords are never written through this path, and attributes this datasource is
				// not responsible for are dropped before any mapping lookup.
				if (an.equals("j_password") || an.equals("oldpassword") || ! feelsResponsible(ids[0], ns, an)) continue;
				String physName = getPhysicalAttribute(ids[0], ns, objectclass+an);
				physName = getRealPhysicalAttribute(physName);
				// "*null*" marks an attribute with no physical mapping; such attributes are left
				// out of the update entirely.
				if(!physName.equals("*null*")){
					// reset the search cache if relations are updated
					if (an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ||
							an.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")){
						// The first relation update only obtains the cache; later relation updates
						// drop every cached search result, since member and parent lists change.
						if (search_cache == null)
							search_cache = getUMCache("search_cache");
						else
							// invalidate the whole cache
							search_cache.invalidate();
					}


					// In mode 3 the attribute is put with no values, so only its name is sent for
					// the entry.
					if(mode == 3){
						Attribute atr = new BasicAttribute(physName);
						updateAttributes.put(atr);
					}else{
						Vector upAV = principal.getAttributeValues(ns, an, mode);
						if(upAV != null && upAV.size()>0){
							Attribute atr = new BasicAttribute(physName);
							boolean valueAdded = false;
							for(int i=0; i< upAV.size(); i++){
								if(upAV.elementAt(i) == null) continue;
								if(ns.equals("com.sap.security.core.usermanagement") && (an.equals("PRINCIPAL_CREATION_DATE") || an.equals("PRINCIPAL_MODIFY_DATE"))){
									trace.warningT(mn, "Can not set creation date or last modify date as those attributes are managed by the server");
									continue;
								}else if(ns.equals("com.sap.security.core.usermanagement.relation") && (an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || an.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE"))){
									String attrValue = (String) upAV.elementAt(i);
									String[] IDParts = splitPrincipalDatabagID(attrValue);
									String uniIDPart = IDParts[2];
									uniIDPart = JNDIUtils.specialHandlingBackMSADS(uniIDPart);
									ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
									if(uniAttr != null){
										// Relation values carry a unique ID, not a DN; for types
										// with unique attributes it is resolved to a DN here, and
										// a failed resolution yields null.
										uniIDPart = getDNfromID(uniAttr, uniIDPart, IDParts[0]);
									}
									try{
										if(uniIDPart == null){
											trace.errorT(mn, "Can not update principal {0} on namespace {1} and attribute {2}", new Object[]{principal.getUniqueID(), ns, an});
											trace.logErrorT("Can not update principal {0} on namespace {1} and attribute {2}", new Object[]{principal.getUniqueID(), ns, an});
											throw new PersistenceException("Can not update object");
										}
										// Parsing checks DN syntax before the value is used; a
										// NamingException here or from the opposite-side update
										// becomes a PersistenceException.
										_centralNameParser.parse(uniIDPart);
										atr.add(JNDIUtils.unescapeSlash(uniIDPart));
										valueAdded = true;

										// Writes the reverse link on the referenced object: a
										// member value adds this dn to its parent attribute, a
										// parent value adds it to its member attribute.
										if(updateDoubleLink){
											// update the opposite side of the relation as well
											if(an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")){
												String parentAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
												if(! parentAttribute.equals("*null*")){
													updateContext(IDParts[0], uniIDPart, parentAttribute, dn, mode);
												}
											}else{
												String memberAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
												if(! memberAttribute.equals("*null*")){
													updateContext(IDParts[0], uniIDPart, memberAttribute, dn, mode);
												}
											}
										}
									}catch(NamingException e){
										StringBuffer sb = new StringBuffer();
										sb.append("member ").append(attrValue).append(" can not be added to ");
										sb.append(principal.getUniqueID()).append("; Exception: ").append(e.getMessage());
										trace.warningT("getUpdateAttributes", sb.toString());
										throw new PersistenceException("member "+attrValue+" can not be added to LDAP server");
									}
								}else{
									Object val = upAV.elementAt(i);
									if(val instanceof String){
										String _val = JNDIUtils.escapeAttributeValue((String) val);
										// Values of naming attributes also get commas escaped,
										// since they may become part of a DN.
										if(checkAttributeAsNamingAttribute(physName, ids[0])){
											_val = JNDIUtils.escapeComma(_val);
										}
										// An empty escaped string is not added, yet valueAdded is
										// still set, so the attribute can be put with no values.
										if(_val.length()>0){
											atr.add(_val);
										}
										valueAdded = true;
									}else{
										atr.add(val);
										valueAdded = true;
										if(ns.equals("com.sap.security.core.usermanagement") && (an.equals("javax.servlet.request.X509Certificate") || an.equals("javax.servlet.request.X509Certificate"))){
											if(trace.beInfo()) trace.infoT("getUpdateAttributes", "only the first certificate is recognized for saving on datasource " + getId());
											// Only the first certificate value is kept; later ones
											// are skipped.
											break;
										}
									}
								}
							}
							// The attribute is added only if at least one value survived the null
							// and server-managed filters.
							if(valueAdded){
								updateAttributes.put(atr);
							}
						}
					}
				}
			}
		}
		return updateAttributes;

	}

	private void updateContext(String type, String dntoupdate, String attributename, String attributevalue, int mode) throws PersistenceException{
		String mn = "updateContext";
		if(trace.beDebug()) trace.entering(mn, new Object[] {type, dntoupdate, attributename, attributevalue, new Integer(mode)});

		// map the databag mode to the directory modification operation
		switch (mode) {
		case 0:
			mode = DirContext.ADD_ATTRIBUTE;
			break;
		case 1:
			mode = DirContext.REMOVE_ATTRIBUTE;
			break;
		case 2:
			mode = DirContext.ADD_ATTRIBUTE;
			break;
		case 3:
			mode = DirContext.REMOVE_ATTRIBUTE;
			break;
		default:
			mode = DirContext.ADD_ATTRIBUTE;
		}


		dntoupdate = JNDIUtils.specialHandlingMSADS(dntoupdate);
		attributevalue = JNDIUtils.specialHandlingBackMSADS(attributevalue);
		Attributes attrs = new BasicAttributes();
		Attribute update = new BasicAttribute(attributename);
		update.add(attributevalue);
		attrs.put(update);
		IUMParameters props = UMFactory.getProperties();

		// start update on ldap server
		boolean success = false;
		int count = 0;
		// With mm_action_retrial at zero or below no attempt is made. If every attempt fails the
		// method returns without throwing, so the opposite side of a relation can stay unchanged
		// unnoticed.
		while(!success && count < mm_action_retrial){
			count ++;
			InitialDirContext ctx = null;
			boolean destroyContext = false;
			try{
				ctx = _manager.getConnection("updateContext", type, 0);
				String principalPath = (String) mm_principalPaths.get(type);
				Name _principalPath = _centralNameParser.parse(principalPath);
				Name _principalID = _centralNameParser.parse(dntoupdate);
				// The modification uses the DN relative to the base path configured for the
				// principal type.
				String name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
				if(trace.beDebug()) trace.debugT(mn, "modifying the principal " + dntoupdate);
				long time = 0l;
				if(props.getBoolean("ume.ldap.record_access", false)){
					time = System.currentTimeMillis();
					StringBuffer sb = new StringBuffer();
					sb.append(mn).append(": ldap access at :").append(time);
					sb.append("\n\twith modifiyAttributes: base : ").append(name);
					sb.append("\n\tadding relation attributes attributes");					
					aa.print(sb.toString());
				}
			
				ctx.modifyAttributes(name,mode,attrs);

				if(props.getBoolean("ume.ldap.record_access", false)){
					time = System.currentTimeMillis() - time;
					aa.print(mn + ": returning from ldap with modifyAttributes after " + time + " ms");
				}
				
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Successfully modified the object ").append(dntoupdate).append(" with ");
					sb.append(attributename).append("=").append(attributevalue); 
					trace.infoT(mn, sb.toString());
				}
				success = true;
			} catch (ServiceUnavailableException e) {
				if(trace.beInfo()) trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				destroyContext = true;
				//delete connection, check availability
			} catch (InterruptedNamingException e){
				if(trace.beInfo()) trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				destroyContext = true;
			} catch (CommunicationException e){
				// Connection-level failures discard the pooled context so the next attempt gets a
				// fresh one.
				destroyContext = true;
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Communication exception when adding a new relation to ").append(dntoupdate);
					sb.append(" with ").append(attributename).append("=").append(attributevalue);
					sb.append("; Exception: ").append(e.getMessage());
					trace.infoT(mn, sb.toString());
				}
			} catch (NamingException e) {
				// Other naming errors keep the connection and are retried just like connection
				// errors.
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Naming exception when updating ").append(dntoupdate).append(" with ");
					sb.append(attributename).append("=").append(attributevalue);
					sb.append("; Exception: ").append(e.getMessage());
					trace.infoT(mn, sb.toString());
				}
			} finally {
				if(ctx != null)
					_manager.releaseConnection(type, ctx, destroyContext);
			}
		}
		if(trace.beDebug()) trace.exiting(mn);
	}

	public void deletePrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
		String mn = "deletePrincipalDatabag";
		boolean destroyContext = false;
		if(trace.bePath()) trace.entering("deletePrincipalDatabag",  new Object[] {principal.getUniqueID()});
		// Configuration is refreshed before the paths, unique attributes and retry count are read.
		reinitialize();

		String uniqueID = principal.getUniqueID();
		if (uniqueID == null) {
			trace.errorT("deletePrincipalDatabag", "principal not bound to a datasource");
			trace.logErrorT("DataSource {0}: principal not bound to a datasource, unique id is null", new Object[] {getId()});
			throw new PersistenceException("unique id is null");
		}
		if (isReadonly()) {
			if(trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("Data source ").append(getId()).append(" is readonly"); 
				sb.append("can not delete ").append(uniqueID);
				trace.infoT("deletePrincipalDatabag", sb.toString()); 
			}
			// A read-only datasource ignores deletions silently instead of failing.
			return;
		}
		String IDParts[] = principal.getIDParts();

		// user accounts stored within the user object are removed together with the user
		if(IDParts[0].equals("UACC") && mm_userAsUseraccount){
			if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "can not delete user account, because user and user account are one object in the ldap server; account will be deleted when user is deleted"); 
			return;
		}

		String orgid = IDParts[2];
		ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
		if(uniAttr != null){
			orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
		}
		// An ID that cannot be resolved to a DN is treated as nothing to delete.
		if(orgid == null){
			if(trace.beWarning()) trace.warningT("deletePrincipalDatabag", "Can not delete user with dn = null for "+uniqueID);
			return;
		}

		IUMParameters props = UMFactory.getProperties();
		if (feelsResponsible(principal)) {
			String name = null;
			try {
				Name _base = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
				
				Name _principalID = _centralNameParser.parse(orgid);
				name = JNDIUtils.getRelativeBase(_principalID, _base);
			} catch (NamingException ne) {
				// A DN that does not parse is taken as not belonging to this datasource, so the
				// delete is skipped.
				trace.warningT("deletePrincipalDatabag", "Naming exeption when parsing id "+orgid+"; not on this datasource", ne); 
				
				return;
			}

			boolean success = false;
			int count = 0;

			while(!success && count < mm_action_retrial){
				count ++;
				// The attempt number is passed to the connection manager.
				InitialDirContext ctx = _manager.getConnection("deletePrincipalDatabag",IDParts[0],count);
				destroyContext = false;
				try {
					if(trace.beDebug()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Trying to delete principal ").append(uniqueID);
						trace.debugT("deletePrincipalDatabag", sb.toString());
					}
					long time = 0l;
					if(props.getBoolean("ume.ldap.record_access", false)){
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("deletePrincipalDatabag: ldap access at ").append(time);
						sb.append("\n\twith destroySubcontext: base: ");
						sb.append(name);
						
						aa.print(sb.toString());
					}
					ctx.destroySubcontext(name);
					if(props.getBoolean("ume.ldap.record_access", false)){
						time = System.currentTimeMillis() - time;
						aa.print("deletePrincipalDatabag: returning from ldap with destroySubcontext after " + time + " ms");
					}
					// Both caches must already exist here; clearing them stops stale existence and
					// search results for the removed entry.
					exist_cache.invalidate();
					search_cache.invalidate();
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "principal "+uniqueID+" successfully deleted");
					success = true;
				}catch (NameNotFoundException e){
					// A missing entry is not counted as success, so it is retried until the
					// attempts run out and then the method returns without an exception.
					trace.warningT("deletePrincipalDatabag", "could find principal "+principal.getUniqueID()+" on directory server", e); 
					
				}catch (ServiceUnavailableException e) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "Service Unavailable Exception, closing used context, check availability of LDAP server", e); 
					
					// Connection-level errors are retried; only the last attempt turns them into a
					// PersistenceException.
					destroyContext = true;
					//delete connection, check availability
					if(count == mm_action_retrial)
						throw new PersistenceException(e);
				}catch (InterruptedNamingException e) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "Interrupted Namings Exception, closing used context, check availability of LDAP server", e); 
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(e);
				}catch (CommunicationException ce) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "CommunicationException: destroying context", ce); 
					
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(ce);
				}catch (NoInitialContextException ce) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "NoInitialContextException: destroying context", ce); 
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(ce);
				} catch (NamingException e) {
					// Any other naming error ends the loop at once with no retry.
					StringBuffer sb = new StringBuffer("Naming exception when deleting principal ");
					sb.append(uniqueID).append(" Excepiton :").append(e.getMessage());
					
					trace.errorT("deletePrincipalDatabag", sb.toString());
					trace.logErrorT("DataSource {0}: Naming exception when deleting principal {1} ", new Object[] {getId(), principal});
					throw new PersistenceException(e);
				} catch (Exception e) {
					StringBuffer sb = new StringBuffer("Exception when deleting principal ");
					sb.append(uniqueID).append(" Excepiton :").append(e.getMessage());
					trace.logErrorT("DataSource {0}: Exception when deleting principal {1} ", new Object[] {getId(), principal});
					trace.errorT("deletePrincipalDatabag", sb.toString());
					throw new PersistenceException(e);
				} finally{
					// Every attempt hands its context back, destroying it after a connection-level
					// error.
					_manager.releaseConnection(IDParts[0], ctx, destroyContext);
				}
			}
		} else {
			if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "ldap datasource "+getId()+" is not responsible for principal "+uniqueID); 
		}
	}
}
