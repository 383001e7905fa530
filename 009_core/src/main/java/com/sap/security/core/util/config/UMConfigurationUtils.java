package com.sap.security.core.util.config;

import com.sap.security.core.InternalUMFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Utilities used by configuration framework which cannot be matched to a special module.
 * 
 */
public class UMConfigurationUtils {

  private final static Location _loc = Location.getLocation(UMConfigurationUtils.class);

  /**
   * Generate an integer value from a string property value.
   * For error handling, the name of the configuration property is needed.
   * Method returns default value if stringValue is null or empty.
   *
   * @return value from string property or default value if errors occour
   */
  public static int getIntFromString( String infoPropertyName, String stringValue, int defaultValue ) {
    final String method = "getIntFromString(String, String, int)";
    // Blank strings such as "   " count as missing and give the default with no warning.
    if( stringValue == null || stringValue.trim().length() < 1 ) return defaultValue;
    try{
        // The value is not trimmed, so " 42" fails to parse, is logged, and falls back to the
        // default.
        return Integer.valueOf(stringValue);
    } catch( NumberFormatException e ) {
        _loc.traceThrowableT(Severity.DEBUG, method, e);
        InternalUMFactory.CATEGORY.warning(_loc, method, "UME configuration property \"{0}\" is supposed to contain an integer value, but the value \"{1}\" is not an integer. Using internal default value \"{2}\".\nYou should enter a correct integer value for the property.", new Object[] {infoPropertyName, stringValue, Integer.toString(defaultValue)} );
    }
    return defaultValue;
  }

  
  
  /**
   * Generate a boolean value from a string property value.
   * For error handling, the name of the configuration property is needed.
   * Method returns default value if stringValue is null or empty.<br>
   * Accepted values are <i>true</i>, <i>false</i> and integers (&gt; 0 -> true, &lt;= 0 -> false)
   *
   * @return value from string property or method default value if errors occour
   */
  public static boolean getBooleanFromString( String infoPropertyName, String stringValue, boolean defaultValue ) {
    final String method = "getBooleanFromString(String, String, boolean)";
    if( stringValue == null ) return defaultValue;
    // Trimmed here, unlike the integer parser, so " true " and " 3 " are both accepted.
    stringValue = stringValue.trim();
    if( stringValue.length() < 1 ) return defaultValue;

    if( stringValue.equalsIgnoreCase("false") ) return false;
    if( stringValue.equalsIgnoreCase("true") ) return true;

    try{
        // Any integer is accepted as a boolean: "5" gives true, while "0" and "-1" give false.
        int number =  Integer.parseInt(stringValue);
        if( number > 0 ) return true;
        return false;
    } catch( NumberFormatException e ){
      _loc.traceThrowableT(Severity.DEBUG, method, e);
// The warning shows the trimmed value that was rejected.
InternalUMFactory.CATEGORY.warning(_loc, method, "UME configuration property \"{0}\" is supposed to contain a boolean value, which means:\n" +
                                                 "either \"true\"  (or an integer >  0)\n" +
                                                 "or     \"false\" (or an integer <= 0)\n" +
                                                 "For letters, upper and lower case are allowed.\n"+
                                                 "Currently, the property's value is \"{1}\", so the internal default value \"{2}\" is used.\n" +
                                                 "You should enter a correct integer value for the property.",
                                                 new Object[] {infoPropertyName, stringValue, new Boolean(defaultValue).toString()} );
        }
    return defaultValue;
  }
  
  /**
   * @param newCache a Map to use for collecting the new items added to Cache
   * @param oldCache a Map containing the old items in Cache
   * @param addedItems a Map containing the changed items added to Cache
   * @param changedItems a Map containing the changed items in Cache
   * @param removedItems a Set containing the names of the items that have been removed from cached configuration
   */
  public static void prepareNewCache(Map newCache, Map oldCache, Map addedItems, Map changedItems, Set removedItems) {
    // The new cache is built from the old entries: a changed value replaces the old one, removed
    // names are dropped, and all other entries are copied as they are.
    Map.Entry currentEntry;
    Object entryName;
    Object changedValue;
    for (Iterator oldCacheIterator = oldCache.entrySet().iterator(); oldCacheIterator.hasNext();) {
      currentEntry = (Map.Entry) oldCacheIterator.next();
      entryName = currentEntry.getKey();
      // A changed entry wins even if its name is also in removedItems, because the changed map is
      // checked first.
      if ((changedValue = changedItems.get(entryName)) != null) {
        // item has been changed, store changed version
        newCache.put(entryName, changedValue);
      } else if (!removedItems.contains(entryName)) {
        // item hasn't been changed or removed, use original item
        newCache.put(entryName, currentEntry.getValue());
      }
    }
    
    // add newly changed/added items
    newCache.putAll(addedItems);
  }

  /**
   * Compares an old and a new Map and returns the resulting difference of 
   * these Maps in exactly three Maps/a Set:</br>
   * <ul>
   * <li><code>addedEntries</code> containing all entries from <code>newEntries</code>
   * for which no entries with the same keys exist in <code>oldEntries</code></li>
   * <li><code>changedEntries</code> containing all entries from <code>newEntries</code>
   * for which entries with the same keys exist in <code>oldEntries</code> and for
   * which the values compared by <code>entryComparator</code> differ</li>
   * <li><code>removedEntries</code> containing the keys of entries in
   * <code>oldEntries</code> for which no entries with the same keys exist in
   * <code>newEntries</code></li>
   * </ul>
   * If <code>oldEntries</code> is null, all entries of <code>newEntries</code> are added.
   * 
   * @param oldEntries a Map containing the old configuration entries
   * @param newEntries a Map containing the new configuration entries
   * @param addedEntries a Map the Map to store all additions to <code>newEntries</code> in
   * @param changedEntries a Map the Map to store all non-deleted entries in <code>newEntries</code>
   *        for which another value compared by <code>entryComparator</code> exists in <code>oldEntries</code> in
   * @param removedEntries a Set containing the names of the items that have been removed from cached configuration
   */
  public static void evaluateChanges(Map oldEntries, Map newEntries, Map addedEntries, Map changedEntries, Set removedEntries, Comparator entryComparator) {
    // With no old map nothing can be changed or removed; newEntries still must not be null.
    if (oldEntries == null) {
      // all entries are new
      addedEntries.putAll(newEntries);
      return;
    }

    Map.Entry currentEntry;
    Object entryName;
    Object oldEntryValue;
    Object newEntryValue;

    // inspect changes and removals in old entries in newly input configuration
    for (Iterator oldEntriesIterator = oldEntries.entrySet().iterator(); oldEntriesIterator.hasNext();) {
      currentEntry = (Map.Entry) oldEntriesIterator.next();
      entryName = currentEntry.getKey();
      oldEntryValue = currentEntry.getValue();
      // changes
      if ((newEntryValue = newEntries.get(entryName)) != null) {
        // Only the comparator decides about changes, so values it rates equal are not reported
        // even if the objects differ.
        if (entryComparator.compare(oldEntryValue, newEntryValue) != 0) {
          changedEntries.put(entryName, newEntryValue);
        }
      // removals
      } else {
        removedEntries.add(entryName);
      }
    }

    // inspect additions to newly input configuration
    for (Iterator newEntriesIterator = newEntries.entrySet().iterator(); newEntriesIterator.hasNext();) {
      currentEntry = (Map.Entry) newEntriesIterator.next();
      entryName = currentEntry.getKey();
      newEntryValue = currentEntry.getValue();
      // A key whose old value is null is reported as added, and it may also have been reported as
      // removed above.
      if (oldEntries.get(entryName) == null) {
        addedEntries.put(entryName, newEntryValue);
      }
    }
  }
}
