/*
 * Holds the attribute data of one principal as a two-level map from namespace to attribute name to
 * a collection of values. Alongside it are per-attribute expiry stamps, direct parent IDs grouped
 * by a four-character type, and a checked existence flag. The unique ID is split on dots into
 * type, home data source and private part whenever it is set. Data from another bag is folded in
 * by assimilatePrincipalDatabag, which keeps and appends to values already held, or by
 * mergePrincipalDatabag, which lets the incoming data win and, for maintenance bags, applies set,
 * delete, add and remove passes in that order. Reads through getValuesInternal delete attributes
 * whose stamp has expired, so several read methods can change stored data, and most methods that
 * touch the maps lock the bag.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.TimeStampInfo;
import com.sap.security.core.persistence.datasource.PersistenceException;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Serves both the public and the internal databag interface from one instance; equality and
 * hashing rest on the unique ID.
 */
public class PrincipalDatabag implements IPrincipalDatabag,
                                         IInternalPrincipalDatabag {

  static final long serialVersionUID = 2350988989598760806L;

  ////////////////////////////////////////////////////////////////////////////
  //
  // member data
  //
  ////////////////////////////////////////////////////////////////////////////

  protected static final char PRINCIPAL_ID_SEPARATOR = '.';

  /**
   * Namespace name mapped to a map of attribute name to value collection; both constructors create
   * it, so it is not null after construction.
   */
  protected IPersistenceMap nameSpaces = null;
  /**
   * Same two-level shape as nameSpaces but holding one TimeStampInfo per attribute; stays null
   * until the first setTimeStamp call.
   */
  protected IPersistenceMap timeStamps = null;
  /**
   * Unique principal ID; null while the bag is unbound, which makes getIDParts try to bind a copy
   * of the bag.
   */
  protected String id;
  /**
   * Type, home data source and private part of id, or null when id is null or not of the form
   * type.source.rest with a four-character type.
   */
  protected String[] idParts;
  /**
   * Whether mExists holds a checked answer; exists() refuses to answer while this is false.
   */
  protected boolean mExistenceChecked = false;
  protected boolean mExists;
  /**
   * Direct parent IDs grouped under the first four characters of each ID; null until
   * setDirectParents runs.
   */
  protected IPersistenceMap mDirectParents;

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabag.java#4 $ from $DateTime: 2011/12/07 12:47:15 $ ($Change: 26375 $)";
  
  /**
   * Data source names carried with the bag; this class only stores, returns and copies them.
   */
  private String[] mDataSourcesToCreate;
  /**
   * Priority from 0 to 9, starting at 0; setPriority ignores values outside that range.
   */
  private int mPriority;

  /**
   * Once true it stays true through merges, since each merge ORs in the incoming bag's flag.
   */
  protected boolean mLocalCacheUpdateOnly; // default false -> update all DS

  ////////////////////////////////////////////////////////////////////////////
  //
  // public methods
  //
  ////////////////////////////////////////////////////////////////////////////

  public PrincipalDatabag() {
    // Leaves id and idParts null, so the bag counts as unbound until setUniqueID gives it an ID.
    mExistenceChecked = false;
    nameSpaces = new PersistenceMap();
  }
  
  /**
   * Delegates to the ID constructor, so the ID is parsed before the data source list is stored.
   */
  public PrincipalDatabag(String uniqueID, String [] dataSources) {
    this(uniqueID);
    mDataSourcesToCreate = dataSources;
  }
  
  /**
   * True when the value starts or ends with a blank; an empty string is never illegal. For example
   * " abc" and "abc " are illegal, "a b" is not.
   */
  protected boolean isIllegalString(String value){
    int length = value.length();
    if (length != 0){
      return (value.charAt(length-1)== ' ' || value.charAt(0)== ' ');
    }
    return false;
  }
  
  /**
   * Each listed type first gets an empty collection (new or cleared), so a listed type with no
   * parent IDs still counts as available, while types not listed keep their old entries. Each ID
   * is then filed under its first four characters. For example types GRUP and ROLE with IDs
   * {GRUP.ds.1} give GRUP -> [GRUP.ds.1] and ROLE -> [].
   */
  public synchronized void setDirectParents(IPersistenceCollection directParents,
                                            String [] principalTypes){

    if (mDirectParents == null) {
      mDirectParents = new PersistenceMap();
    }

    int size = principalTypes.length;

    for (int i = 0; i < size; i++) {
      IPersistenceCollection dummy = (IPersistenceCollection)mDirectParents.
          get(principalTypes[i]);

      if (dummy == null) {
        mDirectParents.put(principalTypes[i], new PersistenceCollection());
      }
      else {
        dummy.clear();
      }
    }

    // With a null ID collection the listed types stay recorded as empty, not as missing.
    if (directParents == null) {
      return;
    }

    Iterator it = directParents.iterator();

    while (it.hasNext()) {
      String id = (String)it.next();
      // The type key is the first four characters, the same length setPrincipalDatabagIDParts
      // requires of the type part.
      String typ = id.substring(0, 4);

      IPersistenceCollection c = (IPersistenceCollection)mDirectParents.get(typ);

      // An ID whose type was not listed still gets its own entry.
      if (c == null) {
        c = new PersistenceCollection();
        mDirectParents.put(typ, c);
      }

      c.add(id);
    }
  }

  /**
   * True only if parents were recorded at all and every requested type has an entry, even an empty
   * one. With no recorded parents it is false even for an empty type array; with parents recorded
   * and an empty array it is true.
   */
  public synchronized boolean allDirectParentsAvailable(String [] principalTypes){

    boolean result = false;

    if ( (mDirectParents == null)
        || mDirectParents.isEmpty()) {
      return result;
    }

    int size = principalTypes.length;

    for (int i = 0; i < size; i++) {
      if (mDirectParents.get(principalTypes[i]) == null) {
        return false;
      }
    }

    result = true;

    return result;
  }

  /**
   * Returns the collection held in the bag for one type, or null when that type or all parent data
   * is missing.
   */
  public synchronized IPersistenceCollection getDirectParents(String
    principalType){

    if ( (mDirectParents == null)
        || mDirectParents.isEmpty()) {
      return null;
    }

    return (IPersistenceCollection)mDirectParents.get(principalType);
  }

  /**
   * Unions the parents of all requested types into a new collection, or returns null unless every
   * type is available, so callers can tell unknown parents from an empty result.
   */
  public synchronized IPersistenceCollection getDirectParents(String []
    principalTypes){

    if (!allDirectParentsAvailable(principalTypes)) {
      return null;
    }

    int size = principalTypes.length;
    IPersistenceCollection result = new PersistenceCollection();

    for (int i = 0; i < size; i++) {
      result.addAll( (IPersistenceCollection)mDirectParents.get(
          principalTypes[i]));
    }

    return result;
  }

  /**
   * Scans namespace names, attribute names and String values for a leading or trailing blank and
   * stops at the first hit. Values that are not Strings are not checked, and the values of the
   * old-password attribute in the user management namespace are skipped. Values are read through
   * getValuesInternal, so expired attributes are dropped during the scan.
   */
  public boolean containsIllegalData() {
    Iterator en1 = getAllNameSpacesInternal().iterator();
    while (en1.hasNext()) {
      String namespace = (String)en1.next();

      if(isIllegalString(namespace)) {
        return true;
      }

      Iterator en2 = getAllAttributesInternal(namespace).iterator();
      while (en2.hasNext()) {
        String attribute = (String)en2.next();

        if(isIllegalString(attribute)) {
          return true;
        }

        // note : getAllNameSpacesInternal and getAllAttributesInternal return
        // only non-null values. Thereby, no null-checks are necessary

        /*
        HACK: ATTRIBUTE CHANGE PASSWORD is oldpassword must it's got a blank in value.
        */

        if ( ("oldpassword").equals(attribute) &&
             ("com.sap.security.core.usermanagement").equals(namespace)
           ) {
          continue;
        } else {
          IPersistenceCollection values = getValuesInternal(namespace, attribute);
          Iterator iter = values.iterator();
          while (iter.hasNext()) {
            Object value = iter.next();
            if (value instanceof String) {
              if(isIllegalString((String)value)) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Splits the ID at its first two separators; anything after the second stays in the private
   * part. "USER.DS1.a.b" gives [USER, DS1, a.b]; "USR.DS1.x" (three-character type) and "USER.x"
   * (one separator) both leave idParts null, as does a null ID.
   */
  protected void setPrincipalDatabagIDParts(String principalID){

    if (principalID == null) {
      this.idParts = null;

      return;
    }

    int firstOccurrence = principalID.indexOf(PRINCIPAL_ID_SEPARATOR);

    this.idParts = new String[3];

    boolean valid = false;

    if (firstOccurrence != -1) {
      // get the principal type
      this.idParts[0] = principalID.substring(0, firstOccurrence);
      principalID = principalID.substring(firstOccurrence + 1,
                                          principalID.length());

      // get the home data source and the uuid
      firstOccurrence = principalID.indexOf(PRINCIPAL_ID_SEPARATOR);

      if (firstOccurrence != -1) {
        idParts[1] = principalID.substring(0, firstOccurrence);
        idParts[2] = principalID.substring(firstOccurrence + 1,
                                           principalID.length());

        // Only the type length is checked; empty source or private parts still pass, e.g. "USER.."
        // gives [USER, "", ""].
        valid = idParts[0].length() == 4;
      }
    }

    if (!valid) {
      this.idParts = null;
    }
  }

    
  /**
   * Parses the ID right away so getIDParts and toString can use its parts.
   */
  public PrincipalDatabag(String uniqueID) {
    nameSpaces = new PersistenceMap();
    id = uniqueID;
    setPrincipalDatabagIDParts(uniqueID);

    mExistenceChecked = false;
    mPriority = 0;
  } 
  
  public String[] getDataSourcesToCreate() {
    return mDataSourcesToCreate;
  }

  public void setDataSourcesToCreate(String[] searchDataSources) {
    mDataSourcesToCreate = searchDataSources;
  }  

  /**
   * Out-of-range values are ignored rather than clamped, so setPriority(10) keeps the current
   * priority.
   */
  public void setPriority(int priority) {
    if (priority>-1 && priority < 10) {
      mPriority = priority;
    }
  }

  /**
   * Drops all attribute values but keeps timestamps, parents, ID and existence state.
   */
  public synchronized void clear() {
    nameSpaces.clear();  
  }

  public int getPriority() {
    return mPriority;
  }

  /**
   * Equality rests only on the unique IDs of both sides; if either ID is null the result is false.
   */
  public boolean equals(Object o) {
    if (!(o instanceof IPrincipalDatabag) && !(o instanceof IInternalPrincipalDatabag)) {
      return false;
    }
    IPrincipalDatabag p = (IPrincipalDatabag) o;
    if (id != null && p.getUniqueID() != null) {
      return p.getUniqueID().equals(id);
    } else {
      return false;
    }  
  }

  /**
   * Uses the ID hash so bags equal by ID hash alike; without an ID it falls back to the identity
   * hash.
   */
  public int hashCode() {
    if (id != null) {
      return id.hashCode();
    } else {
      return super.hashCode();
    }
  }  


  /**
   * Wraps the Vector in a PersistenceCollection and stores it through the collection overload.
   */
  public synchronized void setAttributeValues(String nameSpace,
                                              String attributeName,
                                              Vector values) {

    setAttributeValues(nameSpace, attributeName, new PersistenceCollection(values));

  }

  /**
   * Removes the attribute's values but leaves its timestamp; an unknown namespace makes this a
   * no-op.
   */
  public synchronized void deleteAttributeValues(String nameSpace, 
                                                 String attributeName) {

    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.
        get(nameSpace);

    if (namespaceProberties == null) {
      return;
    }

    namespaceProberties.remove(attributeName);
  }
  
  /**
   * Folds another bag in while keeping values already held: per incoming attribute the earlier
   * expiry wins, absent incoming values leave local ones alone, and incoming values are appended
   * to a non-empty local set or replace an empty or missing one. Unlike mergePrincipalDatabag, the
   * data source list is always overwritten, even with null.
   */
  public synchronized void assimilatePrincipalDatabag(IInternalPrincipalDatabag principal) {
    if (principal == null) {
      return;
    }
    setDataSourcesToCreate(principal.getDataSourcesToCreate());
    
    Iterator en1 = principal.getAllNameSpaces().iterator();
    while (en1.hasNext()) {
      String nameSpace = (String)en1.next();
      
      Iterator en2 = principal.getAllAttributes(nameSpace).iterator();
      while (en2.hasNext()) {
        String attributeName = (String)en2.next();
        
        TimeStampInfo ts1 = principal.getTimeStamp(nameSpace, attributeName);
        TimeStampInfo ts2 = getTimeStamp(nameSpace, attributeName);
        
        // Keeps the earliest expiry: the incoming stamp is taken when none is held locally or when
        // it runs out sooner. E.g. local validUntil 5000 with incoming 3000 takes 3000; incoming
        // 7000 keeps 5000.
        if (ts2==null && ts1!=null) {
          setTimeStamp(nameSpace, attributeName, ts1);
        }
        if (ts1!=null && ts2!= null && ts1.validUntil < ts2.validUntil) {
          setTimeStamp(nameSpace, attributeName, ts1);
        }
      
        IPersistenceCollection values = principal.getValues(nameSpace, attributeName);
        // If the incoming values are null while this bag already holds values, the values of this
        // bag are kept.
        if (values==null && getValuesInternal(nameSpace, attributeName) == null ) {
          setAttributeValues(nameSpace, attributeName, new PersistenceCollection());
        }
        else if (values == null) {
          // keep the values already held by this bag
        }
        else if (getValuesInternal(nameSpace, attributeName) != null && getValuesInternal(nameSpace, attributeName).size() != 0) {
          Iterator iter = values.iterator();
          while (iter.hasNext()) {
            Object value = iter.next();

            addAttributeValue(nameSpace, attributeName, value);
          }
        }
        else {
          // The incoming collection is cloned before it is stored here rather than stored as is.
          setAttributeValues(nameSpace, attributeName, (IPersistenceCollection)values.clone());
        }
      
      }
    
    }
    
    // Existence is OR-merged: once either bag has checked, this one counts as checked.
    boolean eChecked = principal.isExistenceChecked();

    mExistenceChecked = mExistenceChecked || eChecked;
    
    // exists() throws unless checked, so the incoming answer is read only when the incoming bag
    // was checked; a true from either side stays true.
    if (eChecked) {
      mExists = mExists || principal.exists();
    }
    
    // Locks the incoming bag while walking its parent entries, since that set comes from its
    // parent map, which its own synchronized methods change under the same lock.
    synchronized (principal){
      Set entries = principal.getAvailableDirectParents();
      
      if (entries != null) {
        IPersistenceCollection ids = new PersistenceCollection(entries.size());
        IPersistenceCollection types= new PersistenceCollection();
        
        Iterator iter = entries.iterator();
        
        while (iter.hasNext()) {
          Map.Entry dummy = (Map.Entry)iter.next();
          
          types.add(dummy.getKey());
          ids.addAll( (IPersistenceCollection)dummy.getValue());
        }
        
        // Passing every incoming type resets those types here, so each ends up with exactly the
        // incoming IDs, including types the incoming bag holds as empty.
        setDirectParents(ids,(String[])types.toArray(new String[types.size()]));
      }
    }
    
    
    //Set local CacheUpdate Flag
    if (principal instanceof IPrincipalDatabagMaint
        && this instanceof IPrincipalDatabagMaint) {
      // Applied only when both bags are maintenance bags; once set, the flag stays set.
      mLocalCacheUpdateOnly = ( (IPrincipalDatabagMaint)principal).
          isLocalCacheUpdate()
          || mLocalCacheUpdateOnly;
    }
  }  


  
  /**
   * Returns null when no stamps exist yet, when the namespace has none, or when the attribute has
   * none.
   */
  public synchronized TimeStampInfo getTimeStamp(String nameSpace, String attributeName) {
    
    if (timeStamps!=null) {
      
      IPersistenceMap namespaceProberties = (IPersistenceMap)timeStamps.
          get(nameSpace);
      if (namespaceProberties != null) {
        TimeStampInfo ts = (TimeStampInfo)namespaceProberties.get(attributeName);
        return ts;
      }   
      
    }
    
    return null;
    
  }
  
  /**
   * Stores a stamp, or removes it when tsi is null; a null for a namespace without stamps returns
   * without creating a map.
   */
  public synchronized void setTimeStamp(String nameSpace, String attributeName, TimeStampInfo tsi) {
    if (timeStamps == null) {
      timeStamps = new PersistenceMap();
    }
    
    IPersistenceMap namespaceProberties = (IPersistenceMap)timeStamps.
        get(nameSpace);
    if (namespaceProberties == null) {
      if (tsi == null) {
        return;
      }
      namespaceProberties = new PersistenceMap();
      timeStamps.put(nameSpace, namespaceProberties);
    }
    if (tsi == null) {
      namespaceProberties.remove(attributeName);
    }
    else {
      namespaceProberties.put(attributeName, tsi);
    }
    
  }  
  

  /**
   * Folds another bag in with the incoming data winning. A maintenance bag applies four categories
   * in order: set replaces values, delete empties them, add appends or fills an empty set, remove
   * takes values out; no timestamps are copied in that branch. Any other bag replaces each of its
   * attributes outright and passes on the earlier expiry. The data source list is copied only when
   * this bag has none.
   */
  public synchronized void mergePrincipalDatabag(IInternalPrincipalDatabag
                                                 principal) {
    if (principal == null) {
      return;
    }

    if ( (principal.getDataSourcesToCreate() != null)
        && (this.getDataSourcesToCreate() == null)) {
      setDataSourcesToCreate(principal.getDataSourcesToCreate());
    }

    //special treatment when the datasource is cached
    if (principal instanceof IInternalPrincipalDatabagMaint) {

      //go through attributes erased by maintenance datasource
      Iterator en1 = ( (IInternalPrincipalDatabagMaint) principal).
          getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).
          iterator();

      while (en1.hasNext()) {
        String nameSpace = (String) en1.next();

        Iterator en2 = ( (IInternalPrincipalDatabagMaint) principal).
            getAllAttributes(nameSpace, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();

        while (en2.hasNext()) {

          String attributeName = (String) en2.next();

          IPersistenceCollection values = ( (IInternalPrincipalDatabagMaint)
                                           principal).
              getValues(nameSpace, attributeName, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);

          // A null set value is skipped rather than treated as removal.
          if (values != null) {
            this.setAttributeValues(nameSpace, attributeName, values);
          }
        }

      }

      //go through attributes which are marked as not available

      Iterator en11 = ( (IInternalPrincipalDatabagMaint) principal).
          getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).
          iterator();

      while (en11.hasNext()) {
        String nameSpace = (String) en11.next();

        Iterator en2 = ( (IInternalPrincipalDatabagMaint) principal).
            getAllAttributes(nameSpace, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();

        while (en2.hasNext()) {

          String attributeName = (String) en2.next();

          // An empty collection, not null, so the attribute is kept as having no values instead of
          // being removed with its stamp.
          this.setAttributeValues(nameSpace, attributeName,
                                  new PersistenceCollection());

        }
      }

      //go through attributes where the values were not in the datasource
      // and where all values should be returned

      Iterator en12 = ( (IInternalPrincipalDatabagMaint) principal).
          getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).
          iterator();

      while (en12.hasNext()) {
        String nameSpace = (String) en12.next();

        Iterator en2 = ( (IInternalPrincipalDatabagMaint) principal).
            getAllAttributes(nameSpace, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).
            iterator();

        while (en2.hasNext()) {

          String attributeName = (String) en2.next();

          IPersistenceCollection values = ( (IInternalPrincipalDatabagMaint)
                                           principal).
              getValues(nameSpace,
                        attributeName,
                        IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);

          IPersistenceCollection alreadySetValues = getValuesInternal(
              nameSpace, attributeName);
          // Attributes this bag has never held are not added; only known attributes are extended.
          // E.g. local [] with incoming [a,b] becomes a clone of [a,b]; local [x] becomes [x,a,b].
          if (values!=null && alreadySetValues != null) {
            
            if (alreadySetValues.size() == 0) {
              this.setAttributeValues(nameSpace, attributeName,
                  (IPersistenceCollection) values.clone());
            }
            else {
              Iterator iter = values.iterator();
  
              while (iter.hasNext()) {
                Object o = iter.next();
  
                this.addAttributeValue(nameSpace, attributeName, o);
              }
            }
                  
          }
        }
      }

      //go through attributes which should be removed from the cached datasource
      Iterator en13 = ( (IInternalPrincipalDatabagMaint) principal).
          getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).
          iterator();

      while (en13.hasNext()) {
        String nameSpace = (String) en13.next();

        Iterator en2 = ( (IInternalPrincipalDatabagMaint) principal).
            getAllAttributes(nameSpace, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();

        while (en2.hasNext()) {

          String attributeName = (String) en2.next();

          IPersistenceCollection values = ( (IInternalPrincipalDatabagMaint)
                                           principal).
              getValues(nameSpace, attributeName, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);

          IPersistenceCollection alreadySetValues = getValuesInternal(
              nameSpace, attributeName);
          
          // Removal is skipped when this bag has no collection or an empty one for the attribute.
          if (values!=null && alreadySetValues != null && alreadySetValues.size() != 0) {
            Iterator iter = values.iterator();

            while (iter.hasNext()) {
              Object o = iter.next();

              this.removeAttributeValue(nameSpace, attributeName, o);
            }
          }

        }
      }

    }
    else {

      //go through attributes
      Iterator en1 = principal.getAllNameSpaces().iterator();
      while (en1.hasNext()) {
        String nameSpace = (String) en1.next();

        Iterator en2 = principal.getAllAttributes(nameSpace).iterator();
        while (en2.hasNext()) {
          String attributeName = (String) en2.next();

          TimeStampInfo ts1 = principal.getTimeStamp(nameSpace, attributeName);
          TimeStampInfo ts2 = getTimeStamp(nameSpace, attributeName);

          if (ts2 == null && ts1 != null) {
            setTimeStamp(nameSpace, attributeName, ts1);
          }
          if (ts1 != null && ts2 != null && ts1.validUntil < ts2.validUntil) {
            setTimeStamp(nameSpace, attributeName, ts1);
          }

          IPersistenceCollection values = principal.getValues(nameSpace, attributeName);

          // Null incoming values remove the attribute through setAttributeValues, which also drops
          // the stamp just set above.
          setAttributeValues(nameSpace, attributeName, values);
        }

      }
    }

    // merge the existence flag
    boolean eChecked = principal.isExistenceChecked();
    // Same OR-merge of the existence state as in assimilatePrincipalDatabag.
    mExistenceChecked = mExistenceChecked || eChecked;

    if (eChecked) {
      mExists = mExists || principal.exists();
    }

    // Copies the incoming direct parents type by type, locking the incoming bag while its entry
    // set is read.
    synchronized (principal) {
      Set entries = principal.getAvailableDirectParents();
      
      if (entries != null) {
        IPersistenceCollection ids = new PersistenceCollection(entries.size());
        IPersistenceCollection types= new PersistenceCollection();
        
        Iterator iter = entries.iterator();
        
        while (iter.hasNext()) {
          Map.Entry dummy = (Map.Entry)iter.next();
          
          types.add(dummy.getKey());
          ids.addAll( (IPersistenceCollection)dummy.getValue());
        }
        
        setDirectParents(ids,(String[])types.toArray(new String[types.size()]));
      }
    }


    //Set local CacheUpdate Flag
    if (principal instanceof IPrincipalDatabagMaint
        && this instanceof IPrincipalDatabagMaint) {
      // Applied only when both bags are maintenance bags; once set, the flag stays set.
      mLocalCacheUpdateOnly = ( (IPrincipalDatabagMaint)principal).
          isLocalCacheUpdate()
          || mLocalCacheUpdateOnly;
    }

  }

  /**
   * Appends one value, creating the namespace map and attribute collection as needed. A non-empty
   * collection accepts only values of the exact class of its first element, so adding a byte[] to
   * a set of Strings throws UMRuntimeException; a first element of null turns the check off.
   */
  public synchronized void addAttributeValue(String nameSpace,
                                             String attributeName,
                                             Object value) {

    // first get the PersistenceMap representing the namespace
    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.
        get(nameSpace);

    // if the map is not in the  PersistenceMap, create and insert it
    if (namespaceProberties == null) {
      namespaceProberties = new PersistenceMap();
      nameSpaces.put(nameSpace, namespaceProberties);
    }

    // now get the set for the given attribute
    IPersistenceCollection addAttribute = (IPersistenceCollection)
        namespaceProberties.
        get(attributeName);

    //if the set is null, create and insert it
    if (addAttribute == null) {

      addAttribute = new PersistenceCollection();
      namespaceProberties.put(attributeName, addAttribute);

    }
    else {
      // check if objects can be added
      if (!addAttribute.isEmpty()) {
        Object o = addAttribute.iterator().next();
        if (o != null) {
          if (!o.getClass().equals(value.getClass())) {
            throw new UMRuntimeException("Object of class " +
                                         value.getClass() +
                                         " cannot be added to set of class " +
                                         o.getClass());
          }
        }
      }

    }

    // finally add the object
    addAttribute.add(value);
  }

  /*
         The value is removed from the local repository.
   */

  public synchronized void removeAttributeValue(String nameSpace,
                                                String attributeName,
                                                Object value) {

    // first get the PersistenceMap representing the namespace
    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.
        get(nameSpace);

    // if the map is not in the  PersistenceMap, return
    if (namespaceProberties == null) {
      return;
    }

    // now get the set for the given attribute
    IPersistenceCollection removeAttribute = (IPersistenceCollection)
        namespaceProberties.
        get(attributeName);

    // if there are values remove the value
    if (removeAttribute != null) {
      // An unknown namespace or attribute makes this a no-op, and the timestamp is left as it is.
      removeAttribute.remove(value);
    }
  }


  /**
   * Public read that applies the expiry handling of getValuesInternal.
   */
  public synchronized IPersistenceCollection getValues(String nameSpace,
      String attribute) {

    return getValuesInternal(nameSpace, attribute);

  }
  
  
  /**
   * Looks up the stored collection and applies expiry: an expired attribute is deleted, and its
   * values are returned this last time only when its caching time is zero, otherwise null. Returns
   * null for an unknown namespace or attribute; an empty collection means known but empty.
   */
  private synchronized IPersistenceCollection getValuesInternal(String nameSpace,
      String attribute) {

    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.
        get(nameSpace);

    if (namespaceProberties == null) {
      return null;
    }

    IPersistenceCollection result = (IPersistenceCollection)namespaceProberties.
        get(attribute);
    
    // result is captured before isExpired runs, because isExpired itself deletes the stored
    // values.
    if (result!=null && isExpired(nameSpace, attribute)) {
      if (!isOnlyOnceReadable(nameSpace, attribute)) {
        result = null;
      }
      deleteAttributeValues(nameSpace, attribute);
    }

    return result;
  }

  /**
   * Stores the collection as the attribute's values; null removes the attribute together with its
   * timestamp, while an empty collection keeps it populated but empty. A null for an unknown
   * namespace does nothing.
   */
  public synchronized void setAttributeValues(String nameSpace,
                                              String attributeName,
                                              IPersistenceCollection values) {

    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.
        get(nameSpace);

    if (namespaceProberties == null) {
      if (values==null) {
        return;
      }
      namespaceProberties = new PersistenceMap();
      nameSpaces.put(nameSpace, namespaceProberties);
    }

    if (values != null) {
      namespaceProberties.put(attributeName, values);
    }
    else {
      namespaceProberties.remove(attributeName);
      setTimeStamp(nameSpace, attributeName, null);
    }

  }

  /**
   * Copies the stored values into a new Vector straight from the map, so unlike getValues no
   * expiry check or deletion happens. Null means the namespace or attribute is unknown.
   */
  public synchronized Vector getAttributeValues(String nameSpace, String attribute) {

    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.get(nameSpace);

    if (namespaceProberties == null) {
      return null;
    }

    IPersistenceCollection result = (IPersistenceCollection)namespaceProberties.get(attribute);
    
    Iterator it;

    Vector res = null;
    
    if (result != null) {
    
      it = result.iterator();
      
      res = new Vector(result.size());
      
      while (it.hasNext()) {
        res.add(it.next());
      }
    
    }
    return res;

  }


  /**
   * A null value counts as present only when the namespace exists but the attribute does not; an
   * unknown namespace always gives false. Non-null values are tested with contains, without expiry
   * checks.
   */
  public synchronized boolean isValueInAttribute(String nameSpace, String attribute, Object value) {

    IPersistenceMap namespaceProberties = (IPersistenceMap)nameSpaces.get(nameSpace);

    if (namespaceProberties == null) {
      return false;
    }

    IPersistenceCollection readValues = (IPersistenceCollection)namespaceProberties.
        get(attribute);

    if (readValues == null &&
        value == null) {
      return true;
    }
    if (readValues == null) {
      return false;
    }

    if (value != null) {
      return readValues.contains(value);
    }
    else {
      return false;
    }

  }

  public String getUniqueID() {
    return id;
  }

  /**
   * Enumerates a snapshot of the namespace names, so later changes to the bag do not show in it.
   */
  public synchronized Enumeration getNameSpaces() {
    IPersistenceCollection c = getAllNameSpacesInternal();
    Vector result = new Vector(c);
    return result.elements();
  }

  /**
   * Reparses the ID, so an ID of the wrong shape leaves idParts null and makes getIDParts throw.
   */
  public void setUniqueID(String uniqueID) {
    this.id = uniqueID;
    setPrincipalDatabagIDParts(uniqueID);
  }

  /**
   * Snapshot enumeration of the attribute names; an unknown namespace gives an empty enumeration.
   */
  public synchronized Enumeration getAttributesOnNamespace(String nameSpace) {
    IPersistenceCollection c = getAllAttributes(nameSpace);
    Vector result = new Vector(c);
    return result.elements();

  }

  /**
   * Lists every attribute with a type code taken from its first value: 1 for String, 2 for byte[],
   * 0 when empty, null, unpopulated or of another class. Values are read through
   * getValuesInternal, so expired attributes are dropped while listing.
   */
  public synchronized AttributeList getPopulatedAttributes() {

    AttributeList populatedAttributes = new AttributeList(false);
    String namespace = null;
    String attribute = null;
    IPersistenceCollection v = null;
    Object o = null;

    Iterator namespaces = getAllNameSpacesInternal().iterator();
    while (namespaces.hasNext()) {

      // iterate over namespaces
      namespace = (String)namespaces.next();
      Iterator attributes = getAllAttributesInternal(namespace).iterator();
      while (attributes.hasNext()) {

        // iterate over attributes
        attribute = (String)attributes.next();

        // determine attribute type: 0 unknown, 1 string, 2 raw data
        int attrType = 0;
        v = getValuesInternal(namespace, attribute);

        // take first element of set
        if (v != null) {
          if (!v.isEmpty()) {
            o = v.iterator().next();

            if (o != null) {
              if (o instanceof String) {
                attrType = 1;
              }
              else if (o instanceof byte[]) {
                attrType = 2;
              }
            }
          }
        }

        // finally add the attribute
        populatedAttributes.addAttribute(namespace, attribute, attrType);
      }

    }

    return populatedAttributes;

  }

  /**
   * True as soon as any attribute holds at least one value; reads the maps directly, so expired
   * values still count.
   */
  public synchronized boolean containsNotEmptyAttributes() {
	  boolean isNotEmpty = false;
    String nameSpace = null;
    String attribute = null;
    IPersistenceMap dummy = null;
    IPersistenceCollection dummy2 = null;

    Iterator en1 = nameSpaces.keySet().iterator();
    while (en1.hasNext()) {
      nameSpace = (String)en1.next();
      dummy = (IPersistenceMap)nameSpaces.get(nameSpace);
      Iterator en2 = dummy.keySet().iterator();
      while (en2.hasNext()) {
        attribute = (String)en2.next();
        dummy2 = (IPersistenceCollection)dummy.get(attribute);
        if (dummy2 != null && !dummy2.isEmpty()) {
          return true;
        }
      }
    }

    return isNotEmpty;
  }

  /**
   * Returns the parsed ID parts, and throws for a non-null ID that failed parsing. Without an ID,
   * a fresh bag filled from this one is handed to the factory for binding; on success the bound
   * bag's parts are taken over while this bag's id stays null, and a failed binding throws.
   */
  public String[] getIDParts() throws PersistenceException {
    if (this.idParts != null) {
      return this.idParts;
    }

    if (this.id != null) {
      String errorMessage = "The unique ID \"" + this.id + "\" is not valid!";

      throw new PersistenceException(errorMessage);
    }

    PrincipalDatabag p = new PrincipalDatabag();

    // Copies this bag's attributes, stamps, existence state and parents into the new bag before
    // binding.
    p.assimilatePrincipalDatabag(this);

    if (PrincipalDatabagFactory.getInstance().bindNewPrincipalDatabag(p)) {
      this.idParts = p.getIDParts();

      return this.idParts;
    }

    String errorMessage = "The unique ID is null and principal cannot be bound!";

    throw new PersistenceException(errorMessage);

  }
  
  /**
   * Attaches a fresh TimeStampInfo built from the lifetime; a lifetime of zero makes the attribute
   * read-once after expiry, see isOnlyOnceReadable.
   */
  public synchronized void setCachingTime(String nameSpace, String attributeName, int lifetimeInSeconds) {
    TimeStampInfo ts = new TimeStampInfo(lifetimeInSeconds);
    setTimeStamp(nameSpace, attributeName, ts);
  }
  
  /**
   * Besides answering, deletes the attribute's values when its stamp has expired, while keeping
   * the stamp; an attribute without a stamp never expires.
   */
  public synchronized boolean isExpired(String nameSpace, String attributeName) {
    TimeStampInfo ts = getTimeStamp(nameSpace, attributeName);
    if (ts != null && ts.isExpired()) {
      deleteAttributeValues(nameSpace, attributeName);
      return true;
    }
    return false;
  }
  
  /**
   * True only for a stamp whose caching time is zero; no stamp gives false.
   */
  public synchronized boolean isOnlyOnceReadable(String nameSpace, String attributeName) {
    TimeStampInfo ts = getTimeStamp(nameSpace, attributeName);
    if (ts != null) {
      if (ts.cachingTimeSeconds == 0) {
        return true;
      }

      else {
        return false;  
      }
    }
    return false;
  }

  public boolean isExistenceChecked() {
    return mExistenceChecked;
  }

  /**
   * Throws IllegalStateException until setExists or a merge has supplied a checked answer.
   */
  public boolean exists() {
    if(!mExistenceChecked) {
      throw new IllegalStateException();
    }

    return mExists;
  }

  /**
   * Sets the checked flag together with the answer, so exists() works from then on.
   */
  public void setExists(boolean exists) {
    mExistenceChecked = true;
    mExists = exists;
  }

  /**
   * Builds a multi-line dump: class name and current time, the ID and its parts, the existence
   * state, direct parents per type, then one line per attribute through appendOutputLine. Values
   * are read through getValuesInternal, so printing can drop expired attributes.
   */
  public String toString() {

    StringBuffer res = new StringBuffer();
    String id = getUniqueID();

    res.append(
        "***************************************************************************\n"
        );
    res.append("* ");
    res.append(getClass().getName());
    res.append(" ");
    res.append(new Date().toString());
    res.append("\n");

    if (id == null) {
      res.append("* No UniqueID available because the principal databag is not bound \n");
      res.append("* or not populated by the factory\n");
    }
    else {
      res.append("* UniqueID: ");
      res.append(id + "\n");
    }

    if (this.idParts == null) {
      res.append("* No type, home data source and private id part available \n");
    }
    else {
      res.append("* Type: ");
      res.append(this.idParts[0] + "\n");
      res.append("* Home data source: ");
      res.append(this.idParts[1] + "\n");
      res.append("* Private id part: ");
      res.append(this.idParts[2] + "\n");
    }

    res.append("*\n");

    if (mExistenceChecked) {
      if (mExists) {
        res.append("* Principal exists.\n");
      }
      else {
        res.append("* Principal doesn't exist.\n");
      }
    }
    else {
      res.append("* Existence not checked.\n");
    }

    res.append("*\n");

    boolean firstSet = false;

    // Locked so the parent map does not change while its keys are walked.
    synchronized (this) {
      if ( (mDirectParents != null)
          && !mDirectParents.isEmpty()) {
        res.append("* Direct parents:\n");

        Iterator iter = mDirectParents.keySet().iterator();

        while (iter.hasNext()) {
          // Reset per type so the first parent follows the type name and later ones go on indented
          // lines.
          firstSet = false;
          String typeIdentifier = (String) iter.next();
          res.append("* ");
          res.append(typeIdentifier);
          res.append(": ");

          IPersistenceCollection dummy = getDirectParents(typeIdentifier);

          Iterator it = dummy.iterator();

          while (it.hasNext()) {

            if (firstSet) {
              res.append("*       ");
            }

            res.append(it.next());
            res.append("\n");

            firstSet = true;
          }

          res.append("\n");

        }

        res.append("\n");
      }

    }

    firstSet = false;

    Iterator en = getAllNameSpacesInternal().iterator();

    while (en.hasNext()) {
      String nameSpace;
      nameSpace = (String)en.next();

      Iterator en2 = getAllAttributesInternal(nameSpace).iterator();

      while (en2.hasNext()) {
        String attribute = (String)en2.next();

        IPersistenceCollection v = getValuesInternal(nameSpace, attribute);

        appendOutputLine(res, nameSpace, attribute, true, v);
      }
    }

    res.append(
        "***************************************************************************\n"
        );

    return res.toString();

  }

  /**
   * Appends one line of the form * "ns"|->"attr" (60s->expiry)="v1","v2"; with includeCachingTime
   * false the stamp part is left out. Null values print as null, byte arrays only as their length,
   * and a null collection as not populated yet.
   */
  protected void appendOutputLine(StringBuffer res,String nameSpace,String attribute,boolean includeCachingTime,
        IPersistenceCollection v){
      Object o;
      Object obj;
      boolean firstSet = false;
      res.append("* \"");
      res.append(nameSpace);
      res.append("\"|->\"");
      res.append(attribute);
      res.append("\"");
      
      if (includeCachingTime) {
        TimeStampInfo ts = getTimeStamp(nameSpace, attribute);
        if (ts == null) {
          res.append(" (no time limit)");
        }
        else {
          res.append(" (");
          res.append(ts.cachingTimeSeconds);
          res.append("s->");
          res.append(new Date(ts.validUntil).toString());
          res.append(")");
        }
      }
     
      res.append("=");
      
      obj = null;
      if (v != null) {
        Iterator iter = v.iterator();

        while (iter.hasNext()) {
          obj = iter.next();

          if (firstSet) {
            res.append(",");
          }

          // passwords and tickets are masked or shortened in the output
          if (nameSpace.equals("com.sap.security.core.usermanagement") &&
              (attribute.equals("j_password") ||
               attribute.equals("oldpassword") ||
               attribute.equals("MYSAPSSO2_STRING")
              )
              ) {

            // In the user management namespace the two password attributes print as eight
            // asterisks, and the ticket attribute is cut to its first 52 characters plus its
            // length; e.g. a 300-character ticket prints 52 characters, then "... (total length:
            // 300 characters)".
            if (attribute.equals("MYSAPSSO2_STRING")) {
              String theTicketString = (String)obj;
              o = "" + theTicketString.substring(0, Math.min(52, theTicketString.length())) +
                  "... " +
                  "(total length: " + theTicketString.length() + " characters)";
            }
            else {
              o = "********";
            }

          }
          else {
            o = obj;
          }

          if (o != null) {
            if (o instanceof String) {

              res.append("\"");
              res.append( (String)o);
              res.append("\"");

            }

            else if (o instanceof byte[]) {
              res.append("byte[");
              res.append( ( (byte[])o).length);
              res.append("]");
            }
            else {
              res.append(o.toString());
            }
          }
          else {
            res.append("null");
          }
          firstSet = true;
        }
      }
      else {
        res.append("not populated yet.");
      }
      res.append("\n");
    
  }

  /**
   * Snapshot of the attribute names of a namespace; an unknown namespace gives the shared empty
   * collection.
   */
  public IPersistenceCollection getAllAttributes(String nameSpace) {

    return getAllAttributesInternal(nameSpace);

  }
  
  /**
   * Copies the key set under the bag's lock so callers can iterate the result without holding the
   * lock.
   */
  private IPersistenceCollection getAllAttributesInternal(String nameSpace) {

    IPersistenceMap namespaceProberties = (IPersistenceMap) nameSpaces.get(
        nameSpace);

    if (namespaceProberties != null) {
      synchronized (this) {
        return new PersistenceCollection(namespaceProberties.keySet());
      }

    }
    else {
      return EmptyPersistenceCollection.getInstance();
    }

  }

  public IPersistenceCollection getAllNameSpaces() {
    
    return getAllNameSpacesInternal();
    
  }
  
  /**
   * Same snapshot approach for the namespace names.
   */
  private IPersistenceCollection getAllNameSpacesInternal() {

    if (nameSpaces != null) {

      synchronized (this) {
        return new PersistenceCollection(nameSpaces.keySet());
      }

    }
    else {
      return EmptyPersistenceCollection.getInstance();
    }

  }

  /**
   * Exposes the entry set of the parent map, type to ID collection, for merging; merging callers
   * lock this bag while iterating it. Null when no parents were recorded.
   */
  public Set getAvailableDirectParents(){

    if (mDirectParents != null) {
      return mDirectParents.entrySet();
    }

    return null;

  }
}
