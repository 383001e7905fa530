// Stand-in for the application server engine's security service: the virtual users (users that
// exist only in their login sessions), by name, with their groups, roles and attributes.
package com.sap.engine.services.security.authentication.vuser;

import com.sap.engine.interfaces.security.auth.vuser.BinaryAttribute;
import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VirtualUserDataSource {

  private static final VirtualUserDataSource INSTANCE = new VirtualUserDataSource();

  private final Map<String, VirtualUser> users = new HashMap<>();

  public static VirtualUserDataSource getInstance() {
    return INSTANCE;
  }

  /**
   * The virtual user of that name, made or brought up to date with the data given.
   */
  public synchronized VirtualUser getUser(String name, Collection<String> groups, Collection<String> roles,
      Collection<ProfileAttribute> profileAttributes, Collection<BinaryAttribute> binaryAttributes) {
    VirtualUser user = new VirtualUser(name, groups, roles, profileAttributes, binaryAttributes);
    users.put(name, user);
    return user;
  }

  /**
   * A virtual user's data.
   */
  public static class VirtualUser {

    private final String name;

    private final List<String> groups;

    private final List<String> roles;

    private final List<ProfileAttribute> profileAttributes;

    private final List<BinaryAttribute> binaryAttributes;

    VirtualUser(String name, Collection<String> groups, Collection<String> roles,
        Collection<ProfileAttribute> profileAttributes, Collection<BinaryAttribute> binaryAttributes) {
      this.name = name;
      this.groups = copy(groups);
      this.roles = copy(roles);
      this.profileAttributes = copy(profileAttributes);
      this.binaryAttributes = copy(binaryAttributes);
    }

    private static <T> List<T> copy(Collection<T> items) {
      return items == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(items));
    }

    public String getName() {
      return name;
    }

    public List<String> getGroups() {
      return groups;
    }

    public List<String> getRoles() {
      return roles;
    }

    public List<ProfileAttribute> getProfileAttributes() {
      return profileAttributes;
    }

    public List<BinaryAttribute> getBinaryAttributes() {
      return binaryAttributes;
    }
  }
}
