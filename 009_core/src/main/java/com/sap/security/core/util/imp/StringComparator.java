/*
 * Singleton Comparator that casts both arguments to String and orders them with String.compareTo;
 * any other argument type throws ClassCastException.
 */
package com.sap.security.core.util.imp;

import java.util.Comparator;

public class StringComparator implements Comparator {

  private static StringComparator _instance;

  static {
    _instance = new StringComparator();
  }

  public static StringComparator getInstance() {
    return _instance;
  }


  public int compare(Object string1Object, Object string2Object) {
    String string1 = (String)string1Object;
    String string2 = (String)string2Object;

    return string1.compareTo(string2);
  }
  

}
