package com.sap.security.core.server.jaas;

import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.ticket.imp.Ticket;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.naming.InitialContext;

/**
 * Creates SAP authentication assertion tickets for a recipient system, signed with the server's
 * ticket key (keystore view TicketKeystore, alias login.ticket_keyalias, default
 * SAPLogonTicketKeypair), issued for the system login.ticket_issuer and client login.ticket_client
 * of the UME configuration. An assertion ticket is valid for two minutes and is not cached.
 */
public class SAPLogonTicketHelper {

    /** Info unit IDs of the ticket: recipient client and system, authentication scheme. */
    private static final int RECIPIENT_CLIENT = 15;
    private static final int RECIPIENT_SID = 16;
    private static final int AUTHSCHEME = 136;

    private static final int VALID_MINUTES = 2;

    private SAPLogonTicketHelper() {
    }

    /**
     * An assertion ticket of the user logged in to the current request for the recipient system.
     */
    public static SAPAuthenticationAssertionTicket createAssertionTicket(String recipientSID, String recipientClient)
        throws Exception {
        IUser user = UMFactory.getAuthenticator().getLoggedInUser();
        if (user == null) {
            throw new IllegalStateException("No user is logged in; no assertion ticket can be created");
        }
        IUserAccount[] accounts = user.getUserAccounts();
        // The logon ID of the first user account is used. A user without accounts falls back to
        // the unique name.
        String logonId = (accounts != null && accounts.length > 0) ? accounts[0].getLogonUid() : user.getUniqueName();
        // No authentication scheme is known here, so that info unit is left out.
        return createAssertionTicket(logonId, null, recipientSID, recipientClient);
    }

    /**
     * An assertion ticket of the given user (logon ID) for the recipient system; authScheme, if
     * given, names the authentication scheme the user logged on with.
     */
    public static SAPAuthenticationAssertionTicket createAssertionTicket(String user, String authScheme,
        String recipientSID, String recipientClient) throws Exception {
        IUMParameters properties = UMFactory.getProperties();
        // Issuer, client and key alias fall back to the defaults given here when the UME
        // configuration does not set them.
        String issuer = properties.get("login.ticket_issuer", "");
        String client = properties.get("login.ticket_client", "000");
        String alias = properties.get("login.ticket_keyalias", "SAPLogonTicketKeypair");

        // The keystore is looked up again on every call; nothing is cached.
        KeystoreManager keystoreManager = (KeystoreManager) new InitialContext().lookup("keystore");
        KeyStore keystore = keystoreManager.getKeystore("TicketKeystore");
        PrivateKey key = (PrivateKey) keystore.getKey(alias, new char[0]);
        X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
        // Signing needs both the private key and its certificate. If either is missing, the call
        // fails before a ticket is made.
        if (key == null || certificate == null) {
            throw new IllegalStateException("No ticket key " + alias + " in keystore view TicketKeystore");
        }

        SAPAuthenticationAssertionTicket ticket = new SAPAuthenticationAssertionTicket();
        ticket.setMode(Ticket.MODE_CREATE);
        ticket.setUser(user);
        ticket.setSystemID(issuer);
        ticket.setSystemClient(client);
        ticket.setValidTimeMin(VALID_MINUTES);
        // The ticket takes the IAIK certificate class; any other X509Certificate is rebuilt from
        // its encoding.
        ticket.setPrivateKeyPair(key, (certificate instanceof iaik.x509.X509Certificate)
            ? (iaik.x509.X509Certificate) certificate : new iaik.x509.X509Certificate(certificate.getEncoded()));
        // An info unit is added only for a value that is given, and its value is encoded as UTF-8.
        if (recipientSID != null) {
            ticket.addInfoUnit(new InfoUnit(RECIPIENT_SID, recipientSID.getBytes("UTF-8")));
        }
        if (recipientClient != null) {
            ticket.addInfoUnit(new InfoUnit(RECIPIENT_CLIENT, recipientClient.getBytes("UTF-8")));
        }
        if (authScheme != null) {
            ticket.addInfoUnit(new InfoUnit(AUTHSCHEME, authScheme.getBytes("UTF-8")));
        }
        // Set before create() so that the new ticket is not cached.
        ticket.setDoNotCacheTicket(true);
        ticket.create();
        return ticket;
    }

    /**
     * Makes a (Base64) ticket fit for a cookie or header value: '+', '/' and '=' are URL-encoded.
     */
    public static String replaceSpecialChar(String ticket) {
        // The extra room allows for some escapes, since each escape turns one character into
        // three.
        StringBuffer sb = new StringBuffer(ticket.length() + 16);
        for (int i = 0; i < ticket.length(); i++) {
            char c = ticket.charAt(i);
            // Example: "ab+c/d==" becomes "ab%2Bc%2Fd%3D%3D".
            if (c == '+') {
                sb.append("%2B");
            } else if (c == '/') {
                sb.append("%2F");
            } else if (c == '=') {
                sb.append("%3D");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
