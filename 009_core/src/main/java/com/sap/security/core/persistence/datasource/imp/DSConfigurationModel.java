package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.XHTMLEncoder;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Data model reflecting the configuration XML file of a data source.
 */
public class DSConfigurationModel implements Serializable {

    // Version control
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DSConfigurationModel.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    // Serializable
    final static long serialVersionUID = -2493221589338535851L;

    private String mDataSourceID;
    private String mClassName;
    private boolean mIsReadonly;
    private boolean mIsPrimary;
    private boolean mIsGlobal;
    private boolean mIsPolicyEnforced;
    private String mDisplayName;
    private String mClient;

    transient private IPersistenceNotificationListener mNotificationListener;

    private Hashtable mHomeFor;
    private Hashtable mResponsibleFor;
    private Hashtable mNotHomeFor;
    private Hashtable mNotResponsibleFor;
    private Hashtable mAttributeMapping;
    private Hashtable mPrivateSection;

    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);


    /**
     * Default constructor, needed for serialization only!
     */
    public DSConfigurationModel() {
    }

    /**
     * Constructs a data model object for a data source configuration.
     *
     * @param dataSourceID Unique identifier String for the data source.
     * @param className The fully qualified class name of the class implementing IDataSource.
     * @param isReadonly Flag indicating whether the data source is read-only.
     * @param isPrimary Flag indicating whether the data source is primary.
     * @param displayName The optional display name of the data source.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            Thrown when parameter <code>dataSourceID</code> or <code>className</code> is <code>null</code>.
     */
    public DSConfigurationModel(String dataSourceID, String className, boolean isReadonly, boolean isPrimary, String displayName) throws PersistenceException {
       // delegate to other constructor:
       this(dataSourceID, className, isReadonly, isPrimary, displayName, true, false);
    }


    /**
     * Constructs a data model object for a data source configuration.
     *
     * @param dataSourceID Unique identifier String for the data source.
     * @param className The fully qualified class name of the class implementing IDataSource.
     * @param isReadonly Flag indicating whether the data source is read-only.
     * @param isPrimary Flag indicating whether the data source is primary.
     * @param displayName The optional display name of the data source.
     * @param isGlobal Flag indicating whether the data source is global.
     * @param isPolicyEnforced Flag indicating whether policy is enforced.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            Thrown when parameter <code>dataSourceID</code> or <code>className</code> is <code>null</code>
     *            or when try to make a secondary data source read-only.
     */
    public DSConfigurationModel(String dataSourceID, String className, boolean isReadonly, boolean isPrimary, String displayName, boolean isGlobal, boolean isPolicyEnforced) throws PersistenceException {

        if (mTrace.bePath())
            mTrace.entering("constructor", new Object[] {
                dataSourceID,
                className,
                new Boolean(isReadonly),
                new Boolean(isPrimary),
                displayName,
                new Boolean(isGlobal),
                new Boolean(isPolicyEnforced)
            });


        String errorMessage;

        if (dataSourceID != null && className != null) {
           // Enforces the rule that read-only implies primary. setIsReadonly and setIsPrimary keep
           // the same rule later, so it holds for the whole life of the object.
           if (isPrimary == false && isReadonly == true) {
              errorMessage = "Secondary datasource " + dataSourceID + " must not be read-only (only primary can be read-only)!";
              throw new PersistenceException(errorMessage);
           }
           else {
              mDataSourceID = dataSourceID;
              mClassName = className;
              mIsReadonly = isReadonly;
              mIsPrimary = isPrimary;
              mDisplayName = displayName;
              mIsGlobal = isGlobal;
              mIsPolicyEnforced = isPolicyEnforced;

              // container for principals and their resources
              mHomeFor = new Hashtable();
              mResponsibleFor = new Hashtable();
              mNotHomeFor = new Hashtable();
              mNotResponsibleFor = new Hashtable();
              mAttributeMapping = new Hashtable();
              mPrivateSection = new Hashtable();
           }
        }
        else {
           errorMessage = "ID and className of datasource must not be null!";
           throw new PersistenceException(errorMessage);
        }

        if (mTrace.bePath())
           mTrace.exiting("constructor");

    }

    /**
     * This method returns the homeFor facet of the data source as Vector of strings.
     * <p>
     * The entries represent the name of a principal object type the data source is usually
     * taking care on, i.e. the data source wants to look into for finding a cross reference
     * for a requested LoginID. If a data source is not assigned to a principal specific home
     * it will not be taken into account on a search.
     * If it is homing for several principal types it will be called multiple times.
     *
     * @return A collection of principal names.
     */
    public Vector getHomePrincipalTypes() {
        // Hashtable keys are already unique, so the contains check never filters anything. The
        // order follows Hashtable enumeration, not configuration order.
        Vector result = new Vector();
        String type;

        Enumeration en = mHomeFor.keys();

        while (en.hasMoreElements()) {
           type = (String)en.nextElement();
           if (result.contains(type) == false)
              result.add(type);
        }
        return result;
     }

    /**
      * Provides a list of mandatory attributes for this principal type if the entire Data Source is
      * responsible for more than one principal type.
      *
      * @return AttributeList with mandatory attributes.
      */
     public AttributeList getMandatoryAttributes(String principalType) {

        // An explicit entry for the principal type takes priority. The "*" entry is a catch-all,
        // used only when no specific entry exists.
        DSPrincipalModel dummy = (DSPrincipalModel) mHomeFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mHomeFor.get("*");
        }

        if (dummy != null)
           return dummy.getMandatoryAttributes(principalType);
        else
           return null;

     }

    /**
     * This method returns the responsibleFor facet of the data source as Vector of strings.
     * <p>
     * The entries represent the name of a principal object type the data source is
     * taking care on. This is necessary on searching for all available details of a principal
     * instance. If a data source doesn't care it will not be taken into account even it was
     * pointed out by the homeFor definition in another data source.
     *
     * @return A collection of principal names.
     */
    public Vector getResponsiblePrincipalTypes() {
        // Same as getHomePrincipalTypes: unique keys, in Hashtable enumeration order.
        Vector result = new Vector();
        String type;

        Enumeration en = mResponsibleFor.keys();

        while (en.hasMoreElements()) {
           type = (String)en.nextElement();
           if (result.contains(type) == false)
              result.add(type);
        }

        return result;
    }


    /**
     * Checks whether any principal type of the responsibleFor facet has time limited attributes.
     *
     * @return true if time limited attributes are present, otherwise false.
     */
    public boolean timeLimitedAttributesPresent() {
        if (mResponsibleFor.isEmpty())
           return false;

        DSPrincipalModel pModel;
        boolean timeLimitedAttributesPresent = false;

        Enumeration en = mResponsibleFor.keys();
        // Stops at the first principal model that reports time-limited attributes. The OR keeps
        // the flag true once it has been set.
        while (en.hasMoreElements() && !timeLimitedAttributesPresent) {
           pModel = (DSPrincipalModel)mResponsibleFor.get(en.nextElement());
           // Every value in mResponsibleFor is expected to be a DSPrincipalModel keyed by its
           // type, as setResponsibleFor stores it.
           timeLimitedAttributesPresent = pModel.timeLimitedAttributesPresent() || timeLimitedAttributesPresent;
        }

        return timeLimitedAttributesPresent;
     }

    /**
     * checks for explicit 'homeFor' configration
     * it can only be used if you have a policy and configuration filer who filter as follows
     * principalType=* is *not* accepted but principalType=MySuperPrincipal is accepted
     *
     * @param principalType name of the principal type to be checked
     * @return flag indicating whether there is a specific homeFor configuration available
     */

    public boolean hasExplicitHomeForConfiguration(String principalType) {
       return (mHomeFor.get(principalType) != null);
    }

    /**
     * checks for explicit 'attributeMapping' configration
     * it can only be used if you have a policy and configuration filer who filter as follows
     * principalType=* is *not* accepted but principalType=MySuperPrincipal is accepted
     *
     * @param principalType name of the principal type to be checked
     * @return flag indicating whether there is a specific attributeMapping configuration available
     */

    public boolean hasExplicitAttributeMappingConfiguration(String principalType) {
       return (mAttributeMapping.get(principalType) != null);
    }

    /**
     * checks for explicit 'notHomeFor' configration
     * it can only be used if you have a policy and configuration filer who filter as follows
     * principalType=* is *not* accepted but principalType=MySuperPrincipal is accepted
     *
     * @param principalType name of the principal type to be checked
     * @return flag indicating whether there is a specific notHomeFor configuration available
     */

    public boolean hasExplicitNotHomeForConfiguration(String principalType) {
       return (mNotHomeFor.get(principalType) != null);
    }

    /**
     * checks for explicit 'responsibleFor' configration
     * it can only be used if you have a policy and configuration filer who filter as follows
     * principalType=* is *not* accepted but principalType=MySuperPrincipal is accepted
     *
     * @param principalType name of the principal type to be checked
     * @return flag indicating whether there is a specific responsibleFor configuration available
     */

    public boolean hasExplicitResponsibleForConfiguration(String principalType) {
       return (mResponsibleFor.get(principalType) != null);
    }

    /**
     * checks for explicit 'notResponsibleFor' configration
     * it can only be used if you have a policy and configuration filer who filter as follows
     * principalType=* is *not* accepted but principalType=MySuperPrincipal is accepted
     *
     * @param principalType name of the principal type to be checked
     * @return flag indicating whether there is a specific notResponsibleFor configuration available
     */

    public boolean hasExplicitNotResponsibleForConfiguration(String principalType) {
       return (mNotResponsibleFor.get(principalType) != null);
    }

    /** returns the priority configured in the homeFor facet
      *
      * @param principalType name of the principal type
      * @return priority of this datasource for the given principal type, -1 if not configured
      */
     public int getPriority(String principalType) {

        DSPrincipalModel dummy = (DSPrincipalModel) mHomeFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mHomeFor.get("*");
        }

        if (dummy != null)
           return dummy.getPriority();
        else
           return -1;

     }


     /** Checks whether the data source is
     * responsible for the attribute name space. Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param  principalType Name of the principal type.
     * @param  nameSpaceName Name of the attribute name space of the principal.
     * @return true if the data can provide the name space information and false if not.
     */
    public boolean isHomeFor(
	String principalType,
	String nameSpaceName,
	String key,
	Object value) {

        // Falls back to the "*" entry. If neither entry exists, the source is not home for the
        // namespace.
        DSPrincipalModel dummy = (DSPrincipalModel) mHomeFor.get(principalType);
        boolean isHome = false;

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mHomeFor.get("*");
        }

        if (dummy != null)
           isHome = dummy.isHomeFor(nameSpaceName, key, value);

        return isHome;
    }

    /** Checks whether the data source is
     * explicitly made not responsible for the attribute name space. Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param  principalType Name of the principal type.
     * @param  nameSpaceName Name of the attribute name space of the principal.
     * @return true if the data source is configured as not home for the name space and false if not.
     */
    public boolean isNotHomeFor(
	String principalType,
	String nameSpaceName,
	String key,
	Object value) {

        // The notHomeFor facet reuses DSPrincipalModel.isHomeFor. A true result here therefore
        // means the namespace is excluded.
        DSPrincipalModel dummy = (DSPrincipalModel) mNotHomeFor.get(principalType);
	boolean isHome = false;
        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mNotHomeFor.get("*");
        }

        if (dummy != null)
           isHome = dummy.isHomeFor(nameSpaceName, key, value);
        return isHome;
    }

    /**
     * Checks whether the data source is responsible for the attribute name space.
     * Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param nameSpaceName Name of the attribute name space.
     * @param attributeName Name of the attribute name space.
     * @return true if the data source is responsible for this attribute name space otherwise false.
     */
    public boolean feelsResponsible(String nameSpaceName, String attributeName) {
	// True if any responsible principal type, including "*", claims the namespace and attribute.
	// The three-argument overload also applies notResponsibleFor.
	String type;
	Enumeration en = mResponsibleFor.keys();
	while (en.hasMoreElements()) {
	   type = (String)en.nextElement();
           if (feelsResponsible(type, nameSpaceName, attributeName))
	      return true;
	}
	return false;
    }

    /**
     * Checks whether the data source is responsible for the principal type.
     * Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param principalType Name of the principal type.
     * @return true if the data source is responsible for this principal type otherwise false.
     */
    public boolean feelsResponsible(String principalType) {
// return true, if the datasource feels responsible
        Vector dummy = getResponsibleNameSpaces (principalType);
        // Returns false only when both the namespace list and the namespace-attribute table are
        // non-null and empty. A null from either lookup counts as responsible.
        if ((dummy != null) && (dummy.isEmpty())) {
           Hashtable dummy2 = getResponsibleNameSpaceAttributes (principalType);
           if ((dummy2 != null) && (dummy2.isEmpty()))
              return false;
        }
        return true;
    }


    /**
     * This method returns the cache time for an attributes in the desired
     * name space.
     *
     * @param principalType Name of the principal object type.
     * @param nameSpaceName Name of the attribute name space.
     * @param attributeName Name of the requested attribute name.
     *
     * @return the negative number if this attribute must not be cached
     *         or huge postive number to simulate infinite
     *         or seconds to wait before the attribute must be retrieved again.
     */
    public int getAttributeCacheTime (
       String principalType,
       String nameSpaceName,
       String attributeName)
    {

        // -1 is the result when no responsibleFor entry matches, neither the specific type nor
        // "*". Per the method contract, a negative value means the attribute is not cached.
        int    cacheTime = -1;

        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mResponsibleFor.get("*");
        }

        if (dummy != null)
          cacheTime = dummy.getAttributeCacheTime(nameSpaceName,attributeName);
        return cacheTime;
    }

    /**
     * Checks whether attribute is modifyable on this particular data source.
     * Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param principalType principal type
     * @param nameSpaceName Name of the attribute name space.
     * @param attributeName Name of the attribute within the namespace.
     * @return true if the attribute is modifiable on this data source.
     */
    public boolean isAttributeModifiable(String principalType, String nameSpaceName, String attributeName) {
        // a readonly datasource will return false in any case.
        if (getIsReadonly())  // Readonly flag true
           return false;

        // The read-only check above runs first, so a read-only source never consults its principal
        // models.
        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);
	boolean isModifiable = false;

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mResponsibleFor.get("*");
        }

        if (dummy != null)
	   isModifiable = dummy.isAttributeModifiable(nameSpaceName, attributeName);

	return isModifiable;
    }

    /**
     * Checks whether the data source is responsible for the attribute name space.
     * Wildcards can
     * be used and each enum entry will be compared to
     * given name space.
     *
     * @param principalType Name of the principal type.
     * @param nameSpaceName Name of the attribute name space.
     * @param attributeName Name of the attribute within the namespace.
     * @return true if the data source is responsible for this attribute name space.
     */
    public boolean feelsResponsible(String principalType, String nameSpaceName, String attributeName) {

      DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);
      boolean responsible = false;

      if (dummy == null) {
         // try default
         dummy = (DSPrincipalModel) mResponsibleFor.get("*");
      }

      if (dummy != null)
	   responsible = dummy.feelsResponsible(nameSpaceName, attributeName);

      // The notResponsibleFor facet only narrows a positive answer. If responsibleFor already said
      // false, it is skipped. A matching entry flips true to false, so exclusions win over
      // inclusions.
      if (!mNotResponsibleFor.isEmpty() && responsible) {
         dummy = (DSPrincipalModel) mNotResponsibleFor.get(principalType);
         if (dummy == null) {
            // try default
            dummy = (DSPrincipalModel) mNotResponsibleFor.get("*");
         }

         if (dummy != null)
	      responsible = !(dummy.feelsResponsible(nameSpaceName, attributeName));
      }

      return responsible;
    }

    /**
     * Maps a logical attribute name to a physical name for the
     * specified name space.
     *
     * @param principalType String representation of the principal type.
     * @param nameSpaceName String representation of the desired name space.
     * @param logicalAttributeName Name of the logical attribute.
     * @return string representation of the mapped attribute.
     */
    public String getPhysicalAttribute (
       String principalType,
       String nameSpaceName,
	    String logicalAttributeName)
     {

        DSPrincipalModel dummy = (DSPrincipalModel) mAttributeMapping.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mAttributeMapping.get("*");
        }

        // With no mapping for the type or for "*", the logical name passes through unchanged as
        // the physical name.
        if (dummy != null)
	   return dummy.getPhysicalAttribute(nameSpaceName, logicalAttributeName);
	else
	   return logicalAttributeName;
     }


    /**
     * This method returns the information about which name space this data source
     * has explictily the responsibility about the attributes.
     * <p>
     * The entries represent the name of the attribute name spaces this data source
     * is responsible for being the primary in a many to one relation. If a name space
     * is not listed here it will not be taken into account on a search even it was
     * pointed out by the attribute mapping definition or is the responsible data source
     * for at least one attribute.
     *
     * @param principalType Name of the principal type.
     * @return A vector of name space names.
     */
    public Vector getResponsibleNameSpaces(String principalType) {
	Vector respNamespaces = new Vector();

        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mResponsibleFor.get("*");
        }

        if (dummy != null)
	   respNamespaces = dummy.getResponsibleNameSpaces();

	// An empty responsibleFor list is returned before the exclusion step, because there is nothing
	// to subtract from it.
	if (respNamespaces != null && respNamespaces.isEmpty() == true)
	   return respNamespaces;

        dummy = (DSPrincipalModel) mNotResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mNotResponsibleFor.get("*");
        }

	// Exclusions are removed from the vector obtained from the principal model, in place. Whether
	// that changes the model's own state depends on whether getResponsibleNameSpaces hands out a
	// copy.
	if (dummy != null) {
	    Vector remove =  dummy.getResponsibleNameSpaces();
	    if (respNamespaces != null && remove != null) {
    	        Enumeration en = remove.elements();
		while (en.hasMoreElements())
		   respNamespaces.remove(en.nextElement());
		return respNamespaces;
	    }
	    return respNamespaces;
	}
	else
	    return respNamespaces;
    }

    /**
     * This method returns the information about which name space attributes this data source
     * has explictily the responsibility about the attributes.
     * <p>
     * The entries represent the name of the attribute name spaces this data source
     * is responsible for being the primary in a many to one relation. If a name space
     * is not listed here it will not be taken into account on a search even it was
     * pointed out by the attribute mapping definition or is the responsible data source
     * for at least one attribute.
     *
     * @param principalType Name of the principal type.
     * @return A collection of name space names.
     */
    public Hashtable getResponsibleNameSpaceAttributes(String principalType) {
	Hashtable respNamespaceAttributes = new Hashtable();

        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mResponsibleFor.get("*");
        }

	if (dummy != null)
	   respNamespaceAttributes =  dummy.getResponsibleNameSpaceAttributes();

        dummy = (DSPrincipalModel) mNotResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mNotResponsibleFor.get("*");
        }

	// Subtracts the excluded attributes per namespace, e.g. {ns1:[a,b,c]} minus {ns1:[b]} gives
	// {ns1:[a,c]}. Namespaces without an entry on both sides are left untouched.
	if (dummy != null) {
	    Hashtable remove =  dummy.getResponsibleNameSpaceAttributes();
	    Enumeration en = remove.keys();
	    while (en.hasMoreElements()) {
		String namespace = (String) en.nextElement();
		Vector newValues = (Vector) respNamespaceAttributes.get(namespace);
		Vector attribs = (Vector) remove.get(namespace);
		if (attribs != null && newValues != null) {
		    int size = attribs.size();
		    for (int j=0; j<size; j++)
			newValues.remove(attribs.elementAt(j));
		    respNamespaceAttributes.put(namespace, newValues);
		}
	    }
	    return respNamespaceAttributes;
	}
	else
	    return respNamespaceAttributes;
    }

    /**
      * Return the type of the requested attribute of principal type and name space.
      *
      * @param principalType String representation of the principal type.
      * @param nameSpaceName String representation of the desired name space.
      * @param attributeName Name of the logical attribute.
      * @return the configured attribute type, 0 if not configured.
      */
     public int getAttributeType(String principalType, String nameSpaceName, String attributeName) {
        int attrType = 0;

        // Unlike the other lookups, this one has no "*" fallback. A type configured only under the
        // default entry yields 0.
        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);

     	if (dummy != null) {
            DSNameSpaceModel dummy2 = dummy.getNameSpace (nameSpaceName);
     	    if (dummy2 != null) {
                DSAttributeModel dummy3 = dummy2.getAttribute (attributeName);
          	if (dummy3 != null)
		    attrType = dummy3.getType();
            }
        }
        return attrType;

     }

    /**
     * This method returns
     * the information about which name space attributes this data source
     * wants to populate in cache if needed.
     * <p>
     * The entries represent the name of the attribute name spaces this data source
     * is responsible for and would like to return if the mapping was defined only
     * on this data source for a particular attribute name space.
     *
     * @param principalType Name of the principal type.
     * @return A collection of name space names.
     */

    public Hashtable getPopulateInitially(String principalType) {
	Hashtable respNamespaceAttributes = null;

        DSPrincipalModel dummy = (DSPrincipalModel) mResponsibleFor.get(principalType);

        if (dummy == null) {
           // try default
           dummy = (DSPrincipalModel) mResponsibleFor.get("*");
        }

	if (dummy != null)
	   respNamespaceAttributes =  dummy.getPopulateInitially();

	// Exclusions apply only when the responsible principal supplied a table. Otherwise the result
	// is an empty table, so callers never receive null.
	if (respNamespaceAttributes != null) {

            dummy = (DSPrincipalModel) mNotResponsibleFor.get(principalType);

            if (dummy == null) {
               // try default
               dummy = (DSPrincipalModel) mNotResponsibleFor.get("*");
            }

            if (dummy != null) {
	        Hashtable remove =  dummy.getResponsibleNameSpaceAttributes();
    	        Enumeration en = remove.keys();
    	        while (en.hasMoreElements()) {
		    String namespace = (String) en.nextElement();
		    Vector newValues = (Vector) respNamespaceAttributes.get(namespace);
		    Vector attribs = (Vector) remove.get(namespace);
		    if (attribs != null && newValues != null) {
    			int size = attribs.size();
			for (int j=0; j<size; j++)
			    newValues.remove(attribs.elementAt(j));
		    }
    	        }
	    }
	} else {
	    // switch to the other internal default: use nothing initially
	    respNamespaceAttributes =  new Hashtable(0);
	}
	return respNamespaceAttributes;
    }


    /**
     * This method returns a user defined setting as File path from the private section
     * of the configuration file.
     * Absolute paths are returned unchanged, other paths are made absolute if possible.
     * @param attributeName Name of the parameter in the private section as defined in the attributeName
     *                      attribute of the DSPrivatePropertyModel of this setting.
     *
     * @return The path as a String representation.
     *          A <code>null</code> value if the attribute doesn't exists.
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            If the directory for a relative path can't be determined.
     */
    public String getPrivateAttributeFileValue(String attributeName) throws PersistenceException {
        File mRootDir = null;
        DSPrivatePropertyModel dummy = (DSPrivatePropertyModel) mPrivateSection.get(attributeName);
        String value = null;
        if (dummy != null)
           value = dummy.getValue();
        if (value != null) {
           // Absolute paths are returned as given. Relative paths are resolved against the process
           // working directory.
           File f = new File(value);
           if (f.isAbsolute()) {
              return value;
           }
           else {
   	           // A leading separator that File.isAbsolute rejects, e.g. "\dir" on Windows, is
   	           // resolved by getAbsolutePath against the current drive.
   	           if (value.startsWith("/") || value.startsWith("\\")) {
   	           	value = f.getAbsolutePath();
   	           }
   	           else {
                  // set to root of current directory
                  mRootDir = new File("");
                  // new File("") never yields null, so this error branch cannot be reached.
                  if (mRootDir == null) {
                     String errorMessage = "Can't determine directory for \"" + value + "\"!";
                     throw new PersistenceException(errorMessage);
                  }
                  else {
                     // The absolute path of File("") is the working directory, so "conf/x" is
                     // prefixed with the working directory and File.separator.
                     value = mRootDir.getAbsolutePath() + File.separator + value;
                  }
               }
               return value;
           }
        }
        else {
           return null;
        }
     }


    /**
     * This method returns a user defined setting from the private section
     * of the configuration file.
     *
     * @param attributeName Name of the parameter in the private section as defined in the attributeName
     *                      attribute of the DSPrivatePropertyModel of this setting.
     *
     * @return The String representation of the value as defined in the DataSourcePrivate section.
     *          <code>null</code> if <code>attributeName</code> is not available or no data available.
     */
    public String getPrivateAttribute(String attributeName) {
        // will return the private attribute (and not the path adjusted return value like the
        // method above!
        DSPrivatePropertyModel dummy = (DSPrivatePropertyModel) mPrivateSection.get(attributeName);
        if (dummy != null)
           return dummy.getValue();
        else
           return null; // this default is important for optional parameters!

     }

    /**
     * This method returns a user defined boolean setting of the private section
     * of the configuration file.
     *
     * @param attributeName Name of the parameter in the private section as defined in the attributeName
     *                      attribute of the DSPrivatePropertyModel of this setting.
     *
     * @return The boolean representation of the value. If found and content is "true" then it returns the boolean value true otherwise false.
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *             If <code>attributeName</code> is not available or content of private attribute is equal to <code>null</code>.
     */
    public boolean getPrivateAttributeBooleanValue(String attributeName) throws PersistenceException {
        DSPrivatePropertyModel dummy = (DSPrivatePropertyModel) mPrivateSection.get(attributeName);
        String value;
        if (dummy != null) {
           value = dummy.getValue();
           // A property that is present with a null value throws, unlike getPrivateAttribute,
           // which returns null. Any text other than "true", ignoring case, gives false.
           if (value == null ) {
              String errorMessage = "Cannot convert null to boolean!";
              throw new PersistenceException(errorMessage);
           }
           else {
              return (value.equalsIgnoreCase("true"));
           }
        }
        else {
	   String errorMessage = "No value found for " +  attributeName + " in private section!";
           throw new PersistenceException(errorMessage);
        }
     }

    /**
     * This method returns a user defined numeric setting of the private section
     * of the configuration file.
     *
     * @param attributeName Name of the parameter in the private section as defined in the attributeName
     *                      attribute of the DSPrivatePropertyModel of this setting.
     *
     * @return The integer representation of the value.
     *        <code>-1</code> if <code>attributeName</code> is not defined.
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            If the numeric content is not useable.
     */
    public int getPrivateAttributeIntValue(String attributeName) throws PersistenceException {
        DSPrivatePropertyModel dummy = (DSPrivatePropertyModel) mPrivateSection.get(attributeName);
        // A missing property gives -1, which callers cannot tell apart from a configured value of
        // -1.
        int returnedValue = -1;
        if (dummy != null) {
	   try {
              // A null value makes parseInt throw NumberFormatException, so it is reported as a
              // PersistenceException as well.
              returnedValue = Integer.parseInt(dummy.getValue());
	   }
	   catch (NumberFormatException nfex) {
              throw new PersistenceException(nfex);
	   }
        }
        return returnedValue;
     }

    /**
     * This method returns a user defined long setting of the private section
     * of the configuration file.
     *
     * @param attributeName Name of the parameter in the private section as defined in the attributeName
     *                      attribute of the DSPrivatePropertyModel of this setting.
     *
     * @return The long representation of the value.
     *        <code>-1</code> if <code>attributeName</code> is not defined.
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            If the numeric content is not useable.
     */
    public long getPrivateAttributeLongValue(String attributeName) throws PersistenceException {
        DSPrivatePropertyModel dummy = (DSPrivatePropertyModel) mPrivateSection.get(attributeName);
        // A missing property gives -1. Null or non-numeric text is rethrown as a
        // PersistenceException.
        long returnedValue = -1;
        if (dummy != null) {
	   try {
              returnedValue = Long.parseLong(dummy.getValue());
	   }
	   catch (NumberFormatException nfex) {
              throw new PersistenceException(nfex);
	   }
        }
        return returnedValue;
     }

    /**
     * Maps a physical attribute name to a logical name for the
     * specified name space.
     *
     * @param principalType Name of the principal type.
     * @param nameSpaceName Name of the desired name space.
     * @param physicalAttributeName Name of the physical attribute.
     * @return Name of the logical attribute.
     */
    public String getLogicalAttribute(String principalType, String nameSpaceName, String physicalAttributeName) {
       DSPrincipalModel dummy = (DSPrincipalModel) mAttributeMapping.get(principalType);

       if (dummy == null) {
          // try default
          dummy = (DSPrincipalModel) mAttributeMapping.get("*");
       }

       // The reverse of getPhysicalAttribute: with no mapping, the physical name is used as the
       // logical one.
       if (dummy != null)
          return dummy.getLogicalAttribute(nameSpaceName, physicalAttributeName);
       else
          return physicalAttributeName;
     }


    /**
     * Adds a private section parameter.
     * <p>It replaces any existing same private section parameter and adds it if the name doesn't exists.
     * @param property DSPrivatePropertyModel instance representing the private section parameter.
     */

    public void setPrivateSectionElement(DSPrivatePropertyModel property) {
        // Keyed by property name, so adding a property with the same name replaces the earlier
        // one.
        mPrivateSection.put(property.getName(), property); //replaces, if already exists
     }

    /**
     * Delete the property from the private section.
     * @param property The private section parameter to be deleted.
     */
    public void deletePrivateSectionElement(DSPrivatePropertyModel property) {
        mPrivateSection.remove (property.getName());
    }


    /** Adds homeFor information for a particular principal type.
     * @param principal DSPrincipalModel object representing a principal type information.
     */
    public void setHomeFor(DSPrincipalModel principal) {
        // Keyed by principal type. A second model for the same type replaces the first, and type
        // "*" acts as the default entry for lookups.
        mHomeFor.put (principal.getType(), principal);
    }

    /** Adds notHomeFor information for a particular principal type.
     * @param principal DSPrincipalModel object representing a principal type information.
     */
    public void setNotHomeFor(DSPrincipalModel principal) {
        mNotHomeFor.put (principal.getType(), principal);
    }

    /**
      * Returns the responsibility settings of this datasource.
      * @return Hashtable with required datasource information.
      */
    public Hashtable getResponsibleFor() {
        // Returns the live table rather than a copy. Changes made by callers change this model
        // directly.
        return mResponsibleFor;
    }

    /**
      * Returns the attribute mapping of this datasource.
      * @return Hashtable with required attribute mapping information.
      */
    public Hashtable getAttributeMapping() {
        return mAttributeMapping;
    }

    /**
      * Returns the private section of this datasource.
      * @return Hashtable with required private section information.
      */
    public Hashtable getPrivateSection() {
        return mPrivateSection;
    }

    /**
      * Returns the homeFor settings of this datasource.
      * @return Hashtable with required datasource information.
      */
    public Hashtable getHomeFor() {
        return mHomeFor;
    }

    /**
     * Deletes homeFor information for a particular principal type.
     * @param principal DSPrincipalModel object representing the principal type information to be deleted.
     */
    public void deleteHomeFor(DSPrincipalModel principal) {
        mHomeFor.remove (principal.getType());
    }

    /**
     * Adds responsibility information for a particular principal type.
     * @param principal DSPrincipalModel object representing a principal type information.
     */
    public void setResponsibleFor(DSPrincipalModel principal) {
        mResponsibleFor.put (principal.getType(), principal);
    }

    /** Adds notResponsibleFor information for a particular principal type.
     * @param principal DSPrincipalModel object representing the principal type information.
     */
    public void setNotResponsibleFor(DSPrincipalModel principal) {
        mNotResponsibleFor.put (principal.getType(), principal);
    }

    /**
     * Deletes responsibility information for a particular principal type.
     * @param principal DSPrincipalModel object representing the principal type information to be deleted.
     */
    public void deleteResponsibleFor(DSPrincipalModel principal) {
        mResponsibleFor.remove (principal.getType());
    }

    /**
     * Adds a new attribute mapping information for a particular principal type.
     * @param principal DSPrincipalModel object with the new attribute mapping information.
     */
    public void setAttributeMapping(DSPrincipalModel principal) {
        mAttributeMapping.put (principal.getType(), principal);
    }

    /**
     * Deletes attribute mapping information for a particular principal type.
     * @param principal DSPrincipalModel object with the to be deleted attribute mapping information.
     */
    public void deleteAttributeMapping(DSPrincipalModel principal) {
        mAttributeMapping.remove (principal.getType());
    }

    /**
     * Sets the data source ID.
     *
     * @param dataSourceID String representation of data source ID.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *          If <code>dataSourceID</code> value is <code>null</code>.
     */
    public void setDataSourceID(String dataSourceID) throws PersistenceException {
        if (dataSourceID == null) {
           String errorMessage = "ID of datasource must not be null!";
           throw new PersistenceException(errorMessage);
        }
        mDataSourceID = dataSourceID;
    }

    /**
     * Returns the configuration root directory, which is always the current directory.
     *
     * @return File object for the current directory.
     */
    public File getConfigurationRootDir()  {
           // set to root of current directory
           return new File("");
    }

    /**
     * Sets the class name.
     *
     * @param className Full qualified classname of the data source implementation.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *          If <code>className</code> value is <code>null</code>.
     */
    public void setClassName(String className) throws PersistenceException {
        if (className == null) {
           String errorMessage = "ClassName of datasource must not be null!";
           throw new PersistenceException(errorMessage);
        }
        mClassName = className;
    }

    /**
     * sets the Read only flag. If <code>isReadonly</code> parameter is set to <code>true</code> the datasource will be marked as read-only.
     *
     * @param isReadonly Flag which indicates if the datasource is read only or read / write.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            Thrown when try to make a secondary data source readonly.
     */
    public void setIsReadonly(boolean isReadonly) throws PersistenceException {
        // Keeps the read-only-implies-primary rule from the constructor. The error uses the
        // current ID.
        if (isReadonly == true && mIsPrimary == false) {
           String errorMessage = "Secondary datasource " + mDataSourceID + " must not be read-only (only primary data souces can be read-only)!";
           throw new PersistenceException(errorMessage);
        }
        mIsReadonly = isReadonly;
     }

    /**
     * sets the Primary flag. If <code>isPrimary</code> parameter is set to <code>true</code> the datasource will be marked as primary.
     *
     * @param isPrimary Flag which indicates a primary or secondary datasource.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *            Thrown when try to make a read-only data source secondary.
     */
    public void setIsPrimary(boolean isPrimary) throws PersistenceException {
        // The counterpart check: a read-only source cannot be demoted to secondary.
        if (mIsReadonly == true && isPrimary == false) {
           String errorMessage = "Read-only datasource " + mDataSourceID + " must not be secondary datasource (only primary data souces can be read-only)!";
           throw new PersistenceException(errorMessage);
        }
        mIsPrimary = isPrimary;

     }

    /**
     * returns the ID set for this datasource.
     *
     * @return String representation of the datasource ID
     */
    public String getDataSourceID() {
        return mDataSourceID;
    }

    /**
     * returns the display name set for this datasource.
     *
     * @return String representation of the display name. Can happen to return a null value.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Sets the description of the datasource.
     *
     * @param displayName String representation of the description.
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Sets the Client related to the datasource
     *
     * @param client String representation of the client
     */
    public void setClient(String client) {
        mClient = client;
     }

    /**
     * returns the Client related to the datasource.
     *
     * @return String representation of the client
     */
    public String getClient () {
       return mClient;
    }

    /**
     * returns the Java class name implementing this datasource.
     *
     * @return String representation of the classname
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * returns the readonly flag.
     *
     * @return Boolean value showing the result
     */
    public boolean getIsReadonly() {
        return mIsReadonly;
    }

    /**
     * returns the policy enforced flag.
     *
     * @return Boolean value showing the result
     */
     public boolean getIsPolicyEnforced() {
        return mIsPolicyEnforced;
     }


    /**
     * returns the global flag.
     *
     * @return Boolean value showing the result
     */
    public boolean getIsGlobal() {
        return mIsGlobal;
    }

    /**
     * returns the primary flag.
     *
     * @return Boolean value showing the result
     */
    public boolean getIsPrimary() {
        return mIsPrimary;
    }

    /**
     * compares this Object with another object by the data source ID.
     *
     * @param o Java object to be compared with the current data source object.
     * @return true if <code>o</code> is a DSConfigurationModel
     *         and the value of mDataSourceID are equal, otherwise false.
     */
    public boolean equals (Object o) {
        if (!(o instanceof DSConfigurationModel))
           return false;
        DSConfigurationModel model = (DSConfigurationModel) o;
	// Equality and hashCode rest only on the data source ID. An instance built with the
	// no-argument constructor, before an ID is set, throws NullPointerException here.
	return mDataSourceID.equals(model.getDataSourceID());
    }

    /** returns the hash code of the data source
     *
     * @return hash code of the data source ID
     */
    public int hashCode() {
        return mDataSourceID.hashCode();
    }

    /**
     * returns the XML representation of this data object. Returns a well-formed XML string
     *
     * @return String representation of the data source XML definition
     */
    public String toXML() {
        return toXML(0);
    }

    /**
     * returns the string representation of this data object.
     *
     * @return The ID of the data source.
     */
    public String toString() {
        return getDataSourceID();
    }

    /**
     * returns the entire data model as a tree.
     *
     * @return The data source data model as a hierarchical tree node.
     */
    public DefaultMutableTreeNode toTreeNode() {

        // The root node wraps this object, so toString supplies the ID as its label. Facets that
        // are empty get no child node.
        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode (this);

        if (!mHomeFor.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("homeFor");
           Collection c = mHomeFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrincipalModel )it.next()).toTreeNode ());
           thisNode.add (newNode);
        }

        if (!mNotHomeFor.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("notHomeFor");
           Collection c = mNotHomeFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrincipalModel )it.next()).toTreeNode ());
           thisNode.add (newNode);
        }

        if (!mResponsibleFor.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("responsibleFor");
           Collection c = mResponsibleFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrincipalModel )it.next()).toTreeNode ());
           thisNode.add (newNode);
        }

        if (!mNotResponsibleFor.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("notResponsibleFor");
           Collection c = mNotResponsibleFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrincipalModel )it.next()).toTreeNode ());
           thisNode.add (newNode);
        }

        if (!mAttributeMapping.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("attributeMapping");
           Collection c = mAttributeMapping.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrincipalModel )it.next()).toTreeNode ());
           thisNode.add (newNode);
        }

        if (!mPrivateSection.isEmpty()) {
           DefaultMutableTreeNode newNode = new DefaultMutableTreeNode ("privateSection");
           Collection c = mPrivateSection.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              newNode.add(((DSPrivatePropertyModel )it.next()).toTreeNode ());
           thisNode.add (newNode);

        }

         return thisNode;
    }

    /**
     * Sets the notification listener.
     * @param notificationListener Instance of IPersistenceNotificationListener.
     */
    public void setNotificationListener(IPersistenceNotificationListener notificationListener) {
        this.mNotificationListener = notificationListener;
    }

    /**
     * Returns the notification listener.
     * @return Instance of IPersistenceNotificationListener.
     */
    public IPersistenceNotificationListener getNotificationListener() {
       return mNotificationListener;
     }

    /**
     * returns the XML representation of this data object.
     *
     * @param level Number of tabs to be inserted in front of the XML definition.
     *
     * @return well-formed XML representation of the requested data source.
     */
    public String toXML(int level) {

        // Only id, className, isReadonly, isPrimary and displayName are written as attributes.
        // isGlobal, isPolicyEnforced and client are not part of the output.
        final String ATTR_ID = "id";
        final String ATTR_CLASSNAME = "className";
        final String ATTR_ISREADONLY = "isReadonly";
        final String ATTR_ISPRIMARY = "isPrimary";
        final String ATTR_DISPLAYNAME = "displayName";

        final String PROPERTY_HOME = "homeFor";
        final String PROPERTY_NOTHOME = "notHomeFor";
        final String PROPERTY_RESPONSIBLE = "responsibleFor";
        final String PROPERTY_NOTRESPONSIBLE = "notResponsibleFor";
        final String PROPERTY_ATTRIBUTE_MAPPING = "attributeMapping";
        final String PROPERTY_PRIVATE = "privateSection";

        final String NODE_DATASOURCE = "dataSource";

        // Each nesting level is indented by one tab. Facet elements sit at level+1 and their
        // children at level+2.
        StringBuffer result = new StringBuffer();
        for (int i=0; i<level; i++)
           result.append("\t");

        result.append ("<");
        result.append (NODE_DATASOURCE);

        result.append (" ");
        result.append (ATTR_ID);
        result.append ("=\"");
        // Attribute values are passed through XHTMLEncoder so quotes and markup characters cannot
        // break the element.
        result.append (XHTMLEncoder.encode(mDataSourceID));
        result.append ("\"");

        result.append (" ");
        result.append (ATTR_CLASSNAME);
        result.append ("=\"");
        result.append (XHTMLEncoder.encode(mClassName));
        result.append ("\"");

        result.append (" ");
        result.append (ATTR_ISREADONLY);
        result.append ("=\"");
        if (mIsReadonly)
           result.append ("true"); // is readonly enforced -> true
        else
           result.append ("false");
        result.append ("\"");

        result.append (" ");
        result.append (ATTR_ISPRIMARY);
        result.append ("=\"");
        if (mIsPrimary)
           result.append ("true");
        else
           result.append ("false");
        result.append ("\"");

        // displayName is optional. The attribute is left out entirely when it is null, not written
        // as an empty string.
        if (mDisplayName != null) {
           result.append (" ");
           result.append(ATTR_DISPLAYNAME);
           result.append ("=\"");
           result.append (XHTMLEncoder.encode(mDisplayName));
           result.append ("\"");
        }
        result.append (">\n");


        // Empty facets produce no element at all, which mirrors toTreeNode. The order of elements
        // inside a facet follows Hashtable iteration.
        if (!mHomeFor.isEmpty()) {
           for (int i=0; i<level+1; i++)
              result.append("\t");
           result.append ("<");
           result.append (PROPERTY_HOME);
           result.append (">\n");
           Collection c = mHomeFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              result.append (((DSPrincipalModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
              result.append("\t");
           result.append ("</");
           result.append (PROPERTY_HOME);
           result.append (">\n");
        }

        if (!mNotHomeFor.isEmpty()) {
           for (int i=0; i<level+1; i++)
              result.append("\t");
           result.append ("<");
           result.append (PROPERTY_NOTHOME);
           result.append (">\n");
           Collection c = mNotHomeFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
              result.append (((DSPrincipalModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("</");
           result.append (PROPERTY_NOTHOME);
           result.append (">\n");
        }

        if (!mResponsibleFor.isEmpty()) {
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("<");
           result.append (PROPERTY_RESPONSIBLE);
           result.append (">\n");
           Collection c = mResponsibleFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
               result.append (((DSPrincipalModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("</");
           result.append (PROPERTY_RESPONSIBLE);
           result.append (">\n");
        }

        if (!mNotResponsibleFor.isEmpty()) {
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("<");
           result.append (PROPERTY_NOTRESPONSIBLE);
           result.append (">\n");
           Collection c = mNotResponsibleFor.values();
           for (Iterator it = c.iterator(); it.hasNext();)
               result.append (((DSPrincipalModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("</");
           result.append (PROPERTY_NOTRESPONSIBLE);
           result.append (">\n");
        }

        if (!mAttributeMapping.isEmpty()) {
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("<");
           result.append (PROPERTY_ATTRIBUTE_MAPPING);
           result.append (">\n");
           Collection c = mAttributeMapping.values();
           for (Iterator it = c.iterator(); it.hasNext();)
               result.append (((DSPrincipalModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("</");
           result.append (PROPERTY_ATTRIBUTE_MAPPING);
           result.append (">\n");
        }

        if (!mPrivateSection.isEmpty()) {
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("<");
           result.append (PROPERTY_PRIVATE);
           result.append (">\n");
           Collection c = mPrivateSection.values();
           for (Iterator it = c.iterator(); it.hasNext();)
               result.append (((DSPrivatePropertyModel )it.next()).toXML(level+2));
           for (int i=0; i<level+1; i++)
               result.append("\t");
           result.append ("</");
           result.append (PROPERTY_PRIVATE);
           result.append (">\n");
        }

        //close datasource
        for (int i=0; i<level; i++)
           result.append("\t");

        result.append ("</");
        result.append (NODE_DATASOURCE);
        result.append (">\n");

        return result.toString();
    }

}
