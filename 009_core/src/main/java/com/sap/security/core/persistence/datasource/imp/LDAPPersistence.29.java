package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements
		IDataSource {
	// trace
	private static IUMTrace trace = null;

	private Hashtable mm_principalPaths = null;

	private Hashtable mm_principalUniqueAttributes = null;

	private boolean mm_userAsUseraccount = false;

	private int mm_action_retrial;

	private int mm_size_limit;

	private int mm_time_limit;

	private static AccessAudit aa = null;

	private ICache search_cache = null;

	private LDAPConnectionManager _manager = null;

	private boolean lazyInitialisation = false;

	private boolean caseSensitive = false;

	private Hashtable mm_mappedDomains = null;

	private boolean mm_multiDomainEnabled = false;

	private boolean mm_extendedSearchEnabled = false;

	private static ArrayList mm_instances = new ArrayList(1);

	private Vector performSimpleSearch(String type,
			SearchCriteria criteria, String[] returningAttributes,
			String searchFilter, String base, String myDomain, int bCount,
			Vector bArrays, String physDescription)
			throws PersistenceException {
		String mn = "performSimpleSearch";
		Vector foundIDs = new Vector();
		IUMParameters props = UMFactory.getProperties();
		boolean success = false;
		int count = 0;
		// Runs at most mm_action_retrial attempts, each on a fresh connection. If
		// mm_action_retrial is zero or negative, no attempt is made and an empty Vector is
		// returned.
		while (!success && (count < mm_action_retrial)) {
			count += 1;
			InitialDirContext ctx = _manager.getConnection(
					"performSimpleSearch", type, count);
			boolean destroyContext = false;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setDerefLinkFlag(false);
			sc.setReturningAttributes(returningAttributes);
			int criteriaLimit = criteria.getSearchSizeLimit();
			// The caller's limit applies only when it is positive and tighter than the configured
			// one. For example, criteria 50 with config 1000 gives 50, while criteria 0 or 2000
			// gives 1000.
			if ((criteriaLimit > 0) && (criteriaLimit < mm_size_limit)) {
				sc.setCountLimit(criteriaLimit);
			} else {
				sc.setCountLimit(mm_size_limit);
			}
			sc.setTimeLimit(mm_time_limit);
			try {
				// With type USER, filter (cn=a) and no domain, the key is "search*USER*(cn=a)". A
				// domain adds "*" and the domain.
				StringBuffer cachekeyBuffer = new StringBuffer();
				cachekeyBuffer.append("search*").append(type).append("*");
				cachekeyBuffer.append(searchFilter.toString());
				if (myDomain != null) {
					cachekeyBuffer.append("*").append(myDomain);
				}
				String cachekey = cachekeyBuffer.toString();
				SearchCacheEntry entry = null;
				// searches with bound arguments are not looked up in the cache
				if (bCount < 0) {
					entry = (SearchCacheEntry) search_cache.get(cachekey);
				}
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									new StringBuffer().append(
											"entry for search with searchfilter ")
											.append(searchFilter.toString())
											.append(" searched in cache")
											.toString());
				}
				if (entry != null) {
					if (trace.beInfo()) {
						trace.infoT(mn, "search result found in cache");
					}
					// A hit returns the very Vector stored in the cache, so a caller that modifies
					// the returned IDs changes the cached entry too.
					foundIDs = entry.getResultsIDs();
					criteria.errorOccurred(entry.getFlag());
				} else {
					if (trace.beInfo()) {
						trace.infoT(mn,
								new StringBuffer().append(
										"Nothing found in cache for ").append(
										cachekey).toString());
						trace.infoT(mn, new StringBuffer().append(
								"Search filter is ").append(
								searchFilter.toString()).append(" base is ")
								.append(base).toString());
					}
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access",
							false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("performSimpleSearch: ldap access at ")
								.append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(
								searchFilter.toString());
						aa.print(sb.toString());
					}
					NamingEnumeration sResults = null;
					try {
						if (bCount >= 0) {
							// Bound values are passed in Vector order, so element i fills filter
							// placeholder {i}.
							Object[] bObjects = new Object[bArrays.size()];
							for (int i = 0; i < bArrays.size(); i++) {
								bObjects[i] = bArrays.elementAt(i);
							}
							sResults = ctx.search(base, searchFilter.toString(),
									bObjects, sc);
						} else {
							sResults = ctx.search(base, searchFilter
									.toString(), sc);
						}
					} catch (javax.naming.SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb.append(
									"Size limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									se.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Time limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									te.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.PartialResultException pe) {
						criteria.errorOccurred(4);
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Partial Result Exception when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					}
					if (props.getBoolean("ume.ldap.record_access",
							false)) {
						time = System.currentTimeMillis() - time;
						aa
								.print(new StringBuffer().append(
										"performSimpleSearch returnig from ldap after:")
										.append(time).append(" ms").toString());
					}
					try {
						while (sResults != null && sResults.hasMore()) {
							SearchResult sr = (SearchResult) sResults.next();
							// Names are made relative to the search base, and the configured path
							// for the type is appended. For example, "cn=a" with path "ou=u,o=x"
							// gives "cn=a,ou=u,o=x". An empty srName means the entry is the path
							// itself. The type must have a path entry, or the resulting exception
							// surfaces as PersistenceException.
							sr.setRelative(true);
							String completeName = null;
							String srName = sr.getName();
							srName = JNDIUtils
									.removeQuotes(srName);
							srName = JNDIUtils
									.specialHandlingBackMSADS(srName);
							srName = JNDIUtils
									.specialHandlingMSADS(srName);
							String path = (String) mm_principalPaths
									.get(type);
							if (path.length() > 0 && srName.length() > 0) {
								completeName = new StringBuffer()
										.append(srName).append(",").append(
												path).toString();
							} else if (path.length() == 0) {
								completeName = srName;
							} else if (srName.length() == 0) {
								completeName = path;
							}
							// For UACC, an entry is dropped when any value of the description
							// attribute equals NO_USER_ACCOUNT.
							if (type.equals("UACC")
									&& mm_userAsUseraccount) {
								Attribute description = sr.getAttributes().get(
										physDescription);
								if (description != null) {
									NamingEnumeration allDescriptions = description
											.getAll();
									while (allDescriptions.hasMore()) {
										if (((String) allDescriptions.next())
												.equals("NO_USER_ACCOUNT")) {
											completeName = null;
										}
									}
								}
							}
							// With multiple domains mapped, UACC entries whose DN falls outside
							// myDomain are dropped.
							if (type.equals("UACC")
									&& mm_multiDomainEnabled
									&& mm_mappedDomains != null
									&& !checkDomainOfDN(
											completeName, myDomain)) {
								completeName = null;
							}
							if (completeName != null) {
								// When a unique attribute is configured for the type, the ID is
								// the first value of the first listed attribute instead of the DN.
								// That attribute must be among returningAttributes, or every entry
								// is dropped. The value is lowercased unless caseSensitive is set.
								ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes
										.get(type);
								if (uniAttr != null) {
									String uniAttrName = (String) uniAttr
											.get(0);
									Attribute uniAttribute = sr.getAttributes()
											.get(uniAttrName);
									if (uniAttribute != null) {
										NamingEnumeration vals = uniAttribute
												.getAll();
										if (vals.hasMore()) {
											completeName = (String) vals.next();
											if (!caseSensitive) {
												completeName = completeName
														.toLowerCase();
											}
										} else {
											completeName = null;
										}
									} else {
										completeName = null;
									}
								}
								if (completeName != null) {
									foundIDs.add(getUMID(type,
											completeName));
								}
							}
						}
					} catch (javax.naming.SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb.append(
									"Size limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									se.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Time limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									te.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.PartialResultException pe) {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Partial Result Exception when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					} finally {
						// Closing in finally releases the server-side result set even when
						// iteration throws.
						if (sResults != null) {
							try {
								sResults.close();
							} catch (NamingException ne) {
								if (trace.beInfo()) {
									trace
											.infoT(
													mn,
													new StringBuffer()
															.append(
																	"Problem when closing search results ")
															.append(
																	ne
																			.getMessage())
															.toString());
								}
							}
						}
					}
					// Every completed search is cached, including empty or truncated results,
					// together with the criteria status. A later hit then reports the same status
					// through errorOccurred.
					search_cache.put(cachekey, new SearchCacheEntry(foundIDs,
							criteria.getSearchStatus()));
				}
				// Set only after the result has been cached, so a retry never follows a completed
				// search.
				success = true;
			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Service Unavailable Exception, closing used context, check availability of LDAP server",
									e);
				}
				// Connection-level failures mark the context for destruction so it is not handed
				// out again, then retry. Only the final attempt rethrows as PersistenceException.
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Interrupted Naming Exception, closing used context, check availability of LDAP server",
									e);
				}
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"No initial context exception, destroying corrupt context",
									ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NamingException e) {
				StringBuffer sb = new StringBuffer();
				sb
						.append(
								"Naming exception when searching for a principal with filter ")
						.append(searchFilter.toString());
				trace.errorT(mn, sb.toString(), e);
				trace
						.logErrorT(
								"DataSource {0}: Problem when searching for principals with searchfilter {1}",
								new Object[] { getId(), searchFilter.toString() });
				throw new PersistenceException(e);
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				sb
						.append(
								"Exception when searching for a principal with filter ")
						.append(searchFilter.toString());
				trace.errorT(mn, sb.toString(), e);
				trace
						.logErrorT(
								"DataSource {0}: Problem when searching for principals with searchfilter {1}",
								new Object[] { getId(), searchFilter.toString() });
				throw new PersistenceException(e);
			} finally {
				if (ctx != null) {
					_manager.releaseConnection(type, ctx, destroyContext);
				}
			}
		}
		return foundIDs;
	}

	private void reinitialize() throws PersistenceException {
		String mn = "reinitialize";
		// Without lazy initialisation, an uninitialised source fails at once. With it, the
		// connection manager is rebuilt on every call, whatever isInitialized says.
		if (!isInitialized || lazyInitialisation) {
			trace.errorT(mn, "data source is not initialized");
			if (!lazyInitialisation) {
				trace.errorT(mn, "data source is not initialized");
				trace
						.logErrorT(
								"DataSource {0}: Data source not initialized ",
								new Object[] { getId() });
				throw new PersistenceException(new StringBuffer().append(
						"data source ").append(getId()).append(
						" not initialized").toString());
			} else {
				if (!reinitializeConnectionManager()) {
					trace.errorT(mn, "data source is not initialized");
					trace
							.logErrorT(
									"DataSource {0}: Data source not initialized ",
									new Object[] { getId() });
					throw new PersistenceException(new StringBuffer().append(
							"data source ").append(getId()).append(
							" not initialized").toString());
				}
				trace.warningT(mn, "Connection manager initialized");
			}
		}
	}

	/**
	 * Extended search is enabled only if the configured size is above 0 and controlAllowed()
	 * agrees. Any exception leaves the flag false. Nothing shown resets it.
	 */
	private void checkExtendedSearch() {
		String mn = "checkExtendedSearch";
		try {
			trace
					.warningT(mn,
							"Implementation for paged control is available (own implementation)");
			if ((getConfigurationIntValue(mConfigurationModel,
					"ume.ldap.access.extended_search_size", 0) > 0)
					&& controlAllowed()) {
				trace
						.warningT(mn,
								"Extended search size is bigger than 0, extended search is possible");
				mm_extendedSearchEnabled = true;
			} else {
				trace
						.errorT(mn,
								"Extended search size is not set or set to 0, NO extended search is possible");
			}
		} catch (Exception e) {
			trace
					.warningT(mn,
							"No extended search is possible as implementation of paged control is not available");
		}
	}

	/**
	 * Each instance registers its own LDAPATSInterface in a static list. Nothing shown removes
	 * entries, so the list grows with every construction.
	 */
	public LDAPPersistence() {
		LDAPATSInterface in = new LDAPATSInterface();
		mm_instances.add(in);
	}

	/**
	 * Returns a snapshot array, so later registrations do not change it.
	 */
	public static LDAPATSInterface[] getATSInstances() {
		return (LDAPATSInterface[])mm_instances.toArray(new LDAPATSInterface[0]);
	}

	/**
	 * Creates the LDAP context with the given environment and no request controls, for use in a
	 * privileged block. The table is kept by reference.
	 */
	protected class doGetLDAPContext implements PrivilegedExceptionAction {
		private Hashtable _newEnv;

		doGetLDAPContext(Hashtable table) {
			_newEnv = table;
		}

		public Object run() throws Exception {
			return new InitialLdapContext(_newEnv, null);
		}
	}

	/**
	 * Holds found IDs and the criteria status of one search for the search cache.
	 */
	protected class SearchCacheEntry {
		private Vector _ids = null;

		private int _flag;

		protected SearchCacheEntry(Vector results, int flag) {
			_ids = results;
			_flag = flag;
		}

		protected int getFlag() {
			return _flag;
		}

		protected Vector getResultsIDs() {
			return _ids;
		}
	}

	public class LDAPATSInterface {
		public boolean isLDAPReadonly() throws PersistenceException {
			return isReadonly();
		}
		
		/**
		 * Builds a placeholder unique ID with the USER prefix and this source's id, so that only
		 * the prefix and id decide whether this source holds users.
		 */
		public boolean isHomeForUser() throws PersistenceException {
			String uniqueID = new StringBuffer().append("USER.").append(getId()).append(".cn=dummy,o=sap.corp").toString();
			PrincipalDatabag p = new PrincipalDatabag(uniqueID);
			return isHomeForPrincipalDatabag(p);
		}
		
		/**
		 * Same check for groups, using the GRUP prefix.
		 */
		public boolean isHomeForGroup() throws PersistenceException {
			String uniqueID = new StringBuffer().append("GRUP.").append(getId()).append(".cn=dummy,o=sap.corp").toString();
			PrincipalDatabag p = new PrincipalDatabag(uniqueID);
			return isHomeForPrincipalDatabag(p);
		}
		
		public Vector getAvailableAttributeNames(String id, String namespace)
				throws PersistenceException {
			return getAttributeNames(new PrincipalDatabag(id), namespace);
		}
		
		public Vector getAvailableNameSpaces(String id)
				throws PersistenceException {
			return getAttributeNamespaces(new PrincipalDatabag(id));
		}
	}
}
