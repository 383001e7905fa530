package com.sap.security.core.server.jaas.spnego.util;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOUserMapping;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Finds the local user of a Kerberos principal with the user mapping filter of its realm.
 */
public class SPNEGOUserMappingUtil {

  private static final Location LOCATION = Location.getLocation(SPNEGOUserMappingUtil.class);

  /** User attribute of the logon alias. */
  private static final String ATTRIBUTE_LOGON_ALIAS = "logonalias";

  /**
   * Searches the user of the Kerberos principal <code>cname@crealm</code>:
   * <ul>
   * <li>[logonid] / [logonalias]: the user whose logon ID / logon alias is principal@REALM
   * ("[logonid],_" / "[logonalias],_": the principal name alone)</li>
   * <li>[ns:]attribute: the user whose attribute holds principal@REALM ("[ns:]attribute,_": the
   * principal name alone)</li>
   * <li>[ns:]attr1,[ns:]attr2: the user whose attr1 holds the principal name and attr2 the realm</li>
   * <li>[principal],[realm]: the user of the directory (ADS) data source whose logon ID is the
   * principal name (the realm is the directory's domain)</li>
   * </ul>
   *
   * @return the one user found, or <code>null</code> if none or more than one user matches
   * @throws Exception if the filter cannot be parsed or the user store fails
   */
  public static IUser searchUser(String cname, String crealm, String umappingFilter) throws Exception {
    final String METHOD = "searchUser()";
    SPNEGOUserMapping mapping = new SPNEGOUserMapping(umappingFilter);
    String mode = mapping.getMode();
    String source = mapping.getSource();
    String kpn = cname + "@" + crealm;
    String value = SPNEGOUserMapping.USER_MAPPING_MODE_PRINCIPAL.equalsIgnoreCase(mode) ? cname : kpn;

    IUserFactory userFactory = UMFactory.getUserFactory();
    if (userFactory == null) {
      throw new Exception("User management is not available.");
    }

    if (LOCATION.beDebug()) {
      LOCATION.debugT(METHOD, "Searching user of [{0}] with {1}", new Object[] { kpn, mapping });
    }

    if (SPNEGOUserMapping.USER_MAPPING_SOURCE_LOGON_ID.equalsIgnoreCase(source)) {
      return getUserByLogonID(userFactory, value);
    } else if (SPNEGOUserMapping.USER_MAPPING_SOURCE_ADS.equalsIgnoreCase(source)) {
      // The directory source ignores the realm and the mode and looks up the name alone.
      return getUserByLogonID(userFactory, cname);
    }

    IUserSearchFilter filter = userFactory.getUserSearchFilter();
    if (SPNEGOUserMapping.USER_MAPPING_SOURCE_LOGON_ALIAS.equalsIgnoreCase(source)) {
      filter.setSearchAttribute(IPrincipal.DEFAULT_NAMESPACE, ATTRIBUTE_LOGON_ALIAS, value, ISearchAttribute.EQUALS_OPERATOR, false);
    } else if (SPNEGOUserMapping.USER_MAPPING_SOURCE_ATTRIBUTE.equalsIgnoreCase(source)) {
      filter.setSearchAttribute(namespace(mapping.getAttributeNamespace()), mapping.getAttributeName(), value,
                                ISearchAttribute.EQUALS_OPERATOR, false);
    } else if (SPNEGOUserMapping.USER_MAPPING_SOURCE_ATTRIBUTES.equalsIgnoreCase(source)) {
      // Both conditions go into the same filter, one for the principal name and one for the realm.
      filter.setSearchAttribute(namespace(mapping.getPrincipalNamespace()), mapping.getPrincipalName(), cname,
                                ISearchAttribute.EQUALS_OPERATOR, false);
      filter.setSearchAttribute(namespace(mapping.getRealmNamespace()), mapping.getRealmName(), crealm,
                                ISearchAttribute.EQUALS_OPERATOR, false);
    } else {
      throw new Exception("Unsupported user mapping: " + mapping);
    }

    ISearchResult result = userFactory.searchUsers(filter);
    IUser user = null;
    int found = 0;
    // All results are counted, and the last one is kept for the single-match case.
    while (result.hasNext()) {
      Object next = result.next();
      found++;
      // The search yields either users or unique IDs. IDs are resolved through getUser.
      user = (next instanceof IUser) ? (IUser) next : userFactory.getUser((String) next);
    }
    // An ambiguous principal maps to no one rather than to an arbitrary user.
    if (found > 1) {
      LOCATION.warningT(METHOD, "Kerberos principal [{0}] maps to {1} users; it is not mapped.", new Object[] { kpn, Integer.valueOf(found) });
      return null;
    }
    return user;
  }

  private static String namespace(String namespace) {
    return (namespace == null || namespace.length() == 0) ? IPrincipal.DEFAULT_NAMESPACE : namespace;
  }

  private static IUser getUserByLogonID(IUserFactory userFactory, String logonID) {
    try {
      // A user that is not found, reported as a UMException, becomes null, as the search paths
      // return it.
      return userFactory.getUserByLogonID(logonID);
    } catch (UMException e) {
      LOCATION.traceThrowableT(Severity.DEBUG, "getUserByLogonID()", "No user with logon ID " + logonID, e);
      return null;
    }
  }
}
