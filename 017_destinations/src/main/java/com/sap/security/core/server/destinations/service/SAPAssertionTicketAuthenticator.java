package com.sap.security.core.server.destinations.service;

import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.tc.logging.Location;
import com.tssap.dtr.client.lib.protocol.IAuthenticator;
import com.tssap.dtr.client.lib.protocol.IRequest;
import com.tssap.dtr.client.lib.protocol.IResponse;
import com.tssap.dtr.client.lib.protocol.ISessionContext;
import com.tssap.dtr.client.lib.protocol.URL;

/**
 * This class adds the SSO cookie to a request.
 */
public class SAPAssertionTicketAuthenticator implements IAuthenticator {

    private ISessionContext context;
    private URL originalHost;
    private boolean forProxyAuthentication = false; 

    /**
     * The assertion ticket is sent in a header named after the SSO2 cookie.
     */
    public static final String SSO_COOKIE_NAME = "mysapsso2";
    public static final String AUTH_SCHEME = "SAPAssertionTicket";

    private String SID;
    private String client;
    private static Location TRACE = Location.getLocation((SAPAssertionTicketAuthenticator.sapAssertionTicketAuthenticatorClass == null ? (SAPAssertionTicketAuthenticator.sapAssertionTicketAuthenticatorClass = loadClass("com.sap.security.core.server.destinations.service.SAPAssertionTicketAuthenticator")) : SAPAssertionTicketAuthenticator.sapAssertionTicketAuthenticatorClass));
    
    private transient AssertionTicketRetriever assertionTicketRetriever = null;
    
    
    // constructor
    public SAPAssertionTicketAuthenticator (ISessionContext context, String SID, String client) throws Exception {
        this.context = context;
        this.SID = SID;
        this.client = client;
        // obtain an assertion ticket -- in order to check the configuration...
        AssertionTicketRetriever assertionTicketRetriever = new AssertionTicketRetriever(SID, client, false);
        assertionTicketRetriever.getAssertionTicketWithException();
    }
    
    
    public String getAuthenticationScheme() {
        return AUTH_SCHEME;
    }
    
    
    public ISessionContext getSessionContext() {
        return context;
    }
    
    
    /**
     * originalHost is never assigned in this class, so this call returns null.
     */
    public String getOriginalDomain() {
        return originalHost != null ? originalHost.getDomain() : null;
    }
    
    
    public void applyCredentials(URL uri, IRequest request) {
        // if an assertion ticket is available for this step, use it...
        if (getAssertionTicket() != null) {
            // The ticket is fetched twice, so the retriever may be asked for a ticket two times
            // for a single request.
            request.setHeader(SSO_COOKIE_NAME, getAssertionTicket(), true);
        }
    }

	/*this authenticator is never used for proxy authentication*/
	public boolean forProxyAuthentication() {
		return forProxyAuthentication;
	}

    
    private String getAssertionTicket() {
        if (assertionTicketRetriever == null) {
            // The retriever is created lazily; unlike the one in the constructor, it gets true as
            // its last argument.
            assertionTicketRetriever = new AssertionTicketRetriever(SID, client, true);
        }
        // now get it from the retriever...
        String assertionTicket = assertionTicketRetriever.getAssertionTicket();
        if (assertionTicket != null) {
            // Special characters in the ticket are replaced before it is used as a header value.
            assertionTicket = SAPLogonTicketHelper.replaceSpecialChar(assertionTicket);
            return assertionTicket;
        } else {
            return null;
        }
    }
    
    
    public void setupCredentials(IResponse response) {
        // nothing needs to be done here...
    }
    
    
    public void reset() {
        // no need to reset any fields here...
    }
	
	/* resolves a class by name for the cached class reference */
	static Class loadClass (String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	} /*loadClass()*/
	
	static Class sapAssertionTicketAuthenticatorClass;


}
