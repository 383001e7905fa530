/*
 * Unchecked exception that carries a numeric return code with its message. It also defines the
 * protection-level, return-code and length-limit constants that the storage class checks against
 * and reports.
 */
package com.sap.security.nw.lps;

public class LPSException extends RuntimeException {
	public static final int LPS_PROTECTION_FALLBACK = 0;
	public static final int LPS_PROTECTION_DPAPI = 1;
	public static final int LPS_PROTECTION_TPM = 2;

	/**
	 * LPS_RC_OK (0) means success; any other code in a native reply makes validateJni throw with
	 * that same code.
	 */
	public static final int LPS_RC_OK = 0;
	public static final int LPS_RC_INVALID_PARAM = 1;
	public static final int LPS_RC_INVALID_RESTRICT = 2;
	public static final int LPS_RC_INVALID_DATA = 3;
	public static final int LPS_RC_NO_MEMORY = 4;
	public static final int LPS_RC_FILE_ERROR = 5;
	public static final int LPS_RC_ENCRYPT_ERROR = 6;
	public static final int LPS_RC_DECRYPT_ERROR = 7;
	public static final int LPS_RC_HASH_ERROR = 8;
	public static final int LPS_RC_WRONG_CHECKSUM = 9;
	public static final int LPS_RC_WRONG_CONTEXT = 10;
	public static final int LPS_RC_WRONG_RESTRICT = 11;
	public static final int LPS_RC_NOT_AVAILABLE = 12;

	/**
	 * Limits enforced in Java before a native call: context characters, restriction characters and
	 * raw data bytes.
	 */
	public static final int LPS_CONTEXT_MAXLEN = 20;
	public static final int LPS_RESTRICTION_MAXLEN = 1024;
	public static final int LPS_RAW_DATA_MAXLEN = 65536;

	private static final long serialVersionUID = 4020645582434092233L;

	private final int rc;
	
	public LPSException(int rc, String message) {
		super(message);
		this.rc = rc;
	}
	
	public int getRC() {
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// Appends the code, so message "Context too long" with rc 1 reads "Context too long (RC =
		// 1)".
		return super.getMessage() + " (RC = " + rc + ")";
	}
}
