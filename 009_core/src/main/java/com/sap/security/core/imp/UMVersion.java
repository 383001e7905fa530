package com.sap.security.core.imp;

/**
 * UMVersion holds information about the version of the Core User Management Engine,
 * its history and its last modification date.
 *
 */

public class UMVersion {

   /**
    * The version text comes from the keyword expansion markers in these strings and is not
    * computed.
    */
   private static final String _umVersion = "3.0.SP1 Build 1 - $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
   private static final String _umLastModified = "$Date: 2007/10/02 $";
   private static final String _umP4ID = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UMVersion.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
   /**
    * The history lists the newest entry first, and each line ends with a newline.
    */
   private static final String _umHistory =
"3.0.SP1 Build 1 (15 Apr 2002) Version 3 - SP1\n" +
"3.0.SP0 Build 1 (28 Feb 2002) Version 3 - initial release\n";


  /*
   * Returns the Core User Management version as a String.
   *
   * @return
   *    The Core User Management version as a String.
   */
   public static String getVersion() {
      return(_umVersion);
   } // getVersion()

   /*
    * Returns the Core User Management version history.
    *
    * @return
    *    The Core User Management version history as a String.
    */
    public static String getHistory() {
       return(_umHistory);
    } // getHistory()

  /*
   * Returns the date on which the Core User Management was last modified.
   *
   * @return
   *    The date on which the Core User Management was last modified as a String.
   */
   public static String getDateLastModified() {
      return(_umLastModified);
   } // getDateLastModified()


   /*
    * Returns the Core User Management version as a String.
    *
    * @return
    *    The Core User Management version as a String, including the version
    *    number and the build date.
    */
   public String toString() {
      return(_umVersion);
   }


   /*
    * Prints the version.
    */
   public static void main(String[] args) {
      // Prints the version with its modification date, then the identifier line, then the history.
      System.out.println("IxnoLor Usermanagement " +
                         getVersion() + "(from " + getDateLastModified() + ")");
      System.out.println(_umP4ID);
      System.out.println("\nHistory:\n" + getHistory());
   }

} // class UMVersion
