// Stand-in for the application server engine's user mapping: finds the one user account of the
// user management that a logon id, logon alias or attributes name.
package com.sap.engine.services.security.authentication.umapping;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMFactory;

import java.util.ArrayList;
import java.util.List;

public class UserMappingService {

  /** namespace and name of the accounts' logon alias */
  private static final String NAMESPACE = "com.sap.security.core.usermanagement";

  private static final String LOGON_ALIAS = "logonalias";

  UserMappingService() {
  }

  public IUserAccount getUserByLogonId(String logonId) throws UserMappingException {
    try {
      return UMFactory.getUserAccountFactory().getUserAccountByLogonId(logonId);
    } catch (Exception e) {
      throw new UserMappingNoSuchUserException("no user account with logon id " + logonId, e);
    }
  }

  public IUserAccount getUserByLogonAlias(String alias) throws UserMappingException {
    return getUserByAccountAttributes(new SearchAttribute[] {new SearchAttribute(NAMESPACE, LOGON_ALIAS, alias, false)});
  }

  /**
   * The account of the one user having all the attributes.
   */
  public IUserAccount getUserByUserAttributes(SearchAttribute[] attributes) throws UserMappingException {
    try {
      IUserSearchFilter filter = UMFactory.getUserFactory().getUserSearchFilter();
      for (SearchAttribute attribute : attributes) {
        filter.setSearchAttribute(attribute.getNamespace(), attribute.getName(), attribute.getValue(),
            ISearchAttribute.EQUALS_OPERATOR, attribute.isCaseSensitive());
      }
      String user = one(UMFactory.getUserFactory().searchUsers(filter), attributes);
      IUserAccount[] accounts = UMFactory.getUserAccountFactory().getUserAccounts(user);
      if (accounts == null || accounts.length == 0) {
        throw new UserMappingNoSuchUserException("user " + user + " has no account");
      }
      return accounts[0];
    } catch (UserMappingException e) {
      throw e;
    } catch (Exception e) {
      throw new UserMappingException("user search failed: " + e.getMessage(), e);
    }
  }

  /**
   * The one account having all the attributes.
   */
  public IUserAccount getUserByAccountAttributes(SearchAttribute[] attributes) throws UserMappingException {
    try {
      IUserAccountFactory factory = UMFactory.getUserAccountFactory();
      IUserAccountSearchFilter filter = factory.getUserAccountSearchFilter();
      for (SearchAttribute attribute : attributes) {
        filter.setSearchAttribute(attribute.getNamespace(), attribute.getName(), attribute.getValue(),
            ISearchAttribute.EQUALS_OPERATOR, attribute.isCaseSensitive());
      }
      return factory.getUserAccount(one(factory.search(filter), attributes));
    } catch (UserMappingException e) {
      throw e;
    } catch (Exception e) {
      throw new UserMappingException("user account search failed: " + e.getMessage(), e);
    }
  }

  private static String one(ISearchResult result, SearchAttribute[] attributes) throws UserMappingException {
    List<String> found = new ArrayList<>();
    while (result.hasNext()) {
      found.add((String) result.next());
    }
    StringBuilder wanted = new StringBuilder();
    for (SearchAttribute attribute : attributes) {
      wanted.append(' ').append(attribute.getName()).append('=').append(attribute.getValue());
    }
    if (found.isEmpty()) {
      throw new UserMappingNoSuchUserException("no user with" + wanted);
    }
    if (found.size() > 1) {
      throw new UserMappingDuplicateUserException(found.size() + " users with" + wanted);
    }
    return found.get(0);
  }
}
