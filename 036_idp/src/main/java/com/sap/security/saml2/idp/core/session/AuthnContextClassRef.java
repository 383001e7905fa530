/*
 * Holds one authentication context class reference of a session, with its first and last
 * authentication dates. Both dates stay null until the reference is saved, and notifyPersisted
 * then fills them in memory. Equality and hashing use the name only, so a reference built from a
 * bare name matches a stored one with dates.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.tc.logging.Location;

import java.util.Date;

/**
 * Represents an authentication context class reference.
 *
 */
public class AuthnContextClassRef implements IAuthnContext {

    private static final Location LOC = Location.getLocation(AuthnContextClassRef.class);

    /**
     * Table and column names for the rows that store a session's authentication context class
     * references.
     */
    static final String TABLE = "IDP_SES_AUTHCTX_CR";
    static final String COLUMN_IDP = "IDP_ID";
    static final String COLUMN_SESSION_ID = "SESSION_ID";
    static final String COLUMN_AUTHCTX_CLREF_HASH = "AUTHCTX_CLREF_HASH";
    static final String COLUMN_AUTHCTX_CLASS_REF = "AUTHCTX_CLASS_REF";
    static final String COLUMN_FIRST_AUTHN_DATE = "FIRST_AUTHN_DATE";
    static final String COLUMN_LAST_AUTHN_DATE = "LAST_AUTHN_DATE";

    private String _name;
    private Date _creationDate;
    private Date _lastAuthnDate;

    /**
     * Used for a reference that has not been stored yet. Both dates are null, which
     * notifyPersisted reads as the first save.
     */
    AuthnContextClassRef(String name) {
        init(name, null, null);
    }

    /**
     * Used for a reference read back with its stored dates.
     */
    AuthnContextClassRef(String name, Date creationDate, Date lastAuthnDate) {
        init(name, creationDate, lastAuthnDate);
    }

    private void init(String name, Date creationDate, Date lastAuthnDate) {
        _name = name;
        _creationDate = creationDate;
        _lastAuthnDate = lastAuthnDate;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.IAuthnContext#getName()
     */
    @Override
    public String getName() {
        return _name;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.IAuthnContext#getCreationDate()
     */
    @Override
    public Date getCreationDate() {
        return _creationDate;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.IAuthnContext#getLastAuthnDate()
     */
    @Override
    public Date getLastAuthnDate() {
        return _lastAuthnDate;
    }

    /**
     * A null creation date marks the first save. For example, saves at T1 and then T2 leave a
     * creation date of T1 and a last authentication date of T2.
     */
    void notifyPersisted(Date saveDate) {
        if (_creationDate == null) {
            if (LOC.beDebug())
                LOC.debugT(
                    "Authentication context class reference {0} has been persisted for the first time. Setting its \"creation\" and \"last authentication\" dates in memory.", new Object[] { _name });
            _creationDate = saveDate;
        } else {
            if (LOC.beDebug())
                LOC.debugT(
                    "Authentication context class reference {0} has been updated in the database. Updating its \"last authentication\" date in memory.", new Object[] { _name });
        }

        // The last authentication date moves to the save time on every call, whether it is the
        // first save or a later one.
        _lastAuthnDate = saveDate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Unsaved references print "null" for both dates.
        builder.append("Authentication context class reference \"").append(_name).append("\", first authentication on ").append(_creationDate).append(", last authentication on ").append(
            _lastAuthnDate);

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // equality is determined by the name of the authentication context class reference only
        if (!(obj instanceof AuthnContextClassRef))
            return false;
        // A null name would throw here and in hashCode, so every instance needs a non-null name.
        return _name.equals(((AuthnContextClassRef) obj).getName());
    }

    @Override
    public int hashCode() {
        // the hash is based on the name of the authentication context class reference only
        return _name.hashCode();
    }

}
