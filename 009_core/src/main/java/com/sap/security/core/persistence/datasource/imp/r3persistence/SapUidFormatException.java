/*
 * Checked exception carrying an optional message; its package-private constructors mean only code
 * in this package can create it.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

public class SapUidFormatException extends java.lang.Exception {
  final static long serialVersionUID = -1123471906563524546L;


  /**
   * The no-argument form leaves the detail message null.
   */
  SapUidFormatException ()                {
  }


  SapUidFormatException (String message) {
    super (message);
  }


}
