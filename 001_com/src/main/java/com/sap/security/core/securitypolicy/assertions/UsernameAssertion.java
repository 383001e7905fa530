/*
 * Policy assertion for a WS-Security username token. apply writes a token built from the
 * configured name, password, password type, optional Created/Nonce flags and ID into the security
 * header for the configured role. verify reads the token from the soap:finalActor header, requires
 * a text password and, if configured, a fresh Created time, then authenticates the name and
 * password through a JAAS "basic" login. Failures are reported as ProcessException or
 * VerifyException carrying message IDs.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.frame.ServiceContext;
import com.sap.engine.lib.security.BasicPasswordCallbackHandler;
import com.sap.security.core.policy.PolicyConstants;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.policy.exceptions.VerifyMessage;
import com.sap.security.core.ws.wss.SecurityHeader;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.tokens.securitytoken.UsernameToken;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Calendar;
import java.util.TimeZone;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Implementation of the wsp:UsernameAssertion
 *
 */
public class UsernameAssertion extends BaseAssertion {
    /** Type of this assertion. */
    public static final String TYPE = "UsernameAssertion";
    
    /**
     * Stored and returned only; neither apply nor verify reads it.
     */
    String preference;
    
    /** Role of WS-Security document, to which assertion is applied. */
    private String role;
    /**
     * Stored and returned only; neither apply nor verify reads it.
     */
    private String usage;
    
    private String name = "";
    private String password = null;
    /**
     * The exact value "wsse:PasswordText" selects the password text URI in apply; any other value
     * selects the digest URI.
     */
    private String type = "wsse:PasswordText"; // PaswordText/PasswordDigest
    private String targetID = null;
    /**
     * When true, apply asks for a Created element and verify requires one and checks its age.
     */
    private boolean containsCreated = false;
    private boolean containsNonce = false;
    /**
     * Allowed clock skew in seconds for a Created time ahead of the local clock; "-1" turns that
     * check off. If null, verify fills it from the service property "timestamp.max.clock.skew"
     * (default "2") and keeps that value for later calls.
     */
    private String maxClockSkewString = "60";
    static final Location LOCATION;
    final Category CATEGORY;
    static Class usernameAssertionClass;
    
    /**
     * Creates a new instance of UsernameAssertion.
     */
    public UsernameAssertion() {
        this.preference = null;
        this.role = "soap:finalActor";
        this.CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");
    }
    
    /**
     * Getter for property type.
     * @return Value of property type.
     */
    public java.lang.String getType() {
        return this.type;
    }
    
    /**
     * Silently does nothing for objects that are not WSSecurityDocuments. The type URIs come from
     * the constants in the document's security context, which WSSecurityVersionAssertion.apply
     * sets. Any failure, including a missing header, is wrapped as ProcessException ID0500.
     */
    public void apply(final Object object, final String pid) throws ProcessException {
        if (!(object instanceof WSSecurityDocument) || object == null) {
            return;
        }
        final WSSecurityDocument security = (WSSecurityDocument)object;
        final SecurityPolicyConstants constants = security.getSecurityContext().getConstants();
        try {
            final SecurityHeader securityHeader = security.getSecurityHeaderByRole(this.role);
            UsernameToken usernameToken = null;
            if ("wsse:PasswordText".equals(this.type)) {
                usernameToken = new UsernameToken(constants.getPasswordTextTypeURI(), this.name, this.password);
            }
            else {
                usernameToken = new UsernameToken(constants.getPasswordDigestTypeURI(), this.name, this.password);
            }
            usernameToken.setContainsCreated(this.containsCreated);
            usernameToken.setContainsNonce(this.getContainsNonce());
            if (this.targetID != null) {
                usernameToken.setId(this.targetID);
            }
            securityHeader.setUsernameToken(usernameToken);
        }
        catch (Exception ex) {
            throw new ProcessException(ProcessMessage.ID0500_USERNAME_APPLY_ERROR.create(ex.getClass().getName(), ex.getMessage()), ex);
        }
    }
    
    /**
     * Looks up the header for the fixed role soap:finalActor, not the role field used by apply.
     * Every VerifyException raised inside is rethrown unchanged; any other Throwable becomes
     * ID0540 with the exception class name and message.
     */
    public void verify(final Object object, final String pid) throws VerifyException {
        // A Created time older than 60 seconds on the local clock is rejected as expired.
        final long expirationTimeSeconds = 60L;
        long maximumSkewSeconds = 5L;
        if (!(object instanceof WSSecurityDocument) || object == null) {
            return;
        }
        final WSSecurityDocument security = (WSSecurityDocument)object;
        SecurityHeader securityHeader = null;
        try {
            securityHeader = security.getSecurityHeaderByRole("soap:finalActor");
            final UsernameToken usernameToken = securityHeader.getUsernameToken();
            if (usernameToken == null) {
                throw new VerifyException(VerifyMessage.ID0500_USERNAME_NO_TOKEN_FOUND.create(), null);
            }
            // Only password text tokens are verified; a digest or other type fails with ID0510.
            if (!SecurityPolicyConstants.isPasswordTextType(usernameToken.getPassword().getType())) {
                throw new VerifyException(VerifyMessage.ID0510_USERNAME_UNSUPPORTED_TYPE.create(usernameToken.getPassword().getType(), usernameToken.getUsername()), null);
            }
            if (this.getContainsCreated()) {
                if (usernameToken.getCreated() == null) {
                    throw new VerifyException(VerifyMessage.ID0550_USERNAME_CREATED_REQUIRED.create(usernameToken.getUsername()), null);
                }
                // Both times are taken in UTC, and the comparisons below use their millisecond
                // values.
                final Calendar createdElementCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                createdElementCalendar.setTime(usernameToken.getCreated().getValue());
                final Calendar currentTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                if (this.maxClockSkewString == null) {
                    if (security.getSecurityContext().getApplicationServiceContext() != null) {
                        this.maxClockSkewString = ((ServiceContext)security.getSecurityContext().getApplicationServiceContext()).getServiceState().getProperty("timestamp.max.clock.skew", "2");
                    }
                    else {
                        this.maxClockSkewString = "2";
                    }
                }
                maximumSkewSeconds = Integer.parseInt(this.maxClockSkewString);
                // Rejects a Created time too far in the future. With skew 60, a token created 61 s
                // ahead gives a difference of -61000 ms, below -60000, so it fails with ID0570.
                // The same token created 30 s ahead passes.
                if (maximumSkewSeconds != -1L && currentTimeCalendar.getTime().getTime() - createdElementCalendar.getTime().getTime() < -(maximumSkewSeconds * 1000L)) {
                    throw new VerifyException(VerifyMessage.ID0570_USERNAME_CLOCK_SKEW_ERROR.create(createdElementCalendar.getTime(), currentTimeCalendar.getTime(), "" + maximumSkewSeconds), null);
                }
                // Rejects a stale token. Created 61 s ago gives 61000 ms, above the 60000 ms
                // limit, so it fails with ID0560. Integer.parseInt of a non-numeric skew string
                // throws and ends up as ID0540.
                if (currentTimeCalendar.getTime().getTime() - createdElementCalendar.getTime().getTime() > expirationTimeSeconds * 1000L) {
                    throw new VerifyException(VerifyMessage.ID0560_USERNAME_CREATED_EXPIRED.create(usernameToken.getCreated().getValue(), currentTimeCalendar.getTime(), "" + expirationTimeSeconds), null);
                }
            }
            final String username = usernameToken.getUsername();
            final String password = usernameToken.getPassword().getValue();
            if (password == null) {
                throw new VerifyException(VerifyMessage.ID0580_USERNAME_NO_PASSWORD.create(usernameToken.getType(), username), null);
            }
            // The name and password go to a JAAS login under the "basic" configuration.
            // Authentication is switched off in the security context before the login runs.
            final CallbackHandler handler = new BasicPasswordCallbackHandler(username, password);
            try {
                security.getSecurityContext().setAuthenticationEnabled(false);
                final LoginContext login = new LoginContext("basic", handler);
                login.login();
                login.getSubject();
                VerifyMessage.ID0520_USERNAME_AUTHENTICATION_SUCCEEDED.create(usernameToken.getPassword().getType(), usernameToken.getUsername()).log(Severity.INFO, PolicyConstants.BUSINESS_CATEGORY, UsernameAssertion.LOCATION, pid);
            }
            catch (LoginException lex) {
                // A rejected login becomes ID0530 with the login error message. On success, ID0520
                // is logged to the business category.
                throw new VerifyException(VerifyMessage.ID0530_USERNAME_AUTHENTICATION_FAILED.create(usernameToken.getPassword().getType(), usernameToken.getUsername(), lex.getMessage()), null);
            }
        }
        catch (Throwable ex) {
            if (ex instanceof VerifyException) {
                throw (VerifyException)ex;
            }
            throw new VerifyException(VerifyMessage.ID0540_USERNAME_AUTHENTICATION_FAILED.create(ex.getClass().getName(), ex.getMessage()), null);
        }
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public String getRole() {
        return this.role;
    }
    
    public String getUsage() {
        return this.usage;
    }
    
    public void setPassword(final String password) {
        this.password = password;
    }
    
    public void setRole(final String role) {
        this.role = role;
    }
    
    public void setType(final String type) {
        this.type = type;
    }
    
    public void setUsage(final String usage) {
        this.usage = usage;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public String getPreference() {
        return this.preference;
    }
    
    public String getTargetID() {
        return this.targetID;
    }
    
    public void setPreference(final String preference) {
        this.preference = preference;
    }
    
    public void setTargetID(final String targetID) {
        this.targetID = targetID;
    }
    
    public boolean getContainsCreated() {
        return this.containsCreated;
    }
    
    public boolean getContainsNonce() {
        return this.containsNonce;
    }
    
    public void setContainsCreated(final boolean containsCreated) {
        this.containsCreated = containsCreated;
    }
    
    public void setContainsNonce(final boolean containsNonce) {
        this.containsNonce = containsNonce;
    }
    
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static {
        // Loads this class by name once and caches it in usernameAssertionClass to obtain the
        // shared logging location.
        LOCATION = Location.getLocation((UsernameAssertion.usernameAssertionClass == null) ? (UsernameAssertion.usernameAssertionClass = classForName("com.sap.security.core.securitypolicy.assertions.UsernameAssertion")) : UsernameAssertion.usernameAssertionClass);
    }
}
