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
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
    private static IUMTrace trace = null;
    private Hashtable mm_principalPaths = null;
    private boolean mm_userAsUseraccount = false;
    private int mm_action_retrial;
    private int mm_size_limit;
    private int mm_time_limit;
    private static AccessAudit aa = null;
    private ICache search_cache = null;
    private LDAPConnectionManager _manager = null;
    private boolean caseSensitive = false;
    private Hashtable mm_mappedDomains = null;
    private boolean mm_multiDomainEnabled = false;

    /**
     * Pairs the IDs found with the search status flags they were found under.
     */
    protected class SearchCacheEntry {
        private Vector _ids = null;
        private int _flag;

        protected SearchCacheEntry(Vector ids, int flag) {
            _ids = ids;
            _flag = flag;
        }

        protected int getFlag() {
            return _flag;
        }

        protected Vector getResultsIDs() {
            return _ids;
        }
    }

    /**
     * Runs an LDAP search (cached when no filter arguments are given), retrying on
     * connection problems, and maps the matching entries to user management IDs.
     */
    private Vector performSimpleMultiSearch(String type,
     SearchCriteria criteria,  String[] returningAttributes,
     String sFilter, String base, String domain, int searchType, Vector notF,
     Vector isObjectClasses, ArrayList uniqueAttrs) throws PersistenceException {
      String mn = "performSimpleMultiSearch";
      Vector foundIDs = new Vector();
      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(returningAttributes);
      // Scope 2 is SearchControls.SUBTREE_SCOPE, so the base entry and everything below it are
      // searched.
      sc.setSearchScope(2);
      sc.setDerefLinkFlag(false);
      int criteriaSize = criteria.getSearchSizeLimit();
      // The caller's limit is used only when it is positive and tighter than the configured one.
      // For example, 50 against a configured 1000 gives 50, while 0 or 5000 gives 1000.
      if ((criteriaSize > 0) && (criteriaSize < mm_size_limit))
        sc.setCountLimit(criteriaSize);
      else {
        sc.setCountLimit(mm_size_limit);
      }
      sc.setTimeLimit(mm_time_limit);

      IUMParameters props = UMFactory.getProperties();
      boolean success = false;
      // Each pass takes a fresh connection, and the attempt number is passed to the manager. If
      // mm_action_retrial is 0 or less, nothing is searched and an empty vector is returned.
      for (int i = 0; ((!success) && (i < mm_action_retrial)); i++) {
        InitialDirContext ctx = this._manager.getConnection("performSimpleMultiSearch",  type, i + 1);
           // When set, the finally block has the manager discard the context instead of returning
           // it to the pool.
           boolean destroyContext = false;
        try {
        try {
          StringBuffer cacheKeyBuffer = new StringBuffer();
          // The key holds the type, the filter text and the domain, for example
          // "search*UACC*(uid=a)*dom". Filter arguments from notF are not part of it.
          cacheKeyBuffer.append("search*").append(type).append("*");
          // sFilter must not be null, because it is used in the key even when filter arguments are
          // given.
          cacheKeyBuffer.append(sFilter.toString());
          if (domain != null) {
            cacheKeyBuffer.append("*").append(domain);
          }
          String cachekey = cacheKeyBuffer.toString();
          if (trace.beInfo()) {
            trace.infoT("performSimpleMultiSearch", new StringBuffer().append("entry for search with key ").append(cachekey).append(" searched in cache").toString());
          }
          SearchCacheEntry entry = null;
          // Only searches without filter arguments read the cache, but every completed search
          // writes to it.
          if (searchType < 0) {
            entry = (SearchCacheEntry)this.search_cache.get(cachekey);
          }
          if (entry == null)
          {
            if (trace.beInfo()) {
              trace.infoT("performSimpleMultiSearch", new StringBuffer().append("search filter is ").append(sFilter.toString()).append(" base is ").append(base).toString());
            }

            long time = 0L;

            // time first holds the start time and is then overwritten with the elapsed
            // milliseconds.
            if (props.getBoolean("ume.ldap.record_access", false)) {
              time = System.currentTimeMillis();
              StringBuffer sb = new StringBuffer();
              sb.append("performSimpleMultiSearch: ldap access at ").append(time);
              sb.append("\n\twith search: " + "base" + ":").append(base);
              sb.append("\n\tsearchfilter;").append(sFilter);
              aa.print(sb.toString());
            }

            NamingEnumeration sResults = null;
            try {
              if (searchType < 0) {
                sResults = ctx.search(base, sFilter, sc);
              }
              else {
                // With filter arguments, JNDI replaces {0}, {1}, and so on in sFilter with these
                // values, in this order.
                Object[] searchArgs = new Object[notF.size()];
                for (int j = 0; j < notF.size(); j++) {
                  searchArgs[j] = notF.elementAt(j);
                }
                sResults = ctx.search(base, sFilter, searchArgs, sc);
              }

              if (props.getBoolean("ume.ldap.record_access", false)) {
                time = System.currentTimeMillis() - time;

               aa.print(new StringBuffer().append("performSimpleMultiSearch: returning from ldap after search ").append(time).append(" ms").toString());
              }
            }
            catch (SizeLimitExceededException se) {
              criteria.errorOccurred(4);
              if (trace.beWarning()) {
                trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
              }
            }
            catch (TimeLimitExceededException te) {
              criteria.errorOccurred(8);
              if (trace.beWarning()) {
                trace.warningT(mn, "Time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
              }
            }
            catch (PartialResultException pe) {
              criteria.errorOccurred(4);
              if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Partial result exception when searching with filter ");
                sb.append(sFilter);
                sb.append(" Exception: ").append(pe.getMessage());
                trace.infoT(mn, sb.toString());
              }
            }
            try {
              SearchResult sr;

              String completeName;
              String path;
              String _objectclass;

              while (((sResults != null) && (sResults.hasMore())))
              {
                sr = (SearchResult)sResults.next();
                // Names are taken relative to the search base, so the principal path for the type
                // is appended below to rebuild the full name.
                sr.setRelative(true);
                completeName = null;
                String srName = sr.getName();

                srName = JNDIUtils.removeQuotes(srName);

                srName = JNDIUtils.specialHandlingBackMSADS(srName);
                srName = JNDIUtils.specialHandlingMSADS(srName);

                path = (String)this.mm_principalPaths.get(type);
                // "cn=a" and "ou=users,o=x" give "cn=a,ou=users,o=x". An empty name means the
                // match was the base entry itself.
                if ((path.length() > 0) && (srName.length() > 0))
                  completeName = new StringBuffer().append(srName).append(",").append(path).toString();
                else if (path.length() == 0) {
                  completeName = srName;
                }
                else if (srName.length() == 0)
                {
                  completeName = path;
                }

                _objectclass = null;
                Attribute objectclass = sr.getAttributes().get("objectclass");
                if (objectclass != null) {
                  NamingEnumeration allObjectclasses = objectclass.getAll();
                  while (allObjectclasses.hasMore()) {
                    String oc = (String)allObjectclasses.next();
                    // The first object class found in isObjectClasses wins. Entries in
                    // isObjectClasses are compared in lower case.
                    if (isObjectClasses.contains(oc.toLowerCase())) {
                      _objectclass = oc;
                      break;
                    }
                  }
                }
                // An account whose description has the value NO_USER_ACCOUNT is left out of the
                // result.
                if ((type.equals("UACC")) && (this.mm_userAsUseraccount)) {
                  String physDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", new StringBuffer().append(_objectclass).append(":").append("description").toString());

                  physDescription = getRealPhysicalAttribute(physDescription);
                  Attribute description = sr.getAttributes().get(physDescription);
                  if (description != null) {
                    NamingEnumeration allDescriptions = description.getAll();
                    while (allDescriptions.hasMore()) {
                      String desc = (String)allDescriptions.next();
                      if (desc.equals("NO_USER_ACCOUNT")) {
                        completeName = null;
                      }
                    }
                  }

                }

                if ((type.equals("UACC")) && (this.mm_multiDomainEnabled))
                {
                  // With several domains mapped, an account is kept only if its name belongs to
                  // the requested domain.
                  if ((this.mm_mappedDomains != null) && 
                    (!checkDomainOfDN(completeName, domain)))
                  {
                    completeName = null;
                  }

                }

// Entries whose object classes match none of isObjectClasses are dropped.
if (_objectclass == null) {
  completeName = null;
}

                if ((completeName != null) && (uniqueAttrs != null))
                {
                  // uniqueAttrs runs parallel to isObjectClasses: the attribute at the index of
                  // the matched class supplies the ID. An entry without a value for that attribute
                  // is dropped.
                  String uniqueAttrName = (String)uniqueAttrs.get(isObjectClasses.indexOf(_objectclass.toLowerCase()));

                  Attribute uniqueAttribute = sr.getAttributes().get(uniqueAttrName);
                  if (uniqueAttribute != null) {
                    NamingEnumeration vals = uniqueAttribute.getAll();
                    if (vals.hasMore()) {
                      completeName = (String)vals.next();
                      // The value is lowercased unless the data source is case sensitive, so
                      // matching IDs compare equal.
                      if (!this.caseSensitive)
                        completeName = completeName.toLowerCase();
                    }
                    else {
                      completeName = null;
                    }

                  }
                  else
                  {
                    completeName = null;
                  }

                }

                if (completeName != null) {
                  String umid = getUMID(type, completeName);
                  foundIDs.add(umid);
                }
              }
            }
            catch (SizeLimitExceededException se)
            {
              criteria.errorOccurred(4);
              if (trace.beWarning()) {
                trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
              }
            }
            catch (TimeLimitExceededException te) {
              criteria.errorOccurred(8);
              if (trace.beWarning()) {
                trace.warningT(mn, "Time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
              }
            }
            catch (PartialResultException pe) {
              if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Partial result excepiton when searching with filter ");
                sb.append(sFilter);
                sb.append(" Exception: ").append(pe.getMessage());
                trace.infoT(mn, sb.toString());
              }
            }
            finally {
              if (sResults != null)
                try {
                  sResults.close();
                } catch (NamingException ne) {
                  if (trace.beInfo())
                    trace.infoT(mn, new StringBuffer().append("Exception when closing search result: ").append(ne.getMessage()).toString());
                }
            }
            // The status stored with the IDs is replayed on a cache hit, so callers see the same
            // limit flags as on the first search.
            this.search_cache.put(cachekey, new SearchCacheEntry(foundIDs, criteria.getSearchStatus()));
          }
          else
          {
            // The cached vector itself is returned, not a copy of it.
            foundIDs = entry.getResultsIDs();
            criteria.errorOccurred(entry.getFlag());
          }
        }
        catch (ServiceUnavailableException e)
        {
          if (trace.beInfo()) {
            trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
          }
          destroyContext = true;
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(e);
          // The continue still runs the finally block, so the context is released before the next
          // attempt.
          continue;
        }
        catch (InterruptedNamingException e) {
          if (trace.beInfo()) {
            trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
          }
          destroyContext = true;
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(e);
          continue;
        }
        catch (CommunicationException ce) {
          destroyContext = true;
          if (trace.beInfo()) {
            trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
          }
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(ce);
          continue;
        }
        catch (NoInitialContextException ce)
        {
          destroyContext = true;
          if (trace.beInfo()) {
            trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
          }
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(ce);
          continue;
        }
        catch (NamingException e)
        {
          trace.errorT(mn, "Naming exception when searching for a principal ", e);
          trace.logErrorT("DataSource {0}: Naming exception when searching with filter {1}", new Object[] { getId(), sFilter });

          throw new PersistenceException(e);
        }
        catch (Exception e) {
          trace.errorT(mn, "Exception occured when searching for a principal ", e);
          trace.logErrorT("DataSource {0}: Exception when searching with filter {1}", new Object[] { getId(), sFilter });

          throw new PersistenceException(e);
        }
        // Reached only when no exception escaped. It ends the retry loop.
        success = true;
        } finally {
          this._manager.releaseConnection(type, ctx, destroyContext);
        }
      }
      return (foundIDs);
    }
}
