/*
 * Holds the protected bytes from the native protect call and the level it reported.
 */
package com.sap.security.nw.lps;

public class LPSProtectResult {

       public final byte[] protdata;
       public final int protlevel;


       LPSProtectResult(final byte[] protdata, final int protlevel) {
               super();
               this.protdata = protdata;
               this.protlevel = protlevel;
       }
}
