package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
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
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * A LDAP Persistence Interface used to access users, groups and accounts stored
 * in an ldap accessible Directory database.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

  private static IUMTrace trace = null;

  private Hashtable mm_principalPaths = null;
  private Hashtable mm_principalObjectclasses = null;
  private Hashtable mm_principalUniqueAttributes = null;
  private boolean mm_userAsUseraccount = false;
  private int mm_action_retrial;

  private static NameParser _centralNameParser = null;
  private static AccessAudit aa = null;

  private ICache search_cache = null;

  private LDAPConnectionManager _manager = null;

  private boolean caseSensitive = false;
  private Hashtable mm_userFilter = null; //  contains name, values of user filters

  // converts a distinguished name into the unique id of the object (or the dn itself
  // if no unique attributes are defined) and checks its existence
  private String checkObjectLocalExt(String distinguishedName, String type) throws PersistenceException {
    String mn = "checkObjectLocalExt";

    if (trace.beInfo()) {
      trace.infoT(mn, "Trying to convert dn " + distinguishedName + " into the id and check existence");
    }

    String id = null;
    int count = 0;
    boolean success = false;

    // get unique attribute for this type
    ArrayList uniqueAttribute = (ArrayList) mm_principalUniqueAttributes.get(type);

    LinkedList retAttrList = new LinkedList(); //  Specifies the identifiers of the attributes
    // to be returned with each
    // entry

    // we will need the object class
    retAttrList.add("objectclass");

    // determine here which attributes need to be returned
    if (uniqueAttribute != null) {
      for (int i = 0; i < uniqueAttribute.size(); i++) {
        retAttrList.add(uniqueAttribute.get(i));
      }
    }

    StringBuffer cacheKey = new StringBuffer();
    // When users are treated as user accounts, a USER lookup uses the UACC key, so both types
    // share one cache entry. The key is lowercased before use, so DNs differing only in case hit
    // the same entry. Example: USER with DN "cn=A,o=B" gives "checkobjectlocalext_uacc_cn=a,o=b".
    if (mm_userAsUseraccount && type.equals("USER")) {
      cacheKey.append("checkObjectLocalExt").append("_").append("UACC").append("_").append(distinguishedName);
    } else {
      cacheKey.append("checkObjectLocalExt").append("_").append(type).append("_").append(distinguishedName);
    }

    // The cache is consulted only when unique attributes are configured. Without them, existence
    // is checked against the directory on every call.
    if (uniqueAttribute != null && uniqueAttribute.size() > 0) {

      id = (String) search_cache.get(cacheKey.toString().toLowerCase());

      if (id == null) {

        //  we have to find out value!

        // in case of user, we need also all filter criteria, if any is
        // defined
        Enumeration en = null;
        Vector filterAttributes = null;

        // Filter attributes are requested too, so a single getAttributes call can both resolve the
        // id and apply the user filter.
        if (mm_userFilter != null) {

          en = mm_userFilter.keys();
          filterAttributes = new Vector();

          while (en.hasMoreElements()) {
            Object att = en.nextElement();
            filterAttributes.add(att);
            retAttrList.add(att);
          }
        }

        String[] ret = (String[]) retAttrList.toArray(new String[0]);

        String _name = null;
        Name name;
        // The DN is made relative to the configured base path of this type, since the context is
        // queried with that relative name. If parsing fails, the method returns null and nothing
        // is cached.
        try {
          name = _centralNameParser.parse(distinguishedName);
          Name base = _centralNameParser.parse((String) mm_principalPaths.get(type));
          _name = JNDIUtils.getRelativeBase(name, base);
        } catch (NamingException e) {
          // ignore this entry
          if (trace.beWarning()) {

            StringBuffer sb = new StringBuffer();
            sb.append("Exception while parsing ").append(distinguishedName);
            sb.append(" (ignoring this entry");
            sb.append(" Exception: ").append(e.getMessage());

            trace.warningT(mn, sb.toString());
          }
          return null;
        }

        IUMParameters props = UMFactory.getProperties();

        // This runs at most mm_action_retrial attempts. If that value is zero or less, the
        // directory is never queried and id stays null.
        while (!success && count < mm_action_retrial) {

          count++;

          InitialDirContext ctx = _manager.getConnection(mn, type, count);

          boolean invalid = false;

          try {

            if (trace.beInfo()) {
              StringBuffer sb = new StringBuffer();
              sb.append("returning attributes : ");
              for (int i = 0; i < ret.length; i++) {
                sb.append(ret[i]).append(" -- ");
              }

              trace.infoT(mn,
                  "accessing directory server with getAttributes :" + sb.toString());
            }

            // While recording is on, t first holds the start time and then the elapsed
            // milliseconds.
            long t = 0;
            if (props.getBoolean("ume.ldap.record_access", false)) {
              t = System.currentTimeMillis();

              StringBuffer sb = new StringBuffer();
              sb.append(mn + ": ldap access with getAttributes at ").append(t);
              sb.append("\n\twith search at base ").append(_name);
              sb.append("\n\twith returningAttributes ");
              for (int i = 0; i < ret.length; i++) {
                sb.append(ret[i]).append(" -- ");
              }

              aa.print(sb.toString());
            }

            Attributes attributes = ctx.getAttributes(_name, ret);
            if (props.getBoolean("ume.ldap.record_access", false)) {
              t = System.currentTimeMillis() - t;

              aa.print(mn + ": returning from ldap after " + t + " ms");
            }

            // check the object classes

            // the result is only valid, if one of the object classes is
            // defined for this type
            // !!!ATTENTION !!! attributes can be null if the returning
            // attributes do not
            // match any of the attributes in the directory server
            if (attributes != null) {

              Attribute att = attributes.get("objectclass");

              NamingEnumeration ociterator = att.getAll();
              Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);

              boolean containsOne = false;

              // Each value is lowercased before the lookup, so the configured object classes for
              // the type must be held in lowercase to match.
              while (ociterator.hasMore()) {
                String o = (String) ociterator.next();
                if (objectclasses.contains(o.toLowerCase())) {
                  containsOne = true;
                  break;
                }
              }

              if (containsOne) {

                // check, whether we need to filter user entities according
                // to
                // object class and attributes

                if (mm_userFilter != null && type.equals("USER")) {

                  // The user filter excludes entries: if any filter attribute holds one of the
                  // listed values, the entry is rejected. Values are compared case-sensitively.
                  // The early return skips caching, and the finally block still releases the
                  // connection.
                  for (int i = 0; i < filterAttributes.size(); i++) {
                    String name_att = (String) filterAttributes.elementAt(i);
                    att = attributes.get(name_att);

                    if (att != null) {
                      NamingEnumeration values = att.getAll();
                      Vector filterValues = (Vector) mm_userFilter.get(name_att);

                      while (values != null && values.hasMore()) {
                        String name_value = (String) values.next();
                        if (filterValues.contains(name_value)) {

                          if (trace.beDebug()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Object is not valid because of defined user filter ");
                            sb.append(distinguishedName);

                            trace.debugT(mn, sb.toString());
                          }

                          // object not corresponding to defined attribute filter
                          // -> ignore
                          return null;
                        }
                      }

                    }
                  }
                }

                // The first configured unique attribute that has a value supplies the id, and only
                // its first value is used.
                if (uniqueAttribute != null && uniqueAttribute.size() > 0) {
                  for (int i = 0; i < uniqueAttribute.size(); i++) {
                    att = attributes.get((String) uniqueAttribute.get(i));
                    if (att != null) {
                      NamingEnumeration en2 = att.getAll();
                      if (en2.hasMore()) {
                        id = (String) en2.next();
                        break;
                      }
                    }
                  }
                } else {

                  if (trace.beInfo()) {
                    trace.infoT(mn,
                        "found id for distinguished name " + distinguishedName + " in cache");
                  }

                  id = distinguishedName;
                }
              }
            }

            // put in cache anyway, also if no valid object was found
            search_cache.put(cacheKey.toString().toLowerCase(), id);

            success = true;

          } catch (ServiceUnavailableException sue) {
            if (trace.beInfo()) {
              trace
                  .infoT(
                      mn,
                      "Service Unavailable Exception, closing used context, check availability of LDAP server",
                      sue);
            }

            // Marking the context invalid makes the manager discard it rather than reuse it. The
            // next attempt asks for a fresh connection, and only the last attempt rethrows.
            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(sue);
            }

          } catch (InterruptedNamingException ine) {
            if (trace.beInfo()) {
              trace
                  .infoT(
                      mn,
                      "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                      ine);
            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ine);
            }

          } catch (CommunicationException ce) {
            if (trace.beInfo()) {
              trace.infoT(mn, "Communication exception: destroying used context ", ce);

            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ce);
            }

          } catch (NoInitialContextException ne) {
            if (trace.beInfo()) {
              trace.infoT(mn, "no initial context exception: destroying used context ", ne);
            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ne);
            }

          } catch (NamingException ne) {
            // ignore the entry and try again
            trace.warningT(mn,
                "Naming exception when trying to get uinque id for dn " + distinguishedName
                    + " (ignoring entry) " + ne.getMessage());

            trace.logWarningT(
                "DataSource {0}: Naming exception when trying to get uinqueid for dn {1} (ignoring entry)",
                new Object[] { getId(), distinguishedName });

            id = null;

          } catch (Exception e) {
            trace.errorT(mn,
                "Exception when trying to get unique id for dn " + distinguishedName, e);
            trace.logErrorT(
                "DataSource {0}: Exception when trying to get unique id for dn "
                    + distinguishedName, new Object[] { getId() });

            throw new PersistenceException(e);

          } finally {
            // This runs on every exit from the attempt, including the filter's early return and
            // any rethrow, so each connection taken from the manager is handed back.
            _manager.releaseConnection(type, ctx, invalid);
          }
        }

        // Storing the reverse id-to-DN mapping here lets a later conversion from this id back to
        // the DN skip the directory. It uses the same USER-to-UACC key rule as above.
        if (id != null && uniqueAttribute != null && uniqueAttribute.size() > 0) {
          // put it into the cache as an INTERNAL caching
          StringBuffer idcacheKey = new StringBuffer();

          if (type.equals("USER") && mm_userAsUseraccount) {
            idcacheKey.append("getDNfromID").append("_").append("UACC").append("_").append(id);
          } else {
            idcacheKey.append("getDNfromID").append("_").append(type).append("_").append(id);
          }

          search_cache.put(idcacheKey.toString().toLowerCase(), distinguishedName);
        }

      }

    } else {
      if (trace.beInfo()) {
        trace.infoT(mn, "no unique attributes defined using distinguished name "
            + distinguishedName);
      }

      // check the existence of the entry for its type directly
      if (type.equals("USER") && checkUserLocal(distinguishedName)) {
        id = distinguishedName;

      } else if (type.equals("GRUP") && checkGroupLocal(distinguishedName)) {
        id = distinguishedName;

      } else if (type.equals("UACC") && checkAccountLocal(distinguishedName)) {
        id = distinguishedName;

      } else {
        id = null;
      }

      search_cache.put(cacheKey.toString().toLowerCase(), id);

    }

    if (trace.beInfo()) {
      trace.infoT(mn, "converting dn " + distinguishedName + " into id " + id);
    }

    if (id == null) {
      trace.warningT(mn, "No id available, will ignore distinguished name "
          + distinguishedName);
      return null;
    }

    // The cached id keeps its directory case. Only the returned value is lowercased when the data
    // source is case-insensitive.
    if (caseSensitive) {
      return id;
    } else {
      return id.toLowerCase();
    }
  }

}
