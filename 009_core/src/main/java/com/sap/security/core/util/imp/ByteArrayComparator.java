/*
 * Singleton Comparator for byte[] values that orders them lexicographically by signed byte value,
 * so (byte)0x80, which is -128, sorts before 0x01. getInstance returns the one static instance.
 */
package com.sap.security.core.util.imp;

import java.util.Comparator;

public class ByteArrayComparator implements Comparator {

  private static ByteArrayComparator _instance;

  static {
    _instance = new ByteArrayComparator();
  }

  public static ByteArrayComparator getInstance() {
    return _instance;
  }


  public int compare(Object array1Object, Object array2Object) {
    byte[] array1 = (byte[])array1Object;
    byte[] array2 = (byte[])array2Object;

    int lengthOfShorterArray = (array1.length > array2.length) ? array2.length : array1.length;

    for (int i=0; i<lengthOfShorterArray; i++) {
      // signed byte comparison
      if (array1[i] < array2[i]) return -1;
      if (array1[i] > array2[i]) return 1;
    }

    // When the common prefix is equal, the shorter array sorts first, e.g. {1,2} before {1,2,3}.
    if (array1.length == array2.length) {
      return 0;
    } else 
      return (array1.length > array2.length) ? 1
                                             : -1;
  }
  

}
