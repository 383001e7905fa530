package com.sap.security.core.util;

import java.io.Serializable;

/**
 * Exception to be used by bean objects.<br>
 * Similar to ErrorBean but for throwing exceptions.<br>
 * Contains the error message to be shown to the user and has an optional reference id of a field for representation.<br>
 */

public class BeanException extends Exception implements Serializable {

    /** Serial Version UID */
    static final long serialVersionUID = 2637059730109973527L;

    /** Error message */
    private transient Message errorMessage;
    
    /** Source Field Name */
    private String fieldNameId;
    
    /**
     * Constructor.
     *
     * @param fieldNameId Name of the field corresponding to the error message
     * @param errorMessage Message which describes the error
     */
    public BeanException(String fieldNameId, Message errorMessage) {
        // errorMessage must be non-null; its messageId becomes the exception message.
        super(errorMessage.messageId);
        // Marked transient, so after serialization this field comes back null while the message
        // text stays.
        this.errorMessage = errorMessage;
        this.fieldNameId = fieldNameId; 
    }

    /**
     * Constructor.<br>The error is a general error and not related to a field.
     *
     * @param errorMessage Message which describes the error
     */
    public BeanException(Message errorMessage) {
        super(errorMessage.messageId);
        this.errorMessage = errorMessage; 
        // A null field name marks a general error not tied to an input field.
        this.fieldNameId = null; 
    }

    /**
     * Returns the corresponding field name of the error message.
     *
     * @return name of the field corresponding to the error message
     */
    public String getFieldNameId() {
        return fieldNameId;
    }

    /**
     * Returns the error message to be shown to the user
     *
     * @return error message to be shown to the user
     */
    public Message getErrorMessage() {
    	return errorMessage;
    }

}
