package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is the base class for all Principal objects that ensures access to
 * attributes that are common to all kinds of principals. All interfaces do
 * extend IPrincipal and make these methods available via inheritance. As a
 * result there is no need to implement this methods again.
 */
public abstract class AbstractPrincipal implements IPrincipal, IPrincipalMaint
{
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/AbstractPrincipal.java#7 $ from $DateTime: 2013/09/24 15:49:13 $ ($Change: 27270 $)";
      
  static final long serialVersionUID = 7470814208608214542L;
  
  public static final String PERMISSION_CHECK = "ume.principal.permission_check";
  
  /**
   * Placed between the tenant id and the unique name, so a tenant-aware name reads as tenant,
   * backslash, name.
   */
  public static final char CLIENT_SEPARATOR_CHARACTER = '\\';
  public static final String TENANT = "TENANT";
  
  /**
   * Stored in place of a null namespace, so the databag never has to hold a null key.
   * getAttributeNamespaces turns it back into null for callers.
   */
  public static final String NULL_NAMESPACE = "THIS_IS_A_NAMESPACE_PLACEHOLDER_FOR_NULL_NAMESPACES";
  
  /**
   * Is permission check enabled on read?
   */
  public static boolean mPermissionCheckEnabledRead;
  
  /**
   * Is permission check enabled on write?
   */
  public static boolean mPermissionCheckEnabledWrite;
  
  static 
  {
      // The trace must be set first, because the other static state and every logging call depend
      // on it.
      mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
      // Initialize the flag here
      String permCheck = UMFactory.getProperties().get(PERMISSION_CHECK,"").toLowerCase();
      // Any 'r' anywhere in the lowercased property turns on read checks and any 'w' turns on
      // write checks, so "rw", "WR" and "write" all count. An empty or absent property turns both
      // off. The flags are read once, when the class loads.
      mPermissionCheckEnabledRead = permCheck.indexOf('r') != -1;
      mPermissionCheckEnabledWrite = permCheck.indexOf('w') != -1;
  }
          
  /**
   * Caches the parents resolved by getParentsOfType(principalTypesOfInterest,true);
   */
  protected IPersistenceMap mParentsOfInterest;
  
  /**
   * Checked by parentsAlreadyPopulated. Keys are AllParentsCacheKey, so the order of the requested
   * types makes no difference. refresh resets it to null.
   */
  protected IPersistenceMap mAllParents;
  
  /**
   * Union of every parent id seen through setDirectParents or a recursive resolution. It lets
   * isMember* and isResolvedParent answer true without a lookup. It only grows until refresh
   * clears it.
   */
  protected IPersistenceCollection mAllResolvedParents;
  
  /**
   * Creation date of then principal
   */
  protected String mCreationDate;
  
  /**
   * Last modify date of the principal
   */
  protected String mModifyDate;
  
  /**
   * If UniqueID is specified but it is not checked whether the object exists,
   * then this flag is set. The existence can be checked later.
   */
  protected boolean mExistenceNotChecked;
  
  /**
   * This object stores the data of the principal
   */
  protected IPrincipalDatabag mPrincipalDatabag;
  
  /**
   * This object stores transient data of the principal
   */
  protected IInternalPrincipalDatabag mTransientPrincipalDatabag;
  
  /**
   * A list of attributes that need to be populated.
   */
  protected AttributeList mAttributeList;
  
  /**
   * A prepared principal is writable by default.
   */
  protected boolean mPrepared;

  /**
   * The trace to be used
   */
  private static IUMTrace mTrace;
  

  public static final String[] mGroupTypeArray = { "GRUP" };
  public static final String[] mRoleTypeArray = { "ROLE" };
  
  /**
   * This object caches the unique name at the user layer
   */
  protected String mClientAwareUniqueName;
  
  /**
   * Transient and loaded lazily, so after deserialization it is fetched again on first use.
   */
  private transient IDataSourceMetaData mDataSourceMetaData;
  
  public boolean isPolicyEnforcedByDataSource()
  {
    boolean result = false;

    // A null result, including a failed lookup, reads as "policy not enforced".
    IDataSourceMetaData md = getOwnDataSourceMetaData();
    if (md != null)
    {
      result = md.isPolicyEnforced();
    }
    
    return result;
  }
  
  protected IDataSourceMetaData getOwnDataSourceMetaData()
  {
    // Only a successful lookup is cached. After a failure the field stays null, so every later
    // call tries again.
    if (mDataSourceMetaData == null)
    {
      try
      {
        mDataSourceMetaData =
          PrincipalDatabagFactory.getInstance().getDataSourceMetaDataOfPrincipalsHomeDataSource(
            mPrincipalDatabag);
      }
      catch (Exception e)
      {
        if (mTrace.beInfo())
        {
          mTrace.infoT("getOwnDataSourceMetaData", e);
        }
      }
    }
    return mDataSourceMetaData;
  }
  
  /**
   * Cache key for a set of principal types. It is non-static, so each key holds a reference to its
   * enclosing principal.
   */
  class AllParentsCacheKey
  {
    private String mTypes;

    /**
     * Generate a canonical key for the principal types by sorting and
     * concatenating them.
     * 
     * @param principalTypeIdentifiers
     */
    public AllParentsCacheKey(String[] principalTypeIdentifiers)
    {
      // The array is copied so that sorting does not reorder the caller's array.
      int size = principalTypeIdentifiers.length;
      String[] types = new String[size];
      System.arraycopy(principalTypeIdentifiers, 0, types, 0, size);

      // Sorting with a case-insensitive comparator makes {"ROLE","GRUP"} and {"GRUP","ROLE"} give
      // the same key "GRUPROLE". The comparison in equals is still case-sensitive, so "grup" and
      // "GRUP" give different keys.
      Arrays.sort(types, String.CASE_INSENSITIVE_ORDER);

      // The capacity of 4 characters per type fits four-letter type prefixes. Longer types only
      // make the buffer grow.
      StringBuffer strb = new StringBuffer(types.length * 4);

      for (int i = 0; i < size; i++)
      {
        // Types are joined with no separator, so {"AB","CD"} and {"ABCD"} produce the same key.
        strb.append(types[i]);
      }

      mTypes = strb.toString();

      types = null;
      strb = null;
    }

    public int hashCode()
    {
      return mTypes.hashCode();
    }

    public String getTypes()
    {
      return mTypes;
    }

    public boolean equals(Object o)
    {
      if (o == null || !(o instanceof AllParentsCacheKey))
        return false;
      return ((AllParentsCacheKey) o).getTypes().equals(mTypes);
    }
  }

  public AbstractPrincipal(String uniqueID)
  {
    this(uniqueID, true, null); // by default check existence of the uniqueID
  }

  /**
   * @param uniqueID
   *          The uniqueID of the user
   */
  public AbstractPrincipal(String uniqueID, AttributeList populateAttributes)
  {
    this(uniqueID, true, populateAttributes); // by default check existence of
    // the uniqueID
  }

  /**
   * @param uniqueID
   *          The uniqueID of the user
   */
  public AbstractPrincipal(String uniqueID,
    boolean checkExistence, AttributeList populateAttributes)
  {
    mAttributeList = populateAttributes;
    
    // If the existence check is skipped, the object keeps only a bare databag for the id. The
    // first attribute read later calls init.
    if (checkExistence)
    {
      init(uniqueID);

      mExistenceNotChecked = false;
    } else
    {
      mPrincipalDatabag = new PrincipalDatabag(uniqueID);

      mExistenceNotChecked = true;
    }

    mPrepared = false;
  }

  /**
   * This constructor creates a new empty principal object that can be filled
   * using setAttribute() methods.
   */
  public AbstractPrincipal()
  {
    // initialize data structure
    mPrincipalDatabag = new PrincipalDatabag(null); // null == do not use a prefix

    // set mutable flag
    mPrepared = false;
  }

  /**
   * Checks if all attributes in the given list are already populated for this
   * user.
   * 
   * @param populateAttributes
   *          The attributes to be checked.
   * 
   * @return true if all attributes are already populated, false otherwise.
   */
  public boolean allAttributesPopulated(AttributeList populateAttributes)
  {
    if (populateAttributes == null)
    {
      return true;
    }

    int size = populateAttributes.getSize();

    boolean allPopulated = true;

    // Stops at the first attribute that is missing. A namespace is used exactly as the list
    // returns it, so a null namespace is not mapped to NULL_NAMESPACE here.
    for (int i = 0; i < size && allPopulated; ++i)
    {
      String namespace = populateAttributes.getNameSpaceOfAttributeAt(i);
      String attribute =
        populateAttributes.getAttributeNameOfAttributeAt(i);

      // A null value list means the attribute was never loaded. An empty list counts as populated.
      allPopulated =
        allPopulated
          && (mPrincipalDatabag.getValues(namespace, attribute) != null);
    }

    return allPopulated;
  }

  public boolean isExistenceChecked()
  {
    return !mExistenceNotChecked;
  }

  /**
   * Completes initialization of this object that during construction time was
   * not performed completely. This might be configuration of the table that is
   * used as well as checking that the object actually exists. Some lazy parts
   * may be performed later.
   * 
   * @param uniqueID
   *          The uniqueID of the object.
   */
  protected abstract void init(String uniqueID);

  /**
   * Returns the values of an attribute
   * 
   * @param name
   *          Name of the attribute to be resolved
   */
  public String[] getAttribute(String namespace, String name)
  {
    if (namespace == null)
      namespace = NULL_NAMESPACE;

    // Deferred existence check. init runs on every call while mExistenceNotChecked stays true,
    // because this class never clears the flag after a lazy init.
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    // Virtual attribute. It returns the home data source's display name, falls back to its id when
    // the name is empty, and returns null when the metadata cannot be found.
    if ("datasource".equals(name)
      && "com.sap.security.core.usermanagement".equals( //$JL-SERV_SEC$
        namespace))
    {
      IDataSourceMetaData dsmd = getOwnDataSourceMetaData();
            
      if (dsmd != null)
      {
        String result = dsmd.getDisplayName();
        if (result == null || "".equals(result))
        {
          result = dsmd.getDataSourceID();
        }
        return new String[] {result};
      } else
        return null;
    }
    // Virtual attribute listing the direct parents of every known set type. Errors are logged and
    // give an empty array, never null.
    if ("PRINCIPAL_RELATION_PARENT_ATTRIBUTE".equals(name)
      && "com.sap.security.core.usermanagement.relation".equals(namespace))
    {
      IPersistenceCollection directParents = new PersistenceCollection();
      try
      {
      	Iterator iter = getParents(((PrincipalFactory)UMFactory.getPrincipalFactory()).getKnownPrincipalSetTypes(), false);
        while(iter.hasNext())
        {
          directParents.add(iter.next());
        }
      }
      catch (Exception e)
      {
        if (mTrace.beInfo())
        {
          mTrace.infoT("getAttribute", e);
        }
      }
      return (String[]) directParents.toArray(new String[directParents.size()]);

    }

    if ("uniquename".equals(name)
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      String uniqueName = getUniqueName();
      if (uniqueName == null)
        return null;
      else
        return new String[] { uniqueName };
    }

    if ("displayname".equals(name)
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      String displayname = getDisplayName();
      if (displayname == null)
        return null;
      else
        return new String[] { displayname };
    }

    if ("description".equals(name)
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      String description = getDescription();
      if (description == null)
        return null;
      else
        return new String[] { description };
    }

    // These attributes are always hidden from generic reads, whatever is stored.
    if ("com.sap.security.core.usermanagement".equals(namespace) //$JL-SERV_SEC$
      && ("oldpassword".equals(name) || "passwordhistory".equals(name)
        || "certificatehash".equals(name) || "javax.servlet.request.X509Certificate".equals(name)))
    {
      return null;
    }

    IPersistenceCollection values =
      getPrincipalDatabagValues(namespace, name);

    // Locks this object while the fetched collection is inspected and copied. The fetch itself
    // happens outside the lock.
    synchronized (this)
    {
      if (values == null)
        return null;

      if (values.size() == 0)
        return null;

      // Only the first element is type-checked. The array copy below relies on every element
      // having that same type.
      Object o = values.iterator().next();
      if (o instanceof byte[])
        throw new UMRuntimeException(
          "Binary attribute \"" + namespace + "\"-->\"" + name
            + "\" must be read using IPrincipal.getBinaryAttribute("
            + namespace + "," + name + ")");

      if (!(o instanceof String))
        throw new UMRuntimeException("Attribute \"" + namespace + "\"-->\""
          + name + "\" doesn't contain String objects.");

      try
      {
        // Runs only when no global repository is available and the member list is requested. In
        // that case the members are passed through the principal iterator, so that only what it
        // yields for the logged-in user's adapter is returned.
        if (PrincipalDatabagFactory.getInstance()
          .isNotGlobalRepositoryAvailable()
          && namespace.equals("com.sap.security.core.usermanagement.relation") //$JL-SERV_SEC$
          && name.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) //$JL-SERV_SEC$
        {
          String adapterOfLoggedInUser =
            TenantFactory.getAdapterIdOfLoggedInUser();
          if (adapterOfLoggedInUser != null)
          {
            // rebuild the member list through a principal iterator
            PrincipalIteratorImpl it =
              new PrincipalIteratorImpl(values, 1);
            IPersistenceCollection filteredResult =
              new PersistenceCollection(values.size());

            while (it.hasNext())
            {
              filteredResult.add(it.next());
            }
            values = filteredResult;
          }
        }
      } catch (PersistenceException pex)
      {
        throw new UMRuntimeException(pex);
      }

      String[] result = (String[]) values.toArray(new String[values.size()]);

      return result;
    }
  }

  /**
   * Unlike getAttribute, this skips the null-namespace mapping, the lazy init, the virtual
   * attributes and the member filtering. Callers must pass a non-null namespace.
   */
  public String[] getAttributeInternal(String namespace, String name)
  {
    IPersistenceCollection values =
      getPrincipalDatabagValues(namespace, name);

    synchronized (this)
    {
      if (values == null)
        return null;

      if (values.size() == 0)
        return null;

      Object o = values.iterator().next();
      if (o instanceof byte[])
        throw new UMRuntimeException(
          "Binary attribute \"" + namespace + "\"-->\"" + name
            + "\" must be read using IPrincipal.getBinaryAttribute("
            + namespace + "," + name + ")");

      if (!(o instanceof String))
        throw new UMRuntimeException("Attribute \"" + namespace + "\"-->\""
          + name + "\" doesn't contain String objects.");

      String[] result = (String[]) values.toArray(new String[values.size()]);
      return result;
    }
  }

  /**
   * Get binary attributes.
   * 
   * @param namespace
   *          the namespace
   * @param name
   *          the attribute name
   * @return the binary attribute, null if no attribute is found
   */
  public byte[] getBinaryAttribute(String namespace, String name)
  {
    if (namespace == null)
      namespace = NULL_NAMESPACE;

    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    IPersistenceCollection values =
      getPrincipalDatabagValues(namespace, name);

    synchronized (this)
    {
      if (values == null)
        return null;

      byte[] result = null;
      // The null check repeats the one above. An empty collection returns null.
      if (values != null && !values.isEmpty())
      {
        Object o = values.iterator().next();
        if (o instanceof String)
          throw new UMRuntimeException(
            "String attribute \"" + namespace
              + "\"-->\""
              + name
              + "\" must be read using IPrincipal.getAttribute("
              + namespace
              + ","
              + name
              + ")");

        if (!(o instanceof byte[]))
          throw new UMRuntimeException("Attribute \""
            + namespace
            + "\"-->\""
            + name
            + "\" doesn't contain a binary object.");

        // Only the first value is returned, even for a multi-valued binary attribute.
        result = (byte[]) o;
      }

      return result;
    }
  }
  
  /**
   * Reads only the in-memory transient databag and never touches persistence.
   */
  public Object getTransientAttribute(String namespace, String name)
  {
    if (namespace == null)
      namespace = NULL_NAMESPACE;
    
    Object values = getTransientPrincipalDatabagValues(namespace, name);
    
    return values;
    
  }

  /**
   * Returns all attribute namespaces that are used to group attributes.
   */
  public String[] getAttributeNamespaces()
  {
    IPersistenceCollection nameSpaces = null;

    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    try
    {
      nameSpaces =
        PrincipalDatabagFactory.getInstance().getAttributeNamespaces(
          mPrincipalDatabag);
    } catch (PersistenceException ex)
    {
      throw new UMRuntimeException(ex);
    }

    // At most one entry equal to NULL_NAMESPACE is turned back into null for the caller.
    String[] result = (String[]) nameSpaces.toArray(new String[nameSpaces.size()]);
    if (nameSpaces.contains(NULL_NAMESPACE))
    {
      boolean found = false;

      int i = 0, size = result.length;

      while (i < size && !found)
      {
        if (result[i].equals(NULL_NAMESPACE))
        {
          result[i] = null;
          found = true;
        }
        ++i;
      }
    }

    return result;
  }

  /**
   * Returns all attribute names within a given namespace.
   * 
   * @param namespace
   *          The namespace to be searched.
   */
  public String[] getAttributeNames(String namespace)
  {
    IPersistenceCollection attributes = null;

    if (namespace == null)
      namespace = NULL_NAMESPACE;

    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    try
    {
      attributes =
        PrincipalDatabagFactory.getInstance().getAttributeNames(
          mPrincipalDatabag, namespace);
      
      // Virtual names are appended to the collection the factory returned, so that collection must
      // be modifiable.
      attributes.addAll(getVirtualAttributeNames(namespace));
    } catch (PersistenceException ex)
    {
      throw new UMRuntimeException(ex);
    }

    String[] result =
      (String[]) attributes.toArray(new String[attributes.size()]);
    return result;
  }

  /**
   * Returns the names of attributes that are computed rather than stored,
   * for the given namespace.
   */
  protected IPersistenceCollection getVirtualAttributeNames(
    String namespace)
  {
    IPersistenceCollection result = new PersistenceCollection();
    String uniqueID = mPrincipalDatabag.getUniqueID();
    // Only ids starting with "UACC" advertise the two lock flags in the usermanagement namespace.
    if (uniqueID != null
      && "com.sap.security.core.usermanagement".equals(namespace) //$JL-SERV_SEC$
      && uniqueID.startsWith("UACC")) //$NON-NLS-1$
    {
      result.add("isaccountlocked");
      result.add("ispasswordlocked");
    }
    return result;
  }

  public String getAttributeType(String namespace, String attributeName)
  {
    if (namespace == null)
      namespace = NULL_NAMESPACE;

    // These attributes always report "String" without loading any data.
    if ("datasource".equals(attributeName)
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    if ("displayname".equals(attributeName) //$JL-SERV_SEC$
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    if ("description".equals(attributeName) //$JL-SERV_SEC$
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    if ("company".equals(attributeName)
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    if ("isaccountlocked".equals(attributeName) //$JL-SERV_SEC$
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    if ("ispasswordlocked".equals(attributeName) //$JL-SERV_SEC$
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      return "String";
    }
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(namespace, attributeName);

    synchronized (this)
    {
      // Empty and missing attributes both give null. The inner isEmpty branch always passes after
      // this check.
      if (dataValues == null || dataValues.size() == 0)
        return null;

      if (!dataValues.isEmpty())
      {
        Object value = dataValues.iterator().next();
        if (value == null)
          return null;
        else if (value instanceof String)
          return "String";
        else if (value instanceof byte[])
          return "Byte";
        else
          return null;
      } else
        return null;
    }
  }

  public String getDisplayName()
  {
    String uniqueID = mPrincipalDatabag.getUniqueID();

    if (mExistenceNotChecked)
      init(uniqueID);

    String result =
      getAttributeValueString(
        "com.sap.security.core.usermanagement",
        "displayname");

    // Remote role ids fall back to remotepcdname. After that the order is unique name, then unique
    // id, so the result is non-null whenever the id is.
    if (result == null 
      && uniqueID != null
      && uniqueID.startsWith(RemoteRolesDataSource.ROLE_ID_PREFIX))
    {
      result =
        getAttributeValueString(
          "com.sap.security.core.usermanagement",
          "remotepcdname");
    }
    
    if (result == null)
      result = getUniqueName();

    if (result == null)
      result = getUniqueID();

    return result;
  }

  public String getDescription()
  {
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    String result =
      getAttributeValueString(
        "com.sap.security.core.usermanagement",
        "description");

    return result;
  }

  public String getUniqueName()
  {
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    // Once cached, the name is returned without reading the databag again. setAttribute,
    // setUniqueName and refresh are the places that must reset it.
    if (mClientAwareUniqueName != null)
    {
      return mClientAwareUniqueName;
    }

    String result =
      getAttributeValueString(
        "com.sap.security.core.usermanagement",
        "uniquename");

    // On a read-only principal, no unique name for a USER, GRUP, ROLE or TEAM id means the
    // principal cannot be reached. It is removed from every factory cache before the exception, so
    // a stale copy is not served again.
    if (result == null && !mPrepared)
    {
      String uniqueID = mPrincipalDatabag.getUniqueID();

      if (uniqueID != null
        && (uniqueID.startsWith("USER")
          || uniqueID.startsWith("GRUP")
          || uniqueID.startsWith("ROLE") 
          || uniqueID.startsWith("TEAM")))
      {
        // drop the inaccessible principal from all caches
        UserFactory.invalidateUserInCache(uniqueID);
        // All caches are cleared, because the caller may have fetched the id through any of these
        // factories.
        GroupFactory.invalidateGroupInCache(uniqueID);
        RoleFactory.invalidateRoleInCache(uniqueID);
        PrincipalFactory.invalidatePrincipalInCache(uniqueID);

        throw new PrincipalNotAccessibleException(
          "Principal \""
            + uniqueID
            + "\" is not accessible because the unique name is not available.");
      }
    }

    // Get the TenantId using the adapter ID
    String uniqueId = mPrincipalDatabag.getUniqueID();
    if (uniqueId != null)
    {
      try
      {
        if (PrincipalDatabagFactory.getInstance()
          .isNotGlobalRepositoryAvailable())
        {
          String tenant = null;
          // Only user ids are prefixed with a tenant. Index 1 of the id parts is taken to be the
          // data source id.
          if (uniqueId.startsWith("USER")) //User always has dsID as 2nd part
          {
            String dsId = mPrincipalDatabag.getIDParts()[1];
         
            // Global data sources and an already cached name are skipped. With tenant "T1" and
            // name "jdoe" the result is "T1\jdoe".
            if (!PrincipalDatabagFactory.getInstance().isGlobalId(dsId)
              && mClientAwareUniqueName == null)
            {
              tenant =
                DataSourceFactory.getInstance().getTenantIdForAdapter(dsId);
              if (tenant != null)
              {
                // If result is null here the length call throws a NullPointerException. This can
                // only happen on a prepared principal, because the check above would already have
                // thrown otherwise.
                StringBuffer temp =  new StringBuffer(tenant.length() + 1 + result.length());
                result = temp.append(tenant).append(CLIENT_SEPARATOR_CHARACTER).append(result).toString();
                mClientAwareUniqueName = result;
                return mClientAwareUniqueName;
              }
            }
          }
        }

      } catch (UMException umex)
      {
        // A failed tenant lookup is only traced, and the name without a tenant is used.
        if (mTrace.beInfo())
        {
          mTrace.infoT("getUniqueName", umex);
        }
      }
    }
    
    // A null result is cached too, but a null cache is not reused, so the next call looks the name
    // up again.
    mClientAwareUniqueName = result;
    return mClientAwareUniqueName;
  }

  /**
   * Retrieves the raw user mapping table for an application. This method can be
   * used to get a list of all user mappings that are available in a user
   * repository.
   * 
   * @param application
   *          The logical namespace of the application.
   * 
   * @return An HashMap object containing the key-value pairs of all mapping
   *         attributes.
   */
  public HashMap getRawUserMappingData(String application)
  {
    IPersistenceCollection attributes = null;
    
    if (mTrace.bePath())
    {
      mTrace.entering("getRawUserMappingData", new Object[]{application});
    }
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    // Every application's user mapping lives in its own namespace, "$usermapping$_" plus the
    // application name.
    String nameSpace = "$usermapping$_" + application;

    try
    {
      attributes =
        PrincipalDatabagFactory.getInstance().getAttributeNames(
          mPrincipalDatabag, nameSpace);

    } catch (PersistenceException ex)
    {
      throw new UMRuntimeException(ex);
    }
    
    int size = attributes.size();

    HashMap result = new HashMap(size);

    Object o = null;

    Iterator it = attributes.iterator();

    while (it.hasNext())
    {
      o = it.next();
      // Only the first value of each mapping attribute goes into the map.
      result.put(o, getAttributeValue(nameSpace, (String)o));
    }
    
    if (mTrace.bePath())
    {
      mTrace.exiting("getRawUserMappingData", result);
    }

    return result;
  }

  public synchronized void refresh() 
    throws UMException
  {
    // Only mutable principals can refresh, because the databag is replaced with a maintainable
    // one.
    if (!mPrepared)
    {
      throw new UMException("Refreshing is not available on read-only principal " + this.getUniqueID());
    }
    // create a new maintainable databag for the same unique ID
    String uniqueID = mPrincipalDatabag.getUniqueID();

    // The new databag is empty. Uncommitted changes are discarded, and attributes load lazily
    // again.
    mPrincipalDatabag = new PrincipalDatabagMaint(uniqueID);

    // Reset the cached member variables.
    mAllParents = null;
    // Every cache derived from the old databag is cleared, so no stale parents or dates outlive
    // the refresh.
    mParentsOfInterest = null;
    mAllResolvedParents = null;
    mCreationDate = null;
    mModifyDate = null;
    
    // initialize attribute list
    if (!mExistenceNotChecked)
      init(uniqueID);
  }

  /**
   * This function returns all roles of the principal and its super groups.
   */
  public Iterator getRoles(boolean recursive)
  {
    return getRoles(recursive, true);
  }

  public Iterator getRoles(boolean recursive, boolean checkExistence)
  {
    IPersistenceCollection result = null;

    try
    {
      // A null result, when no roles are found, is passed to the iterator as it is.
      result = getParentsOfType(mRoleTypeArray, recursive);
    } catch (UMException umex)
    {
      throw new PrincipalNotAccessibleException(umex);
    }
    if (checkExistence)
      return new PrincipalIteratorImpl(
        result,
        PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);

    return new PrincipalIteratorImpl(
      result,
      PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
  }
  
  /**
   * This method ensures that the direct parents of this principal object will
   * be resolved. It will check, whether there are significant parent data
   * inside the data structure.
   * 
   * @param principalTypeIdentifiers
   */
  protected synchronized void setDirectParentsInternal(String[] principalTypeIdentifiers)
  {
    // First check whether the direct parents are already in memory
    IPersistenceCollection parentsToPopulate = null;
    // Collects only the types whose direct parents are not in memory yet, so that one backend call
    // loads all of them.
    int k = 0;
    for (k = 0; k < principalTypeIdentifiers.length; k++)
    {
      String currentPTID = principalTypeIdentifiers[k];

      IPersistenceCollection si =
        mPrincipalDatabag.getDirectParents(currentPTID);

      if (si == null)
      {
        if (parentsToPopulate == null)
        {
          parentsToPopulate = new PersistenceCollection();
        }

        parentsToPopulate.add(currentPTID);
      }
    }

    if (parentsToPopulate != null)
    {
      try
      {
        String[] parentTypes =
          (String[]) parentsToPopulate.toArray(new String[parentsToPopulate.size()]);

        IPersistenceCollection c =
          PrincipalDatabagFactory.getInstance().getDirectParents(
            getUniqueID(),
            parentTypes);

        // setDirectParents also adds the loaded ids to mAllResolvedParents.
        setDirectParents(c, parentTypes);
      } catch (PersistenceException pex)
      {
        throw new UMRuntimeException(pex);
      }
    }
  }

  /**
   * This method returns an iterator to a collection containing all parental
   * nodes of a principal object of the given principal types.
   * 
   * @param principalTypeIdentifiers
   *          An array of principal types that defines, which principal types
   *          can be done to find parent nodes.
   * @param recursive
   *          A flag, whether the parental nodes should be resolved recursively
   *          or only the direct parents of a node are returned.
   */
  public Iterator getParents(String[] principalTypeIdentifiers,
      boolean recursive)
  {
    return getParents(principalTypeIdentifiers, recursive, true);
  }
  
  /**
   * Checks, whether all parents of the given types are already populated.
   * 
   * @param principalTypeIdentifiers
   *          An array of ids of all possible parents.
   * 
   * @return true, if all parents of the given types are already populated,
   *         false otherwise.
   */
  public boolean parentsAlreadyPopulated(String[] principalTypeIdentifiers,
    boolean recursive)
  {
    if (!recursive)
    {
      // First check whether the direct parents are already in memory
      return (mPrincipalDatabag.allDirectParentsAvailable(principalTypeIdentifiers));
    }
    
    // A null or empty cache counts as "not populated", even if these types were resolved and gave
    // an empty result.
    if (mAllParents == null || mAllParents.isEmpty())
    {
      return false;
    }

    AllParentsCacheKey cacheKey =
      new AllParentsCacheKey(principalTypeIdentifiers);

    // Note that getParentsOfType writes its recursive results to mParentsOfInterest, not
    // mAllParents.
    return mAllParents.get(cacheKey) != null;
  }

  /**
   * This method returns a collection containing the unique IDs of all parental
   * nodes of a principal object of the given principal types.
   * 
   * @param principalTypesOfInterest
   *          An array of principal types that defines, which principal types
   *          can be done to find parent nodes.
   * @param recursive
   *          A flag, whether the parental nodes should be resolved recursively
   *          or only the direct parents of a node are returned.
   */
  public IPersistenceCollection getParentsOfType(String[] principalTypesOfInterest,
    boolean recursive)
      throws UMException
  {
    // Null or empty types give null, not an empty collection.
    if (principalTypesOfInterest == null
      || principalTypesOfInterest.length == 0)
    {
      return null;
    }

    // Direct mode expands the requested types to the parent types that are reachable directly from
    // this principal's own type, the first id part.
    if (!recursive)
    {
      // First check whether the direct parents are already in memory
      String[] possibleParents =
        PrincipalMetaDataManager.getInstance().getDirectParentTypes(
            mPrincipalDatabag.getIDParts()[0], principalTypesOfInterest);

      if (!mPrincipalDatabag.allDirectParentsAvailable(possibleParents))
      {
        setDirectParentsInternal(possibleParents);
      }

      // Collect
      IPersistenceCollection result = new PersistenceCollection();
      int size = possibleParents.length;

      for (int i = 0; i < size; ++i)
      {
        IPersistenceCollection dataValues =
          mPrincipalDatabag.getDirectParents(possibleParents[i]);

        if (dataValues != null)
        {
          result.addAll(dataValues);
        }
      }

      return result;
    }

    // recursive search
    AllParentsCacheKey cacheKey =
      new AllParentsCacheKey(principalTypesOfInterest);

    // A recursive result cached for the same set of types is returned as the stored instance, so
    // callers must not modify it.
    if (mParentsOfInterest != null)
    {
      IPersistenceCollection result =
        (IPersistenceCollection) mParentsOfInterest.get(cacheKey);

      if (result != null)
      {
        return result;
      }
    }

    IPersistenceCollection principalsToProcess = null;

    // if a parent is in the list of interesting IDs then the parents of this parent must be searched too
    // make the recursion transitive

    String[] possibleParents =
      PrincipalMetaDataManager.getInstance().getParentTypesRecursive(
        mPrincipalDatabag.getIDParts()[0],
        principalTypesOfInterest);

    if (!mPrincipalDatabag.allDirectParentsAvailable(possibleParents))
    {
      setDirectParentsInternal(possibleParents);
    }

    int size = possibleParents.length;
    for (int i = 0; i < size; ++i)
    {
      IPersistenceCollection dataValues =
        mPrincipalDatabag.getDirectParents(possibleParents[i]);

      if (dataValues != null)
      {
        if (principalsToProcess == null)
        {
          principalsToProcess = new PersistenceCollection();
        }

        principalsToProcess.addAll(dataValues);
      }
    }

    // Having no parent of any reachable type returns null, and that null result is not cached.
    if (principalsToProcess == null)
    {
      return null;
    }

    IPersistenceCollection result = new PersistenceCollection();

    IPersistenceCollection processedPrincipals = new PersistenceCollection();

    String[] uniqueIds = null;

    String uniqueId = null;

    IPrincipal[] principals = null;

    int principalsSize = -1;

    // Breadth-first walk over the parent graph. processedPrincipals stops cycles and ids already
    // seen, so every id is expanded at most once.
    while (!principalsToProcess.isEmpty())
    {
      // Ids are marked processed before they are filtered, so ids that are dropped still take part
      // in the final type filter.
      processedPrincipals.addAll(principalsToProcess);

      // Drop the principals that cannot have parents of interest
      Iterator iter = principalsToProcess.iterator();
      while (iter.hasNext())
      {
        String id = (String) iter.next();

        // The first four characters of an id are its type. Ids shorter than four characters throw
        // StringIndexOutOfBoundsException.
        if (!PrincipalMetaDataManager.getInstance().hasParentOfInterest(
          id.substring(0, 4),
          principalTypesOfInterest))
        {
          iter.remove();
        }
      }

      if (!principalsToProcess.isEmpty())
      {
        // If we have a single principal, use getReadOnlyPrincipal
        if (principalsToProcess.size() == 1)
        {
          // A single id uses the single-principal lookup. A failure leaves a null slot, and its
          // parents are then read from the backend.
          uniqueIds = new String[] { (String) principalsToProcess.getOnlyElement()};

          try
          {
            principals =
              new IPrincipal[] { ((PrincipalFactory) UMFactory.getPrincipalFactory()).getReadonlyPrincipal(
                uniqueIds[0])};
          } catch (Exception ex3)
          {
            // Not yet accessible, no populate
            if (mTrace.beInfo())
            {
              mTrace.infoT("getParentsOfType", "Error during single populate.", ex3); //$JL-SUN_TR$
            }
            // A null principal makes the loop below keep the id, so its parents are fetched in the
            // batch.
            principals = new IPrincipal[] { null};
          }

          principalsToProcess.clear();
          principalsSize = 1;
        } else
        {
          uniqueIds =
            (String[]) principalsToProcess.toArray(new String[principalsToProcess.size()]);
          principalsToProcess.clear();

          principalsSize = uniqueIds.length;

          try
          {
            // Here we optimize by using populate to get as much as possible principals.
            principals =
              ((PrincipalFactory) UMFactory.getPrincipalFactory()).getReadonlyPrincipals(uniqueIds);
          } catch (Exception ex)
          {
            // Fall back to single populate, so at least the correct
            // exception can be traced.
            if (mTrace.beInfo())
            {
              mTrace.infoT(
                "getParentsOfType",
                "Error during batch populate.",
                ex); //$JL-SUN_TR$
            }
            // A failed batch falls back to one lookup per id. Entries that fail stay null.
            principals = new IPrincipal[principalsSize];
            for (int i = 0; i < principalsSize; i++)
            {
              try
              {
                principals[i] =
                  ((PrincipalFactory) UMFactory.getPrincipalFactory()).getReadonlyPrincipal(
                    uniqueIds[i]);
              } catch (Exception ex2)
              {
                // Not yet accessible, no populate
                if (mTrace.beInfo())
                {
                  mTrace.infoT(
                    "getParentsOfType",
                    "Error during single populate.",
                    ex2); //$JL-SUN_TR$
                }
              }
            }
          }
        }

        // if the parents of the principals are populated then prune the search
        for (int i = 0; i < principalsSize; i++)
        {
          // An id whose principal already holds its direct parents is nulled out, so the batch
          // fetch below skips it and its cached parents are used.
          if (principals[i] != null)
          {
            if (((AbstractPrincipal) principals[i]).parentsAlreadyPopulated(
              PrincipalMetaDataManager.getInstance().getParentTypesRecursive(
                uniqueIds[i].substring(0, 4),
                principalTypesOfInterest),
              false))
            {
              uniqueIds[i] = null;
            }
          }
        }

        // Returns an array parallel to uniqueIds, with a null entry for every nulled id.
        IPersistenceCollection[] tempResult =
          getDirectParentsOfType(uniqueIds, principalTypesOfInterest);

        // in case of unpopulated ids we fill the temp result with the parents of the principals in principals
        for (int i = 0; i < principalsSize; i++)
        {
          // Fills the gaps with the in-memory direct parents of principals that were already
          // populated.
          if (uniqueIds[i] == null && principals[i] != null)
            tempResult[i] =
              ((AbstractPrincipal) principals[i]).getPrincipalDatabag().getDirectParents(
                PrincipalMetaDataManager.getInstance().getParentTypesRecursive(
                  ((AbstractPrincipal) principals[i]).getPrincipalDatabag().getIDParts()[0],
                  principalTypesOfInterest));
        }

        // queue the parents that have not been processed yet
        size = tempResult.length;

        for (int i = 0; i < size; ++i)
        {
          if (tempResult[i] != null)
          {
            Iterator iter1 = tempResult[i].iterator();

            while (iter1.hasNext())
            {
              uniqueId = (String) iter1.next();

              if (!processedPrincipals.contains(uniqueId))
              {
                principalsToProcess.add(uniqueId);
              }
            }
          }
        }
      }
    }

    // finally filter the processed principals with the uids of interest
    IPersistenceCollection idsOfInterest = new PersistenceCollection();

    // Only ids whose four-character prefix is one of the requested types survive. Intermediate
    // types that were walked are dropped.
    size = principalTypesOfInterest.length;
    for (int i = 0; i < size; i++)
      idsOfInterest.add(principalTypesOfInterest[i]);

    Iterator iter = processedPrincipals.iterator();

    while (iter.hasNext())
    {
      uniqueId = (String) iter.next();

      if (idsOfInterest.contains(uniqueId.substring(0, 4)))
      {
        result.add(uniqueId);
      }
    }

    //
    // Store the result for later use.
    //
    if (mParentsOfInterest == null)
    {
      mParentsOfInterest = new PersistenceMap();
    }

    // A result is cached even when it is empty. Entries are keyed by the set of types, whatever
    // order they were given in.
    mParentsOfInterest.put(cacheKey, result);

    if (result != null)
    {
      if (mAllResolvedParents == null)
      {
        mAllResolvedParents = new PersistenceCollection();
      }
      mAllResolvedParents.addAll(result);
    }

    return result;
  }

  /**
   * This method returns an iterator to a collection containing all parental
   * nodes of a principal object of the given principal types.
   * 
   * @param principalTypeIdentifiers
   *          An array of principal types that defines, which principal types
   *          can be done to find parent nodes.
   * @param recursive
   *          A flag, whether the parental nodes should be resolved recursively
   *          or only the direct parents of a node are returned.
   * @param checkExistence
   *          A flag, whether the resulting principal identifiers are checked
   *          for existence.
   */
  public Iterator getParents(String[] principalTypeIdentifiers,
    boolean recursive, boolean checkExistence)
  {
    // The deferred existence check runs before parents are resolved.
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    IPersistenceCollection result = null;
    try
    {
      result = getParentsOfType(principalTypeIdentifiers, recursive);
    } catch (UMException umex)
    {
      throw new PrincipalNotAccessibleException(umex);
    }

    if (checkExistence)
    {
      return new PrincipalIteratorImpl(
        result,
        PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
    }

    return new PrincipalIteratorImpl(
      result,
      PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
  }

  protected IPersistenceCollection[] getDirectParentsOfType(String[] uniqueId,
      String[] typesOfInterest) throws PersistenceException
  {
    String methodName = "getDirectParentsOfType";

    int size = uniqueId.length;

    // Ids are grouped by type, so that each type's expanded parent types are worked out once and
    // fetched in one backend call.
    IPersistenceMap mapTypes = new PersistenceMap();
    IPersistenceMap mapIds = new PersistenceMap();

    String type = null;
    
    for (int i = 0; i < size; ++i)
    {
      if (uniqueId[i] != null)
      {
        type = uniqueId[i].substring(0, 4);

        if (mapTypes.get(type) == null)
        {
          // extend the types of interest with the connected types
          // this means if the uniqueId is of type g (group) but the interesting parent types are role and user then it
          // extend the parent types of interest with group because role, user and group have a direct relation
          mapTypes.put(
            type,
            PrincipalMetaDataManager.getInstance().getParentTypesRecursive(type, typesOfInterest));
          mapIds.put(type, new PersistenceCollection());
        }

        IPersistenceCollection idarray = (IPersistenceCollection) mapIds.get(type);
        idarray.add(uniqueId[i]);
      }
    }

    IPersistenceMap resultMap = null;
    // Indexed like uniqueId. Null ids, and ids with no parents, stay null.
    IPersistenceCollection[] result = new IPersistenceCollection[size];
    String[] ids;
    Iterator iter =  mapIds.keySet().iterator();
    
    while (iter.hasNext())
    {
     type = (String) iter.next();
      String[] types = (String[]) mapTypes.get(type);
      
      // A type that cannot reach any type of interest is skipped, and its slots remain null.
      if (types.length > 0)
      {
        IPersistenceCollection idset = (IPersistenceCollection) mapIds.get(type);
        ids = (String[]) idset.toArray(new String[idset.size()]);
        // The factory returns an array parallel to ids.
        IPersistenceCollection[] tempResult = PrincipalDatabagFactory.getInstance().getDirectParents(ids, types);
  
        PrincipalFactory pf = (PrincipalFactory) UMFactory.getPrincipalFactory();
  
        int size3 = ids.length;
        
        for(int i = 0; i < size3; i++)
        {
          if (ids[i] != null)
          {
            if (tempResult[i] != null)
            {
              if (resultMap == null)
              {
                resultMap = new PersistenceMap();
              }
    
              // The map is keyed by id, so a duplicate id in the input is served by the last
              // fetch.
              resultMap.put(ids[i], tempResult[i]);
            }
    
            // update principal object
            try
            {
              // The fetched parents are also pushed into each cached read-only principal, so later
              // walks can prune it. A failure here is only traced.
              AbstractPrincipal p = (AbstractPrincipal) pf.getReadonlyPrincipal(ids[i]);
    
              p.setDirectParents(tempResult[i], types);
            } catch (UMException umex)
            {
              if (mTrace.beInfo())
              {
                mTrace.infoT(methodName, umex);
              }
            }
          }
        }
      }
    }
    
    // build array of union list items and return result
    if (resultMap != null)
    {
      for (int i = 0; i < size; i++)
      {
        if (uniqueId[i] != null)
        {
          result[i] = (IPersistenceCollection) resultMap.get(uniqueId[i]);
        }
      }
    }

    return result;
  }

  /**
   * This function returns an iterator of all user groups that includes the
   * direct groups membership of the principal.
   */
  public Iterator getParentGroups(boolean recursive)
  {
  	String MONITOR_STRING = "UME:AbstractPrincipal:getParentGroups";
		IMonitor monitor = null;
    try
    {
    	// getUniqueName runs before the monitor exists, so its exceptions escape without closing
    	// any monitor.
    	monitor = TaskMonitor.getRequestMonitor(getUniqueName(), MONITOR_STRING);
    	monitor.startComponent(MONITOR_STRING);
			return getParentGroups(recursive, true);
		}
		finally
		{
			if (monitor != null)
			{
				monitor.endComponent(MONITOR_STRING);
				monitor.endRequest(MONITOR_STRING);
			}
		}
  }

  public Iterator getParentGroups(boolean recursive, boolean checkExistence)
  {
    IPersistenceCollection result = null;

    try
    {
      result = getParentsOfType(mGroupTypeArray, recursive);
    } catch (UMException umex)
    {
      throw new PrincipalNotAccessibleException(umex);
    }

    if (checkExistence)
    {
      return new PrincipalIteratorImpl(
        result,
        PrincipalIteratorImpl.TYPE_UNIQUEIDS_CHECKED);
    }

    return new PrincipalIteratorImpl(
      result,
      PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED);
  }

  /**
   * Sets the direct parents of this principal. This feature can be used if a
   * principal object is instantiated from elsewhere and the intantiator already
   * knows about the parents. The parents are stored inside the principal and
   * can be accessed without any extra cost.
   * 
   * @param parents
   *          The list of parents to be stored in this object.
   * @param principalTypes
   *          The list of principal types of the parent objects. These data
   *          depend on the available parents.
   */
  public synchronized void setDirectParents(IPersistenceCollection parents, String[] principalTypes)
  {
    //add all parents to already resolved parents collection because the parents have already checked
    if (parents != null)
    {
      // Every id passed in counts as resolved, even one that is not of a type being searched for.
      if (mAllResolvedParents == null)
        mAllResolvedParents = new PersistenceCollection();

      mAllResolvedParents.addAll(parents);
    }

    ((IInternalPrincipalDatabag)mPrincipalDatabag).setDirectParents(parents, principalTypes);
  }
  
  public boolean isResolvedParent(Collection uniqueIDsOfPrincipalSets)
  {
    if (mAllResolvedParents == null
      || uniqueIDsOfPrincipalSets == null)
    {
      return false;
    }

    Iterator iter = uniqueIDsOfPrincipalSets.iterator();
    while (iter.hasNext())
    {
      if (mAllResolvedParents.contains(iter.next()))
      {
        return true;
      }
    }

    return false;
  }
  
  public boolean isResolvedParent(String uniqueIDOfPrincipalSet)
  {
    if (mAllResolvedParents == null
      || uniqueIDOfPrincipalSet == null)
    {
      return false;
    }

    return mAllResolvedParents.contains(uniqueIDOfPrincipalSet);
  }

  public boolean isMemberOfRole(String parentId, boolean recursive)
  {
    // A fast positive answer from earlier resolutions. This set also holds ids of other types, so
    // matching is by id alone.
    if (recursive &&
      mAllResolvedParents != null &&
      mAllResolvedParents.contains(parentId))
    {
      return true;
    }

    IPersistenceCollection c = null;
    try
    {
      // Direct roles are checked first, so the recursive walk runs only when no direct parent
      // matches.
      c = getParentsOfType(mRoleTypeArray, false);

      if (recursive)
      {
        if (c != null)
        {
          if (c.contains(parentId))
          {
            return true;
          }
        }

        c = getParentsOfType(mRoleTypeArray, true);
      }
    } catch (UMException umex)
    {
      throw new PrincipalNotAccessibleException(umex);
    }

    if (c != null)
    {
      return c.contains(parentId);
    }

    return false;
  }

  public boolean isMemberOfGroup(String parentId, boolean recursive)
  {
    if (recursive &&
      mAllResolvedParents != null &&
      mAllResolvedParents.contains(parentId))
    {
      return true;
    }

    IPersistenceCollection c = null;
    try
    {
      // Same strategy as isMemberOfRole, applied to groups.
      c = getParentsOfType(mGroupTypeArray, false);

      if (recursive)
      {
        if (c != null)
        {
          if (c.contains(parentId))
          {
            return true;
          }
        }

        c = getParentsOfType(mGroupTypeArray, true);
      }
    } catch (UMException umex)
    {
      throw new PrincipalNotAccessibleException(umex);
    }

    if (c != null)
    {
      return c.contains(parentId);
    }

    return false;
  }

  /**
   * Returns the uniqueID of this object that is immutable.
   */
  public String getUniqueID()
  {
    return mPrincipalDatabag.getUniqueID();
  }

  /**
   * Get the all relevant attributes in a
   * com.sap.security.api.helper.AttributeList
   * 
   * @return AttributeList
   */
  public AttributeList getPopulatedAttributes()
  {
    return mPrincipalDatabag.getPopulatedAttributes();
  }

  /**
   * Returns the date when this principal was created.
   */
  public Date created()
  {
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    // The creation date is cached as a millisecond string once it is read. refresh clears it.
    if (mCreationDate == null)
    {

      IPersistenceCollection dates =
        getPrincipalDatabagValues(
          "com.sap.security.core.usermanagement",
          "PRINCIPAL_CREATION_DATE");

      synchronized (this)
      {
        // A missing attribute returns null and is not cached, so the next call tries again.
        if (dates == null)
        {
          if (mTrace.beInfo())
            mTrace.infoT(
              "created",
              "PRINCIPAL_CREATION_DATE attribute is not set for principal databag \""
                + mPrincipalDatabag.getUniqueID()
                + "\"");

          return null;
        }

        int size = dates.size();

        if (size > 0)
        {
          mCreationDate = (String) dates.iterator().next();
        }
      }
    }

    Date dat = null;
    if (mCreationDate != null)
    {
      // The stored value must be epoch milliseconds as decimal text. Anything else throws
      // NumberFormatException.
      long millis = Long.parseLong(mCreationDate);
      dat = new Date(millis);
    }

    return dat;
  }

  public String toString()
  {
    String result = mPrincipalDatabag.toString();

    return result;
  }

  /**
   * Returns the date when this principal was last modified.
   */
  public Date lastModified()
  {
    if (mExistenceNotChecked)
      init(mPrincipalDatabag.getUniqueID());

    if (mModifyDate == null)
    {
      IPersistenceCollection dates =
        getPrincipalDatabagValues(
          "com.sap.security.core.usermanagement",
          "PRINCIPAL_MODIFY_DATE");

      synchronized (this)
      {
        if (dates == null)
        {
          if (mTrace.beInfo())
            mTrace.infoT(
              "lastModified",
              "PRINCIPAL_MODIFY_DATE attribute is not set for principal databag \""
                + mPrincipalDatabag.getUniqueID()
                + "\"");

          return null;
        }

        if (dates.size() > 0)
        {
          mModifyDate = (String) dates.iterator().next();
        }
      }
    }

    Date dat = null;
    if (mModifyDate != null)
    {
      // Same millisecond format as the creation date.
      long millis = Long.parseLong(mModifyDate);
      dat = new Date(millis);
    }

    return dat;
  }

  /**
   * This method adds a single String to the values list of an attribute. The
   * String is added to an existing set of values. This method is a convenient
   * interface for promoting single value attributes. Because it uses the normal
   * attribute editing means, it doesn't provide performance gains in contrast
   * to using normal attribute update methods.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * @param value
   *          The single-value String that appended to the values list of the
   *          attribute.
   */
  public boolean addAttributeValue(String namespace, String name, String value)
  {
    // A null value is refused before any mutability or permission check runs.
    if (value == null)
    {
      return false;
    }

    addAttributeValues(namespace, name, value);

    return true;
  }

  /**
   * This method removes a single String from an attribute. Only one value can
   * be specified to be removed.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * @param value
   *          The single-value String to is removed from the values list of the
   *          attribute.
   */
  public boolean removeAttributeValue(
    String namespace,
    String name,
    String value)
  {
    if (value == null)
    {
      return false;
    }

    // delete attribute value
    removeAttributeValues(namespace, name, value);

    return true;
  }

  /**
   * This method is used to set the String values of an attribute. No single
   * values can be added or removed using this method. In order to remove an
   * attribute completely, 'null' has to be used as the value.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * @param values
   *          The values to be set. The previous values are removed.
   */
  public boolean setAttribute(String namespace, String name, String[] values)
  {
    setAttributeValues(namespace, name, values);

    // The cached name must be dropped whenever the uniquename attribute changes, or getUniqueName
    // keeps returning the old name.
    if ("uniquename".equals(name) //$JL-SERV_SEC$
      && "com.sap.security.core.usermanagement".equals(namespace)) //$JL-SERV_SEC$
    {
      // invalidate cached value
      mClientAwareUniqueName = null;
    }

    return true;
  }
  
  public boolean setTransientAttribute(String namespace, String name, Object o)
  {
    
    // Transient attributes are never persisted. They live in a separate databag that is created on
    // first use.
    if (!mPrepared)
    {
      throw new UMRuntimeException("Setting transient attributes is not available on read-only principal " + this.getUniqueID());
    }
    
    if (namespace == null)
    {
      namespace = NULL_NAMESPACE;
    }

    
    IPersistenceCollection val = new PersistenceCollection();
    
    if (mTransientPrincipalDatabag == null)
    {
      mTransientPrincipalDatabag = new PrincipalDatabag(mPrincipalDatabag.getUniqueID());
    }
    
    // A non-null object replaces all values with a single value. A null object removes the
    // attribute.
    if (o != null) // Set value(s)
    {
      val.add(o);
      mTransientPrincipalDatabag.setAttributeValues(namespace, name, val);
    }
    else // remove
    {
      mTransientPrincipalDatabag.deleteAttributeValues(namespace, name);
    }
    
    return true;
    
  }

  /**
   * This method is used to set the byte array of an attribute to value. No
   * single values can be added or removed using this method. In order to remove
   * an attribute completely, 'null' has to be used as the value.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * @param value
   *          The byte array to be set. The previous values are removed.
   */
  public boolean setBinaryAttribute(String namespace, String name, byte[] value)
  {
    setAttributeValues(namespace, name, value);

    return true;
  }

  public boolean isMutable()
  {
    return (mPrepared);
  }

  public boolean isModified()
  {
    boolean result = false;

    if (mPrepared)
    {
      // a databag that is no longer new counts as modified
      result = !((IPrincipalDatabagMaint) mPrincipalDatabag).isNew();
    }

    return result;
  }

  /**
   * This method set the displayname to a new value, overwriting the old
   * displayname if it exists already.
   * 
   * @param displayname
   *          The new displayname.
   */
  public boolean setDisplayName(String displayname)
  {
    setAttributeValues(
      "com.sap.security.core.usermanagement",
      "displayname", 
      displayname);

    return true;
  }

  /**
   * This method set the description to a new value, overwriting the old
   * description if it exists already.
   * 
   * @param description
   *          The new description.
   */
  public boolean setDescription(String description)
  {
    setAttributeValues(
      "com.sap.security.core.usermanagement",
      "description",
      description);

    return true;
  }

  /**
   * This method sets the unique name to a new value, overwriting the old uniue
   * name if it exists already
   * 
   * @param uniqueName
   *          The new unique name.
   */
  public boolean setUniqueName(String uniqueName)
  {
    String id = mPrincipalDatabag.getUniqueID();

    if (id != null)
    {
      // Users, groups and roles may never be renamed once they have an id. Other types, and
      // objects without an id, can be renamed.
      if (id.startsWith("USER"))
      {
        throw new UMRuntimeException(
          "Unique name of users must not be changed!");
      }

      if (id.startsWith("GRUP"))
      {
        throw new UMRuntimeException(
          "Unique name of groups must not be changed!");
      }

      if (id.startsWith("ROLE"))
      {
        throw new UMRuntimeException(
          "Unique name of roles must not be changed!");
      }
    }

    if (uniqueName != null)
    {
      setAttributeValues(
        "com.sap.security.core.usermanagement",
        "uniquename",
        uniqueName);

      // invalidate cached value
      mClientAwareUniqueName = null;

      return true;
    }

    throw new UMRuntimeException("Cannot set unique name to null!");
  }

  /**
   * Performs all postponed actions (attribute updates etc.).
   * 
   * @throws UMException 
   */
  public abstract void commit() throws UMException;

  /**
   * Perform a rollback operation for this object. This is only possible before
   * commit has been called.
   */
  public void rollback()
  {
    // Only mutable principals hold a maintainable databag that can undo changes.
    if (!mPrepared)
    {
      String errorMessage =
        "Maint method rollback cannot be used because the principal is not mutable!";
      throw new UMRuntimeException(errorMessage);
    }

    ((IPrincipalDatabagMaint) mPrincipalDatabag).undoChanges();
  }

  public abstract void save() throws UMException;

  /**
   * This method returns the databag object of this principal.
   * 
   * @return The databag object.
   */
  public IPrincipalDatabag getPrincipalDatabag()
  {
    return mPrincipalDatabag;
  }

  /**
   * Sets the principal databag to a new object.
   * 
   * @param newDatabag
   *          The new databag to overwrite the current value.
   */
  public void setPrincipalDatabag(IPrincipalDatabag newDatabag)
  {
    mPrincipalDatabag = newDatabag;
  }
  
  /**
   * Aquire transient values of the principal databag.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * 
   * @return The first value of the attribute.
   */
  protected Object getTransientPrincipalDatabagValues(String namespace, String name)
  {

    if (mTransientPrincipalDatabag == null)
    {
      return null;
    }
    
    IPersistenceCollection dataValues =
      mTransientPrincipalDatabag.getValues(namespace, name);

    if (dataValues == null)
    {
      return null;
    }

    if (!dataValues.isEmpty())
    {
      return dataValues.iterator().next();
    }

    return null;
  }
  
  /**
   * Check if the operation is permitted for the logged in user.
   * 
   * @param namespace
   *          the namespace of the attribute
   * @param name
   *          the name of the attribute
   * @param read <code>true</code> if a read operation, or <code>false</code> for write operation
   */
  public void checkPermission(String namespace, String name, boolean read)
  {
    // Returns early when the matching flag from the static initializer is off, so no permission
    // object is built.
    if (read) {
      // no permission check for reading
      if (! mPermissionCheckEnabledRead)
        return;  
    }
    else  {
      // check permission otherwise
      if (! mPermissionCheckEnabledWrite)
        return;
    }
    
    String action = "READ"; //$JL-SERV_SEC$
    UMEPermission p = null;
    
    
    if (!read) {
      action = "EDIT"; //$JL-SERV_SEC$
    }        

    String uniqueID = mPrincipalDatabag.getUniqueID();
    
    // The type comes from the first id part, or from PRINCIPAL_TYPE_ATTRIBUTE for a principal that
    // has no id yet.
    try {
      String type = null;
      if (uniqueID != null)
      {
        String[] idParts = mPrincipalDatabag.getIDParts();
        type = idParts[0];
      }
      else
      {
        IPersistenceCollection types = mPrincipalDatabag.getValues("com.sap.security.core.usermanagement"//$NON-NLS-1$
            ,"PRINCIPAL_TYPE_ATTRIBUTE"//$NON-NLS-1$
            );
        if (types != null)
        {
          type = (String)types.getOnlyElement();
        }
      }
      // No type that can be worked out means no permission is built, and the access is allowed.
      if (type != null)
      {
        p = new UMEPermission(type, action, namespace + "." + name, uniqueID, null); //$NON-NLS-1$
      }
    } catch (Exception e) {
      if (mTrace.beInfo()) {
        mTrace.infoT("checkPermission", e); //$JL-SUN_TR$
      }
      // Any error while the permission is being built is treated as denial.
      throw new java.security.AccessControlException("Error while checking permissions for access to object \""+ uniqueID + "\""); //$NON-NLS-1$
    }
    
    if (p != null) {
      checkPermissionInternal(p);
    }
  }
  
  public void checkPermissionInternal(Permission p)
  {
    String uniqueID = mPrincipalDatabag.getUniqueID();
    // Ids starting with "ROOT" are always exempt from permission checks.
    if (uniqueID != null && uniqueID.startsWith("ROOT"))
    {
      return;
    }
    
    IMonitor monitor = null;
    String monitorString = "UME:AbstractPrincipal:checkPermissionAttributeAccess";
    try
    {
      monitor = TaskMonitor.getRequestMonitor(null,monitorString);
      monitor.startComponent(monitorString);
      InternalUMFactory.checkPermissionOfLoggedInUser(p);
    } finally
    {
      if (monitor != null)
      {
        monitor.endComponent(monitorString);
        monitor.endRequest(monitorString);
      }
    }
  }
  
  /**
   * Aquire values of the principal databag.
   * 
   * @param namespace
   *          The namespace of the attribute to be updated.
   * @param name
   *          The name of the attribute within the namespace.
   * 
   * @return The values of the attribute.
   */
  protected IPersistenceCollection getPrincipalDatabagValues(String namespace, String name)
  {
    
    // Namespaces and names over 255 characters are refused. A null namespace or name throws a
    // NullPointerException here.
    if (namespace.length() > 255)
    {
      throw new UMRuntimeException("Namespaces with more than 255 characters are not supported. Length="+namespace.length()+", Namespace=\"" + namespace +"\"");
    }
    
    if (name.length() > 255)
    {
      throw new UMRuntimeException("Attribute names with more than 255 characters are not supported. Length="+name.length()+", Attribute name=\"" + name +"\"");
    }
    
    String uniqueID = mPrincipalDatabag.getUniqueID();

    IPersistenceCollection values = mPrincipalDatabag.getValues(namespace, name);
    
    // A null value list means the attribute was never loaded. It is fetched lazily, but only for
    // stored principals that still exist in persistence.
    if (values == null && uniqueID != null)
    {
      // lazy fetch is active, load the data into the databag
      try
      {
        if (PrincipalDatabagFactory.getInstance().principalDatabagExists(mPrincipalDatabag))
        {
          if (mTrace.beDebug())
          {
            // The exception is created only to carry a stack trace into the debug log. It is never
            // thrown.
            Exception e = new Exception(
              "LazyFetch: \""
                + uniqueID
                + "\"-->\""
                + namespace
                + "\",\""
                + name
                + "\".");
            mTrace.debugT("getPrincipalDatabagValues", e);
          }

          PrincipalDatabagFactory.getInstance().populatePrincipalDatabagAttribute(
            mPrincipalDatabag,
            namespace,
            name);

        }
      } catch (PersistenceException ex)
      {
        throw new PrincipalNotAccessibleException(ex);
      }

      values = mPrincipalDatabag.getValues(namespace, name);

      // Check, whether the attribute really is in the set of all attributes.

      if (values == null 
        && mPrincipalDatabag.getUniqueID() != null)
      {
        try
        {
          // Get the available name spaces
          IPersistenceCollection availableNameSpaces =
            PrincipalDatabagFactory.getInstance().getAttributeNamespaces(mPrincipalDatabag);

          // If the namespace is not present, the return value is ok
          if (!availableNameSpaces.contains(namespace))
          {
            return values;
          }

          // If the attribute is not present, the return value is ok
          IPersistenceCollection availableAttributesOnNamespace =
            PrincipalDatabagFactory.getInstance().getAttributeNames(
              mPrincipalDatabag,
              namespace);

          if (!availableAttributesOnNamespace.contains(name))
          {
            return values;
          }
        } catch (PersistenceException ex)
        {
          throw new PrincipalNotAccessibleException(ex);
        }

        // The attribute exists but could not be populated
        throw new UMRuntimeException(
          "Populate of "
            + namespace
            + ","
            + name
            + " failed for principal "
            + mPrincipalDatabag.getUniqueID()
            + "!");
      }
    }

    return values;
  }

  /**
   * Aquire values of the principal databag as string.
   * 
   * @param nameSpace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   * 
   * @return A single string value of the attribute. If the attribute has more
   *         than one value, only the first one is returned
   */
  protected String getAttributeValueString(String nameSpace, String attribute)
  {
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(nameSpace, attribute);

    synchronized (this)
    {
      if (dataValues == null || dataValues.isEmpty())
        return null;

      // With several values the first one is returned. Non-string values cause a
      // ClassCastException.
      if (dataValues.size() > 1)
        return (String) dataValues.iterator().next();

      return (String) dataValues.getOnlyElement();
    }
  }

  /**
   * Aquire values of the principal databag as object.
   * 
   * @param nameSpace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   * 
   * @return A single object out of the values of the attribute. If the
   *         attribute has more than one value, only the first one is returned
   */
  protected Object getAttributeValue(String nameSpace, String attribute)
  {
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(nameSpace, attribute);

    synchronized (this)
    {
      if (dataValues == null || dataValues.size() == 0)
        return null;

      if (!dataValues.isEmpty())
        return dataValues.iterator().next();

      return null;
    }
  }

  /**
   * Checks whether an attribute of the principal databag can be modified.
   * 
   * @param namespace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   * 
   * @return true if the attribute is modifiable or if this cannot be
   *         determined, false otherwise.
   */
  protected boolean isAttributeModifiable(
    String namespace,
    String attribute)
  {
    try
    {
      return PrincipalDatabagFactory
      .getInstance().isPrincipalDatabagAttributeModifiable(
        mPrincipalDatabag,
        namespace,
        attribute);
    } catch (Exception ex)
    {
      // Actually unable to determine whether the attribute is modifiable.
      if (mTrace.beInfo())
      {
        mTrace.infoT("isAttributeModifiable", ex);
      }
    }
    
    // When the factory cannot decide, the attribute is treated as modifiable.
    return true;
  }

  /**
   * Convenience method for extracting string arrays from the values of an
   * attribute.
   * 
   * @param nameSpace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   */
  protected String[] getAttributeValuesStringArray(String nameSpace,
      String attribute)
  {
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(nameSpace, attribute);
    synchronized (this)
    {
      if (dataValues == null || dataValues.size() == 0)
        return null;

      return (String[]) dataValues.toArray(new String[dataValues.size()]);
    }
  }

  /**
   * Adds values to the list of existing values.
   * 
   * @param nameSpace
   *          The namespace of the attribute to be updated.
   * @param attribute
   *          The name of the attribute within the namespace.
   * @param value
   *          The value or values to be added.
   */
  protected void addAttributeValues(String nameSpace, String attribute,
    Object value)
  {
    if (nameSpace == null)
    {
      nameSpace = NULL_NAMESPACE;
    }

    if (!mPrepared)
    {
      String errorMessage =
        "Maint method add attribute cannot be used because the principal is not mutable!";
      throw new UMRuntimeException(errorMessage);
    }

    // Write permission is checked after the mutability check, and before the value's type is
    // looked at.
    checkPermission(nameSpace, attribute, false);

    if (value != null)
    {
      // Types other than String, byte[] or String[] are ignored silently. Null entries in an array
      // are skipped.
      if (value instanceof String || value instanceof byte[])
      {
        ((IPrincipalDatabagMaint) mPrincipalDatabag).addAttributeMaintValue(
          nameSpace,
          attribute,
          value);
      } else if (value instanceof String[])
      {
        String[] values = (String[]) value;
        for (int i = 0; i < values.length; i++)
        {
          if (values[i] != null)
          {
            ((IPrincipalDatabagMaint) mPrincipalDatabag).addAttributeMaintValue(
              nameSpace,
              attribute,
              values[i]);
          }
        }
      }
    }
  }

  /**
   * Removes values from the list of existing values.
   * 
   * @param nameSpace
   *          The namespace of the attribute to be updated.
   * @param attribute
   *          The name of the attribute within the namespace.
   * @param value
   *          The value or values to be removed.
   */
  protected void removeAttributeValues(String nameSpace, String attribute,
    Object value)
  {
    if (nameSpace == null)
    {
      nameSpace = NULL_NAMESPACE;
    }

    if (!mPrepared)
    {
      String errorMessage =
        "Maint method remove attribute cannot be used because the principal is not mutable!";
      throw new UMRuntimeException(errorMessage);
    }

    checkPermission(nameSpace, attribute, false);

    if (value != null)
    {
      // Binary values cannot be removed one at a time. Other unknown types are ignored silently.
      if (value instanceof String)
      {
        ((IPrincipalDatabagMaint) mPrincipalDatabag).removeAttributeMaintValue(
          nameSpace,
          attribute,
          value);
      } else if (value instanceof String[])
      {
        String[] values = (String[]) value;
        for (int i = 0; i < values.length; i++)
        {
          if (values[i] != null)
          {
            ((IPrincipalDatabagMaint) mPrincipalDatabag).removeAttributeMaintValue(
              nameSpace,
              attribute,
              values[i]);
          }
        }
      } else if (value instanceof byte[])
      {
        String errorMessage = "Binary values cannot be removed.";
        throw new UMRuntimeException(errorMessage);
      }
    }
  }

  /**
   * Replaces the values of an attribute.
   * 
   * @param nameSpace
   *          The namespace of the attribute to be updated.
   * @param attribute
   *          The name of the attribute within the namespace.
   * @param value
   *          The new value or values.
   */
  protected void setAttributeValues(String nameSpace, String attribute,
    Object value)
  {
    setAttributeValues(nameSpace, attribute, value, null);
  }
  
  /**
   * Replaces the values of an attribute.
   * 
   * @param nameSpace
   *          The namespace of the attribute to be updated.
   * @param attribute
   *          The name of the attribute within the namespace.
   * @param value
   *          The new value or values.
   * @param dataSourcesToCreate data sources to be created.
   */
  protected void setAttributeValues(
    String nameSpace,
    String attribute,
    Object value,
    String[] dataSourcesToCreate)
  {
    if (nameSpace == null)
    {
      nameSpace = NULL_NAMESPACE;
    }

    if (!mPrepared)
    {
      String errorMessage =
        "Maint method setAttribute cannot be used because the principal is not mutable!";
      throw new UMRuntimeException(errorMessage);
    }

    // Permission is checked even when the call amounts to a delete.
    checkPermission(nameSpace, attribute, false);

    IPersistenceCollection val = null;
    if (value != null)
    {
      if (value instanceof String || value instanceof byte[])
      {
        val = new PersistenceCollection();
        val.add(value);
      } else if (value instanceof String[])
      {
        val = new PersistenceCollection();
        String[] values = (String[]) value;
        for (int i = 0; i < values.length; i++)
        {
          if (values[i] != null)
          {
            val.add(values[i]);
          }
        }
      } else if (value instanceof IPersistenceCollection)
      {
        val = (IPersistenceCollection) value;
      }
    }

    // A null value, an unsupported type, or an array that is empty or all null deletes the
    // attribute.
    if (val == null || val.isEmpty())
    {
      // Treat the set call as delete call.
      ((IPrincipalDatabagMaint) mPrincipalDatabag).deleteAttributeMaintValues(
        nameSpace,
        attribute);
    } else
    {
      ((IPrincipalDatabagMaint) mPrincipalDatabag).setAttributeMaintValues(
        nameSpace,
        attribute,
        val);
      
      // Data sources to create are recorded only when values are set, not when the attribute is
      // deleted.
      if (dataSourcesToCreate != null)
      {
        ((IInternalPrincipalDatabagMaint) mPrincipalDatabag).setDataSourcesToCreate(
          dataSourcesToCreate);
      }
    }
  }

  /**
   * Aquire values of the principal databag as blob.
   * 
   * @param nameSpace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   * 
   * @return A single byte array of the attribute. If the attribute has more
   *         than one value, only the first one is returned
   */
  protected byte[] getAttributeValueBlob(String nameSpace, String attribute)
  {
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(nameSpace, attribute);

    synchronized (this)
    {
      if (dataValues == null || dataValues.size() == 0)
        return null;

      // Only the first value is returned. A non-binary value causes a ClassCastException.
      if (!dataValues.isEmpty())
        return (byte[]) dataValues.iterator().next();

      return null;
    }
  }

  /**
   * Aquire values of the principal databag as blob array.
   * 
   * @param nameSpace
   *          The namespace of the attribute.
   * @param attribute
   *          The name of the attribute within the namespace.
   * 
   * @return All values of the attribute, or null if there are none.
   */
  protected IPersistenceCollection getAttributeValuesBlobArray(
    String nameSpace,
    String attribute)
  {
    IPersistenceCollection dataValues =
      getPrincipalDatabagValues(nameSpace, attribute);

    synchronized (this)
    {
      if (dataValues == null || dataValues.size() == 0)
        return null;

      return dataValues;
    }
  }

  /**
   * Puts an object into a Collection of size 1
   * 
   * @param o
   *          The object that has to be put into a BaseCollection
   */
  protected IPersistenceCollection convertToVector(Object o)
  {
    IPersistenceCollection newVector = new PersistenceCollection(1);

    if (o == null)
      return newVector;

    newVector.add(o);

    return newVector;
  }

  /**
   * Converts an Object Array to a Collection.
   * 
   * @param objs
   *          The array of objects to be converted.
   */
  protected IPersistenceCollection convertToVector(Object[] objs)
  {
    if (objs == null)
      return new PersistenceCollection(1);

    IPersistenceCollection newVector = new PersistenceCollection(objs.length);

    int size = objs.length;

    for (int i = 0; i < size; ++i)
    {
      newVector.add(objs[i]);
    }

    return newVector;
  }

  /**
   * Returns the hash code of the unique ID.
   */
  public int hashCode()
  {
    // A null unique id, for example on a new principal, makes hashCode and equals throw a
    // NullPointerException.
    return mPrincipalDatabag.getUniqueID().hashCode();
  }

  /**
   * Two principals are equal if their unique IDs are the same.
   */
  public boolean equals(Object another)
  {
    if (!(another instanceof IPrincipal))
      return false;

    IPrincipal u = (IPrincipal) another;

    // Equality depends only on the unique id, so a principal equals any IPrincipal implementation
    // with the same id.
    return mPrincipalDatabag.getUniqueID().equals(u.getUniqueID());
  }

}
