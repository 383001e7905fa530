/*
 * Builds a read-only SP session from stored column values. The subject name ID is rebuilt from its
 * value and format strings and handed to the shared initialization, and the related IdP session is
 * kept for getRelatedIdPSession. Because isMutable returns false, callers can tell this class
 * apart from mutable instances.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import java.util.Date;

/**
 * Represents a read only SP session.
 *
 */
public class SPSession extends AbstractSPSession {

    private IIdPSession _relatedSession;

    SPSession(IIdPService idpService,
    		SAML2Config config,
              IIdPSession relatedSession, 
              String sessionIndex, 
              String spName,
              String subjectNameIDFormat, 
              String subjectNameID, 
              Date creationDate, 
              Date modificationDate,
              SessionStatus status) {
    	
        // deserialize subject NameID for the SP provided by the database
        SAML2DataFactory dataFactory = SAML2DataFactory.getInstance();
        // The name ID is created from the stored value first, and the format is then set on it
        // separately.
        SAML2NameID subjectNameIDForSP = dataFactory.createSAML2NameID(subjectNameID);
        subjectNameIDForSP.setFormat(subjectNameIDFormat);
        
        super.init(
        	idpService, 
        	config,
            sessionIndex, 
            spName, 
            subjectNameIDForSP, 
            creationDate, 
            modificationDate, 
            status);
        // The base getSubjectNameID reaches the subject through this reference, so it must be
        // non-null for that call.
        _relatedSession = relatedSession;
    }

    @Override
    public IIdPSession getRelatedIdPSession() {
        return _relatedSession;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // toString also reads the subject ID from the related session and the name and format from
        // the rebuilt name ID, so both must be set.
        builder.append("Read-only session \"").append(_sessionIndex).append("\" for SP \"").append(_spName).append("\" and subject \"").append(_relatedSession.getSubjectID()).append(
            "\n (SP specific name ID \"").append(_subjectNameIDForSP.getName()).append("\", format: ").append(_subjectNameIDForSP.getFormat());
        builder.append("), current status \"").append(SessionUtils.getStatusString(_status)).append("\", created at ").append(_creationDate).append(", last modified at ").append(
            _modificationDate).append('\n');

        return builder.toString();
    }

}
