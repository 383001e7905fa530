package com.sap.security.core.imp;

import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.persistence.ISearchElement;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.util.DataSourceFactory;

import java.util.Vector;

public abstract class AbstractPrincipalSearchFilter implements IPrincipalSearchFilter {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/AbstractPrincipalSearchFilter.java#4 $ from $DateTime: 2010/05/26 10:29:38 $ ($Change: 25338 $)"; //$NON-NLS-1$

  /** saves the states of the search object */
  private Vector _allSearchElements = null;
  /** saves the search mode (0 = AND, 1 = OR) */
  private int _searchMethod = 0;
  /** saves the principal of the search; allowed values are user, group, and role. */
  private String _searchPrincipal = null;
  /** is only important if the AbstractFilter is used
   * this can be used to marke a SearchFilter as initialised or not */
  protected boolean initialSet = false;
  //Storage for transient Search elements
  private IPersistenceMap mTransientSearchAttributes = null;
  protected boolean mSearchForPasswordLocked = false;
  protected boolean mSearchForAccountLocked = false;
  protected boolean displayNameSet = false;
  protected boolean mCrossSearch = false;

  protected String[] mAdaptersToSeach;
  
  // constructor
  /**
   * constructor
   * @param searchPrincipal can be C.USER_PRINCIPAL, C.GROUP_PRINCIPAL, or C.ROLE_PRINCIPAL; defines the objects that will be searched for.
   */
  public AbstractPrincipalSearchFilter(String searchPrincipal, int searchMethod) {
    // The null checks always pass inside a constructor, since the fields start as null. The effect
    // is plain assignment, with _allSearchElements always non-null from here on.
    if (_allSearchElements == null) _allSearchElements = new Vector();
    if (_searchPrincipal == null) _searchPrincipal = searchPrincipal;
    _searchMethod = searchMethod;
  }

  /**
   * constructor
   * @param searchPrincipal can be C.USER_PRINCIPAL, C.GROUP_PRINCIPAL, or C.ROLE_PRINCIPAL; defines the objects that will be searched for.
   */
  public AbstractPrincipalSearchFilter(String searchPrincipal) {
    // Mode 0 is AND.
    this(searchPrincipal, 0);
  }
  public String[] getAdaptersToSearch() 
	{
		return mAdaptersToSeach;
	}

  public String toString() {
    StringBuffer res = new StringBuffer();
    res.append("***************************************************************************\n"); //$NON-NLS-1$
    res.append("* "); //$NON-NLS-1$
    res.append(getClass().getName());
    res.append("\n"); //$NON-NLS-1$
    res.append("* looking for:"); //$NON-NLS-1$
    res.append(_searchPrincipal);
    res.append(".\n"); //$NON-NLS-1$
    if (_searchMethod == 1)
      res.append("* Using OR mode.\n");//$NON-NLS-1$
    else
      res.append("* Using AND mode.\n");//$NON-NLS-1$
    res.append("*\n"); //$NON-NLS-1$
    for (int i = 0; i < _allSearchElements.size(); i++) {
      res.append("* "); //$NON-NLS-1$
      // This cast assumes every stored element implements ISearchAttribute, which holds because
      // only InternalSearchElement is ever added.
      res.append(((ISearchAttribute)_allSearchElements.get(i)).toString());
      res.append("\n"); //$NON-NLS-1$
    }
    res.append("***************************************************************************\n"); //$NON-NLS-1$
    return res.toString();
  }


  /**
   * this class is used to save the input of the search filter
   * and should never be set in a filter
   */
  public class InternalSearchElement implements ISearchAttribute, ISearchElement {

    private final String nameSpace;
    private final String attributeName;
    private final Object attributeValue;
    private final int op;
    private final boolean mcaseSensitive;

    /**
     * constructor
     * @param op the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
     */
    public InternalSearchElement(String nameSpace, String attributeName, Object attributeValue, int op, boolean caseSensitive) {
      this.nameSpace = nameSpace;
      this.attributeName = attributeName;
      this.attributeValue = attributeValue;
      this.op = op;
      mcaseSensitive = caseSensitive;
    }

    public InternalSearchElement(String nameSpace, String attributeName, Object attributeValue, int op)
    {
    	this(nameSpace, attributeName, attributeValue, op, false);
    }
    
    public InternalSearchElement(String nameSpace, String attributeName, Object attributeValue)
    {
      this(nameSpace, attributeName, attributeValue, 0);
    }

    public boolean isCaseSensitive() {
      return mcaseSensitive;
    }
    public String getAttributeNameSpace() {
      return nameSpace;
    }
    public String getAttributeName() {
      return attributeName;
    }
    public Object getAttributeValue() {
      return attributeValue;
    }
    public int getOperator() {
      return op;
    }
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append(nameSpace);
      res.append("|->");
      res.append(attributeName);
      if (attributeValue==null) {
        res.append(" NOT_SET ");
      } else {
        // Operator codes: 0 EQUALS, 1 LIKE, 2 GREATER_THAN, 3 LESS_THAN. Any other code prints no
        // operator text.
        switch (op) {
          case ISearchAttribute.EQUALS_OPERATOR:
            res.append(" EQUALS ");
          break;
          case ISearchAttribute.LIKE_OPERATOR:
            res.append(" LIKE ");
          break;
          case ISearchAttribute.GREATER_THAN_OPERATOR:
            res.append(" GREATER_THAN ");
          break;
          case ISearchAttribute.LESS_THAN_OPERATOR:
            res.append(" LESS_THAN ");
          break;
          default:
            break;
        }
        res.append(attributeValue);
        if (mcaseSensitive)
        	res.append(" (case sensitive)");
        else
        	res.append(" (not case sensitive)");
      }
      return res.toString();
    }
  }

  /**
   * changes the searchmode
   * AND mode is rejected if a result limit is set and more than one attribute is specified.
   * @param searchMethod the allowed values are AND_MODE, OR_MODE
   */
  public void setSearchMethod(int searchMethod) {
    // The AND mode check uses the stored element count, which may still include the clear()
    // placeholder until the next attribute replaces it.
    if(searchMethod==0 && _resultSize > 0 && _allSearchElements.size()>1){
      throw new UMRuntimeException("can not specify search method AND as size limit is set and more than one attribute is specified");
    }
    _searchMethod = searchMethod;
  }

  /**
   * set principals parent
   * @param principalID the principal id of the group that this principal is part of
   * @param mode the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
   */
  public void setDirectChild(String principalID, int mode, boolean caseSensitive) {
    setSearchAttribute("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", principalID, mode, caseSensitive);
  }
  /**
   * will be updated after clear and setting a new attribute
   *
   * @return Returns the initialSet.
   */
  public boolean isEmpty() {
    return initialSet;
  }

  public boolean isDisplayNameSet() {
    return displayNameSet;
  }

  /**
   * A leading or trailing space makes a value illegal. This throws on a null namespace or
   * attribute name.
   */
  protected boolean isIllegalString(String value) {
    return value.startsWith(" ") || value.endsWith(" ");
  }
  public boolean containsIllegalData() {
    int size = _allSearchElements.size();
    for (int i = 0; i < size; i++) {
      Object value = ((ISearchAttribute)_allSearchElements.elementAt(i)).getAttributeValue();
      if ((isIllegalString(((ISearchAttribute)_allSearchElements.elementAt(i)).getAttributeNameSpace())) ||
          (isIllegalString(((ISearchAttribute)_allSearchElements.elementAt(i)).getAttributeName())) ||
          ((value instanceof String) && (isIllegalString((String)value))))
        return true;
    }
    return false;
  }
  
  /**
   * Returns if this search is done for password-locked users
   *
   */
  public boolean isSearchForPasswordLocked() {
    return mSearchForPasswordLocked;
  }
  public boolean isSearchForAccountLocked() {
    return mSearchForAccountLocked;
  }

  public boolean crossSearch() {
	return mCrossSearch;
  }
  
  /**
   * Returns the flags that are set transient
   *
   * @return IPersistenceMap the flags
   */
  public IPersistenceMap getTransientSearchFlags() {
    return mTransientSearchAttributes;
  }

  /**
   * sets each single attribute
   * @param namespace name space
   * @param attribute attribute name
   * @param value value for this attribute
   * @param mode the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
   * @param caseSensitive whether the comparison is case sensitive
   */
  public void setSearchAttribute(String namespace, String attribute, String value, int mode, boolean caseSensitive) {
    setSearchAttributeInternal(namespace, attribute, value, mode, caseSensitive);
  }
  
  /**
   * Dispatch order matters: the datasource, TENANT and transient branches run before the
   * displayNameSet check, so they stay accepted after setDisplayName. Every other attribute is
   * rejected once a display name search is active.
   */
  protected void setSearchAttributeInternal(String namespace, String attribute, Object value, int mode, boolean caseSensitive) {

    if ("com.sap.security.core.usermanagement".equals(namespace) && "datasource".equals(attribute)) {
      if (value != null) {
        IPersistenceCollection dataSources = new PersistenceCollection();
        if (mAdaptersToSeach != null) {
          for (int i = 0; i < mAdaptersToSeach.length; i++) {
            dataSources.add(mAdaptersToSeach[i]);
          }
        }
        // Each datasource value is appended to the adapters already chosen, so repeated calls
        // widen the adapter list instead of replacing it. A null value drops the whole list, which
        // means no adapter restriction.
        dataSources.add(value);
        mAdaptersToSeach = (String[]) dataSources.toArray(new String[dataSources.size()]);
      } else
        mAdaptersToSeach = null;
      return;
    } // tenant selection
 	else if("com.sap.security.core.usermanagement".equals(namespace) && "TENANT".equals(attribute)){
 		if("ALL".equals(value)){
 			mCrossSearch = true;
 			return;
 		}
 		// An unknown tenant, or a non-String value, leaves mAdaptersToSeach untouched and is
 		// silently ignored. A known tenant replaces any earlier datasource list with that tenant's
 		// single adapter.
 		if((value instanceof String) && DataSourceFactory.getInstance().isTenantAvailable((String)value))
  			mAdaptersToSeach = new String[]{DataSourceFactory.getInstance().getAdapterIdForTenant((String) value)};
 		
  			return;
 	}else if ("com.sap.security.core.search.transient".equals(namespace)) {
      // Transient attributes never become search elements, so they are not counted against the
      // result limit, the AND/OR rules or the initialSet reset.
      if (mTransientSearchAttributes == null)
        mTransientSearchAttributes = new PersistenceMap();
      mTransientSearchAttributes.put(attribute, value);
      return;
    } else if (displayNameSet) {
      throw new UMRuntimeException("If search attribute displayname is used, no other attribute can be used!");
    }
    else if ("ispasswordlocked".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
      // Only the value "true" (any case) in AND mode is accepted. The flag itself is not stored as
      // an element; it is turned into an islocked=true element through the public setter, which
      // passes through the islocked check below, and the password-lock flag is then set.
      if (!((value instanceof String) && "true".equalsIgnoreCase((String) value) && getSearchMethod() == 0))
        throw new UMRuntimeException("Search for value \"false\" and OR mode is not allowed for attribute IS_PASSWORD_LOCKED.");

      // The nested call runs the initialSet reset and the result-limit check. If it throws,
      // mSearchForPasswordLocked stays false.
      setSearchAttribute("com.sap.security.core.usermanagement", "islocked", "true", ISearchAttribute.EQUALS_OPERATOR, false);
      mSearchForPasswordLocked = true;
      return;
    }
    else if ("isaccountlocked".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
      if (!((value instanceof String) && "true".equalsIgnoreCase((String) value) && getSearchMethod() == 0))
        throw new UMRuntimeException("Search for value \"false\" and OR mode is not allowed for attribute IS_ACCOUNT_LOCKED.");

      setSearchAttribute("com.sap.security.core.usermanagement", "islocked", "true", ISearchAttribute.EQUALS_OPERATOR, false);
      mSearchForAccountLocked = true;
      return;
    }
    
    else if ("islocked".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
	      // islocked falls through to be stored as an ordinary element, but only with value "true"
	      // in AND mode. getSearchMethod is used here, so OR mode with fewer than two elements
	      // counts as AND and passes.
	      if (!((value instanceof String) && ("true".equalsIgnoreCase((String) value)) && getSearchMethod() == 0)) {
	        throw new UMRuntimeException("Search for value \"false\" and OR mode is not allowed for attribute IS_LOCKED.");
	      }
    }

    // The placeholder element put in by clear() is dropped when the first real attribute arrives,
    // so it never combines with caller attributes.
    if (initialSet) {
      _allSearchElements.clear();
      initialSet = false;
    }
    // In AND mode with a result limit, only one element may exist. This mirrors the checks in
    // setSearchMethod and setMaxSearchResultSize, so the three rules together keep "limit > 0 and
    // AND mode" tied to at most one element.
    if( _resultSize>0 && _allSearchElements.size()>=1 && _searchMethod== 0){
      throw new UMRuntimeException("can not specify a new attribute when one attribute and a result limit is specified");
    }

    _allSearchElements.add(new InternalSearchElement(namespace, attribute, value, mode, caseSensitive));
  }

  /**
   * Returns the principal type to search for (user, group, or role).
   *
   * @return String the principal type
   */
  public String getSearchPrincipalType() {
    return _searchPrincipal;
  }

  /**
   * Returns the distinct namespaces of the set search attributes.
   *
   * @return String[] the namespaces
   */
  public String[] getSearchNamespaces() {
    Vector ns = new Vector();
    if (_allSearchElements != null) {
      for (int i = 0; i < _allSearchElements.size(); i++) {
        InternalSearchElement ise = (InternalSearchElement) _allSearchElements.elementAt(i);
        if (!ns.contains(ise.getAttributeNameSpace())) {
          ns.add(ise.getAttributeNameSpace());
        }
      }
      return (String[]) ns.toArray(new String[ns.size()]);
    } else
      return null;
  }

  public String[] getSearchAttributeNames(String namespace) {
    Vector an = new Vector();
    if (_allSearchElements != null) {
      for (int i = 0; i < _allSearchElements.size(); i++) {
        InternalSearchElement ise = (InternalSearchElement) _allSearchElements.elementAt(i);
        if (ise.getAttributeNameSpace().equals(namespace)) {
          if (!an.contains(ise.getAttributeName())) {
            an.add(ise.getAttributeName());
          }
        }
      }
      return (String[]) an.toArray(new String[an.size()]);
    } else
      return null;
  }

  public String[] getSearchAttributes(String namespace, String attributeName) {
    Vector values = new Vector();
    for (int i = 0; i < _allSearchElements.size(); i++) {
      InternalSearchElement ise = (InternalSearchElement) _allSearchElements.elementAt(i);
      if (ise.getAttributeNameSpace().equals(namespace)) {
        if (ise.getAttributeName().equals(attributeName)) {
          // Duplicate values are collapsed by equals. If nothing matches, the array holds one null
          // entry, so callers indexing [0] get null rather than an exception.
          if (!values.contains(ise.getAttributeValue())) {
            values.add(ise.getAttributeValue());
          }
        }
      }
    }
    if (values.isEmpty()) {
      String nullValue = null;
      values.add(nullValue);
    }
    // The cast to String[] fails with ArrayStoreException if a matching element holds a non-String
    // value set through setSearchAttributeInternal.
    return (String[]) values.toArray(new String[values.size()]);
  }

  public int getSearchOperator(String namespace, String attributeName, Object attribute) {
    int mode = -1;
    if (_allSearchElements != null) {
      for (int i = 0; i < _allSearchElements.size(); i++) {
        InternalSearchElement ise = (InternalSearchElement) _allSearchElements.elementAt(i);
        if (ise.getAttributeNameSpace().equals(namespace)) {
          if (ise.getAttributeName().equals(attributeName)) {
            // This calls equals on the stored value, so an element stored with a null value throws
            // here. The first match wins, and -1 means no match.
            if (ise.getAttributeValue().equals(attribute)) {
              mode = ise.getOperator();
              break;
            }
          }
        }
      }
    }
    return mode;
  }

  /**
   * Returns the search mode. This value can either be AND or OR.
   * OR mode with fewer than two attributes is reported as AND.
   *
   * @return int the mode
   */
  public int getSearchMethod() {
    // A stored OR with 0 or 1 element is reported as AND. For example, OR with one element returns
    // 0, while the stored _searchMethod still stays 1.
    if(_searchMethod == 1 && _allSearchElements.size()<2){
      return  0;
    }
    return _searchMethod;
  }

  /** resets the search filter */
  public void clear() {
    _allSearchElements.clear();
    displayNameSet = false;
    _searchMethod = 0;

    // Only principal type "UACC" uses j_user as the wildcard placeholder. All other principal
    // types use uniquename. Both placeholders use mode 1, which prints as LIKE in toString.
    if(_searchPrincipal.equals("UACC")) {
      setSearchAttribute("com.sap.security.core.usermanagement", "j_user", "*", ISearchAttribute.LIKE_OPERATOR, false);
    } else {
      setSearchAttribute("com.sap.security.core.usermanagement", "uniquename", "*", ISearchAttribute.LIKE_OPERATOR, false);
    }
    
    // This is set after the placeholder is added, so the placeholder stays in place until the next
    // setSearchAttributeInternal call clears it. clear() keeps the adapter list, the lock flags,
    // the transient map and the result limit.
    initialSet = true;
  }

  // some getters
  /**
   * tells the size of the attributes
   *
   * @return int the number of attributes, or -1 if there is no attribute list
   */
  public int getElementSize() {
	
    if (_allSearchElements != null)
      return _allSearchElements.size();
    else
      return -1;
  }
  /**
   * get the element (not ISearchAttribute!!!) at position i
   * @param i position
   */
  public ISearchElement getElementAt(int i) {
    if (_allSearchElements != null)
      return (ISearchElement)_allSearchElements.elementAt(i);
    else
      return null;
  }
  /**
   * get the element as ISearchAttribute at position i
   * @param i position
   */
  public ISearchAttribute getSearchElementAt(int i) {
    if (_allSearchElements != null)
      return (ISearchAttribute)_allSearchElements.elementAt(i);
    else
      return null;
  }

  /**
   * set a unique name
   * @param uniqueName attribute value
   * @param mode the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
   */
  public void setUniqueName(String uniqueName, int mode, boolean caseSensitive) {
    setSearchAttribute("com.sap.security.core.usermanagement", "uniquename", uniqueName, mode, caseSensitive);
  }

  /**
   * get a unique name
   *
   * @return String unique name
   */
  public String getUniqueName() {
    return getSearchAttributes("com.sap.security.core.usermanagement", "uniquename")[0];
  }

  /**
   * get a display name
   *
   * @return String display name
   */
  public String getDisplayName() {
    return getSearchAttributes("com.sap.security.core.usermanagement", "displayname")[0];
  }

  /**
   * set a display name
   * @param displayname attribute value
   * @param mode the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
   */
  public void setDisplayName(String displayname, int mode, boolean caseSensitive) {
    // This needs isEmpty() to be true, so clear() must be called first. The displayname element
    // then replaces the placeholder, and displayNameSet blocks any further non-special attributes.
    if(!isEmpty()){
      throw new UMRuntimeException("Search attribute displayname can only be used, if no other attribute is set before!");
    }
    setSearchAttribute("com.sap.security.core.usermanagement", "displayname", displayname, mode, caseSensitive);
    // The flag is set after the element is added. If the add throws, the filter does not enter
    // display name mode.
    displayNameSet = true;
  }

  /**
   * set a description
   * @param description attribute value
   * @param mode the allowed values are EQUALS, LIKE, LESS_THAN, LARGER_THAN
   */
  public void setDescription(String description, int mode, boolean caseSensitive) {
    setSearchAttribute("com.sap.security.core.usermanagement", "description", description, mode, caseSensitive);
  }

  /**
   * get a description
   *
   * @return String description
   */
  public String getDescription() {
    return getSearchAttributes("com.sap.security.core.usermanagement", "description")[0];
  }

  public SearchCriteria getSearchCriteriaForDisplayName() throws UMException {
	    // The adapter list, from datasource or TENANT, is passed on as is. Null means no
	    // restriction.
	    SearchCriteria sc = new SearchCriteria(true, getSearchPrincipalType());
	    sc.setDataSourcesToSearch(mAdaptersToSeach);
	    int operatore = -1;
	    Object value = null;   
	    boolean caseSensitive = true;
	    boolean found = false;
	    
	    // Only the first displayname element is used. Its operator is applied to both uniquename
	    // and displayname, so a display name search also matches unique names.
	    for(int i = 0; i < getElementSize() && !found; i++){
	    	ISearchAttribute sElement = getSearchElementAt(i);
	    	if(sElement.getAttributeName().equals("displayname") &&
	    			sElement.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")){
	    		found = true;
	    		operatore = sElement.getOperator();
	    		value = sElement.getAttributeValue();
	    		caseSensitive = sElement.isCaseSensitive();
	    	}
	    }
	    
	    if(!found){
	    	throw new UMException("Displayname attribute in searchfilter not found!");
	    }
	    // Operators 0 to 3 follow the toString mapping (EQUALS, LIKE, GREATER_THAN, LESS_THAN).
	    // Any other operator adds no element, and the criteria go out with only the adapter list.
	    switch (operatore) {
	    case ISearchAttribute.EQUALS_OPERATOR:
	    	sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
	    	sc.addEqualsElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
	    	break;
	    case ISearchAttribute.LIKE_OPERATOR:
	    	sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
	    	sc.addLikeElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
	    	break;
	    case ISearchAttribute.GREATER_THAN_OPERATOR:
	    	sc.addGreaterThanElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
	    	sc.addGreaterThanElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
	    	break;
	    case ISearchAttribute.LESS_THAN_OPERATOR:
	    	sc.addLessThanElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
	    	sc.addLessThanElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
	    	break;
	    default:
	    	break;
	    }

	    return sc;
	  }

  private int _resultSize = 0;

  /**
   * Set maximum number of results returned by this search. In AND mode only allowed if at most one attribute is set.
   * @param resultSize Determines the maximum number of rows returned by this search.
   */
  public void setMaxSearchResultSize(int resultSize) {
    // A limit of 0 or less is always accepted and means no limit. A positive limit is refused in
    // AND mode once more than one element exists.
    if( resultSize>0 && _allSearchElements.size()>1 && _searchMethod==0){
      throw new UMRuntimeException("max search result can only be set if only one attribute is set");
    }
    _resultSize = resultSize;
  }

  /**
   * Returns the set maximum number of rows returned by this search.
   * @return The defined max size as int. If it is not set, this methor returns 0, which means, no maximum size is defined.
   */
  public int getMaxSearchResultSize() {
    return _resultSize;
  }
}
