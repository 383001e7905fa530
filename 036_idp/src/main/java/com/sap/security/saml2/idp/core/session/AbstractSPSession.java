/*
 * Holds the state shared by the read-only and mutable SP sessions: session index, SP name, the
 * SP-specific subject name ID, dates, status, and the IdP service and configuration used to
 * resolve more data. Subclasses create an instance through the no-argument constructor, then fill
 * every field with init, and supply getRelatedIdPSession. getSubjectNameID combines that related
 * IdP session with the identity store and the trusted SP configuration. Identity across
 * implementations rests on the session index alone.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;

public abstract class AbstractSPSession implements ISPSession {

    /**
     * Table and column names for SP session rows, package-private so they are visible only within
     * this package.
     */
    static final String TABLE = "IDP_SP_SESSIONS";
    static final String COLUMN_IDP = "IDP_ID";
    static final String COLUMN_SP_SESSION_IDX = "SP_SESSION_IDX";
    static final String COLUMN_SESSION_ID = "SESSION_ID";
    static final String COLUMN_SP_NAME_HASH = "SP_NAME_HASH";
    static final String COLUMN_SP_NAME = "SP_NAME";
    static final String COLUMN_SUBJ_NAMEID_FORMAT = "SUBJ_NAMEID_FORMAT";
    static final String COLUMN_SUBJECT_NAMEID = "SUBJECT_NAMEID";
    static final String COLUMN_CREATION_DATE = "CREATION_DATE";
    static final String COLUMN_MODIFICATION_DATE = "MODIFICATION_DATE";
    static final String COLUMN_STATUS = "STATUS";

    protected IIdPService _idpService;
    protected SAML2Config _config;

    protected String _sessionIndex;
    protected String _spName;
    protected SAML2NameID _subjectNameIDForSP;

    protected Date _creationDate;
    protected Date _modificationDate;
    protected SessionStatus _status;

    protected AbstractSPSession() {}

    /**
     * Must run in every subclass constructor before any getter, equals or hashCode is used. Until
     * it runs, all fields are null, and equals and hashCode dereference the session index.
     */
    protected void init(IIdPService idpService, SAML2Config config, String sessionIndex, String spName, SAML2NameID subjectNameIDForSP, Date creationDate, Date modificationDate, SessionStatus status) {
        _idpService = idpService;
        _config = config;

        _sessionIndex = sessionIndex;
        _spName = spName;
        _subjectNameIDForSP = subjectNameIDForSP;

        _creationDate = creationDate;
        _modificationDate = modificationDate;
        _status = status;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getSessionIndex()
     */
    @Override
    public String getSessionIndex() {
        return _sessionIndex;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getSubjectNameID()
     */
    @Override
    public SAML2NameID getSubjectNameID() throws IdPIdentityStoreException {
        // The subject is found through the related IdP session, so getRelatedIdPSession must not
        // return null here.
        String subjectID = getRelatedIdPSession().getSubjectID();
        IIdentityStoreService idStoreService = _idpService.getIdentityStoreService();
        ISubject subject = idStoreService.getSubject(subjectID);
        // The trusted SP entry is looked up by this session's SP name.
        SAML2TrustedSP spConfig = _config.getTrustedSPsConfiguration().getTrustedSP(_spName);
        // the SP provided ID is looked up on every call and attached to the cached name ID
        String spProvidedID = idStoreService.getSPProvidedID(subject, spConfig);
        // This mutates and returns the stored name ID object itself, so every caller gets the same
        // instance with the latest SP-provided ID.
        _subjectNameIDForSP.setSPProvidedID(spProvidedID);
        return _subjectNameIDForSP;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getSPName()
     */
    @Override
    public String getSPName() {
        return _spName;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getCreationDate()
     */
    @Override
    public Date getCreationDate() {
        return _creationDate;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getModificationDate()
     */
    @Override
    public Date getModificationDate() {
        return _modificationDate;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.ISPSession#getStatus()
     */
    @Override
    public SessionStatus getStatus() {
        return _status;
    }

    /**
     * Two SP sessions are equal if they have the same session index.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ISPSession))
            return false;
        // Any ISPSession implementation can match. A read-only and a mutable instance of the same
        // SP session are therefore equal.
        return _sessionIndex.equals(((ISPSession) obj).getSessionIndex());
    }

    @Override
    public int hashCode() {
        // Hashing the session index keeps hashCode consistent with equals.
        return _sessionIndex.hashCode();
    }

    /**
     * Returns the stored name ID without the identity store lookup that getSubjectNameID performs.
     */
    public SAML2NameID getSubjectNameIDInternal() {
        return _subjectNameIDForSP;
    }

}
