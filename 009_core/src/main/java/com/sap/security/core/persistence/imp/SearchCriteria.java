/*
 * Holds the attribute conditions for a principal search and, afterwards, checks single principals
 * against them in memory. Each constructor that takes a principal type puts an equality condition
 * on that type first, so element 0 is the principal-type condition that
 * removePrincipalTypeAttribute() and clear() rely on. Callers feed attribute values through
 * checkPrincipal(), which fills the transient checked and excluded sets and, in AND mode,
 * per-element principal sets. getPrincipalCheckResult() then combines these, so it must come after
 * the checks. A size limit and the element count restrict each other, and error status builds up
 * as OR-ed bit flags.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.persistence.ISearchElement;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.util.imp.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchCriteria implements ISearchCriteria {

	static final long serialVersionUID = -3498946438300788220L;
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/SearchCriteria.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	/**
	 * search finished without any error.
	 */
	public final static int SEARCH_RESULT_OK = 0;

	/**
	 * result was found but should not be used since maintenance in
	 * underlying repositories is in progress.
	 */
	public final static int SEARCH_RESULT_INCOMPLETE = 1;

	/**
	 * no result found due to a search error.
	 * Please check all other flags before making
	 * any kind of decission.
	 */
	public final static int SEARCH_RESULT_UNDEFINED = 2;

	/**
	 * size limit for search was exceeded
	 */
	public final static int SIZE_LIMIT_EXCEEDED = 4;

	/**
	 * time limit for search was exceeded
	 */
	public final static int TIME_LIMIT_EXCEEDED = 8;

	/**
	 * Both sets are filled only by checkPrincipal() and are not serialized, so check results do
	 * not survive serialization or clone().
	 */
	private transient IPersistenceCollection checkedPrincipals;
	private transient IPersistenceCollection excludedPrincipals;
	/**
	 * Raw flag as given to the constructor; isOrMode() may report false even when this is true,
	 * but the checking code reads the field directly.
	 */
	private boolean isOrMode;
	private List elements;
	private String mPrincipalType;
	/**
	 * Bit set built from the error constants; 0 means SEARCH_RESULT_OK.
	 */
	private int mSearchStatus;
	private String[] mDataSourcesToSearch;
	/**
	 * 0 means no limit; setSearchSizeLimit() turns any value below 1 into 0.
	 */
	private int mSearchSizeLimit;

	private IPersistenceMap mTransientSearchFlags;

	/**
	 * Leaves elements null and adds no principal-type element; clone() relies on this and fills
	 * every field itself.
	 */
	public SearchCriteria() {
		
	}
	
	public SearchCriteria(String principalType) {
		this(false, principalType);
	}

	public SearchCriteria(
		String principalType,
		String[] searchDataSources) {
		this(false, principalType);
		this.mDataSourcesToSearch = searchDataSources;
	}

	/**
	 * The principal-type condition is added while mSearchSizeLimit is still 0, so the size-limit
	 * check in addEqualsElement() cannot throw here.
	 */
	public SearchCriteria(boolean orMode, String principalType) {
		this.isOrMode = orMode;
		this.mPrincipalType = principalType;
		this.elements = new ArrayList(2);
		mSearchStatus = 0;
		addEqualsElement(
			"com.sap.security.core.usermanagement",
			"PRINCIPAL_TYPE_ATTRIBUTE",
			principalType,
			true);
		mSearchSizeLimit = 0;
	}

	public SearchCriteria(
		boolean orMode,
		String principalType,
		String[] searchDataSources) {
		this(orMode, principalType);
		this.mDataSourcesToSearch = searchDataSources;
	}

	/**
	 * The element list is rebuilt but holds the same Element objects, the data-source array and
	 * flag map are copied entry by entry, and the checked/excluded sets are not copied.
	 */
	public Object clone() {
		SearchCriteria result = new SearchCriteria();
		result.isOrMode = this.isOrMode;
		result.mPrincipalType = this.mPrincipalType;
		result.mSearchStatus = this.mSearchStatus;
		result.mSearchSizeLimit = this.mSearchSizeLimit;
		result.mExtendedSearch = this.mExtendedSearch;
		if (this.mDataSourcesToSearch != null) {
			result.mDataSourcesToSearch =
				new String[this.mDataSourcesToSearch.length];
			for (int i = 0;
				i < this.mDataSourcesToSearch.length;
				i++) {
				result.mDataSourcesToSearch[i] =
					this.mDataSourcesToSearch[i];
			}
		}
		if (this.mTransientSearchFlags != null) {
			result.mTransientSearchFlags =
				new PersistenceMap();
			Iterator iter =
				this.mTransientSearchFlags.keySet().iterator();
			Object key;
			while (iter.hasNext()) {
				key = iter.next();
				result.mTransientSearchFlags.put(
					key,
					this.mTransientSearchFlags.get(key));
			}
		}
		if (this.elements != null) {
			result.elements = new ArrayList(this.elements.size());
			Iterator iter = this.elements.iterator();
			while (iter.hasNext()) {
				result.elements.add(iter.next());
			}
		}
		return result;
	}

	/**
	 * A positive limit is refused in AND mode once there are more than two elements. For example
	 * [type, lastName] accepts setSearchSizeLimit(100), but [type, lastName, firstName] throws.
	 */
	public void setSearchSizeLimit(int sizeLimit) {
		if (sizeLimit < 1) {
			mSearchSizeLimit = 0;
		} else {
			if (this.elements.size() > 2 && !this.isOrMode) {
				throw new UMRuntimeException(
					"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
			} else {
				mSearchSizeLimit = sizeLimit;
			}
		}
	}

	public int getSearchSizeLimit() {
		return mSearchSizeLimit;
	}

	/**
	 * Flags accumulate: errorOccurred(SIZE_LIMIT_EXCEEDED) then errorOccurred(TIME_LIMIT_EXCEEDED)
	 * leaves status 4 | 8 = 12.
	 */
	public void errorOccurred(int errorType) {
		this.mSearchStatus |= errorType;
	}

	/**
	 * True only if every bit of errorType is set; with status 12, checking 4 gives true and 1
	 * gives false, and checking 0 is always true.
	 */
	public boolean isErrorOccurred(int errorType) {
		return ((this.mSearchStatus & errorType) == errorType);
	}

	public boolean isErrorOccurred() {
		return this.mSearchStatus != 0;
	}

	public int getSearchStatus() {
		return this.mSearchStatus;
	}

	public String getPrincipalType() {
		return this.mPrincipalType;
	}

	public void addGreaterThanElement(
		String nameSpace,
		String attributeName,
		Object attributeValue,
		boolean caseSensitive) {
		// Counterpart of setSearchSizeLimit(): with a limit in AND mode, the list may not grow
		// past the principal-type element plus one condition, so adding a third element throws.
		if (!isOrMode
			&& mSearchSizeLimit > 0
			&& this.elements.size() == 2) {
			throw new UMRuntimeException(
				"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
		} else {
			this.elements.add(
				new Element(
					nameSpace,
					attributeName,
					attributeValue,
					ISearchAttribute.GREATER_THAN_OPERATOR,
					caseSensitive));
		}
	}

	public void addLessThanElement(
		String nameSpace,
		String attributeName,
		Object attributeValue,
		boolean caseSensitive) {
			if (!isOrMode
			&& mSearchSizeLimit > 0
				&& this.elements.size() == 2) {
				throw new UMRuntimeException(
					"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
			} else {
			this.elements.add(
				new Element(
					nameSpace,
					attributeName,
					attributeValue,
					ISearchAttribute.LESS_THAN_OPERATOR,
					caseSensitive));
		}
	}

	public void addEqualsElement(
		String nameSpace,
		String attributeName,
		Object attributeValue,
		boolean caseSensitive) {
			if (!isOrMode
			&& mSearchSizeLimit > 0
				&& this.elements.size() == 2) {
				throw new UMRuntimeException(
					"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
			} else {
			this.elements.add(
				new Element(
					nameSpace,
					attributeName,
					attributeValue,
					ISearchAttribute.EQUALS_OPERATOR,
					caseSensitive));
		}
	}

	/**
	 * The mode is passed to Element unchecked; a mode outside the four known operators makes
	 * equalsValue() return false for every value.
	 */
	public void addSearchElement(
		String nameSpace,
		String attributeName,
		Object attributeValue,
		int mode,
		boolean caseSensitive) {
			if (!isOrMode
			&& mSearchSizeLimit > 0
				&& this.elements.size() == 2) {
				throw new UMRuntimeException(
					"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
			} else {
			this.elements.add(
				new Element(
					nameSpace,
					attributeName,
					attributeValue,
					mode,
					caseSensitive));
		}
	}

	public void addLikeElement(
		String nameSpace,
		String attributeName,
		Object attributeValue,
		boolean caseSensitive) {
			if (!isOrMode
			&& mSearchSizeLimit > 0
				&& this.elements.size() == 2) {
				throw new UMRuntimeException(
					"Using search size limits is only allowed if the search criteria for and search contains exactly one attribute.");
			} else {
			this.elements.add(
				new Element(
					nameSpace,
					attributeName,
					attributeValue,
					ISearchAttribute.LIKE_OPERATOR,
					caseSensitive));
		}
	}

	/** Whether the search may be done as a paged (extended) search on an LDAP directory. */
	private boolean mExtendedSearch;

	/** Marks this search as one that may be done as a paged (extended) LDAP search. */
	public void setExtendedSearch(boolean extendedSearch) {
		mExtendedSearch = extendedSearch;
	}

	/** @return true if the search may be done as a paged (extended) LDAP search; default false */
	public boolean extendedSearch() {
		return mExtendedSearch;
	}

	/**
	 * With fewer than two elements there is nothing to combine, so OR is reported as AND.
	 */
	public boolean isOrMode() {
		if (this.isOrMode && this.elements.size() < 2) {
			return false;
		}
		return this.isOrMode;
	}

	public ISearchElement getElement(int i) {
		return (ISearchElement) this.elements.get(i);
	}

	public ISearchAttribute getAttribute(int i) {
		return (ISearchAttribute) this.elements.get(i);
	}

	public int getElementSize() {
		return this.elements.size();
	}

	public String[] getDataSourcesToSearch() {
		return this.mDataSourcesToSearch;
	}

	public void setDataSourcesToSearch(String[] searchDataSources) {
		this.mDataSourcesToSearch = searchDataSources;
	}

	/**
	 * Assumes element 0 is the principal-type condition; on an empty list this throws
	 * IndexOutOfBoundsException.
	 */
	public void removePrincipalTypeAttribute() {
		this.elements.remove(0);
	}

	/**
	 * Records, for one attribute value of one principal, whether it meets the matching conditions,
	 * so results build up over many calls.
	 */
	public void checkPrincipal(
		String uniqueID,
		String namespace,
		String attribute,
		Object value) {

		// Only IDs beginning with this criteria's principal type are considered, and an ID already
		// excluded is ignored for good.
		if (uniqueID != null && uniqueID.startsWith(mPrincipalType)) {
			if (excludedPrincipals == null
				|| !excludedPrincipals.contains(uniqueID)) {
					Iterator iter = this.elements.iterator();
				Element e;

				while (iter.hasNext()) {
					e = (Element) iter.next();
					// Only elements with the same namespace and attribute name take part; a value
					// for an attribute with no condition changes nothing.
					if (e.equals(namespace, attribute)) {
						if (e.equalsValue(value)) {
							if (checkedPrincipals == null) {
									checkedPrincipals = new PersistenceCollection();
								}
							checkedPrincipals.add(uniqueID);
							// In AND mode the element also remembers the principal, so
							// getPrincipalCheckResult() can require a match on every element.
							if (!isOrMode) {
								e.addPrincipal(uniqueID);
							}
						} else {
							// In AND mode one failing condition excludes the principal, even if
							// other values for it matched.
							if (!isOrMode) {
								if (excludedPrincipals == null) {
									excludedPrincipals = new PersistenceCollection();
								}
								excludedPrincipals.add(uniqueID);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In OR mode any recorded match counts. In AND mode, excluded IDs are removed first, then any
	 * ID missing from some element's principal set. Example: elements [type, lastName], and
	 * principal P matched lastName but no type value was checked for it; P is not in element 0's
	 * set and is dropped. May return null if nothing matched.
	 */
	public IPersistenceCollection getPrincipalCheckResult() {
		if (isOrMode) {
			return checkedPrincipals;
		} else {
			if (checkedPrincipals != null) {
				if (excludedPrincipals != null) {
					// Modifies the collection in place, so calling this again works on the already
					// reduced set.
					checkedPrincipals.removeAll(excludedPrincipals);
				}
				Iterator iter = checkedPrincipals.iterator();
				String uniqueID;
				while (iter.hasNext()) {

					uniqueID = (String) iter.next();

					// Stops at the first element lacking the ID, because the iterator may remove
					// it only once.
					boolean removed = false;
					Iterator iter2 = this.elements.iterator();
					Element e;
					while (iter2.hasNext() && !removed) {
						e = (Element) iter2.next();
						if (!e.containsPrincipal(uniqueID)) {
														iter.remove();
							removed = true;
						}
					}
				}
			}
		}
		return checkedPrincipals;
	}

	public void setTransientSearchFlags(IPersistenceMap map) {
		mTransientSearchFlags = map;
	}

	/**
	 * Null keys or values are silently ignored; the map is created on first use.
	 */
	public void setTransientSearchFlag(String key, Object value) {
		if (key != null && value != null) {
			if (mTransientSearchFlags == null) {
				mTransientSearchFlags = new PersistenceMap();
			}
			mTransientSearchFlags.put(key, value);
		}
	}

	public Object getTransientSearchFlag(String key) {
		if (mTransientSearchFlags == null) {
			return null;
		}
		return mTransientSearchFlags.get(key);
	}

	/**
	 * Without a stored map a new empty one is returned, so changes to it are not kept; use
	 * setTransientSearchFlag() instead.
	 */
	public IPersistenceMap getTransientSearchFlags() {
		if (mTransientSearchFlags == null) {
			return new PersistenceMap();
		}
		return mTransientSearchFlags;
	}

	/**
	 * One search condition; it also serves as the ISearchAttribute and ISearchElement returned by
	 * getAttribute() and getElement().
	 */
	private static class Element
		implements ISearchAttribute, ISearchElement, Serializable {

		static final long serialVersionUID = 1305388022793634759L;	
		private final String nameSpace;
		private final String attributeName;
		private final Object attributeValue;
		// 0 = equals, 1 = like, 2 = greater than, 3 = less than
		private final int op;
		private final boolean mcaseSensitive;

		/**
		 * IDs that matched this condition in AND mode; not serialized.
		 */
		private transient IPersistenceCollection mPrincipals;

		private Element(
			String nameSpace,
			String attributeName,
			Object attributeValue,
			int op,
			boolean caseSensitive) {

			// a like search without wildcards is an equals search
			if (attributeValue instanceof String
				&& op == ISearchAttribute.LIKE_OPERATOR) {
				String val = (String) attributeValue;
				// A LIKE value with neither '*' nor '?' is stored as EQUALS, so getOperator() and
				// toString() report EQUALS for it.
				if (val.indexOf('*') == -1 && val.indexOf('?') == -1) {
										op = ISearchAttribute.EQUALS_OPERATOR;
				}
			}

			this.nameSpace = nameSpace;
			this.attributeName = attributeName;
			this.attributeValue = attributeValue;
			this.op = op;
			this.mcaseSensitive = caseSensitive;
		}

		public boolean equals(String namespace, String attribute) {
			return (
				(this.attributeName.equals(attribute))
					&& (this.nameSpace.equals(namespace)));
		}

		/**
		 * Only String values against a String condition are compared; any other type, including
		 * null, gives false.
		 */
		public boolean equalsValue(Object value) {
			if (value instanceof String && this.attributeValue instanceof String) {
				switch (this.op) {
					case ISearchAttribute.EQUALS_OPERATOR :
						if (!mcaseSensitive) {
							String thisValue =
								((String) this.attributeValue).toUpperCase();
							return thisValue.equals(
								((String) value).toUpperCase());
						} else {
							return (this.attributeValue.equals(value));
						}
					case ISearchAttribute.LIKE_OPERATOR :
						// When the pattern contains backslashes, each one is doubled before
						// matching; for example a\b* becomes a\\b*.
						if (((String) this.attributeValue).indexOf('\\') != -1) {
							StringBuffer pattern =
								new StringBuffer(((String) this.attributeValue).length() + 5);
							char c;
							for (int i = 0;
								i < ((String) this.attributeValue).length();
								i++) {
								c = ((String) this.attributeValue).charAt(i);
								if (c == '\\') {
									pattern.append('\\');
								}
								pattern.append(c);
							}
							// The third argument is the inverse of case sensitivity, so a
							// case-insensitive condition passes true.
							return Util.patternMatch(
								(String) value,
								pattern.toString(),
								!mcaseSensitive);
						} else {
							return Util.patternMatch(
								(String) value,
								(String) this.attributeValue,
								!mcaseSensitive);
						}
					// Lexicographic String order: the checked value must sort after the stored
					// one. Case-insensitive, "b" against "A" compares "B" with "A" and gives true.
					case ISearchAttribute.GREATER_THAN_OPERATOR :
						if (mcaseSensitive) {
							return ((String) value).compareTo(
								(String) this.attributeValue)
								> 0;
						} else {
							return ((String) value).toUpperCase().compareTo(
								((String) this.attributeValue).toUpperCase())
								> 0;
						}
					case ISearchAttribute.LESS_THAN_OPERATOR :
						if (mcaseSensitive) {
							return ((String) value).compareTo(
								(String) this.attributeValue)
								< 0;
						} else {
							return ((String) value).toUpperCase().compareTo(
								((String) this.attributeValue).toUpperCase())
								< 0;
						}
					// Unknown operators match nothing.
					default :
						return false;
				}
			}
			return false;
		}

		private Element(
			String nameSpace,
			String attributeName,
			Object attributeValue,
			int op) {
			this(nameSpace, attributeName, attributeValue, op, false);
		}

		/**
		 * Operator 0 here is the same value used as the EQUALS operator in toString(), per the
		 * field's note.
		 */
		private Element(
			String nameSpace,
			String attributeName,
			Object attributeValue) {
			this(
				nameSpace,
				attributeName,
				attributeValue,
				0,
				false);
		}

		/**
		 * The set is created on first use, so containsPrincipal() returns false for elements that
		 * never matched.
		 */
		public void addPrincipal(String uniqueID) {
			if (mPrincipals == null) {
				mPrincipals = new PersistenceCollection();
			}
			mPrincipals.add(uniqueID);
		}

		public boolean containsPrincipal(String uniqueID) {
			if (this.mPrincipals != null) {
				return this.mPrincipals.contains(uniqueID);
			}
			return false;
		}

		public boolean isCaseSensitive() {
			return this.mcaseSensitive;
		}

		public String getAttributeNameSpace() {
			return this.nameSpace;
		}

		public String getAttributeName() {
			return this.attributeName;
		}

		public Object getAttributeValue() {
			return this.attributeValue;
		}

		public int getOperator() {
			return this.op;
		}

		public String toString() {
			StringBuffer res = new StringBuffer();
			res.append(this.nameSpace);
			res.append("|->");
			res.append(this.attributeName);

			if (this.attributeValue == null) {
				res.append(" NOT_SET ");
			} else {
				// An operator outside the four known values adds no operator word, only the value.
				switch (this.op) {
					case ISearchAttribute.EQUALS_OPERATOR :
						res.append(" EQUALS ");
						break;
					case ISearchAttribute.LIKE_OPERATOR :
						res.append(" LIKE ");
						break;
					case ISearchAttribute.GREATER_THAN_OPERATOR :
						res.append(" GREATER_THAN ");
						break;
					case ISearchAttribute.LESS_THAN_OPERATOR :
						res.append(" LESS_THAN ");
						break;
				}
				res.append(this.attributeValue);

				if (this.mcaseSensitive) {
					res.append(" (case sensitive)");
				} else {
					res.append(" (not case sensitive)");
				}

			} // if attrib value = null  
			return res.toString();
		}
	}

	/**
	 * Resets to just the principal-type condition; the list is empty when it is re-added, so a set
	 * size limit does not throw.
	 */
	public void clear() {
		this.elements.clear();
		addEqualsElement(
			"com.sap.security.core.usermanagement",
			"PRINCIPAL_TYPE_ATTRIBUTE",
			mPrincipalType,
			true);
	}

	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("***************************************************************************\n");
		res.append("* ");
		res.append(getClass().getName());
		res.append("\n");
		res.append("* looking for: \"");
		res.append(this.mPrincipalType);
		if (this.mDataSourcesToSearch != null) {
			res.append("\" on [");
			// Puts a comma before every data source except the first.
			boolean firstSet = false;
			for (int i = 0; i < this.mDataSourcesToSearch.length; i++) {
				if (firstSet) {
					res.append(",");
				}
				res.append(this.mDataSourcesToSearch[i]);
				firstSet = true;
			}
			res.append("]");
		} else {
			res.append("\" on all repositories");
		}
		res.append(".\n");
		res.append("* Using ");
		if (isOrMode) {
			res.append("OR");
		} else {
			res.append("AND");
		}
		res.append(" mode");
		if (this.mSearchSizeLimit > 0) {
			res.append(" with size limit ");
			res.append(this.mSearchSizeLimit);
		} else {
			res.append(" without size limit");
		}
		res.append(".\n");
		res.append("*\n");
		for (int i = 0; i < elements.size(); i++) {
			res.append("* ");
			res.append(((ISearchAttribute) this.elements.get(i)).toString());
			res.append("\n");
		}
		res.append(
			"***************************************************************************\n");

		return res.toString();
	}
	
	
}
