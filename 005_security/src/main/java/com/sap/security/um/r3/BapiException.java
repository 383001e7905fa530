/*
 * Runtime exception for a failed function module call, whose text is built once, in the
 * constructor, from one or more return records of either record type. The single-record
 * constructors wrap their record in a one-element array and share the array path. The overridden
 * getMessage hands back that stored text, and getFunction names the module.
 */
package com.sap.security.um.r3;

import com.sap.security.usermanagement.UMRuntimeException;

/**
 *  The BapiException class is thrown whenever a function module returns an error.
 */

public class BapiException extends UMRuntimeException {
	/**
	 * Filled only by the constructors; the getMessage override returns this field and ignores any
	 * message held by the superclass.
	 */
	String m_message;
	
	String m_function;
	
	/**
	 * 
	 * Constructor. 
	 * 
	 * @param	function
	 * @param	bapireturn
	 */
	public BapiException(String function, BAPIRETURN bapireturn) {
		m_message = getMessage(function, new BAPIRETURN[] { bapireturn } );
		m_function = function;
	}

	/**
	 * 
	 * Constructor. 
	 * 
	 * @param	function
	 * @param	bapireturns
	 */
	public BapiException(String function, BAPIRETURN[] bapireturns) {
		m_message = getMessage(function, bapireturns);
		m_function = function;
	}
	
	/**
	 * 
	 * Constructor. 
	 * 
	 * @param	function
	 * @param	bapiret2
	 */
	public BapiException(String function, BAPIRET2 bapiret2) {
		m_message = getMessage(function, new BAPIRET2[] { bapiret2 } );
		m_function = function;
	}

	/**
	 * 
	 * Constructor. 
	 * 
	 * @param	function
	 * @param	bapiret2s
	 */
	public BapiException(String function, BAPIRET2[] bapiret2s) {
		m_message = getMessage(function, bapiret2s);
		m_function = function;
	}
	
	public String getFunction() {
		return m_function;
	}
	
	public String getMessage() {
		return m_message;	
	}
	
    /**
     * Writes a header line naming the function, then one indented line per record using its
     * toString. For function "F" with two records this gives three lines. An empty array yields
     * the header alone, and a null array fails on length.
     */
    private String getMessage(String function, BAPIRET2[] bapiret2s) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("Error(s) in function module " + function + ":\n");
	    for (int i = 0; i < bapiret2s.length; i++)
		    sb.append("   " + bapiret2s[i].toString() + "\n");

	    return sb.toString();
	}
    
    /**
     * Same layout as the other getMessage overload, for the other return record type; the caller's
     * choice of constructor decides which overload runs.
     */
    private String getMessage(String function, BAPIRETURN[] bapireturns) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("Error(s) in function module " + function + ":\n");
	    for (int i = 0; i < bapireturns.length; i++)
		    sb.append("   " + bapireturns[i].toString() + "\n");

	    return sb.toString();
	}
  }
