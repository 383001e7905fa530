/*
 * Provides a collection whose membership checks on Strings ignore case. add and addAll record each
 * String under its lower-case form in a map that is created on first use, and the latest spelling
 * wins. contains uses that map to find a stored spelling and then checks the underlying
 * collection, and containsAll repeats contains for each element. clone gives the copy its own map.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.core.persistence.IPersistenceMap;

import java.util.Collection;
import java.util.Iterator;

public class CaseInsensitivePersistenceCollection extends PersistenceCollection
{
  static final long serialVersionUID = 1197917611392908852L;

  /**
   * Maps a lower-case key to the most recently added original spelling; it stays null until a
   * String is added.
   */
  private IPersistenceMap mMappingTable;

  public boolean add(Object element)
  {
    if( element instanceof String) {
      if(mMappingTable == null) {
        mMappingTable = new PersistenceMap();
      }
      // Adding "Admin" and then "ADMIN" leaves "admin" mapped to "ADMIN".
      mMappingTable.put(((String)element).toLowerCase(), element);
    }
    return super.add(element);
  }

  public Object clone() {
    Object result = super.clone();
    if(mMappingTable != null) {
      // Entries are copied into a fresh map, so later adds to the clone or the original do not
      // affect each other's map.
      IPersistenceMap map = new PersistenceMap();
      Iterator iter = mMappingTable.keySet().iterator();
      while(iter.hasNext()) {
        Object key = iter.next();
        map.put(key, mMappingTable.get(key));
      }
      ((CaseInsensitivePersistenceCollection)result).mMappingTable = map;
      return result;
    } else {
     return result;
    }
  }

  public boolean addAll(Collection collection)
  {
    if (collection != null)
    {
      Iterator iter = collection.iterator();
      while(iter.hasNext()) {
        Object element = iter.next();
        if( element instanceof String) {
          if(mMappingTable == null) {
            mMappingTable = new PersistenceMap();
          }
          mMappingTable.put(((String)element).toLowerCase(), element);
        }
      }
    } // end if
    return super.addAll(collection);
  }

  private String getRealCase(Object mixedCase) {
    if(mMappingTable != null && mixedCase != null) {
      if(mixedCase instanceof String) {
        // Returns null when no String with this lower-case form was recorded.
        return (String) mMappingTable.get(((String)mixedCase).toLowerCase());
      }
    }
    return null;
  }

  public boolean contains(Object element)
  {
    String realName = getRealCase(element);
    if(realName != null) {
      // If the recorded spelling is not present, fall back to scanning for any String with the
      // same lower-case form.
      if(super.contains(realName)) {
        return true;
      }
      String key = realName.toLowerCase();
      Iterator iter = iterator();
      while(iter.hasNext()) {
        Object stored = iter.next();
        if(stored instanceof String && ((String)stored).toLowerCase().equals(key)) {
          return true;
        }
      }
      return false;
    } else {
      // Non-Strings and Strings that were never recorded use the ordinary equality check.
      return super.contains(element);
    }
  }

  public boolean containsAll(Collection collection)
  {
    if (collection != null)
    {
      // Each element is looked up through contains, so the check works case-insensitively.
      Iterator iter = collection.iterator();
      while(iter.hasNext()) {
        if(!contains(iter.next())) {
          return false;
        }
      }
      return true;
    } // end if
    // A null argument yields false, while an empty collection reaches the true above.
    return false;
  }
}
