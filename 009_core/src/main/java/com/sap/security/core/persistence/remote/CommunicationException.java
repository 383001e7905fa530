package com.sap.security.core.persistence.remote;

import com.sap.security.api.UMException;
import com.sap.security.core.persistence.datasource.PersistenceException;

/**
 * Exception that is thrown if an communication error occurs.<p>
 */
public class CommunicationException extends PersistenceException {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/remote/CommunicationException.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    static final long serialVersionUID = -1870439586579227410L;

    /**
     * Constructs a <tt>CommunicationException</tt>.
     */
    public CommunicationException() {
    }

    /**
     * Constructs a <tt>CommunicationException</tt> with the specified
     * <tt>Throwable</tt> reason.
     * @param reason The <tt>Throwable</tt> reason
     */
    public CommunicationException(Throwable reason) {
        super(reason);
    }

    /**
     * Constructs a <tt>CommunicationException</tt> with the specified
     * message.
     * @param message The detail message
     */
    public CommunicationException(String message) {
        super(message);
    }
    
    /**
     * Constructs a <tt>CommunicationException</tt> with the specified reason and message.
     * 
     * @param reason     The root reason of the exception
     * @param message    The detail message 
     */
    public CommunicationException(Throwable reason,String message) {
       // The message goes to the superclass constructor, and the cause is stored in the
       // UMException field directly. The cast makes clear which inherited field is written.
       super(message);
       ((UMException) this).m_throwable = reason;
    }
}
