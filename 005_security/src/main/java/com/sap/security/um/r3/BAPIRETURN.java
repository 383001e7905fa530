/*
 * Holds the nine string fields of a function module's return record, with a plain getter and
 * setter for each and a one-line text form for error messages; every field stays null until its
 * setter is called.
 */
package com.sap.security.um.r3;

/**
 *  The BAPIRETURN class holds the fields of a BAPIRETURN structure.
 *  
 *
 */
@SuppressWarnings("unused")
class BAPIRETURN {
	
    private String TYPE;
    private String CODE;
    private String MESSAGE;
    private String LOG_NO;
    private String LOG_MSG_NO;
    private String MESSAGE_V1;
    private String MESSAGE_V2;
    private String MESSAGE_V3;
    private String MESSAGE_V4;
   
    public BAPIRETURN() {
	}
	
	public String getTYPE() {
		return TYPE;
	}

	public void setTYPE(String string) {
		TYPE = string;
	}

	public void setCODE(String string) {
		CODE = string;
	}

	public String getCODE() {		
		return CODE;
	}

	public void setMESSAGE(String string) {
		MESSAGE = string;
	}

	public String getMESSAGE() {		
		return MESSAGE;
	}

	public void setLOG_NO(String string) {
		LOG_NO = string;
	}
	
	public String getLOG_NO() {		
		return LOG_NO;
	}

	public void setLOG_MSG_NO(String string) {
		LOG_MSG_NO = string;
	}
	
	public String getLOG_MSG_NO() {
		return LOG_MSG_NO;
	}

	public void setMESSAGE_V1(String string) {
		MESSAGE_V1 = string;
	}
	
	public String getMESSAGE_V1() {
		return MESSAGE_V1;
	}

	public void setMESSAGE_V2(String string) {
		MESSAGE_V2 = string;
	}
	
	public String getMESSAGE_V2() {
		return MESSAGE_V2;
	}

	public void setMESSAGE_V3(String string) {
		MESSAGE_V3 = string;
	}
		
	public String getMESSAGE_V3() {
		return MESSAGE_V3;
	}
	
	public void setMESSAGE_V4(String string) {
		MESSAGE_V4 = string;
	}

	public String getMESSAGE_V4() {
		return MESSAGE_V4;
	}
	
	/**
	 * Joins all nine fields in declaration order as name=value pairs inside braces, so a record
	 * with only TYPE "E" set renders as "{TYPE=E,CODE=null,MESSAGE=null,...,MESSAGE_V4=null}";
	 * unset fields print as the word null.
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
		sb.append("{TYPE=" + TYPE + ",");
		sb.append("CODE=" + CODE + ",");

		sb.append("MESSAGE=" + MESSAGE  + ",");
		sb.append("LOG_NO=" + LOG_NO  + ",");
		sb.append("LOG_MSG_NO=" + LOG_MSG_NO + ",");

		sb.append("MESSAGE_V1=" + MESSAGE_V1  + ",");
		sb.append("MESSAGE_V2=" + MESSAGE_V2  + ",");
		sb.append("MESSAGE_V3=" + MESSAGE_V3  + ",");
		sb.append("MESSAGE_V4=" + MESSAGE_V4  + "}");

		return sb.toString();
	}
}
