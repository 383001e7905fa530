/*
 * Wraps an assertion ticket string and user as a credential. It reuses the logon ticket credential
 * for name and data, but reports its own mechanism OID. Equality and hashing go by the ticket text
 * alone.
 */
package com.sap.security.core.server.jaas;

public class SAPAuthenticationAssertionTicketCredential extends SAPLogonTicketCredential {

    private static final com.sap.tc.logging.Location LOCATION =
        com.sap.tc.logging.Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");

    private static String OID = "1.3.6.1.4.1.694.2.1.3.1";

    private String assertionTicket; 

    public SAPAuthenticationAssertionTicketCredential(String assertionTicket, String user) {
        super(assertionTicket, user);
        this.assertionTicket = assertionTicket;
    }

    public String getMechType() {
        return OID;
    }

    public boolean equals(Object obj){
        if (!(obj instanceof SAPAuthenticationAssertionTicketCredential)){
            return false;
        }

        // The other credential's bytes are decoded with the platform default charset and compared
        // with this ticket text, so a holder of equal text is equal whatever its name.
        try{
            String assertion = new String( ((javax.resource.spi.security.GenericCredential) obj).getCredentialData());
            if (assertion.equals(this.assertionTicket)){
                return true;
            }
        } catch (javax.resource.spi.SecurityException se){
            // A failure to read the other credential is logged and counted as not equal.
            if (LOCATION.beWarning()){
                LOCATION.warningT(ExceptionLogger.getStackTrace(se));
            }
        }
        return false;
    }

    public int hashCode(){
        return (this.assertionTicket.hashCode());
    }

}
