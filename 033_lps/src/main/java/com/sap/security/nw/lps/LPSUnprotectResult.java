/*
 * Holds the recovered bytes from the native unprotect call and the level it reported.
 */
package com.sap.security.nw.lps;

public class LPSUnprotectResult {
       public final byte[] unprotdata;
       public final int protlevel;

       LPSUnprotectResult(final byte[] unprotdata, final int protlevel) {
               super();
               this.unprotdata = unprotdata;
               this.protlevel = protlevel;
       }
}
