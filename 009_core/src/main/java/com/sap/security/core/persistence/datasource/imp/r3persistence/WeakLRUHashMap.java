package com.sap.security.core.persistence.datasource.imp.r3persistence;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** A soft-referenced LRU Hash map with 'lifetime' enabled.
* It's designed to have a maximum number of cache entries and
* the entries are softly referenced, so they may be removed prematurely
* during GC's if it's needed.
* Moreover every entry can be associated with a lifetime (in seconds) during
* initalization of the 'WeakLRUHashMap'. The entry will be return with a 'null'
* after it's been timed out. But the entry will be still present until it is
* collected, evicted or removed.
*/
public class WeakLRUHashMap {

  private static class Line {

    public long _expirationTime;
    public Object _object;


    public Line (Object object, int secondsToLive) {
      // A lifetime of 0 means the entry never expires. The lifetime is widened to long before
      // multiplying, so large second counts do not overflow int.
      _expirationTime = secondsToLive == 0 ? 0 : System.currentTimeMillis () + (1000l * secondsToLive);
      _object = object;
    }


  }

  private LRUHashMap _map;
  private int _secondsToLive;
  /**
   * Every instance is added here and never removed, so each map stays reachable for the life of
   * the class.
   */
  static List _instances = new LinkedList ();


  public WeakLRUHashMap (int maxSize, int secondsToLive) {
    _map = new LRUHashMap (maxSize);
    _secondsToLive = secondsToLive;
    synchronized (_instances) {
      _instances.add (this);
    }
  }


  public synchronized void put (Object key, Object object) {
    _map.put (key, new SoftReference (new Line (object, _secondsToLive)));
  }


  /**
   * Returns null for a missing key, a reference cleared by the GC, or an expired entry. Expired
   * entries stay stored until they are evicted, overwritten or removed.
   */
  public synchronized Object get (Object key) {
    Reference ref = (Reference) _map.get (key);
    if ( ref == null ) {
      return null;
    }
    Line line = (Line) ref.get ();
    if ( line == null ) {
      return null;
    }
    if ( (line._expirationTime != 0)
    && (System.currentTimeMillis () > line._expirationTime) ) {
      return null;
    }
    return line._object;
  }


  public synchronized void remove (Object key) {
    _map.remove (key);
  }


  /**
   * Removes the key from every instance ever created. Each remove locks only its own map, and the
   * shared list itself is read while holding the list's lock.
   */
  public static void clearAllInstances (Object key) {
    synchronized (_instances) {
      Iterator iterator = _instances.iterator ();
      while (iterator.hasNext ()) {
        ((WeakLRUHashMap) iterator.next ()).remove (key);
      }
    }
  }


}
