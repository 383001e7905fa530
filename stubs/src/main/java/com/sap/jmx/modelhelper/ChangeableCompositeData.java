// Stand-in for the JMX model helper library of the application server: composite data whose
// item values can be changed after construction (set), typed by a CompositeType.
package com.sap.jmx.modelhelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.InvalidKeyException;
import javax.management.openmbean.OpenDataException;

public class ChangeableCompositeData implements CompositeData, Serializable {

  private static final long serialVersionUID = 1L;

  private final CompositeType compositeType;

  private final Map<String, Object> values = new HashMap<String, Object>();

  /** Creates composite data of the given type with every item unset (null). */
  public ChangeableCompositeData(CompositeType compositeType) throws OpenDataException {
    if (compositeType == null) {
      throw new OpenDataException("compositeType is null");
    }
    this.compositeType = compositeType;
  }

  /** Copies type and item values of the given composite data. */
  public ChangeableCompositeData(CompositeData compositeData) throws OpenDataException {
    this(compositeData == null ? null : compositeData.getCompositeType());
    for (Iterator<String> it = compositeType.keySet().iterator(); it.hasNext();) {
      String key = it.next();
      values.put(key, compositeData.get(key));
    }
  }

  /** Sets the value of one item of the composite type. */
  public void set(String key, Object value) {
    checkKey(key);
    values.put(key, value);
  }

  public CompositeType getCompositeType() {
    return compositeType;
  }

  public Object get(String key) {
    checkKey(key);
    return values.get(key);
  }

  public Object[] getAll(String[] keys) {
    if (keys == null) {
      return new Object[0];
    }
    Object[] result = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) {
      result[i] = get(keys[i]);
    }
    return result;
  }

  public boolean containsKey(String key) {
    return key != null && compositeType.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return values().contains(value);
  }

  /** The item values in the order of the sorted item names. */
  public Collection<?> values() {
    Collection<Object> result = new ArrayList<Object>();
    for (Iterator<String> it = compositeType.keySet().iterator(); it.hasNext();) {
      result.add(values.get(it.next()));
    }
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof CompositeData)) {
      return false;
    }
    CompositeData other = (CompositeData) obj;
    if (!compositeType.equals(other.getCompositeType())) {
      return false;
    }
    for (Iterator<String> it = compositeType.keySet().iterator(); it.hasNext();) {
      String key = it.next();
      if (!Arrays.deepEquals(new Object[] {values.get(key)}, new Object[] {other.get(key)})) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    // Each item adds Arrays.deepHashCode of a one-element array, which is 31 plus the value's hash
    // (31 for null), not the plain item hash that the CompositeData hashCode contract sums. A
    // two-item instance therefore hashes 62 higher than a CompositeDataSupport it equals, while
    // equals treats the two as equal.
    int hash = compositeType.hashCode();
    for (Iterator<String> it = compositeType.keySet().iterator(); it.hasNext();) {
      hash += Arrays.deepHashCode(new Object[] {values.get(it.next())});
    }
    return hash;
  }

  public String toString() {
    return getClass().getName() + "(compositeType=" + compositeType.getTypeName() + ",contents=" + values + ")";
  }

  private void checkKey(String key) {
    if (key == null || key.length() == 0) {
      throw new IllegalArgumentException("Key is null or empty");
    }
    if (!compositeType.containsKey(key)) {
      throw new InvalidKeyException("Key " + key + " is not an item of " + compositeType.getTypeName());
    }
  }
}
