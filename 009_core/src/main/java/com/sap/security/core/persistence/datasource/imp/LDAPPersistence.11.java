package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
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
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

	/**
	 * Cache value for parent searches that pairs the found IDs with the search status of the
	 * criteria at the time they were stored.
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

	private static IUMTrace trace = null;
	private Hashtable mm_principalPaths = null;

	private Hashtable mm_principalObjectclasses = null;

	private Hashtable mm_principalUniqueAttributes = null;
	private int mm_action_retrial;

	private int mm_size_limit;
	private int mm_time_limit;

	private static NameParser _centralNameParser = null;

	private static AccessAudit aa = null;

	private ICache search_cache = null;
	private LDAPConnectionManager _manager = null;
	private boolean caseSensitive = false;

	/**
	 * Reads the parent IDs stored in the principal's own membership attribute and caches them
	 * under member + "_parents". Returns null when the ID is not lower case in case-insensitive
	 * mode, or when its DN cannot be found or parsed. Otherwise returns a Vector, which is empty
	 * if every attempt failed with a non-connection error.
	 */
	private Vector readParentsOfPrincipal(String[] IDParts, String member, String type, String gObclass)
			throws PersistenceException {
		String mn = "readParentsOfPrincipal";
			Vector parentsOfPrincipal = null;
			IUMParameters props = UMFactory.getProperties();

			String name = null;

			String orgid = IDParts[2];
			// In case-insensitive mode IDs are kept in lower case, so an ID with upper case
			// letters cannot match and the search is skipped.
			if (!caseSensitive && !IDParts[2].equals(IDParts[2].toLowerCase())) {
				if (trace.beInfo()) {
					trace.infoT(mn, "id " + IDParts[2] + " is not converted to lower case, we are ignoring this search");
				}
				return null;
			}

			ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);

			if (uniAttr != null) {
				orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
			}
			if (orgid == null) {
				if (trace.beWarning()) {
					trace.warningT(mn, "can not read membership from distinguished name = null");
				}
				return null;
			}

			String objectclass = "";
			Vector _objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
			// The objectclass prefix is added only when the type has more than one objectclass,
			// and never for "GRUP". The type must have an objectclass entry, or size() throws.
			if (_objectclasses.size() > 1 && !IDParts[0].equals("GRUP")) {
				objectclass = getObjectclass(IDParts[0], IDParts[2]) + ":";
			}

			StringBuffer mappedLogicalAttribute = new StringBuffer();
			if (gObclass != null) {
				mappedLogicalAttribute.append(gObclass).append(":");
			}
			// Builds the logical key, e.g. gObclass "g" and objectclass "o" give
			// "g:o:PRINCIPAL_RELATION_PARENT_ATTRIBUTE".
			mappedLogicalAttribute.append(objectclass).append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");

			if (trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("trying to read the membership attribute from the principal;");
				sb.append("memberShip attribute : ");
				sb.append(
					getPhysicalAttribute(
						IDParts[0],
						"com.sap.security.core.usermanagement.relation",
						mappedLogicalAttribute.toString()));
				sb.append(";principal is ").append(orgid);
				trace.infoT(mn, sb.toString());
			}

			if (orgid != null) {
				try {
					Name _base = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
					Name _principalID = _centralNameParser.parse(orgid);
					// The attribute read uses a name relative to the configured path of the type.
					// A parse failure leaves name null, and the method then returns null.
					name = JNDIUtils.getRelativeBase(_principalID, _base);
				} catch (NamingException e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("naming exception when trying to parse id ").append(orgid);
						sb.append(" Exception ").append(e.getMessage());
						trace.warningT(mn, sb.toString());
					}
				}
			}

			if (name != null) {

				String cacheKey = member + "_parents";

				parentsOfPrincipal = (Vector) search_cache.get(cacheKey);

				if (parentsOfPrincipal != null) {
					if (trace.beInfo()) {
						trace.infoT(mn, "parents for " + member + " found in cache");
					}
					return parentsOfPrincipal;
				}

				parentsOfPrincipal = new Vector();

				if (trace.beInfo()) {
					trace.infoT(mn, "parents not found in cache for " + member);
				}

				boolean success = false;
				int count = 0;

				// Each attempt passes its number to getConnection. Connection failures are retried
				// and become a PersistenceException only on the last attempt. Other naming errors
				// are logged and retried without caching.
				while (!success && count < mm_action_retrial) {
					count++;
					InitialDirContext ctx = null;
					boolean destroyContext = false;
					try {
						String physAttr =
							getPhysicalAttribute(
								IDParts[0],
								"com.sap.security.core.usermanagement.relation",
								mappedLogicalAttribute.toString());

						// we may have to remove a prefix from the physAttr
						physAttr = getRealPhysicalAttribute(physAttr);
						String attr[] = new String[] { physAttr };

						if (trace.beDebug()) {
							StringBuffer sb = new StringBuffer();
							sb.append("looking for attribute ").append(attr[0]);
							sb.append(" for principal ").append(orgid);
							trace.debugT(mn, sb.toString());
						}

						ctx = _manager.getConnection(mn, IDParts[0], count);
						Attributes parentAttributes = null;
						try {
							long time = 0;
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append("searchPrincipalDatabag(): ldap access at ").append(time);
								sb.append("\n\twith getAttributes at base ").append(name);
								sb.append("\n\twith attribute ").append(attr[0]);
								aa.print(sb.toString());
							}
							parentAttributes = ctx.getAttributes(name, attr);
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis() - time;
								aa.print(mn + ": returning from ldap after " + time + " ms");
							}
						} catch (ServiceUnavailableException e) {
							// something is wrong
							destroyContext = true;
							// release this context, it is not reusable
							throw e;
						} catch (InterruptedNamingException e) {
							// something is wrong
							destroyContext = true;
							// release this context, it is not reusable
							throw e;
						} catch (CommunicationException ce) {
							destroyContext = true;
							throw ce;
						} catch (NoInitialContextException ce) {
							destroyContext = true;
							throw ce;
						} finally {
							if (ctx != null) {
								_manager.releaseConnection(IDParts[0], ctx, destroyContext);
							}
						}

						NamingEnumeration _attrs = parentAttributes.getAll();
						try {
							// Only the first returned attribute is read, since only one attribute
							// was requested.
							if (_attrs.hasMore()) {
								Attribute oneAttribute = (Attribute) _attrs.next();
								NamingEnumeration allmembers = oneAttribute.getAll();
								while (allmembers.hasMore()) {
									String mem = (String) allmembers.next();
									mem = JNDIUtils.specialHandlingMSADS(mem);
									mem = convertDNintoUMEID(mem, type);
									// Values that convertDNintoUMEID cannot map are skipped.
									if (mem != null) {
										parentsOfPrincipal.add(mem);
										if (trace.beDebug()) {
											trace.debugT(
												mn,
												"adding parent " + mem + " for " + member);
										}
									}
								}
							}
						} catch (PartialResultException e) {
							// search was followed by continuation reference
							if (trace.beInfo()) {
								StringBuffer sb = new StringBuffer();
								sb.append("Partial result exception while processing attribute values ");
								sb.append(" Exception ").append(e.getMessage());
								trace.infoT(mn, sb.toString());
							}
						}

						// A clone is cached so that changes to the returned Vector do not alter
						// the cache entry.
						search_cache.put(cacheKey, parentsOfPrincipal.clone());

						success = true;
						return parentsOfPrincipal;

					} catch (ServiceUnavailableException e) {
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"Service Unavailable Exception, closing used context, check availability of LDAP server",
								e);
						}

						destroyContext = true;

						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(e);
						}
					} catch (InterruptedNamingException e) {
						// something is wrong
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"Interrupted Naming Exception, closing used context, check availability of LDAP server",
								e);
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(e);
						}
					} catch (CommunicationException ce) {
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"CommunicationException: destroying context " + ce.getMessage());
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(ce);
						}
					} catch (NoInitialContextException ce) {
						if (trace.beInfo()) {
							trace.warningT(
								mn,
								"NoInitialContextException: destroying context " + ce.getMessage());
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(ce);
						}
					} catch (NamingException ne) {
						trace.warningT(mn, "Naming exception when searching for parents ", ne);
					} catch (Exception e) {
						trace.warningT(mn, "Exception when searching for parents ", e);
					}
				}
				return parentsOfPrincipal;
			}
			return parentsOfPrincipal;
		}

	/**
	 * Finds principals of the given type whose member attribute holds this member's DN, using a
	 * subtree search. Results are cached by filter. Returns null when the DN cannot be found.
	 */
	private Vector searchParentsOfPrincipal(
		String member,
		String type,
		int operator,
		int criteriaLimit,
		SearchCriteria criteria)
			throws PersistenceException {
		String mn = "searchParentsOfPrincipal";

		Vector foundIDs = new Vector();
		StringBuffer _filter = new StringBuffer();

		String[] IDParts = splitPrincipalDatabagID(member);
		String orgid = IDParts[2];
		ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
		if (uniAttr != null) {
			orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
		}
		if (orgid == null) {
			if (trace.beInfo()) {
				trace.infoT(mn, "can not search parents of distinguished name = null");
			}
			return null;
		}

		String physAttribute =
			getPhysicalAttribute(type, "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");

		// The DN is converted and escaped in this order before it goes into the filter. Reordering
		// changes which characters end up escaped.
		orgid = JNDIUtils.specialHandlingBackMSADS(orgid);
		orgid = JNDIUtils.escapeBothBackSlash(orgid);
		orgid = JNDIUtils.escForSearchFilter(orgid);
		orgid = JNDIUtils.unescapeSlash(orgid);

		// Operator 0 escapes wildcards so the DN matches exactly. Operator 1 keeps them. Any other
		// operator is only logged and behaves like 1.
		if (operator == 0) {
			orgid = escapeWildCards(orgid);
		} else if (operator != 1) {
			if (trace.beInfo()) {
				trace.infoT(mn, "unsupported search operator " + operator);
			}
		}

		_filter.append("(").append(physAttribute).append("=");

		_filter.append(orgid).append(")");

		// assume there is only one objectclass for each type
		Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
		// Only the first objectclass of the type is used. An empty list throws here.
		String objectclass = (String) objectclasses.firstElement();
		String tmp = _filter.toString();
		_filter = new StringBuffer();
		// E.g. attribute "member", objectclass "groupOfNames" and DN "cn=a,o=b" give
		// "(&(objectclass=groupOfNames)(member=cn=a,o=b))".
		_filter.append("(&(objectclass=").append(objectclass).append(")").append(tmp).append(")");

		boolean success = false;
		int count = 0;

		IUMParameters props = UMFactory.getProperties();

		while (!success && count < mm_action_retrial) {
			InitialDirContext ctx = null;
			count++;
			Vector _retAttribs = new Vector();
			_retAttribs.add("objectclass");
			ArrayList uniqueAttributes = (ArrayList) mm_principalUniqueAttributes.get(type);
			if (uniqueAttributes != null)
				_retAttribs.add(uniqueAttributes.get(0));

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setDerefLinkFlag(false);
			sc.setReturningAttributes((String[]) _retAttribs.toArray(new String[0]));

			// An empty base searches from the root of the connection's context.
			String base = "";

			// The criteria limit applies only when it is positive and below the configured size
			// limit. Otherwise the configured limit is used.
			if (criteriaLimit > 0 && criteriaLimit < mm_size_limit)
				sc.setCountLimit(criteriaLimit);
			else {
				sc.setCountLimit(mm_size_limit);
			}

			sc.setTimeLimit(mm_time_limit);

			// The key depends only on the filter, so searches with different limits share one
			// cache entry.
			String cachekey = new StringBuffer().append("parents_of_").append(_filter.toString()).toString();

			SearchCacheEntry entry = (SearchCacheEntry) search_cache.get(cachekey);
			boolean destroyContext = false;

			if (entry == null) {
				if (trace.beInfo()) {
					trace.infoT(
						mn,
						"Nothing found in cache, search filter is "
							+ _filter.toString()
							+ " base is "
							+ base);
				}
				try {
					ctx = _manager.getConnection("doSearch", type, count);
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append(mn + ": ldap access at ").append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(_filter.toString());
						aa.print(sb.toString());
					}

					NamingEnumeration sResults = ctx.search(base, _filter.toString(), sc);

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print(mn + ": returning from ldap after:" + time + " ms");
					}

					while ((sResults != null) && (sResults.hasMore())) {
						SearchResult sr = (SearchResult) sResults.next();
						// The search result names are relative to the base. Each name is joined
						// with the configured path below.
						sr.setRelative(true);
						String completeName = null;
						String srName = sr.getName(); // with the MS ADS we may have to add the path
						srName = JNDIUtils.removeQuotes(srName);

						srName = JNDIUtils.specialHandlingBackMSADS(srName);
						srName = JNDIUtils.specialHandlingMSADS(srName);

						String path = (String) mm_principalPaths.get(type);
						// E.g. name "cn=x" and path "ou=g,o=c" give "cn=x,ou=g,o=c". If either
						// part is empty, the other part is used alone.
						if (path.length() > 0 && srName.length() > 0) {
							completeName = srName + "," + path;
						} else if (path.length() == 0) {
							completeName = srName;
						} else if (srName.length() == 0) {
							completeName = path;
						}

						if (completeName != null) {
							// now read the unique ID
							ArrayList _uniAttr = (ArrayList) mm_principalUniqueAttributes.get(type);
							// When a unique attribute is configured, the ID is its first value,
							// lower-cased in case-insensitive mode. Entries without a value are
							// skipped.
							if (_uniAttr != null) {
								String uniAttrName = (String) _uniAttr.get(0);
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
							if (completeName != null) {
								foundIDs.add(getUMID(type, completeName));
							}
						}
					}
					success = true;
				} catch (SizeLimitExceededException se) {
					// IDs found before the limit was hit are kept and cached along with the error
					// status.
					criteria.errorOccurred(4);
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Size limit reached when searching with searchfilter ");
						sb.append(_filter.toString()).append("; Exception: ").append(se.getMessage());
						trace.warningT(mn, sb.toString());
					}

				} catch (TimeLimitExceededException te) {
					criteria.errorOccurred(8);
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Time limit reached when searching with searchfilter ");
						sb.append(_filter.toString()).append("; Exception: ").append(te.getMessage());
						trace.warningT(mn, sb.toString());
					}
				} catch (PartialResultException pe) {
					if (trace.beInfo()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Partial result exception when searching with searchfilter ");
						sb.append(_filter.toString()).append(" Exception ").append(pe.getMessage());
						trace.infoT(mn, sb.toString());
					}

				} catch (ServiceUnavailableException e) {
					if (trace.beInfo()) {
						trace.infoT(
							mn,
							"Service Unavailable Exception, closing used context, check availability of LDAP server",
							e);
					}
					destroyContext = true;

					if (count == mm_action_retrial) {
						// something is wrong
						throw new PersistenceException(e);
					}
				} catch (InterruptedNamingException e) {
					// something is wrong
					if (trace.beInfo()) {
						trace.infoT(
							mn,
							"Interrupted Naming Exception, closing used context, check availability of LDAP server",
							e);
					}
					destroyContext = true;
					if (count == mm_action_retrial) {
						// something is wrong
						throw new PersistenceException(e);
					}
				} catch (CommunicationException ce) {
					destroyContext = true;
					if (trace.beInfo()) {
						trace.infoT(mn, "Communication exception, destroying corrupt context");
					}
					if (count == mm_action_retrial) {
						throw new PersistenceException(ce);
					}
				} catch (NoInitialContextException ce) {
					destroyContext = true;
					if (trace.beInfo()) {
						trace.infoT(mn, "No initial context exception, destroying corrupt context");
					}
					if (count == mm_action_retrial) {
						throw new PersistenceException(ce);
					}
				} catch (NamingException e) {
					// something is wrong
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb
							.append("Naming Exception when searching for parents for a principal with searchfilter ");
						sb.append(_filter.toString());
						trace.warningT(mn, sb.toString(), e);
					}

				} catch (Exception e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception when searching for parents for a principal with searchfilter ");
						sb.append(_filter.toString());
						trace.warningT(mn, sb.toString(), e);
					}

				} finally {
					if (ctx != null) {
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}

				// Whatever was collected on this attempt is cached with the current status of the
				// criteria and returned.
				search_cache.put(cachekey, new SearchCacheEntry(foundIDs, criteria.getSearchStatus()));
				return foundIDs;

			} else {
				if (trace.beInfo()) {
					trace.infoT(mn, "parents found in cache for " + member);
				}

				// A clone is returned so callers cannot change the cached list.
				return (Vector) entry.getResultsIDs().clone();
			}
		}
		return foundIDs;
	}
}
