package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.util.ArrayList;
import java.util.Enumeration;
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
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The LDAPPersistence implements the IDataSource interface
 * to realize the persistence access to an external user store.
 *
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

	private static IUMTrace trace = null;

	private Hashtable mm_principalPaths = null;
	private Hashtable mm_principalObjectclasses = null;
	private Hashtable mm_principalNamingAttributes = null;
	private Hashtable mm_principalUniqueAttributes = null;
	private int mm_flatUserGroupHierachy;
	private int mm_action_retrial;
	private int mm_time_limit;
	private static NameParser _centralNameParser = null;
	private static AccessAudit aa = null;

	private LDAPConnectionManager _manager = null;

	private boolean caseSensitive = false;



	/**
	 * populates the direct childs to an item
	 *
	 * @param item item to populate the direct children for
	 * @throws PersistenceException throws an exception when someting goes wrong
	 */

	private void populateDirectChilds(IInternalPrincipalDatabag item) throws PersistenceException {
		String mn = "populateDirectChilds";
		// Nothing is read when the hierarchy setting is 0, so the item keeps whatever member
		// values it already had.
		if (mm_flatUserGroupHierachy == 0) {
			return;
		}
		String[] IDParts = item.getIDParts();

		String orgid = IDParts[2];
		// IDParts holds the type, the data source id and the type-specific id. With unique
		// attributes configured, that id must be mapped back to a DN, and the mapping may yield
		// null.
		ArrayList uniAttrs = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
		if (uniAttrs != null) {
			orgid = getDNfromID(uniAttrs, IDParts[2], IDParts[0]);
		}
		if (orgid == null) {
			if (trace.beWarning()) {
				trace.warningT("populateDirectChilds", "can not populate direct children for dn = null;" + item.getUniqueID());
			}
			return;
		}
		String base = "";
		Vector foundChilds = new Vector();

		// Only groups can have direct children; any other type returns without a search.
		if (IDParts[0].equals("GRUP")) {
			// make the internal ID relative to the group path
			try {
				String path = (String)mm_principalPaths.get("GRUP");
				Name _principalID = _centralNameParser.parse(orgid);
				Name _path = _centralNameParser.parse(path);
				base = JNDIUtils.getRelativeBase(_principalID, _path);
			} catch (Exception e) {
				if (trace.beWarning()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Exception when parsing ").append(orgid).append("; Exception: ").append(e.getMessage());
					trace.warningT("populateDirectChilds", sb.toString());
				}
				throw new PersistenceException("Internal ID " + orgid + " is not valid");
			}

		} else {
			return;
		}
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		sc.setDerefLinkFlag(false);
		sc.setCountLimit(mm_time_limit);
		sc.setTimeLimit(mm_time_limit);

		Vector namingAttributes = (Vector)mm_principalNamingAttributes.get("USER");

		// attributes to return
		sc.setReturningAttributes(new String[] { "objectclass" });

		// filter
		StringBuffer filterBuffer = new StringBuffer();
		// Builds one OR filter over all user and group objectclasses. For user class inetorgperson
		// and group class groupofnames the result is
		// "(|(objectclass=inetorgperson)(objectclass=groupofnames))".
		filterBuffer.append("(|");
		// populate the search filter with the user and group objectclasses
		int i = 0;
		Vector userObjectclasses = (Vector)mm_principalObjectclasses.get("USER");
		for (i = 0; i < userObjectclasses.size(); i++) {
			filterBuffer.append("(objectclass=");
			filterBuffer.append((String)userObjectclasses.elementAt(i));
			filterBuffer.append(")");
		}
		Vector groupObjectClasses = (Vector)mm_principalObjectclasses.get("GRUP");
		for (i = 0; i < groupObjectClasses.size(); i++) {
			filterBuffer.append("(objectclass=");
			filterBuffer.append((String)groupObjectClasses.elementAt(i));
			filterBuffer.append(")");
		}
		filterBuffer.append(")");

		if (trace.beInfo()) {
			trace.infoT("populateDirectChilds", "calculated searchfilter is :" + filterBuffer.toString());
		}
		IUMParameters props = UMFactory.getProperties();
		// do the retrial
		boolean success = false;
		int count = 0;
		// Runs at most mm_action_retrial attempts. With a value of 0 or less no search is made and
		// the method returns without setting members or existence.
		while (!success && count < mm_action_retrial) {
			count++;
			boolean destroyContext = false;
			NamingEnumeration results = null;

			try {
				InitialDirContext ctx = _manager.getConnection("populateDirectChilds", "GRUP", count);
				try {
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();

						StringBuffer sb = new StringBuffer();
						sb.append("populateDirectChilds: ldap access at ").append(time).append("\n\twith search(): base : ").append(base).append("\n\tsearch filter :").append(filterBuffer.toString());
						aa.print(sb.toString());
					}

					results = ctx.search(base, filterBuffer.toString(), sc);
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print("populateDirectChilds(): returning from ldap with search after " + time + " ms");
					}
					if (trace.beInfo()) {
						trace.infoT("populateDirectChilds", "ldap access succesfully, setting existence check to true for principal " + item.getUniqueID());
					}

				} catch (ServiceUnavailableException e) {
					destroyContext = true;
					throw e;
				} catch (InterruptedNamingException e) {
					destroyContext = true;
					throw e;
				} catch (CommunicationException ce) {
					destroyContext = true;
					throw ce;
				} catch (NoInitialContextException ce) {
					destroyContext = true;
					throw ce;
				} finally {
					_manager.releaseConnection("GRUP", ctx, destroyContext);
				}
				// add the information that item exists
				if (IDParts[1].equals(getId())) {
					item.setExists(true);
				}
				// read out the direct childs
				try {
					while (results.hasMore()) {
						SearchResult sResult = (SearchResult)results.next();
						// need to check if object to be a group or a user

						// read out objectclasses
						Enumeration objClValues = sResult.getAttributes().get("objectclass").getAll();
						boolean userFound = false;
						boolean groupFound = false;

						// Stops at the first objectclass that matches. User classes are tested
						// first, so an entry carrying both a user and a group class counts as a
						// user. Values are lowercased before the lookup, so the configured vectors
						// must hold lowercase names.
						while (objClValues.hasMoreElements() && !userFound && !groupFound) {
							String objectclassValue = (String)objClValues.nextElement();
							// check if user or group objectclass
							Vector _userObjectclasses = (Vector)mm_principalObjectclasses.get("USER");
							Vector _groupObjectclasses = (Vector)mm_principalObjectclasses.get("GRUP");
							if (_userObjectclasses.contains(objectclassValue.toLowerCase())) {
								userFound = true;
							} else {
								if (_groupObjectclasses.contains(objectclassValue.toLowerCase())) {
									groupFound = true;
								}
							}
						}
						if (groupFound) {
							// group detected
							// calculate the name relativ to the search base !
							// read out the name and concatenate group base and relative path
							// calculate name
							String _srName = sResult.getName();
							_srName = JNDIUtils.removeQuotes(_srName);
							_srName = JNDIUtils.specialHandlingBackMSADS(_srName);
							_srName = JNDIUtils.specialHandlingMSADS(_srName);

							// Builds the full DN from the relative name, the search base and the
							// group path. For "cn=g1", base "ou=sub" and path
							// "ou=groups,dc=example" this gives
							// "cn=g1,ou=sub,ou=groups,dc=example". Empty parts are skipped so no
							// stray commas appear.
							StringBuffer sb = new StringBuffer(_srName);
							if (base.length() > 0) {
								sb.append(",").append(base);
							}
							if (((String)mm_principalPaths.get("GRUP")).length() > 0) {
								sb.append(",").append((String)mm_principalPaths.get("GRUP"));
							}

							// The ID has the form GRUP.<data source id>.<rest>. Without unique
							// attributes the rest is the DN, lowercased unless caseSensitive is
							// set. Otherwise the rest comes from getIDFromDN, and a null result
							// drops the child.
							StringBuffer _id = new StringBuffer();
							_id.append("GRUP")
									.append(".")
									.append(getId());
							_id.append(".");

							ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get("GRUP");
							if (uniAttr == null) {
								if (caseSensitive) {
									_id.append(sb.toString());
								} else {
									_id.append(sb.toString().toLowerCase());
								}
							} else {
								String _myID = getIDFromDN(sb.toString(), "GRUP");
								if (_myID == null) {
									_id = null;
								} else {
									_id.append(_myID);
								}
							}
							if (_id != null) {
								foundChilds.add(_id.toString());
							}
						} else if (userFound) {
							// user detected
							// calculate the name relative to the search base !
							// read out the name and concatenate user base and relative path
							String _srName = sResult.getName();
							_srName = JNDIUtils.removeQuotes(_srName);
							_srName = JNDIUtils.specialHandlingBackMSADS(_srName);
							_srName = JNDIUtils.specialHandlingMSADS(_srName);
							// Same ID construction as for groups, but with the USER path and USER
							// unique attributes.
							StringBuffer sb = new StringBuffer(_srName);
							if (base.length() > 0) {
								sb.append(",").append(base);
							}
							if (((String)mm_principalPaths.get("USER")).length() > 0) {
								sb.append(",").append((String)mm_principalPaths.get("USER"));
							}

							StringBuffer _id = new StringBuffer();
							_id.append("USER")
									.append(".")
									.append(getId());

							_id.append(".");

							ArrayList _uniAttrs = (ArrayList)mm_principalUniqueAttributes.get("USER");
							if (_uniAttrs == null) {
								if (caseSensitive) {
									_id.append(sb.toString());
								} else {
									_id.append(sb.toString().toLowerCase());
								}
							} else {
								String _myID = getIDFromDN(sb.toString(), "USER");
								if (_myID == null) {
									_id = null;
								} else {
									_id.append(_myID);
								}
							}
							if (_id != null) {
								foundChilds.add(_id.toString());
							}
						}
					}
				} catch (SizeLimitExceededException e) {
					trace.infoT(mn, "Size limit reached (defined on LDAP server) while reading childs", e);
				}
				// remove blocked principals from found childs
				foundChilds = removeBlockedPrincipals(foundChilds);
				if (trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					if (foundChilds != null) {
						for (int j = 0; j < foundChilds.size(); j++) {
							sb.append(foundChilds.elementAt(j)).append("--");
						}
						if (trace.beInfo()) {
							trace.infoT("populateDirectChilds", "found childs for principal " + item.getUniqueID() + " : " + sb.toString());
						}
					}
				}
				// Found children are merged with the existing member values rather than replacing
				// them.
				item.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", buildUnion(new Vector[] { foundChilds, item.getAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") }));
				success = true;
			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				// Transient errors are retried, and only the last attempt turns them into a
				// PersistenceException.
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "no initial context exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) { // throw exception if last attempt
					throw new PersistenceException(ce);
				}
			} catch (NamingException ne) { // do not retry
				trace.errorT(mn, "Naming exception when search for direct childs of principal " + item.getUniqueID(), ne);
				trace.logErrorT("DataSource {0}: Naming exception when search for direct childs of principal {1}", new Object[] { getId(), item.getUniqueID() });
				throw new PersistenceException(ne);

			} catch (Exception e) {
				trace.errorT(mn, "Exception when search for direct childs of principal " + item.getUniqueID(), e);
				trace.logErrorT("DataSource {0}: Naming exception when search for direct childs of principal {1}", new Object[] { getId(), item.getUniqueID() });
				throw new PersistenceException(e);
			} finally {
				// Results are closed after every attempt. A failure while closing is only traced,
				// so it cannot hide the outcome of the attempt.
				if (results != null) {
					try {
						results.close();
					} catch (NamingException ne) {
						if (trace.beInfo()) {
							trace.infoT("populateDirectChilds", "exception when closing search result " + ne.getMessage());
						}
					}
				}
			}
		}
	}

	// local helper method

	/**
	 * method escapes wild card characters
	 *
	 * @param value value to escape
	 * @return value with every '*' preceded by a backslash
	 */

	private String escapeWildCards(String value) {
		// A backslash is inserted before each '*'. The index is then advanced past the star, which
		// has shifted one place right, so it is not escaped twice. For example, "a*b" becomes
		// "a\*b". No other character is escaped.
		StringBuffer sb = new StringBuffer(value);
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '*') {
				sb.insert(i, '\\');
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * returns the first found objectclass of the principal
	 * that is configured for the principal type
	 */

	private String getObjectclass(String type, String principalID) {

		// Returns the first lowercased objectclass of the entry that is configured for the type.
		// Returns null when the entry has no objectclass attribute, when nothing matches, or when
		// every attempt fails.
		String mn = "getObjectclass";
		if (trace.bePath()) {
			trace.entering(mn, new Object[] { type, principalID });
		}

		// do the retrial
		boolean success = false;
		int count = 0;
		while (!success && count < mm_action_retrial) {
			count++;
			InitialDirContext ctx = null;
			boolean destroyContext = false;

			try {
				ctx = _manager.getConnection(mn, type, count);

				// create the base

				Name _name = _centralNameParser.parse(principalID);

				// get base
				String path = (String)mm_principalPaths.get(type);
				Name _path = _centralNameParser.parse(path);
				String base = JNDIUtils.getRelativeBase(_name, _path);

				// attributes to return
				String[] returningAttributes = { "objectclass" };

				// get attributes
				Attributes attributes = ctx.getAttributes(base, returningAttributes);
				Attribute objc = attributes.get("objectclass");
				if (objc == null) {
					success = true;
					// An entry without objectclass values is a final answer, so no further attempt
					// is made.
					return null;
				}
				// read out configured objectclasses for principal type
				Vector _objclasses = (Vector)mm_principalObjectclasses.get(type);
				// searching for the first hit !
				NamingEnumeration values = objc.getAll();
				while (values.hasMore()) {
					String value = ((String)values.next()).toLowerCase();
					if (_objclasses.contains(value)) {
						if (trace.beInfo()) {
							trace.infoT(mn, "objectclass " + value + " found for principal " + principalID);
						}
						// Returning here still runs the finally, so the connection is released.
						return value;
					}
				}
				success = true;

			} catch (ServiceUnavailableException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", ex);
				}
				destroyContext = true;
			} catch (InterruptedNamingException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", ex);
				}
				destroyContext = true;
			} catch (CommunicationException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "exception getting objectclass of principalID " + principalID, ex);
				}
				destroyContext = true;
			} catch (NoInitialContextException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "exception getting objectclass of principalID " + principalID, ex);
				}
				destroyContext = true;
			} catch (Exception e) {
				if (trace.beWarning()) {
					trace.warningT(mn, "exception getting objectclass of principalID " + principalID, e);
				}
			} finally {
				try {
					_manager.releaseConnection(type, ctx, destroyContext);
				} catch (PersistenceException e) {
					if (trace.beWarning()) {
						trace.warningT(mn, "persistence exception when trying to release connection", e);
					}
				}
			}
		}
		return null;
	}
}
