package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

/**
 * Data source that keeps principals in an LDAP directory, mapping logical attributes to physical
 * ones per principal type.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

	// tracing with IUMTrace
	private static IUMTrace trace = null;

	// per principal type: paths, objectclasses and unique attributes
	private Hashtable mm_principalPaths                   = null;
	private Hashtable mm_principalObjectclasses           = null;
	private Hashtable mm_principalUniqueAttributes        = null;

	private String          mm_serverType                    = null;
	private int 	mm_action_retrial;  // number of retrials before exception is thrown

	private static NameParser                  _centralNameParser = null;
	private static AccessAudit                 aa                 = null;

	// search result cache, invalidated after a successful update
	private ICache search_cache = null;

	// LDAPConnectionManager, manages the LDAP connections.
	private LDAPConnectionManager _manager = null;

	// default member enabling switch
	private boolean mm_defaultMemberEnabled = false;

	/**
	 * Writes the pending attribute changes of a principal to its LDAP entry. Connection failures
	 * are retried, and the search cache is cleared on success.
	 */
	public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principal)
		throws PersistenceException {

		final String mn = "updatePrincipalDatabag";

		boolean destroyContext = false;

		// Configuration is refreshed before any check that reads it.
		reinitialize();

		// check if datasource is readonly
		if (isReadonly()) {
			if (trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("Data source ")
					.append(getId())
					.append(" is readonly");
				trace.infoT(mn, sb.toString());
			}
			return;
		}
			
		String uniqueID = principal.getUniqueID();

		if (uniqueID == null) {
			trace.errorT(mn, "principal is not bound to a datasource.");
	       	trace.logErrorT("DataSource {0}: unique id is null of principal {1}",
		    				new Object [] {
								 getId(),
							 	 principal
			                });
			throw new PersistenceException("unique is is null");
		} 

		String[] IDParts = principal.getIDParts();

		// A data source that is not responsible for the principal returns without error.
		if (!feelsResponsible(principal)) {
			if (trace.beInfo()) {
				trace.infoT(mn, new StringBuffer()
									.append("datasource is not responsible for this principal ")
									.append(uniqueID)
									.toString());
			}
			return;
		}

		// IDParts[0] is the principal type, IDParts[1] the data source id and IDParts[2] the id
		// within it. Principals of another data source are skipped without error.
		if (!IDParts[1].equals(getId())) {
			if (trace.beInfo()) {
				trace.infoT(mn, new StringBuffer()
									.append("principal ")
									.append(uniqueID)
									.append(" is not on this datasource, can not be updated by datasource ")
									.append(getId())
									.toString());
			}
			return;
		}

		String orgid = IDParts[2];

		// get the DN of attribute based ID
		ArrayList uniqueAttributes = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);

		// Principal types with unique attributes carry an attribute-based id. It has to be
		// resolved to a DN first, and a null result ends the update silently.
		if (uniqueAttributes != null) {
			orgid = getDNfromID(uniqueAttributes,IDParts[2],IDParts[0]);
		}

		if (orgid == null) {
			return;
		}

		String objectclass = "";
		Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
		// The objectclass prefix, joined with ":", is used only when the principal type has more
		// than one objectclass. Logical attribute names are then mapped per objectclass.
		if (objectclasses != null && objectclasses.size() > 1) {
			objectclass = new StringBuffer().append(getObjectclass(IDParts[0],orgid)).append(":").toString();
		}

		boolean updateUserAccount = false;
		ModificationItem[] mods = null;
		IUMParameters props = UMFactory.getProperties();

		// The password is written in its own calls, before the attribute changes and outside the
		// retry loop. With an old password it is changed, unless ume.ldap.access.set_pwd forces a
		// direct set. Without one it is set directly.
		if (IDParts[0].equals("UACC")) {
			if (orgid != null) {
				boolean passwordchanged = false;
				String newPassword = null;
				String oldPassword = null;

				
				// Only the first value of each password attribute is used.
				Vector newPwds = principal.getAttributeValues("com.sap.security.core.usermanagement","j_password", 2);
				Vector oldPwds = principal.getAttributeValues("com.sap.security.core.usermanagement","oldpassword", 2);
				
				if (newPwds != null) {
					newPassword = (String) newPwds.firstElement();
				}

				if (oldPwds != null) {
					oldPassword = (String) oldPwds.firstElement();
				}

				if (newPassword != null) {
					String passwordAttribute = this.getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",new StringBuffer().append(objectclass).append("j_password").toString());
					passwordAttribute = getRealPhysicalAttribute(passwordAttribute);
					if (feelsResponsible(IDParts[0],"com.sap.security.core.usermanagement","j_password")) {
						// "*null*" marks a logical attribute with no physical mapping, so nothing
						// is written.
						if (!passwordAttribute.equals("*null*")) {
							if (oldPassword != null) {
								if (getConfigurationBooleanValue(mConfigurationModel, "ume.ldap.access.set_pwd", false) == true) { // special option for direct write of PWD
									setPassword(passwordAttribute,newPassword,IDParts[0],orgid);
								} else {
									changePassword(passwordAttribute,newPassword,oldPassword,IDParts[0],orgid);
								}
							} else {
								setPassword(passwordAttribute,newPassword,IDParts[0],orgid);
							}
						}
					}
				}
			}
		}

		// The codes map onto the modify operations below: 2 replaces, 3 removes a whole attribute,
		// 0 adds values, 1 removes values. The sets are built once, outside the loop, so every
		// retry sends the same changes.
		Attributes setAttributes = getUpDateAttributes(principal,2,orgid,false);
		Attributes delAttributes = getUpDateAttributes(principal,3,orgid,false);
		Attributes addAttributes = getUpDateAttributes(principal,0,orgid,false);
		Attributes remAttributes = getUpDateAttributes(principal,1,orgid,false);

		boolean success = false;

		int count = 0;
		// Only connection-level failures retry: service unavailable, interrupted, communication
		// and no initial context. On the last attempt they are wrapped in PersistenceException.
		// With mm_action_retrial 3 there are at most three attempts. With 0 or less the loop never
		// runs, nothing is written and nothing is thrown.
		while (!success && count < mm_action_retrial) {
			count++;

			InitialDirContext ctx = _manager.getConnection(mn,IDParts[0], count);
			// Reset on every attempt, so a connection that works is released normally and not
			// destroyed because an earlier attempt failed.
			destroyContext = false;

			Vector allModifications = new Vector();

			try {
				boolean deleteSiemensDummyMember = false;
				boolean addSiemensDummyMember    = false;

				// The default member comes from ume.ldap.default_group_member and falls back to
				// cn=DUMMY_MEMBER_FOR_UME.
				String defaultMember = props.get("ume.ldap.default_group_member","cn=DUMMY_MEMBER_FOR_UME");

				if (setAttributes != null) {
					NamingEnumeration allAttributes = setAttributes.getAll();

					while (allAttributes.hasMore()) {
						ModificationItem oneItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute)allAttributes.next());
						allModifications.add(oneItem);
					}
				}

				if (delAttributes != null) {
					NamingEnumeration allAttributes = delAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next();
						boolean alreadyAdded = false;

						// if a member needs to be deleted we have to know this. (SIEMENS DirX has no empty group, so the member attribute is replaced by the dummy member)
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (physMember.equalsIgnoreCase(one.getID()) == true) {
									BasicAttribute test = new BasicAttribute(physMember);
									test.add(defaultMember);
									ModificationItem oneItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, test);
									allModifications.add(oneItem);
									alreadyAdded = true;
								}
							}
						}

						if (alreadyAdded == false) {
							ModificationItem oneItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, one);
							allModifications.add(oneItem);
						}
					}
				}

				if (addAttributes != null) {
					NamingEnumeration allAttributes = addAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next();

						// If a member is added, the dummy member is no longer needed and gets deleted afterwards.
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (one.getID().equalsIgnoreCase(physMember) == true) {
									deleteSiemensDummyMember = true;
								}
							}
						}

						ModificationItem oneItem = new ModificationItem(DirContext.ADD_ATTRIBUTE, one);
						allModifications.add(oneItem);
					}
				}

				if (remAttributes != null) {
					NamingEnumeration allAttributes = remAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next(); 

						// If a member is removed, the dummy member is added first so the group never becomes empty,
						// and deleted again after the modification.
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (one.getID().equals(physMember) == true) {
									addSiemensDummyMember    = true;
									deleteSiemensDummyMember = true;
								}
							}
						}

						ModificationItem oneItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, one);
						allModifications.add(oneItem);
					}
				}
	
				if (updateUserAccount) {
					for (int i = 0; i < mods.length; i++) {
						allModifications.add(mods[i]);
					}
				}

				// Order is replace, whole-attribute removal, value addition, value removal. All of
				// it is sent as one modifyAttributes call, so the items apply in this sequence.
				ModificationItem[] newMods = new ModificationItem[allModifications.size()];
				for (int i = 0; i < allModifications.size(); i++) {
					newMods[i] = (ModificationItem)allModifications.elementAt(i);
				}

				if (orgid != null) {
					// The entry name is made relative to the configured path of the principal
					// type, because the connection's context is assumed to be based there.
					Name _path        = _centralNameParser.parse((String)mm_principalPaths.get(IDParts[0]));
					Name _principalID = _centralNameParser.parse(orgid);
					String name = JNDIUtils.getRelativeBase(_principalID, _path);

					if (addSiemensDummyMember == true) {
						Attributes additionalAttributes = new BasicAttributes();
						String physMember = null;
						physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
						physMember = getRealPhysicalAttribute(physMember);
						Attribute member = new BasicAttribute(physMember);
						member.add(defaultMember);
						additionalAttributes.put(member);

						// A failure to add the default member only logs a warning, and the main
						// modify still runs.
						try {
							if (trace.beDebug() == true) {
				        		trace.debugT(mn, new StringBuffer()
													 .append("adding the default member to group ")
													 .append(principal.getUniqueID())
													 .toString());
							}

							long time = 0;

							// With ume.ldap.record_access set, each server call is logged with its
							// start time and duration in milliseconds.
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append(mn).append(": ldap access at ").append(time);
								sb.append("\n\twith modifyAttributes: base: ").append(name);
								sb.append("\n\tadding the default member to a group ").append(defaultMember);
								aa.print(sb.toString());
							}

							ctx.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, additionalAttributes);

							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis()-time;
								aa.print ( new StringBuffer().append(mn).append(": returning from ldap with modifyAttributes after ").append(time).append(" ms").toString() );
							}

						} catch (NamingException e) {
							trace.warningT(mn, new StringBuffer()
												   .append("Naming exception when adding the default member; Exception: ")
												   .append(e.getMessage())
												   .toString());
						}
					}

					// With no modifications the modify call is skipped and the existence flag is
					// left unchanged. The attempt still counts as a success.
					if (newMods.length > 0) {
						if (trace.beDebug() == true) {
			        		trace.debugT(mn, new StringBuffer()
												 .append("modifying the principal ")
												 .append(principal.getUniqueID())
												 .toString());
						}

						long time = 0;
						
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis();
							StringBuffer sb = new StringBuffer();
							sb.append(mn).append(": ldap access at :").append(time);
							sb.append("\n\twith modifiyAttributes: base : ").append(name);
							sb.append("\n\tadding specified attributes");
							aa.print(sb.toString());
						}

						// A value that already exists is reported as a duplicate and is not
						// retried.
						try {
							ctx.modifyAttributes(name, newMods);
						} catch (AttributeInUseException e) {
							if (trace.beInfo() == true) {
								StringBuffer sb = new StringBuffer();
								sb.append("Attribute or value already exists when updating ")
									.append(principal.getUniqueID());
								sb.append(" Exception: ").append(e.getMessage());
			
								trace.infoT(mn, sb.toString());
							}
							throw new DuplicateKeyException(e);
						}

						if (props.getBoolean("ume.ldap.record_access", false)) 
						{
							time = System.currentTimeMillis()-time;
							aa.print ( new StringBuffer().append(mn).append(" returning from ldap with modifyAttributes after ").append(time).append(" ms").toString() );
						}

						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer()
												.append("ldap access succesfully, setting existence check to true for principal ")
												.append(principal.getUniqueID())
												.toString());
						}

						if (IDParts[1].equals(getId())) {
							principal.setExists(true);
						}
					}

					if (deleteSiemensDummyMember == true) {
						Attributes additionalAttributes = new BasicAttributes();
						String physMember = null;
						physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
						physMember = getRealPhysicalAttribute(physMember);
						Attribute member = new BasicAttribute(physMember);
						member.add(defaultMember);
						additionalAttributes.put(member);

						// A failure to remove the default member is logged at info level only, and
						// the update still counts as successful.
						try {
							if (trace.beDebug() == true) {
				        		trace.debugT(mn, new StringBuffer()
													 .append("deleting the default member from the group ")
													 .append(principal.getUniqueID())
													 .toString());
							}

							long time = 0;
							
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append(mn).append(": ldap access at ").append(time);
								sb.append("\n\twith modifyAttributes: base: ").append(name);
								sb.append("\n\ttrying to delete the default member for a group on SIEMENS DirX");
								aa.print(sb.toString());
							}

							ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, additionalAttributes);
								
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis()-time;
								aa.print ( new StringBuffer().append(mn).append(": returning from ldap with modifyAttributes after ").append(time).append(" ms ").toString() );
							}

						} catch (NamingException e) {
							if (trace.beInfo() == true) {
								StringBuffer sb = new StringBuffer();
								sb.append("Naming exception if deleting the default member; Exception :")
									.append(e.getMessage());
								trace.infoT(mn, sb.toString());
							}
						}
					}

					success = true;
					// Cached search results may hold the old attribute values, so the cache is
					// cleared after each successful attempt.
					search_cache.invalidate();
				} else {
					trace.infoT(mn, new StringBuffer()
										  .append("can not parse null name for principal ")
										  .append(principal)
										  .toString());
				}

			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}

			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}

			} catch (CommunicationException ce) {
				if (trace.beInfo()) {
					trace.infoT(mn, "CommunicationException: destroying context", ce);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				if (trace.beInfo()) {
					trace.infoT(mn, "NoInitialContextException: destroying context", ce);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NamingException ne) {
				StringBuffer sb = new StringBuffer();
				sb.append("Naming exception when updating a principal ").append(principal.getUniqueID());
				sb.append("; Exception: ")
					.append(ne.getMessage());

				trace.errorT(mn, sb.toString());
				trace.logErrorT(new StringBuffer().append("DataSource {0}: ").append(sb.toString())
										.toString(),
										new Object [] {
											 getId()
									   });
				throw new PersistenceException(ne);
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				sb.append("Exception when updating a principal ").append(principal.getUniqueID());
				sb.append("; Exception: ")
					.append(e.getMessage());

				trace.errorT(mn, sb.toString());
				trace.logErrorT(new StringBuffer().append("DataSource {0}: ").append(sb.toString())
										.toString(),
										new Object [] {
											 getId()
									   });
				throw new PersistenceException(e);

			} finally {
				// Runs on every exit from the attempt. A connection marked broken is destroyed
				// rather than returned to the pool.
				_manager.releaseConnection(IDParts[0], ctx, destroyContext);
			}
			
			// Runs only after a successful write, and never for the MSADS server type. The same
			// four change sets are requested again with the last argument true; the copies sent to
			// the server were built with false before the loop.
			if (success && !mm_serverType.equalsIgnoreCase("MSADS")) {
				getUpDateAttributes(principal,2,orgid,true);
				getUpDateAttributes(principal,3,orgid,true);
				getUpDateAttributes(principal,0,orgid,true);
				getUpDateAttributes(principal,1,orgid,true);
			}
		}
	}
}
