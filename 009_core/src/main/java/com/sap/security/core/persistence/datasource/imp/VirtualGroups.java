package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class VirtualGroups extends VirtualDataSourceBaseImplementation implements IDataSource {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/VirtualGroups.java#2 $ from $DateTime: 2009/08/11 14:33:15 $ ($Change: 24617 $)"; //$NON-NLS-1$
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VirtualGroups.VERSIONSTRING);

  private static final String IMPLEMENTATION_CLASS = "com.sap.security.core.persistence.datasource.imp.VirtualGroups"; //$NON-NLS-1$

  /** ID of this datasource */
  private static final String mID = "VIRTUAL_GROUPS_DATASOURCE"; //$NON-NLS-1$
  private static final String mDisplayName = null;

  // public config keys
  public static final String DATASOURCE_ID = "VIRTUAL_GROUPS_DATASOURCE"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_NAMES = "ume.virtual_groups.names"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_PREFIX = "ume.virtual_groups.name_prefix"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_USER_ATTRIBUTE = "ume.virtual_groups.user_attribute"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_USER_NAMESPACE = "ume.virtual_groups.user_attribute.namespace"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_USER_MULTIVALUE_ATTRIBUTE = "ume.virtual_groups.user_attribute.multivalue"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_SEPARATOR = "ume.virtual_groups.group_names_separator"; //$NON-NLS-1$
  public static final String VIRTUAL_GROUPS_TRIM = "ume.virtual_groups.trim_group_names"; //$NON-NLS-1$

  public static final String DISPLAYNAME_TEMPLATE = "ume.virtual_groups.displayname_template"; //$NON-NLS-1$
  public static final String DESCRIPTION_TEMPLATE = "ume.virtual_groups.description_template"; //$NON-NLS-1$
  // default templates
  public static final String DEFAULT_DISPLAYNAME_TEMPLATE = "{groupName}"; //$NON-NLS-1$
  public static final String DEFAULT_DESCRIPTION_TEMPLATE = "Virtual group {groupName}"; //$NON-NLS-1$

  public static final String DEFAULT_USER_ATTRIBUTE = "virtualgroups"; //$NON-NLS-1$
  public static final String DEFAULT_USER_NAMESPACE = "com.sap.security.core.usermanagement"; //$NON-NLS-1$
  public static final String DEFAULT_SEPARATOR = ";"; //$NON-NLS-1$
  public static final boolean DEFAULT_TRIM = true;
  public static final boolean DEFAULT_MULTIVALUE = false;

  // configuration of the user attribute that holds the virtual groups
  public static String mUserAttribute = UMFactory.getProperties().get(VIRTUAL_GROUPS_USER_ATTRIBUTE, DEFAULT_USER_ATTRIBUTE);
  public static String mUserAttributeNamespace = UMFactory.getProperties().get(VIRTUAL_GROUPS_USER_NAMESPACE, DEFAULT_USER_NAMESPACE);
  public static boolean mUserAttributeMultivalue;
  public static boolean mTrim;
  public static String mSeparator;
  // valid group names
  private Collection mGroupNames;
  private static AttributeList mUserAttributeList;
  private static String mNamePrefix = UMFactory.getProperties().get(VIRTUAL_GROUPS_PREFIX, ""); //$NON-NLS-1$
  
  
  static {

    // A configured value made only of blanks falls back to the default attribute name, so the
    // attribute list below never gets an empty name.
    if ("".equals(mUserAttribute) || mUserAttribute.trim().equals(""))
      mUserAttribute = DEFAULT_USER_ATTRIBUTE;
    if ("".equals(mUserAttributeNamespace) || mUserAttributeNamespace.trim().equals(""))
      mUserAttributeNamespace = DEFAULT_USER_NAMESPACE;
    mUserAttributeMultivalue = UMFactory.getProperties().getBoolean(VIRTUAL_GROUPS_USER_MULTIVALUE_ATTRIBUTE, DEFAULT_MULTIVALUE);
    mTrim = UMFactory.getProperties().getBoolean(VIRTUAL_GROUPS_TRIM, DEFAULT_TRIM);
    mSeparator = UMFactory.getProperties().get(VIRTUAL_GROUPS_SEPARATOR, DEFAULT_SEPARATOR);

    // A shared single-attribute list used in every user lookup, so that each getUser call loads
    // only the virtual-groups attribute.
    mUserAttributeList = new AttributeList();
    mUserAttributeList.addAttribute(mUserAttributeNamespace, mUserAttribute);
    
  }
  
  
  /**
   * True only when the names property holds at least one name that is non-empty after the optional
   * trim. A value made only of separators, such as ";;", counts as disabled.
   */
  public static boolean virtualGroupsEnabled() {
    
    String names = UMFactory.getProperties().get(VIRTUAL_GROUPS_NAMES, ""); //$NON-NLS-1$
    if (!"".equals(names) && !"".equals(mUserAttributeNamespace) && !"".equals(mUserAttribute)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // return true only if at least one group name is specified
      StringTokenizer strt = new StringTokenizer(names, mSeparator, false);
      while (strt.hasMoreTokens()) {
        String name = strt.nextToken();
        if (mTrim)
          name = name.trim();
        if (!"".equals(name)) //$NON-NLS-1$
          return true;
      }
    }

    return false;
  }

  /**
   * This function updates the internal mGroupNames collection
   * from the configured group names.
   *
   */
  private void refreshGroupNames() {
    // A fresh collection replaces the old one, so names removed from the configuration disappear.
    // Names are read once per instance, so configuration changes need a new instance to show up.
    mGroupNames = new PersistenceCollection();
    String names = UMFactory.getProperties().get(VIRTUAL_GROUPS_NAMES, ""); //$NON-NLS-1$
    if (names != null) {
      StringTokenizer strt = new StringTokenizer(names, mSeparator, false);
      while (strt.hasMoreTokens()) {
        String name = strt.nextToken();
        if (mTrim)
          name = name.trim();
        if (!"".equals(name)) //$NON-NLS-1$
          mGroupNames.add(name);
      }
    }
  }

  /**
   * Each instance takes a snapshot of the configured group names. Every existence check in this
   * class compares against that snapshot.
   */
  public VirtualGroups() {
    // everytime the datasource is instantiated read the current group names
    refreshGroupNames();
  }


  public String getId() {
    return mID;
  }


  /**
   * Registers responsibility for GRUP principals. When the user attribute lives in the default
   * namespace, it is added to that namespace; otherwise a third namespace holding only that
   * attribute is registered.
   */
  public void init(DSConfigurationModel dsConf) throws PersistenceException {

    // first create a new configuration
    DSConfigurationModel newConfig = new DSConfigurationModel(mID, VirtualGroups.IMPLEMENTATION_CLASS, false, true,
        mDisplayName, true, false);
    // now add responsibility for prinicpals
    // first define the first level:
    DSPrincipalModel principalModel1 = new DSPrincipalModel("GRUP"); //$NON-NLS-1$
    // the second level:
    // the namespace
    DSNameSpaceModel namespaceModel1 = new DSNameSpaceModel("com.sap.security.core.usermanagement"); //$NON-NLS-1$
    // and the attributes
    DSAttributeModel attributeModel1 = new DSAttributeModel("uniquename", DSAttributeModel.TYPE_STRING, true); //$NON-NLS-1$
    DSAttributeModel attributeModel2 = new DSAttributeModel("description", DSAttributeModel.TYPE_STRING, true); //$NON-NLS-1$
    DSAttributeModel attributeModel3 = new DSAttributeModel("displayname", DSAttributeModel.TYPE_STRING, true); //$NON-NLS-1$
    DSAttributeModel attributeModel4 = new DSAttributeModel(mUserAttribute, DSAttributeModel.TYPE_STRING, true);
    DSAttributeModel attributeModel5 = new DSAttributeModel("PRINCIPAL_CREATION_DATE", DSAttributeModel.TYPE_STRING, true); //$NON-NLS-1$
    DSAttributeModel attributeModel6 = new DSAttributeModel("PRINCIPAL_MODIFY_DATE", DSAttributeModel.TYPE_STRING, false); //$NON-NLS-1$

    namespaceModel1.setAttribute(attributeModel1);
    namespaceModel1.setAttribute(attributeModel2);
    namespaceModel1.setAttribute(attributeModel3);

    DSNameSpaceModel namespaceModel3 = null;
    if (mUserAttributeNamespace.equals("com.sap.security.core.usermanagement")) //$NON-NLS-1$
      namespaceModel1.setAttribute(attributeModel4);
    else {
      namespaceModel3 = new DSNameSpaceModel(mUserAttributeNamespace);
      namespaceModel3.setAttribute(attributeModel4);
    }
    namespaceModel1.setAttribute(attributeModel5);
    namespaceModel1.setAttribute(attributeModel6);

    DSNameSpaceModel namespaceModel2 = new DSNameSpaceModel("com.sap.security.core.usermanagement.relation"); //$NON-NLS-1$
    DSAttributeModel attributeModel7 = new DSAttributeModel("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", DSAttributeModel.TYPE_STRING, false); //$NON-NLS-1$
    namespaceModel2.setAttribute(attributeModel7);

    principalModel1.setNameSpace(namespaceModel1);
    principalModel1.setNameSpace(namespaceModel2);
    if (namespaceModel3 != null)
      principalModel1.setNameSpace(namespaceModel3);

    newConfig.setResponsibleFor(principalModel1);

    super.init(newConfig);
    // Set only after super.init returns; if super.init throws, the flag stays unset.
    isInitialized = true;
  }

  public boolean checkCredentials(IPersistenceMap credentials) {
    // this performs no checks
    return false;
  }

  /**
   * A private ID part is not needed because the ID is a unique name.
   * Therefore a fixed value is returned here.
   *
   */
  protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
    return "VIRTUAL_GROUP_PRIVATE_PART";
  }

  /**
   * Initializes the principal databags and returns it.
   * Very easy in our case
   **/
  public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {

    // Null entries in the array are skipped, and the same array is returned, filled in place.
    int i = 0;
    int length = principals.length;

    for (; i < length; i++) {
      if (principals[i] != null)
        populatePrincipalDatabag(principals[i], null);
    }

    return principals;
  }

  /**
   * populateAttributes is ignored here; the call to initPrincipalDatabags passes null, so the
   * member relation is never resolved through this path.
   */
  public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes) throws PersistenceException {
    principals = initPrincipalDatabags(principals);
  }

  /**
   * This method populates a given attribute of a principal
   *
   * @param principal
   * @param nameSpace
   * @param attribute
   * @return
   * @throws PersistenceException
   */
  public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {

    if (principal == null)
      return false;
    String[] idParts = getIdParts(principal);

    String type = idParts[0];
    String datasourceID = idParts[1];
    String groupName = idParts[2];

    // Only groups present in the configured-name snapshot are filled; any other principal returns
    // false untouched.
    if (!type.equals("GRUP") || !datasourceID.equals(VirtualGroups.mID) || !mGroupNames.contains(groupName)) //$NON-NLS-1$
      return false;

    // the unique name of the group is the group name with the configured prefix
    principal.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(mNamePrefix + groupName));

    String description = calculateTemplate(groupName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
    if (description == null)
      description = groupName;
    principal.setAttributeValues("com.sap.security.core.usermanagement", "description", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(description));

    String displayName = calculateTemplate(groupName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
    if (displayName == null)
      displayName = groupName;
    principal.setAttributeValues("com.sap.security.core.usermanagement", "displayname", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(displayName));

    // Creation and modify dates are both set to the current time on every population, because
    // virtual groups have no stored timestamps.
    String now = Util.getTimeStamp();

    principal.setAttributeValues("com.sap.security.core.usermanagement", //$NON-NLS-1$
        "PRINCIPAL_CREATION_DATE", convertToVector(now)); //$NON-NLS-1$
    principal.setAttributeValues("com.sap.security.core.usermanagement", //$NON-NLS-1$
        "PRINCIPAL_MODIFY_DATE", convertToVector(now)); //$NON-NLS-1$
    principal.setAttributeValues("com.sap.security.core.usermanagement", mUserAttribute, convertToVector(groupName)); //$NON-NLS-1$

    // A missing requested attribute is set to an empty collection rather than left null.
    if (principal.getValues(nameSpace, attribute) == null) {
      // well this attribute is mandatory to a virtual group..
      principal.setAttributeValues(nameSpace, attribute, new PersistenceCollection());
    }

    if (nameSpace.equals("com.sap.security.core.usermanagement.relation") //$NON-NLS-1$
        && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) { //$NON-NLS-1$
      // This is the group_member_relation
      //
      // for this we search for principals that have virtualgroups with the groupname attribute value
      // we have to check if the calculated users really have the value in "virtualgroups" contained

      // we search for all USERs that have the virtualgroups attribute value set to our groupName
      SearchCriteria sc = new SearchCriteria("USER"); //$NON-NLS-1$
      IPersistenceCollection res = null;
      // A multivalue attribute holds one group per value, so an exact equals search is enough.
      if (mUserAttributeMultivalue) {
        // multivalue can be filtered analogous to "normal" users
        sc.addEqualsElement(mUserAttributeNamespace, mUserAttribute, idParts[2], true);
        res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
      }
      else {
        // single valued attributes named like "groupname1;groupname2;groupname3" need a more complicated search:
        // search with a like pattern and then check the users for an exact group name match
        sc.addLikeElement(mUserAttributeNamespace, mUserAttribute, "*" + idParts[2] + "*", true); //$NON-NLS-1$ //$NON-NLS-2$
        res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
        res = checkUsers(res, idParts[2]);
      }
      if (res == null)
        res = new PersistenceCollection();
      principal.setAttributeValues("com.sap.security.core.usermanagement.relation", //$NON-NLS-1$
          "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", res); //$NON-NLS-1$

    }

    // mark the principal as "exists" if it normally resides on this datasource
    if (getIdParts(principal)[1].equals(getId()))
      principal.setExists(true);
    return true;
  }

  /**
   * This method gets a Vector of user ids (e.g. "USER.VIRTUALGROUPS.<ID>")
   * and returns a Map.
   * The Map contains the name of all virtual groups that are found
   * in the virtual groups attribute of the users as a key and a Vector with
   * all corresponding user ids.
   *
   * @param users a Vector containing user unique ids
   * @return a Map containing group names mapped to Vectors of user unique ids
   */
  private Map getGroupMembers(Vector users) {
    Map result = new PersistenceMap();
    Iterator it = users.iterator();
    while (it.hasNext()) {
      String userid = (String) it.next();
      try {
        IUser user = UMFactory.getUserFactory().getUser(userid, mUserAttributeList);
        String[] values = ((IPrincipal) user).getAttribute(mUserAttributeNamespace, mUserAttribute);
        if (values == null)
          continue;
        String value;
        int i, size;
        Vector dummy;
        if (mUserAttributeMultivalue) {
          size = values.length;
          for (i = 0; i < size; i++) {
            if (mTrim)
              value = values[i].trim();
            else
              value = values[i];
            dummy = (Vector) result.get(value);
            if (dummy == null) {
              dummy = new Vector();
              result.put(value, dummy);
            }
            dummy.add(userid);
          }
        }
        else {
          // With a single-valued attribute, only the first value is split on the separator.
          IPersistenceCollection groupNames = getGroupNames(values[0]);
          Iterator iter = groupNames.iterator();
          while (iter.hasNext()) {
            value = (String) iter.next();
            dummy = (Vector) result.get(value);
            if (dummy == null) {
              dummy = new Vector();
              result.put(value, dummy);
            }
            dummy.add(userid);
          }
        }
      }
      catch (Exception umex) {
        if (mTrace.beInfo()) {
          mTrace.infoT("checkUsers", "Error while checking user \"" + userid + "\".", umex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }

    return result;
  }

  /**
   * Returns the idparts of the given Principal.
   * This method considers the virtual groups name prefix
   *
   * @param principal
   * @return a String array with the id parts of the given Principal
   * @throws PersistenceException
   */
  public static String[] getIdParts(IPrincipalDatabag principal) throws PersistenceException {
    String[] idParts = principal.getIDParts();
    // Strips the configured name prefix from the group-name part, so stored names are compared
    // without it. Example: prefix "VG_" and ID "GRUP.VIRTUAL_GROUPS_DATASOURCE.VG_sales" give
    // "sales". An empty prefix leaves the name unchanged, because every string starts with "".
    if ("GRUP".equals(idParts[0]) && VirtualGroups.mID.equals(idParts[1]) && idParts[2].startsWith(mNamePrefix)) { //$NON-NLS-1$
      idParts[2] = idParts[2].substring(mNamePrefix.length(), idParts[2].length());
      return idParts;
    }
    else
      return idParts;
  }

  /**
   * Filled by the static block below as "GRUP.<datasource id>.". Static initializers run in
   * textual order, so this prefix is not set until after the earlier static block has run.
   */
  public static String IDPREFIX;
  static {
    StringBuffer idPrefix = new StringBuffer();

    idPrefix.append("GRUP"); //$NON-NLS-1$
    idPrefix.append("."); //$NON-NLS-1$
    idPrefix.append(VirtualGroups.mID);
    idPrefix.append("."); //$NON-NLS-1$

    VirtualGroups.IDPREFIX = idPrefix.toString();
  }

  /**
   * Returns the unique ID of the virtual group that has the given name.
   * IMPORTANT: No check is performed if the group really exists.
   *
   * @param groupName the name of the virtual group
   * @return the unique ID of the named virtual group
   */
  public static String getUniqueIdFromName(String groupName) {

    if (groupName != null) {

      // The unique ID is IDPREFIX + prefix + name. Example: "sales" with prefix "VG_" gives
      // "GRUP.VIRTUAL_GROUPS_DATASOURCE.VG_sales". getIdParts reverses this.
      StringBuffer result = new StringBuffer(VirtualGroups.IDPREFIX.length() + mNamePrefix.length() + groupName.length());
      result.append(VirtualGroups.IDPREFIX);
      result.append(mNamePrefix);
      result.append(groupName);

      return result.toString();

    }
    else
      return null;
  }

  /**
   *
   * This returns the unique IDs of the virtual groups that are direct
   * parents of the given users, if groups are among the requested parent types.
   *
   */
  public IPersistenceCollection[] getDirectParents(String[] principalids, String[] principalTypes) throws PersistenceException {
    int i, j, size = principalTypes.length;
    boolean found = false;

    for (i = 0; i < size; i++) {
      // Returns null unless GRUP is among the requested types. The result array is parallel to
      // principalids; an entry stays null for non-USER IDs, for users without the attribute, and
      // for users that fail to load.
      if (principalTypes[i].equals("GRUP")) { //$NON-NLS-1$
        found = true;
        break;
      }
    }

    if (!found)
      return null;
    else {
      size = principalids.length;
      IPersistenceCollection[] result = new IPersistenceCollection[size];
      for (j = 0; j < size; j++) {
        if (principalids[j] != null && principalids[j].startsWith("USER")) { //$NON-NLS-1$
          try {
            IUser dummy = UMFactory.getUserFactory().getUser(principalids[j], mUserAttributeList);
            String[] values = ((IPrincipal) dummy).getAttribute(mUserAttributeNamespace, mUserAttribute);
            if (values != null && values.length > 0) {
              if (mUserAttributeMultivalue) {
                result[j] = new PersistenceCollection();
                for (int k = 0; k < values.length; k++) {
                  if (mTrim)
                    result[j].add(getUniqueIdFromName(values[k].trim()));
                  else
                    result[j].add(getUniqueIdFromName(values[k]));
                }
              }
              else {
                result[j] = new PersistenceCollection();
                Iterator iter = getGroupNames(values[0]).iterator();
                while (iter.hasNext())
                  result[j].add(getUniqueIdFromName((String) iter.next()));
              }
            }
          }
          catch (Exception umex) {
            if (mTrace.beInfo()) {
              mTrace.infoT("getDirectParents", "Error while resolving parents of \"" + principalids[j] + "\".", umex);
            }
          }
        }
      }

      return result;
    }
  }

  /**
   * This method takes a String that consists of a list of group names separated by the
   * definable separator string and adds a group name to it.
   *
   * @param multipleGroups String containing multiple groups
   * @param groupToAdd group to add to
   * @return String with multiple groups including the added one
   */
  private String addGroupToList(String multipleGroups, String groupToAdd) {
    // The separator goes in only between entries. Example: "a;b" plus "c" gives "a;b;c", and ""
    // plus "c" gives "c".
    StringBuffer result = new StringBuffer(multipleGroups.length() + 1 + groupToAdd.length());
    result.append(multipleGroups);
    if (result.length() != 0)
      result.append(mSeparator);
    result.append(groupToAdd);
    return result.toString();
  }

  /**
   * This method takes a String that consists of a list of group names separated by the
   * definable separator string and removes all given groups.
   *
   * @param multipleGroups String containing multiple groups
   * @param groupsToRemove Collection containing groups to remove
   * @return String with multiple groups ommitting the removed ones
   */
  private String removeGroupsFromList(String multipleGroups, Collection groupsToRemove) {

    // A null list counts as empty. The remaining names are re-joined with the separator, so empty
    // tokens and blanks trimmed when mTrim is set are not kept.
    if (multipleGroups == null)
      return ""; //$NON-NLS-1$
    // split into single groups
    IPersistenceCollection list = getGroupNames(multipleGroups);
    // now remove the given groups
    list.removeAll(groupsToRemove);
    // return the groups that remained
    if (list.isEmpty())
      return ""; //$NON-NLS-1$
    else
      return getGroupString(list);
  }

  /**
   * This method takes a String Array and adds a group to it.
   *
   * @param groups String Array containing groups
   * @param groupToAdd String group to add
   * @return String Array with the group added
   */
  private String[] addGroupToList(String[] groups, String groupToAdd) {
    if (groups == null)
      return new String[] { groupToAdd };
    else {
      // Always appends, even if the group is already present, so adding a group twice stores it
      // twice.
      String[] result = new String[groups.length + 1];
      for (int i = 0, size = groups.length; i < size; i++) {
        result[i] = groups[i];
      }
      result[groups.length] = groupToAdd;
      return result;
    }
  }

  /**
   * This method takes a String Array and removes the given groups to it.
   *
   * @param groups String Array containing groups
   * @param groupsToRemove Collection group to remove
   * @return String Array with the groups removed and in the order of the given Array
   */
  private String[] removeGroupsFromList(String[] groups, Collection groupsToRemove) {
    if (groups == null)
      return null;
    else {
      Vector result = new Vector();
      for (int i = 0, size = groups.length; i < size; i++) {
        if (!groupsToRemove.contains(groups[i]))
          result.add(groups[i]);
      }
      return (String[]) result.toArray(new String[result.size()]);
    }
  }

  /**
   * This method adds the group with the given name to the user with the given ID.
   *
   * @param uniqueIDOfUser the unique ID of the user
   * @param groupToAdd the name of the virtual group
   */
  public void addGroupToUser(String uniqueIDOfUser, String groupToAdd) throws PersistenceException {
    try {
      IUser user = UMFactory.getUserFactory().getUser(uniqueIDOfUser, mUserAttributeList);
      String[] values = ((IPrincipal) user).getAttribute(mUserAttributeNamespace, mUserAttribute);
      // The current values come from the read-only user. The new value is written to the mutable
      // copy and then saved and committed. A failure is traced and thrown on to the caller.
      IUserMaint mu = UMFactory.getUserFactory().getMutableUser(uniqueIDOfUser);
      if (mUserAttributeMultivalue)
        ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, addGroupToList(values, groupToAdd));
      else {
        if (values != null && values.length > 0)
          ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { addGroupToList(values[0], groupToAdd) });
        else
          ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { addGroupToList("", groupToAdd) }); //$NON-NLS-1$
      }
      ((IPrincipalMaint) mu).save();
      ((IPrincipalMaint) mu).commit();
    }
    catch (Exception umex) {
      if (mTrace.beInfo()) {
        mTrace.infoT("removeGroupFromUsers", "Error while adding user \"" + uniqueIDOfUser + "\" to virtual group \"" + groupToAdd + "\".", umex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
      throw new PersistenceException(umex);
    }
  }

  /**
   * This method removes the given virtual group from the user that has the given unique ID.
   * 
   * @param uniqueIdOfUser the unique ID of the user
   * @param groupToRemove the name of the virtual group to remove
   */
  public void removeGroupFromUser(String uniqueIdOfUser, String groupToRemove) throws PersistenceException {
    try {
      IUser user = UMFactory.getUserFactory().getUser(uniqueIdOfUser, mUserAttributeList);
      String[] values = ((IPrincipal) user).getAttribute(mUserAttributeNamespace, mUserAttribute);
      IUserMaint mu = UMFactory.getUserFactory().getMutableUser(uniqueIdOfUser);
      if (mUserAttributeMultivalue)
        ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, removeGroupsFromList(values, convertToVector(groupToRemove)));
      else {
        if (values != null && values.length > 0)
          ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { removeGroupsFromList(values[0],
              convertToVector(groupToRemove)) });
        else
          ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { removeGroupsFromList("", convertToVector(groupToRemove)) }); //$NON-NLS-1$
      }
      ((IPrincipalMaint) mu).save();
      ((IPrincipalMaint) mu).commit();
    }
    catch (Exception umex) {
      if (mTrace.beInfo()) {
        mTrace.infoT("removeGroupFromUsers", "Error while removing virtual group \"" + groupToRemove + "\" from user \"" + uniqueIdOfUser + "\".", umex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
      throw new PersistenceException(umex);
    }
  }

  /**
   * This method removes the given virtual groups from the users that have the given unique IDs.
   * 
   * @param users the unique IDs of the users
   * @param groupsToRemove the names of the virtual groups to remove
   */
  public void removeGroupsFromUsers(IPersistenceCollection users, Collection groupsToRemove) throws PersistenceException {

    Iterator it = users.iterator();
    while (it.hasNext()) {
      String userid = (String) it.next();
      try {
        IUser user = UMFactory.getUserFactory().getUser(userid, mUserAttributeList);
        String[] values = ((IPrincipal) user).getAttribute(mUserAttributeNamespace, mUserAttribute);
        // found is never read here.
        boolean found = false;
        IUserMaint mu = UMFactory.getUserFactory().getMutableUser(userid);
        if (mUserAttributeMultivalue) {
          ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, removeGroupsFromList(values, groupsToRemove));
        }
        else {
          if (values != null && values.length > 0)
            ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { removeGroupsFromList(values[0], groupsToRemove) });
          else
            ((IPrincipalMaint) mu).setAttribute(mUserAttributeNamespace, mUserAttribute, new String[] { removeGroupsFromList("", groupsToRemove) }); //$NON-NLS-1$
        }
        ((IPrincipalMaint) mu).save();
        ((IPrincipalMaint) mu).commit();
      }
      catch (Exception umex) {
        if (mTrace.beInfo()) {
          mTrace.infoT("removeGroupFromUsers", "Error while removing virtual group \"" + groupsToRemove + "\" from user \"" + userid + "\".", umex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        throw new PersistenceException(umex);
      }
    }
  }

  /**
   * This method takes a vector of uniqueids of possible members of a
   * group and checks if the given group is really a group member
   * of the users.
   * It filters all users that do not have the given groupname in their
   * virtual group list.
   *
   * @param users unique ids of group members that match the external search
   * @param groupName the virtual groups name that is possibly contained in the users
   * @return Vector of group mebers
   */
  public IPersistenceCollection checkUsers(IPersistenceCollection users, String groupName) {

    String value;
    IPersistenceCollection result = new PersistenceCollection();

    if (users == null)
      return result;
    Iterator it = users.iterator();
    while (it.hasNext()) {
      String userid = (String) it.next();
      try {
        IUser user = UMFactory.getUserFactory().getUser(userid, mUserAttributeList);
        String[] values = ((IPrincipal) user).getAttribute(mUserAttributeNamespace, mUserAttribute);
        if (values == null)
          continue;
        boolean found = false;
        int i, size;
        if (mUserAttributeMultivalue) {
          size = values.length;
          // The loop stops at the first matching value, so each user is added at most once.
          for (i = 0; i < size && !found; i++) {
            if (mTrim)
              value = values[i].trim();
            else
              value = values[i];
            if (value.equals(groupName)) {
              result.add(userid);
              found = true;
            }
          }
        }
        else {
          // Checks for an exact token after splitting, which filters out the substring hits of the
          // LIKE search.
          if (valueContainedInString(values[0], groupName))
            result.add(userid);
        }
      }
      catch (Exception umex) {
        if (mTrace.beInfo()) {
          mTrace.infoT("checkUsers", "Error while checking user \"" + userid + "\".", umex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }

    return result;
  }

  /**
   * This method gets a vector of group names and returns a string where they are seperated with the group names separator.
   * 
   * @param groupNames a vector of group names
   * @return the string representing the group names
   */
  private String getGroupString(IPersistenceCollection groupNames) {
    StringBuffer result = new StringBuffer();

    Iterator it = groupNames.iterator();
    boolean firstSet = false;

    while (it.hasNext()) {
      if (firstSet)
        result.append(VirtualGroups.mSeparator);
      result.append(it.next());
      firstSet = true;
    }
    return result.toString();
  }

  /**
   * This method gets a string of group names and returns them in a vector.
   *
   * @param multipleValuesString the string representing the group names
   * @return a vector of group names
   */
  private IPersistenceCollection getGroupNames(String multipleValuesString) {
    IPersistenceCollection result = new PersistenceCollection();
    String name;
    if (multipleValuesString != null) {
      // Tokens that become empty after trimming are still added here, unlike in refreshGroupNames.
      StringTokenizer strt = new StringTokenizer(multipleValuesString, mSeparator, false);

      while (strt.hasMoreTokens()) {
        name = strt.nextToken();
        if (mTrim)
          result.add(name.trim());
        else
          result.add(name);
      }
      return result;
    }
    else
      return result;
  }

  /**
   * This method checks if a group name is contained in a list of
   * separated group names.
   * 
   * @param multipleValuesString a list of group names
   * @param value the single group name for which we want to check if it is
   *              contained in the list
   * @return true indicating that the group name is contained in the list or false otherwise.
   */
  private boolean valueContainedInString(String multipleValuesString, String value) {
    String name;
    if (multipleValuesString != null) {
      StringTokenizer strt = new StringTokenizer(multipleValuesString, mSeparator, false);

      while (strt.hasMoreTokens()) {
        name = strt.nextToken();
        if (mTrim)
          name = name.trim();
        if (value.equals(name))
          return true;
      }
    }
    return false;
  }

  /**
   * This method checks whether a datasource identified by its id represents
   * the default virtual groups datasource.
   *
   * @param dataSourceID the datasource id to check
   * @return true if the given datasourceid is the virtual groups id otherwise false
   */
  public static boolean isVirtualGroupDatasource(String dataSourceID) {
    // Throws if dataSourceID is null.
    return dataSourceID.equals(VirtualGroups.mID);
  }
    

  public IDataSourceTransaction beginTransaction() {
    return new VirtualGroupsTransaction(this);
  }

  /**
   * Indicates if the virtual groups datasource contains the principal.
   */
  public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
    boolean exists = false;
    if (principal == null)
      return exists;
    String[] idParts = getIdParts(principal);

    String type = idParts[0];
    String datasourceID = idParts[1];
    String groupName = idParts[2];

    return (type.equals("GRUP") && datasourceID.equals(VirtualGroups.mID) && mGroupNames.contains(groupName)); //$NON-NLS-1$
  }

  /**
   * This method gets a IUser object, reads all its virtual groups and
   * invalidates them in the group cache.
   *
   * @param u the IUser object
   */
  public static void invalidateVirtualGroupsOfUser(IUser u) {

    // No cache entries are dropped while virtual groups are disabled.
    if (!VirtualGroups.virtualGroupsEnabled() || mUserAttribute == null || mUserAttributeNamespace == null)
      return;

    int i, size;
    String[] values;

    values = ((IPrincipal) u).getAttribute(mUserAttributeNamespace, mUserAttribute);
    if (values == null)
      return;

    if (mUserAttributeMultivalue) {
      for (i = 0, size = values.length; i < size; i++) {
        if (mTrim)
          invalidateVirtualGroup(values[i].trim());
        else
          invalidateVirtualGroup(values[i]);
      }
    }
    else {
      StringTokenizer strt = new StringTokenizer(values[0], mSeparator, false);

      String name;
      while (strt.hasMoreTokens()) {

        name = strt.nextToken();
        if (mTrim)
          invalidateVirtualGroup(name.trim());
        else
          invalidateVirtualGroup(name);
      }
    }
  }

  /** 
   * This method invalidates a named virtual group in the group cache
   *
   * @param groupName the name of the virtual group to invalidate
   */
  public static void invalidateVirtualGroup(String groupName) {
    if (groupName != null) {
      GroupFactory.invalidateGroupInCache(getUniqueIdFromName(groupName));
    }
  }

  public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {

    final String methodName = "searchPrincipalDatabags";

    String type = criteria.getPrincipalType();

    // create a filter for external criteria
    ISearchCriteria newSc = new SearchCriteria(criteria.isOrMode(), type);
    
    int i, size = criteria.getElementSize(), operatore;
    ISearchAttribute se;
    String namespace, attribute;
    Object attributeValue;
    boolean notResponsibleAttributeFound = false;
    
    // user members provided by external search
    Vector userIds = new Vector();

    // The first pass collects USER member IDs from relation criteria, so that group members can be
    // resolved once before matching.
    for (i=0; i < size; i++) {
      se = criteria.getAttribute(i);
      namespace = se.getAttributeNameSpace();
      attribute = se.getAttributeName();
      attributeValue = se.getAttributeValue();      
      if (namespace.equals("com.sap.security.core.usermanagement.relation") //$NON-NLS-1$
          && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") //$NON-NLS-1$
          && ((String)attributeValue).startsWith("USER")) { //$NON-NLS-1$
        userIds.add(attributeValue);
      }      
    }
    
    // we only handle searches for groups
    if (type.equals("GRUP")) { //$NON-NLS-1$
    
      // treat the possible criteria elements responsible for this datasource
      for (i = 0, size = criteria.getElementSize(); i < size; i++) {
        // In AND mode, the first criterion handled by another datasource ends the scan, and the
        // check below then returns null.
        if (!criteria.isOrMode() && notResponsibleAttributeFound)
          break;
        se = criteria.getAttribute(i);
        namespace = se.getAttributeNameSpace();
        attribute = se.getAttributeName();
        attributeValue = se.getAttributeValue();

        // before adding criteria element we check if it is responsible for this datasource:
        // description, displayname, uniquename, user members and the virtual groups attribute
        if (((namespace.equals("com.sap.security.core.usermanagement")) && (attribute //$NON-NLS-1$
            .equals("description") //$NON-NLS-1$
            || attribute.equals("displayname") || attribute.equals("uniquename"))) //$NON-NLS-1$ //$NON-NLS-2$
            || (namespace.equals("com.sap.security.core.usermanagement.relation") //$NON-NLS-1$
                && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && ((String)attributeValue).startsWith("USER")) //$NON-NLS-1$ //$NON-NLS-2$
            || (namespace.equals(mUserAttributeNamespace) && attribute.equals(mUserAttribute))) {
          operatore = se.getOperator();
          // Operator codes: 0 equals, 1 like, 2 greater than, 3 less than. Any other code aborts
          // the search with an exception.
          switch (operatore) {
          case ISearchAttribute.EQUALS_OPERATOR:
            newSc.addEqualsElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
            break;
          case ISearchAttribute.LIKE_OPERATOR:
            newSc.addLikeElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
            break;
          case ISearchAttribute.GREATER_THAN_OPERATOR:
            newSc.addGreaterThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
            break;
          case ISearchAttribute.LESS_THAN_OPERATOR:
            newSc.addLessThanElement(namespace, attribute, se.getAttributeValue(), se.isCaseSensitive());
            break;
          default:
            throw new PersistenceException("Unknown search operator!");

          }
        }
        else if (se.getAttributeValue() != null && !attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) { //$NON-NLS-1$
          // all attributes responsible for other datasources that are not null must match
          notResponsibleAttributeFound = true;
        }
      }

      if (!criteria.isOrMode() && notResponsibleAttributeFound)
        // fail the whole searchcriteria because there are criteria elements that have to be found in
        // other datasources
        return null;
      else {
        
        IPersistenceCollection result = new PersistenceCollection();

        // there are only criteria responsible for this datasource
        // thus we return all virtual groups that match the search.
        // if groups that were returned from an external search are specified here
        // we return only those groups that match this too
        
        if (newSc.getElementSize() == 1) // contains only the principal_type element
          return null;

        // determine group members first
        Map dummy = getGroupMembers(userIds);
        String groupName, uniqueID, displayName, description;
        Vector userMembers;
        
        Properties p;
        
        Iterator it = mGroupNames.iterator();
        
        while (it.hasNext()) {
          groupName = (String) it.next();
          description = calculateTemplate(groupName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
          if (description == null)
            description = groupName;
          displayName = calculateTemplate(groupName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
          if (displayName == null)
            displayName = groupName;
          
          // Property keys are "namespace.attribute", and each value is a String array, which is
          // the shape objectMatchesSearch is given.
          p = new Properties();
          p.put("com.sap.security.core.usermanagement.description", //$NON-NLS-1$
              new String[] { description });
          p.put("com.sap.security.core.usermanagement.displayname", //$NON-NLS-1$
              new String[] { displayName });
          p.put("com.sap.security.core.usermanagement.uniquename", //$NON-NLS-1$
              new String[] { mNamePrefix + groupName });
          p.put(mUserAttributeNamespace + "." + mUserAttribute, new String[] { groupName }); //$NON-NLS-1$
          
          userMembers = (Vector)dummy.get(groupName);
          if (userMembers == null)
            userMembers = new Vector();
          
          p.put("com.sap.security.core.usermanagement.relation.PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", //$NON-NLS-1$
              (String[])userMembers.toArray(new String[userMembers.size()]));

          if (objectMatchesSearch(p, newSc)) {
            uniqueID = getUniqueIdFromName(groupName);
            // Groups whose unique ID is longer than 255 characters are traced and left out of the
            // result, even when they match.
            if (uniqueID.length() > 255) {
              if (mTrace.beWarning()) {
                mTrace.warningT(methodName, "Unique ID of group \"" + uniqueID + "\" is longer than the maximum "
                    + 255
                    + " therefore this group will not be returned as result though it matches the search criteria.");
              }
            }
            else
              result.add(uniqueID);
          }
        }

        return result;
      }
    }
    // return null because the attributes are most probably responsible for other datasources
    else return null;
  }

  /**
   * This method renders the given string template where expressions of the
   * form {groupName} are replaced with the given group name.
   * 
   * @param groupName the name of the virtual group
   * @param templateString the template that has to be rendered
   * @return the rendered template or null if no expression was replaced
   */
  private String calculateTemplate(String groupName, String templateString) {

    //  current token
    String currentToken = null;
    String displayNameTemplate = templateString;
    boolean allTokensOK = true;
    boolean atLeastOneOK = false;

    // Renders only {groupName} placeholders, matched case-insensitively; other {...} tokens are
    // dropped from the output. Example: "Group {groupName} ({x})" with "sales" gives "Group sales
    // ()". Returns null when no placeholder was replaced, and callers then fall back to the bare
    // group name.
    int startIndex = displayNameTemplate.indexOf('{');
    int endIndex = displayNameTemplate.indexOf('}', startIndex);

    // If '{' is missing, startIndex is -1 and endIndex finds the first '}' from the start, so a
    // template like "a}" still enters the loop. Only the loop condition further down also checks
    // startIndex != -1.
    boolean hasMoreTokens = endIndex > startIndex;
    int index = 0;
    
    StringBuffer result = new StringBuffer();

    while (hasMoreTokens) {

      result.append(displayNameTemplate.substring(index, startIndex));

      currentToken = displayNameTemplate.substring(startIndex + 1, endIndex);

      if (currentToken.equalsIgnoreCase("groupName")) { //$NON-NLS-1$
        if (groupName != null) {
          result.append(groupName);
          atLeastOneOK = true;
        }
        else
          allTokensOK = false;
      }
      index = endIndex + 1;
      startIndex = displayNameTemplate.indexOf('{', index);
      endIndex = displayNameTemplate.indexOf('}', startIndex);

      // Once no further complete {...} pair follows, the rest of the template after the last '}'
      // is appended here, so the loop never drops trailing text.
      hasMoreTokens = endIndex > startIndex && startIndex != -1;
      if (!hasMoreTokens) {
        result.append(displayNameTemplate.substring(index, displayNameTemplate.length()));
      }

    }

    // index stays 0 only when the loop never ran, and then atLeastOneOK is false and null is
    // returned anyway.
    if (index == 0)
      result.append(displayNameTemplate);

    // we have to return something here. As long as at least one
    // attribute value was found we will return something that 
    // is not empty.
    //
    if (atLeastOneOK) {
      return result.toString();
    }
    else
      return null;
  }

  /**
   * Gets the principal databag and populates the requested attributes.
   * We can ignore the separate population call defined in the interface
   * as the work will be the same in our case...
   * 
   **/
  public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {

    if (principal == null)
      return;

    String[] idParts = getIdParts(principal);

    String type = idParts[0];
    String datasourceID = idParts[1];
    String groupName = idParts[2];

    if (!type.equals("GRUP") || !datasourceID.equals(VirtualGroups.mID) || !mGroupNames.contains(groupName)) //$NON-NLS-1$
      return;

    // the unique name of the group is the group name with the configured prefix
    principal.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(mNamePrefix + groupName));

    String description = calculateTemplate(groupName, UMFactory.getProperties().get(DESCRIPTION_TEMPLATE, DEFAULT_DESCRIPTION_TEMPLATE));
    if (description == null)
      description = groupName;
    principal.setAttributeValues("com.sap.security.core.usermanagement", "description", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(description));

    String displayName = calculateTemplate(groupName, UMFactory.getProperties().get(DISPLAYNAME_TEMPLATE, DEFAULT_DISPLAYNAME_TEMPLATE));
    if (displayName == null)
      displayName = groupName;
    principal.setAttributeValues("com.sap.security.core.usermanagement", "displayname", //$NON-NLS-1$ //$NON-NLS-2$
        convertToVector(displayName));

    principal.setAttributeValues(mUserAttributeNamespace, mUserAttribute, convertToVector(groupName));

    String now = Util.getTimeStamp();
    principal.setAttributeValues("com.sap.security.core.usermanagement", //$NON-NLS-1$
        "PRINCIPAL_CREATION_DATE", convertToVector(now)); //$NON-NLS-1$
    principal.setAttributeValues("com.sap.security.core.usermanagement", //$NON-NLS-1$
        "PRINCIPAL_MODIFY_DATE", convertToVector(now)); //$NON-NLS-1$

    // Only attributes that are still null get filled. The member relation is resolved by a user
    // search; any other attribute is set to an empty collection.
    if (populateAttributes != null) {
      int i = 0, size = populateAttributes.getSize();
      String attributeName = null, nameSpace = null;
      for (; i < size; i++) {
        attributeName = populateAttributes.getAttributeNameOfAttributeAt(i);
        nameSpace = populateAttributes.getNameSpaceOfAttributeAt(i);

        // only attributes that contain null values are mandatory to be set

        if (principal.getValues(nameSpace, attributeName) == null) {
          // well this attribute is mandatory to a virtual group..
          if (nameSpace.equals("com.sap.security.core.usermanagement.relation") //$NON-NLS-1$
              && attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) { //$NON-NLS-1$
            // This is the group_member_relation
            //
            // for this we search for principals that have virtualgroups with the groupname attribute value
            // we have to check if the calculated users really have the value in "virtualgroups" contained

            // we search for all USERs that have the virtualgroups attribute value set to our groupName
            SearchCriteria sc = new SearchCriteria("USER"); //$NON-NLS-1$
            IPersistenceCollection res = null;
            if (mUserAttributeMultivalue) {
              // multivalue can be filtered analogous to "normal" users
              sc.addEqualsElement(mUserAttributeNamespace, mUserAttribute, idParts[2], true);
              res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
            }
            else {
              // single valued attributes named like "groupname1;groupname2;groupname3" need a more complicated search:
              // search with a like pattern and then check the users for an exact group name match
              sc.addLikeElement(mUserAttributeNamespace, mUserAttribute, "*" + idParts[2] + "*", true); //$NON-NLS-1$ //$NON-NLS-2$
              res = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
              res = checkUsers(res, idParts[2]);
            }
            if (res == null)
              res = new PersistenceCollection();
            principal.setAttributeValues(
                "com.sap.security.core.usermanagement.relation", //$NON-NLS-1$
                "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", res); //$NON-NLS-1$
          }
          else
            // assign empty array instead of null
            principal.setAttributeValues(nameSpace, attributeName, new PersistenceCollection());
        }
      }
    }

    // mark the principal as "exists" if it normally resides on this datasource
    if (getIdParts(principal)[1].equals(getId()))
      principal.setExists(true);

  }

  public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
    IPersistenceCollection namespaces = null;

    if (principal == null)
      return namespaces;
    String[] idParts = getIdParts(principal);

    String type = idParts[0];
    String datasourceID = idParts[1];
    String groupName = idParts[2];

    if (!type.equals("GRUP") || !datasourceID.equals(VirtualGroups.mID) || !mGroupNames.contains(groupName)) //$NON-NLS-1$
      return namespaces;

    // namespaces is always null at this point, so a new collection is created every time. The
    // default and relation namespaces are always listed, and the user-attribute namespace is added
    // only when it differs from the default.
    if (namespaces == null)
      namespaces = new PersistenceCollection();
    namespaces.add("com.sap.security.core.usermanagement"); //$NON-NLS-1$
    namespaces.add("com.sap.security.core.usermanagement.relation"); //$NON-NLS-1$
    if (!"com.sap.security.core.usermanagement".equals(mUserAttributeNamespace)) { //$NON-NLS-1$
      if (namespaces == null)
        namespaces = new PersistenceCollection();
      namespaces.add(mUserAttributeNamespace);
    }

    return namespaces;
  }


  public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
    IPersistenceCollection attributes = null;

    if (principal == null)
      return attributes;
    String[] idParts = getIdParts(principal);

    String type = idParts[0];
    String datasourceID = idParts[1];
    String groupName = idParts[2];

    if (!type.equals("GRUP") || !datasourceID.equals(VirtualGroups.mID) || !mGroupNames.contains(groupName)) //$NON-NLS-1$
      return attributes;

    // Namespaces other than the default and the user-attribute namespace return null, and that
    // includes the relation namespace.
    if (nameSpace.equals("com.sap.security.core.usermanagement")) { //$NON-NLS-1$
      if (attributes == null)
        attributes = new PersistenceCollection();
      attributes.add("uniquename"); //$NON-NLS-1$
      attributes.add("description"); //$NON-NLS-1$
      attributes.add("displayname"); //$NON-NLS-1$
      
      if ("com.sap.security.core.usermanagement".equals(mUserAttributeNamespace)) //$NON-NLS-1$
        attributes.add(mUserAttribute);
      
      attributes.add("PRINCIPAL_CREATION_DATE"); //$NON-NLS-1$
      attributes.add("PRINCIPAL_MODIFY_DATE"); //$NON-NLS-1$
    }
    else if (nameSpace.equals(mUserAttributeNamespace)) {
      if (attributes == null)
        attributes = new PersistenceCollection();
      attributes.add(mUserAttribute);
    }

    return attributes;
  }

  /**
   * This method takes an object and returns a collection
   * containing this object as its only element.
   * If the object is null an empty collection is returned.
   * @param o the object that will be placed into the collection
   * @return a collection containing the given object
   */
  protected IPersistenceCollection convertToVector(Object o) {
    // A null argument gives an empty collection rather than one holding null.
    IPersistenceCollection newVector = new PersistenceCollection(1);
    if (o == null)
      return newVector;
    newVector.add(o);
    return newVector;
  }

}
