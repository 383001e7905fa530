/*
 * Holds a logon ticket string and a user name as a serializable generic credential. The credential
 * data is the ticket's bytes in the platform default charset. Equality and hashing both rest on
 * the ticket text only, so two credentials with the same ticket but different names are equal and
 * hash alike.
 */
package com.sap.security.core.server.jaas;

import com.sap.tc.logging.Severity;

import java.io.Serializable;

import javax.resource.spi.security.GenericCredential;

/**
 * The content of this class is the value of the logon ticket.
 */
public class SAPLogonTicketCredential implements GenericCredential, Serializable {

    private static final com.sap.tc.logging.Location LOCATION =
        com.sap.tc.logging.Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");

    private static String OID = "1.3.6.1.4.1.694.2.1.3";

    private String mLogonTicket;

    private String mName;

    /**
     * Neither argument is checked; a null ticket makes getCredentialData and hashCode throw
     * NullPointerException.
     */
    public SAPLogonTicketCredential(String logonTicket, String name) {
        mLogonTicket = logonTicket;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getMechType() {
        return OID;
    }

    public byte[] getCredentialData() throws javax.resource.spi.SecurityException {
        return mLogonTicket.getBytes();
    }

    public boolean equals(Object obj){
        // Subclass instances also pass this check and are compared by their credential data.
        if (!(obj instanceof SAPLogonTicketCredential)){
            return false;
        }

        try{
            String ticket = new String(((GenericCredential) obj).getCredentialData());
            if (ticket.equals(this.mLogonTicket)){
                return true;
            }
        } catch (javax.resource.spi.SecurityException se){
 
            se.fillInStackTrace();
            // When reading the other credential fails, the exception is traced at warning severity
            // and equals returns false.
            if (LOCATION.beWarning()){
                LOCATION.traceThrowableT(Severity.WARNING,se.getLocalizedMessage(),se);
            }
        }
        return false;
    }

    public int hashCode(){
        return (this.mLogonTicket.hashCode());
    }

}
