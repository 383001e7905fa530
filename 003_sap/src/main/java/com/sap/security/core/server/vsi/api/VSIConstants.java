package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.service.VSIServiceRuntimeConstants;

public interface VSIConstants {

	/**
	 * Parameter value types and the init, scan and clean parameter names, as the runtime
	 * constants list them.
	 */
	public static final String[] VSI_PARAM_TYPES = VSIServiceRuntimeConstants.VSI_PARAM_TYPES;
	public static final String[] VSI_INIT_PARAM_NAMES = VSIServiceRuntimeConstants.VSI_INIT_PARAM_NAMES;
	public static final String[] VSI_SCAN_PARAM_NAMES = VSIServiceRuntimeConstants.VSI_SCAN_PARAM_NAMES;
	public static final String[] VSI_CLEAN_PARAM_NAMES = VSIServiceRuntimeConstants.VSI_CLEAN_PARAM_NAMES;

	/**
	 * Parameters that block content by policy: MIME types and file extensions that are refused.
	 */
	public static final String[] VSI_BLOCK_PARAM_NAMES = {
		"BLOCKMIMETYPES",
		"BLOCKEXTENSIONS"
	};

	/**
	 * Customer parameters, kept in the Java instance and never passed to the adapter. The order is
	 * read by position: 0 reports not scanned objects as a warning, 1 checks for active content,
	 * 2 checks the MIME type, 3 switches off collecting infection and scan error details.
	 */
	public static final String[] VSI_CUST_PARAM_NAMES = {
		"CUST_NOT_SCANNED_AS_WARNING",
		"CUST_ACTIVE_CONTENT",
		"CUST_CHECK_MIME_TYPE",
		"CUST_NO_SCANINFO"
	};

	/**
	 * Trace flags are single bits, so they can be OR-ed together, e.g. TRACE_ERROR | TRACE_WARNING
	 * = 0x00006.
	 */
	public static final long TRACE_ERROR = 0x00002;
	public static final long TRACE_WARNING = 0x00004;
	public static final long TRACE_INFO = 0x00008;
	public static final long TRACE_MEMORY = 0x00010;
	public static final long TRACE_VSA = 0x00020;
	public static final long TRACE_VSI = 0x00040;
	public static final long TRACE_THREAD = 0x00080;
	public static final long TRACE_PARAMETERS = 0x00100;
	public static final long TRACE_VIRUS = 0x00200;
	public static final long TRACE_VSA_EVENTS = 0x00400;
	public static final long TRACE_RFC = 0x00800;
	public static final long TRACE_MEM_TRACE = 0x01000;
	public static final long TRACE_RFC_TABEL = 0x02000;

	/**
	 * Negative codes report a scan finding or clean result, zero is success, and positive codes
	 * are processing errors.
	 */
	public static final int VSI_E_CLEAN_FAILED = (-5);
	public static final int VSI_E_PATTERN_FOUND = (-4);
	public static final int VSI_E_MACRO_FOUND = (-3);
	public static final int VSI_E_VIRUS_FOUND = (-2);
	/**
	 * Despite its name, a clean success is negative and therefore not equal to VSI_OK.
	 */
	public static final int VSI_E_CLEAN_OK = (-1);
	public static final int VSI_OK = 0;
	public static final int VSI_E_NO_SPACE = 1;
	public static final int VSI_E_NULL_PARAM = 2;
	public static final int VSI_E_INVALID_PARAM = 3;
	public static final int VSI_E_INVALID_HANDLE = 4;
	public static final int VSI_E_NOT_INITIALISED = 5;
	public static final int VSI_E_EXPIRED = 6;
	public static final int VSI_E_LOAD_FAILED = 7;
	public static final int VSI_E_BAD_EXPRESSION = 8;
	public static final int VSI_E_DRIVER_FAILED = 9;
	public static final int VSI_E_NOT_SUPPORTED = 10;
	public static final int VSI_E_INVALID_SCANOBJECT = 11;
	public static final int VSI_E_CIO_FAILED = 12;
	public static final int VSI_E_SCAN_FAILED = 13;
	public static final int VSI_E_NOT_SCANNED = 14;
	public static final int VSI_E_END_FAILED = 15;
	public static final int VSI_E_IN_PROGRESS = 16;
	public static final int VSI_E_CBC_TERMINATED = 17;
	public static final int VSI_E_VSA_LOAD_FAILED = 18;
	public static final int VSI_E_INVALID_PARAM_TYPE = 19;
	public static final int VSI_E_PARAM_UNSUPPORTED = 20;
	public static final int VSI_E_SCANPAR_UNSUPPORTED = 21;
	public static final int VSI_E_OBJPAR_UNSUPPORTED = 22;
	public static final int VSI_E_CONVERSION_FAILED = 23;
	public static final int VSI_E_XML_CONFIG_FAILED = 24;
	public static final int VSI_E_INVALID_ENUM_INDEX = 25;
	public static final int VSI_E_BUFFER_TOO_SHORT = 26;
	public static final int VSI_E_NO_SCANINFO = 27;

	/**
	 * Catch-all code 0x7f (127), far above the numbered errors, so new codes can be added below
	 * it.
	 */
	public static final int VSI_E_UNKNOWN_ERROR = 0x7f;

}
