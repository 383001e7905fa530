package com.sap.security.core.util;

import com.sap.security.core.InternalUMFactory;

/**
 * Bean object to handle errors in the webdynpro presentation.<br>
 * Contains the error message to be shown to the user and has an optional reference to a field for representation.<br>
 */

public class ErrorBean {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/ErrorBean.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	/** Version string selector of component tracing*/
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	
	/** Bean id with which this bean is accessed*/
	public static final String beanId = "error";

	/** Error Message reference*/
	private Message errorMessage = null;
	
	/** Source Field Name*/
	private String inputFieldName = null;
	
	/**
	 * Constructor.<br>
	 * Creates a dummy instance without an error.
	 */
	public ErrorBean() {
		// isError returns false for this instance because no message is set.
		super();
	}

	/**
	 * Constructor.<br>
	 * The error is a general error and not related to a field.
	 *
	 * @param e error message for representation to the user.
	 */
	public ErrorBean(Message e) {
		// e must be non-null; toString is called before the assignment.
		trace.infoT("ErrorBean(Message)", e.toString(), new Object[] {e});
		errorMessage = e;
		inputFieldName = null;
	}

	/**
	 * Constructor.
	 *
	 * @param ex BeanException to be analysed
	 */
	public ErrorBean(BeanException ex) {
		// Copies message and field from the exception; the message is null if the exception was
		// deserialized.
		trace.infoT("ErrorBean(BeanException)", ex);
		errorMessage = ex.getErrorMessage();
		inputFieldName = ex.getFieldNameId();
	}

	/**
     * Returns true if an error with an error message occurred, else false.<br>
     * 
     * @return true if an error occurred, else false
	 */
	public boolean isError() {
		// The field name alone does not make an error; only a message does.
		return (errorMessage != null);		
	}		

	/**
     * Returns the error message to be shown to the user.
     * 
     * @return error message to be shown to the user
	 */
	public Message getMessage() {
		return errorMessage;
	}

	/**
     * Returns the corresponding field name of the error message.<br>
     * If a field is referenced the method returns a textual reference to the field (like a view id)
     * 
     * @return name of the referenced field, or null if the error is not related to a field
	 */
	public String getInputFieldName() {
		return inputFieldName;
	}
}
