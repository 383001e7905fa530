package com.sap.security.core.server.vsi.api.exception;

/**
 * This exception is intended to notify the caller about the occurrence of an 
 * active content or macro within the source to be processed.
 * <p>
 * Warning about this exception: Developers must take care to catch that exception type
 * explicitly because this exception is a special handled exception which holds the
 * rc which comes from the underlying library.
 */
public class ActiveContentException extends VSIServiceException implements ExternalizableException {

    /**
     * Changing this value breaks deserialization of instances written with the old value.
     */
    private static final long serialVersionUID = -4595451888413457894L;
    /**
     * The return code of the last error
     */
    private int m_rc = 0x7f;

    /**
     * Convenience ctor
     * 
     * @param cause the cause of the exception.
     */
    public ActiveContentException(final Throwable cause) {
        // Only wraps the cause. The return code keeps its default of 0x7f.
        super(cause);
    }

    /**
     * Default constructor.
     * @param aId the message.
     * @param lastErrorRC the return code of the last error.
     * @param cause the cause of the exception.
     */
    public ActiveContentException(final VSIServiceMessage aId, final int lastErrorRC, final Throwable cause) {
        // The two-argument super constructor is used, so the superclass keeps its own default
        // code. Only this class's field stores lastErrorRC.
        super(aId, cause);
        this.m_rc = lastErrorRC;
    }

    /**
     * Overrides the superclass getter, so callers get this class's field, not the code stored in
     * VSIServiceException.
     */
    public int getLastErrorRC() {
        return this.m_rc;
    }
}
