package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableSPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.tc.logging.Location;

import java.util.Date;

/**
 * Represents a mutable SP session.
 *
 */
public class MutableSPSession extends AbstractSPSession implements IMutableSPSession {

    private static final Location LOC = Location.getLocation(MutableSPSession.class);

    private IMutableIdPSession _relatedSession;

    /**
     * Tracks unsaved changes; setters set it only when a value really changes, and nothing shown
     * here resets it.
     */
    private boolean _modified = false;

    /**
     * Creates a new mutable SP session.
     *
     * @param idpService object providing access to IdP services
     * @param config the SAML 2.0 configuration including configuration of trusted SPs
     * @param relatedSession the IdP session to which this SP session is related
     * @param spName the SP name for this SP session
     * @param subjectNameIDForSP the name identifier for the subject, specific to the SP
     */
    MutableSPSession(IIdPService idpService,
    		SAML2Config config,
                     IMutableIdPSession relatedSession, 
                     String spName, 
                     SAML2NameID subjectNameIDForSP) {

        // SP session was created: it is not in the database yet, so it counts as modified
        _modified = true;
        init(
        	idpService, 
        	config,
            relatedSession,
            IDGenerator.generateSPSessionIndex(), 
            spName, 
            subjectNameIDForSP, 
            null, // will be set when creating the SP session
            null, // will be set when creating the SP session
            SessionStatus.SESSION_STATUS_ACTIVE);

    }

    /**
     * Creates a mutable SP session instance reflecting a related
     * existing (read-only) SP session.
     *
     * @param idpService object providing access to IdP services
     * @param config the SAML 2.0 configuration including configuration of trusted SPs
     * @param relatedSession the IdP session to which this SP session is related
     * @param spSession the related SP session a mutable instance is created for
     */
    MutableSPSession(IIdPService idpService,
    		SAML2Config config,
                     IMutableIdPSession relatedSession, 
                     AbstractSPSession spSession)
                    throws IdPSessionMgmtException {
        // Copies the read-only session's state, keeping its session index so both compare equal.
        init(
        	idpService, 
        	config,
            relatedSession,
            spSession.getSessionIndex(), 
            spSession.getSPName(), 
            spSession.getSubjectNameIDInternal(), // avoid loading the NameID again from the identity store
            spSession.getCreationDate(), 
            spSession.getModificationDate(), 
            spSession.getStatus());
    }

    private void init(IIdPService idpService,
    		SAML2Config config,
                      IMutableIdPSession relatedSession,
                      String sessionIndex,
                      String spName,
                      SAML2NameID subjectNameIDForSP,
                      Date creationDate,
                      Date modificationDate,
                      SessionStatus status) {
        super.init(idpService, config, sessionIndex, spName, subjectNameIDForSP, creationDate, modificationDate, status);
        _relatedSession = relatedSession;
    }

    /**
     * Returns the IdP session associated with this SP session.
     * 
     * @return the associated IdP session
     */
    @Override
    public IMutableIdPSession getRelatedIdPSession() {
        return _relatedSession;
    }

    /**
     * @return true if SP session object is mutable
     */
    @Override
    public boolean isMutable() {
        return true;
    }

    /**
     * Checks if any modifications to this SP session instance have been done
     * such that it now differs from the data persisted in the database.
     * 
     * @return true if there are unsaved modifications to the (mutable) SP
     *         session object, false otherwise
     */
    @Override
    public boolean hasBeenModified() {
        return _modified;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.IMutableSPSession#setSubjectNameID(com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID)
     */
    @Override
    public void setSubjectNameID(SAML2NameID subjectNameID) {
        if (LOC.beDebug())
            LOC.debugT("Setting subject name ID for SP session {0} to \"{1}\".", new Object[] { _sessionIndex, subjectNameID });
        // Only name and format count as a change; the SP provided ID is ignored. Assumes the
        // current name ID and its name and format are non-null.
        if (_subjectNameIDForSP.getName().equals(subjectNameID.getName()) && _subjectNameIDForSP.getFormat().equals(subjectNameID.getFormat()))
            return;
        _subjectNameIDForSP = subjectNameID;
        _modified = true;
    }

    /**
     * @see com.sap.security.saml2.idp.api.session.IMutableSPSession#setStatus(com.sap.security.saml2.idp.api.session.SessionStatus)
     */
    @Override
    public void setStatus(SessionStatus status) {
        if (LOC.beDebug())
            LOC.debugT("Setting status of SP session {0} to \"{1}\".", new Object[] { _sessionIndex, SessionUtils.getStatusString(status) });
        // Identity comparison suffices for enum-like constants; an unchanged status leaves the
        // modified flag alone.
        if (_status == status)
            return;
        _status = status;
        _modified = true;
    }

    /**
     * Notifies the session object upon successful persisting of its data.
     * The creation date is set only on the first call; the modification
     * date is updated every time.
     * 
     * @param saveDate the time when this modifiable SP session object has successfully been persisted
     */
    void notifyPersisted(Date saveDate) {
        if (LOC.beDebug())
            LOC.debugT("SP session {0} has been persisted. Updating its modification date(s) in memory.", new Object[] { _sessionIndex });
        // A null creation date marks a session never saved, so only the first save sets it.
        if (_creationDate == null) {
            _creationDate = saveDate;
        }
        _modificationDate = saveDate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Mutable session \"").append(_sessionIndex).append("\" for SP \"").append(_spName).append("\" and subject \"").append(_relatedSession.getSubjectID()).append(
            "\n (SP specific name ID \"").append(_subjectNameIDForSP.getName()).append("\", format: ").append(_subjectNameIDForSP.getFormat());
        builder.append("), current status \"").append(SessionUtils.getStatusString(_status)).append("\", created at ").append(_creationDate).append(", last modified at ").append(
            _modificationDate).append('\n');

        return builder.toString();
    }

}
