package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsResponseControl;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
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
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

	private static IUMTrace trace = null;

	private Hashtable mm_principalPaths = null;
	private Hashtable mm_principalUniqueAttributes = null;

	private boolean mm_userAsUseraccount = false;

	private int mm_action_retrial;

	private int mm_size_limit;
	private int mm_time_limit;

	private static NameParser _centralNameParser = null;
	private static AccessAudit aa = null;

	private ICache search_cache = null;
	private LDAPConnectionManager _manager = null;
	private boolean caseSensitive = false;

	private Hashtable mm_mappedDomains = null;
	private boolean mm_multiDomainEnabled = false;

	/*
	 * Privileged action for creating a InitialLdapContext
	 */
	protected class doGetLDAPContext implements PrivilegedExceptionAction {
		private java.util.Hashtable _newEnv;

		doGetLDAPContext(java.util.Hashtable table) {
			_newEnv = table;
		}

		/**
		 * This runs inside doPrivileged, so creating the context is checked against this code's
		 * permissions rather than those of its callers. No connection request controls are passed.
		 */
		public java.lang.Object run() throws java.lang.Exception {
			return new InitialLdapContext(_newEnv, null);

		}
	}

	private Vector performExtendedMultiSearch(String type, SearchCriteria criteria, String[] returningAttributes, String sFilter, String base, String myDomain, int bCount, Vector bArrays, Vector objectclasses, ArrayList uniAttr) throws PersistenceException {
		final String mn = "performExtendedMultiSearch";

		// put search results in here
		Vector foundIDs = new Vector();

		// prepare search controls
		SearchControls sc = new SearchControls();

		// have the attributes for the objects returned as well
		sc.setReturningAttributes(returningAttributes);

		// search the whole subtree below the search base
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// do not dereference links during the search
		sc.setDerefLinkFlag(false);

		// set the size limit for the search to the minimum out of the available ones
		int criteriaSize = criteria.getSearchSizeLimit();
		// The criteria limit applies only when it is positive and below the configured one. For
		// example, criteria 50 with a configured 1000 gives 50, while criteria 0 or 5000 gives
		// 1000.
		if (criteriaSize > 0 && criteriaSize < mm_size_limit) {
			sc.setCountLimit(criteriaSize);
		} else {
			sc.setCountLimit(mm_size_limit);
		}

		sc.setTimeLimit(mm_time_limit);

		boolean success = false;
		int count = 0;

		IUMParameters props = UMFactory.getProperties();
		// retry up to the configured number of attempts
		while (!success && count < mm_action_retrial) {
			count++;
			InitialDirContext ctx = _manager.getConnection(mn, type, count);

			LdapContext ldapctx = null;

			boolean destroyContext = false;
			try {
				/*
				 * Getting the environment setting of the given LDAP context
				 */
				Hashtable env = ctx.getEnvironment();
				// The environment is copied into a new table so that setting the version and
				// building a second context leave the pooled connection's environment untouched.
				// Every value must be a String; any other type fails the cast and ends in a
				// PersistenceException through the generic catch.
				Hashtable newEnv = new Hashtable();
				Enumeration _keys = env.keys();
				while (_keys.hasMoreElements()) {
					String key = (String) _keys.nextElement();
					String val = (String) env.get(key);
					newEnv.put(key, val);
				}

				/* changing the LDAP access version to 3 */
				newEnv.put("java.naming.version", "3");

				// try to use an extended search instead
				int pageSize = getConfigurationIntValue(super.mConfigurationModel, "ume.ldap.access.extended_search_size", 1000);
				if (trace.beInfo())
					trace.infoT(mn, new StringBuffer().append("Defined page size for extended search is ").append(pageSize).toString());
				PagedResultsControl ctr = new PagedResultsControl(pageSize);

				// A separate LdapContext is needed because request and response controls exist
				// only on LdapContext. It is closed in the finally block, while ctx goes back to
				// the manager.
				ldapctx = (LdapContext) AccessController.doPrivileged(new doGetLDAPContext(newEnv));

				boolean finished = false;
				// Paging loop: each pass runs the search once, and it repeats while the server
				// hands back a cookie for the next page.
				while (!finished) {

					// start the search
					long time = 0;

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("performExtendedMultiSearch: ldap access at ").append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(sFilter);
						aa.print(sb.toString());
					}
					NamingEnumeration sResults = null;
					// A non-negative bCount means the filter holds argument placeholders, filled
					// in order from bArrays; otherwise the filter is used as a plain string.
					if (bCount >= 0) {
						Object[] bObjects = new Object[bArrays.size()];
						for (int i = 0; i < bArrays.size(); i++) {
							bObjects[i] = bArrays.elementAt(i);
						}
						sResults = ldapctx.search(base, sFilter, bObjects, sc);
					} else {
						sResults = ldapctx.search(base, sFilter, sc);
					}

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print(new StringBuffer().append("performExtendedMultiSearch: returning from ldap after:").append(time).append(" ms").toString());
					}

					try {
						// process results
						while (sResults != null && sResults.hasMore()) {

							SearchResult sr = (SearchResult) sResults.next();
							sr.setRelative(true);
							String completeName = null;
							String srName = sr.getName();

							// use the search result name as it contains escaped entities too
							srName = JNDIUtils.removeQuotes(srName);
							srName = JNDIUtils.specialHandlingBackMSADS(srName);
							srName = JNDIUtils.specialHandlingMSADS(srName);

							// The full name joins the relative result name and the type's path.
							// For example, "cn=a" and "ou=users,o=x" give "cn=a,ou=users,o=x". An
							// empty path yields the result name alone, and an empty result name
							// yields the path, which is the base entry itself.
							String path = (String) mm_principalPaths.get(type);
							if (path.length() > 0 && srName.length() > 0) {
								completeName = new StringBuffer().append(srName).append(",").append(path).toString();
							} else if (path.length() == 0) {
								completeName = srName;
							} else if (srName.length() == 0) {
								completeName = path;
							}

							String _objectclass = null;
							Attribute objectclass = sr.getAttributes().get("objectclass");
							if (objectclass != null) {
								NamingEnumeration allObjectclasses = objectclass.getAll();
								boolean found = false;
								while (allObjectclasses.hasMore() && !found) {
									String oneObjectclass = (String) allObjectclasses.next();
									// objectclasses holds lower-case names. The first value of the
									// entry that matches is kept in its original case, and an
									// entry with no match is dropped below.
									if (objectclasses.contains(oneObjectclass.toLowerCase())) {
										_objectclass = oneObjectclass;
										found = true;
									}
								}
							}

							// handle user==useraccounts
							if (type.equals("UACC") && mm_userAsUseraccount) {
								// The description attribute is resolved through the USER mapping
								// for the found object class. Any value equal to NO_USER_ACCOUNT
								// drops the entry.
								String physDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", new StringBuffer().append(_objectclass).append(":").append("description").toString());
								physDescription = getRealPhysicalAttribute(physDescription);
								Attribute description = sr.getAttributes().get(physDescription);
								if (description != null) {
									NamingEnumeration allDescriptions = description.getAll();
									while (allDescriptions.hasMore()) {
										if (((String) allDescriptions.next()).equals("NO_USER_ACCOUNT")) {
											completeName = null;
										}
									}
								}
							}

							if (type.equals("UACC") && mm_multiDomainEnabled && mm_mappedDomains != null) {
								if (!checkDomainOfDN(completeName, myDomain)) {
									completeName = null;
								}
							}

							// remove principals whose object class is not supported
							if (_objectclass == null)
								completeName = null;

							// uniAttr runs parallel to objectclasses, so the object class's index
							// selects the name of the unique attribute. Only its first value
							// becomes the name. A missing or empty attribute drops the entry, and
							// the value is lower-cased unless caseSensitive is set.
							if (completeName != null && uniAttr != null) {
								// we have to take the unique attribute from the search result
								String uniAttrName = (String) uniAttr.get(objectclasses.indexOf(_objectclass.toLowerCase()));
								Attribute uniAttribute = sr.getAttributes().get(uniAttrName);
								if (uniAttribute != null) {
									NamingEnumeration vals = uniAttribute.getAll();
									if (vals.hasMore()) {
										completeName = (String) vals.next();
										if (!caseSensitive) {
											completeName = completeName.toLowerCase();
										}
									} else {
										completeName = null;
									}
								} else {
									completeName = null;
								}
							}

							// now we have to construct the id out of the whole data
							if (completeName != null) {
								foundIDs.add(getUMID(type, completeName));
							}
						} // END while
					} catch (SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
						}
					} catch (TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							trace.warningT(mn, "time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
						}
					} catch (PartialResultException pe) {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb.append("Partial result excepiton when searching with filter ");
							sb.append(sFilter);
							sb.append(" Exception: ").append(pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					}

					// now check for controls we have got back

					Control[] cs = ldapctx.getResponseControls();
					if (cs != null && cs.length > 0) {
						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer().append("Search result controls found ").append(cs.length).toString());
						}

						byte[] b = null;
						for (int i = 0; i < cs.length; i++) {
							// Only the control with the same ID that PagedResultsResponseControl
							// is built with below is read; the first match wins.
							if (cs[i].getID().equals("1.2.840.113556.1.4.319")) {
								b = cs[i].getEncodedValue();
								break;
							}
						}

						if (b != null) {
							// the server returned a paged results response control
							PagedResultsResponseControl respCon = new PagedResultsResponseControl("1.2.840.113556.1.4.319", true, b);
							b = respCon.getCookie();
							// A cookie in the response means more pages remain. It is sent back
							// with the same page size as the request control for the next search
							// on this context.
							if (b != null) {
								// set this cookie again and do another search
								PagedResultsControl _cont = new PagedResultsControl(pageSize, b, true);
								ldapctx.setRequestControls(new Control[] { _cont });
								finished = false;
							} else {
								// we are done
								finished = true;
							}
						}
					} else {
						finished = true;
					}
				}
			} catch (ServiceUnavailableException e) {
				// destroy the context so that it is rebuilt for the next attempt
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial)
					throw new PersistenceException(e);

			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial)
					throw new PersistenceException(e);

			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial)
					throw new PersistenceException(ce);

			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT(mn, "no initial context exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial)
					throw new PersistenceException(ce);

			} catch (NamingException e) {
				trace.errorT(mn, "Naming exception when searching for a principal ", e);
				trace.logErrorT("DataSource {0}: Naming exception when searching with filter {1}", new Object[] { getId(), sFilter });
				throw new PersistenceException(e);
			} catch (Exception e) {
				trace.errorT(mn, "Exception occured when searching for a principal ", e);
				trace.logErrorT("DataSource {0}: Exception when searching with filter {1}", new Object[] { getId(), sFilter });
				throw new PersistenceException(e);
			} finally {

				// The connection goes back to the manager on every path. It is destroyed only if
				// one of the retryable exceptions was caught.
				if (ctx != null) {
					_manager.releaseConnection(type, ctx, destroyContext);
				}
				if (ldapctx != null) {
					// problems when closing the context are only traced
					try {
						ldapctx.close();
					} catch (Exception e) {
						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer().append("Problems when closing ldap context ").append(e.getMessage()).toString());
						}
					}
				}
			}
		}

		return foundIDs;
	}

	/**
	 * Returns the LDAP ID for the given principal type and DN. If no ID can be found for the DN, <code>null</code> is returned.
	 * 
	 * In the case of users, the DN may either belong to an accounts or to a person object depending on the configuration of the account as object.
	 * 
	 * @param distinguishedName
	 *            The distinguished name of the principal. When the property useraccount is true, it may be that this points to a useraccount too
	 * @param type
	 *            The principal type
	 */
	private String getIDFromDN(String distinguishedName, String type) throws PersistenceException {

		final String mn = "getIDFromDN";

		if (trace.beInfo()) {
			trace.infoT(mn, new StringBuffer().append("trying to convert dn ").append(distinguishedName).append(" into the id").toString());
		}

		String id = null;
		int count = 0;
		boolean success = false;

		ArrayList uniqueAttribute = ((ArrayList) mm_principalUniqueAttributes.get(type));
		String[] returningAttributes = new String[uniqueAttribute != null ? uniqueAttribute.size() : 0];
		for (int i = 0; i < returningAttributes.length; i++) {
			returningAttributes[i] = (String) uniqueAttribute.get(i);
		}

		// Without configured unique attributes, no lookup is made, id stays null, and null is
		// returned with a warning.
		if (uniqueAttribute != null && uniqueAttribute.size() > 0) {
			// have a look if this is in the cache
			StringBuffer cacheKey = new StringBuffer();
			// With users stored as accounts, USER lookups share cache keys with UACC. Keys are
			// lower-cased, so DNs that differ only in case hit the same entry.
			if (type.equals("USER") && mm_userAsUseraccount) {
				cacheKey.append("getIDFromDN").append("_").append("UACC").append("_").append(distinguishedName);
			} else {
				cacheKey.append("getIDFromDN").append("_").append(type).append("_").append(distinguishedName);
			}
			String dn = (String) search_cache.get(cacheKey.toString().toLowerCase());

			// A null from the cache is treated as a miss, so a stored null also leads to a
			// directory access.
			if (dn == null) {
				// try to parse the DN as given
				String _name = null;
				// A DN that cannot be parsed is only traced, and the lookup goes ahead with _name
				// left null.
				try {
					Name name = _centralNameParser.parse(distinguishedName);
					Name base = _centralNameParser.parse((String) mm_principalPaths.get(type));
					_name = JNDIUtils.getRelativeBase(name, base);
				} catch (NamingException e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception while parsing ").append(distinguishedName);
						sb.append(" Exception: ").append(e.getMessage());
						trace.warningT(mn, sb.toString());
					}
				}

				IUMParameters props = UMFactory.getProperties();
				// Same retry rule as the search: success ends the loop after the first attempt
				// that completes, and retryable failures rethrow only on the last attempt.
				while (!success && count < mm_action_retrial) {
					count++;
					InitialDirContext ctx = _manager.getConnection(mn, type, count);
					boolean destroyContext = false;
					try {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb.append("returning attributes : ");
							for (int j = 0; j < returningAttributes.length; j++) {
								sb.append(returningAttributes[j]).append(" -- ");
							}
							trace.infoT(mn, new StringBuffer().append("accessing directory server with getAttributes :").append(sb.toString()).toString());
						}
						long time = 0;
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis();
							StringBuffer sb = new StringBuffer();
							sb.append("getIDFromDN: ldap access with getAttributes at ").append(time);
							sb.append("\n\twith search at base ").append(_name);
							sb.append("\n\twith returningAttributes ").append(returningAttributes.toString());
							aa.print(sb.toString());
						}
						Attributes uniqueAttrs = ctx.getAttributes(_name, returningAttributes);
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis() - time;
							aa.print(new StringBuffer().append("getIDFromDN: returning from ldap after ").append(time).append(" ms").toString());
						}
						if (uniqueAttrs != null) {
							NamingEnumeration allAttr = uniqueAttrs.getAll();
							// Only the first value of the first returned attribute becomes the ID,
							// whichever unique attribute it belongs to.
							if (allAttr.hasMore()) {
								Attribute ua = (Attribute) allAttr.next();
								NamingEnumeration allValues = ua.getAll();
								if (allValues.hasMore()) {
									id = (String) allValues.next();
								}
							}
						}

						// The result is cached even when no value was found.
						search_cache.put(cacheKey.toString().toLowerCase(), id);

						success = true;
					} catch (ServiceUnavailableException e) {
						// destroy the context so that it is rebuilt for the next attempt
						if (trace.beInfo()) {
							trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (InterruptedNamingException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (CommunicationException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "Communication exception: destroying used context ", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);
					} catch (NoInitialContextException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "no initial context exception: destroying used context ", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (NamingException e) {
						trace.errorT(mn, new StringBuffer().append("Naming exception when trying to get uinque id for dn ").append(distinguishedName).toString(), e);
						trace.logErrorT(new StringBuffer().append("DataSource {0}: Naming exception when trying to get uinqueid for dn ").append(distinguishedName).toString(), new Object[] { getId() });
						throw new PersistenceException(e);
					} catch (Exception e) {
						trace.errorT(mn, new StringBuffer().append("Exception when trying to get unique id for dn ").append(distinguishedName).toString(), e);
						trace.logErrorT(new StringBuffer().append("DataSource {0}: Exception when trying to get unique id for dn ").append(distinguishedName).toString(), new Object[] { getId() });
						throw new PersistenceException(e);
					} finally {
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}

			} else {
				if (trace.beInfo()) {
					trace.infoT(mn, new StringBuffer().append("found id for distinguished name ").append(distinguishedName).append(" in cache").toString());
				}
				id = dn;
			}
		}

		if (trace.beInfo()) {
			trace.infoT(mn, new StringBuffer().append("converting dn ").append(distinguishedName).append(" into id ").append(id).toString());
		}
		if (id == null) {
			trace.warningT(mn, new StringBuffer().append("No id available, will ignore distinguished name ").append(distinguishedName).toString());
			return null;
		} else {
			// Applies to cached and freshly read IDs alike, matching how the search results are
			// lower-cased.
			if (!caseSensitive)
				id = id.toLowerCase();
			return id;
		}
	}

}
