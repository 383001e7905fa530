package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

/**
 * Holds the unique ID of one principal under check. It hands out responses that share its IO
 * helper and forwards log messages to that helper.
 */
public class ConsistencyCheckRequest implements IConsistencyCheckRequest {

	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/tools/imp/ConsistencyCheckRequest.java#3 $ from $DateTime: 2009/12/15 09:31:57 $ ($Change: 24924 $)";

	  /**
    * The unique identifier of the principal to check.
    */
	private String mUniqueID;
	
  /**
   * {@link com.sap.security.core.tools.imp.ConsistencyCheckIOHelper ConsistencyCheckIOHelper} used for
   * the error files and the logging data.
   */
  private ConsistencyCheckIOHelper mIOHelper;

  /**
   * The principal is looked up lazily and only once per request.
   */
	private IPrincipal mPrincipal;
	
	/**
	 * @param uniqueID
	 * @param ioHelper
	 */
	public ConsistencyCheckRequest(String uniqueID, ConsistencyCheckIOHelper ioHelper) {
		mUniqueID = uniqueID;
		mIOHelper = ioHelper;
		mPrincipal = null;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckRequest#createResponse(java.lang.String, java.lang.String)
	 */
	public IConsistencyCheckResponse createResponse(String displayMessage, String pluginName) {
		// Each call builds a new response with this request's ID and IO helper. The request does
		// not keep the responses it creates.
		return new ConsistencyCheckResponse(mUniqueID, mIOHelper, displayMessage, pluginName);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckRequest#getPrincipal()
	 */
	public IPrincipal getPrincipal() throws UMException {
		// A null result is not cached, so each call repeats the lookup until one returns a
		// principal.
		if(mPrincipal == null) {
		  // A read-only copy of the principal is created.
			mPrincipal = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(mUniqueID);	
		}
		return mPrincipal;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckRequest#getPrincipalID()
	 */
	public String getPrincipalID() {
		return mUniqueID;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckRequest#getPrincipalTypeIdentifier()
	 */
	public String getPrincipalTypeIdentifier() throws UMException {
		// Takes the first four characters of the unique ID. An ID shorter than four characters
		// throws StringIndexOutOfBoundsException here. ConsistencyCheckResponse instead clamps
		// with Math.min when it builds the file name.
		return mUniqueID.substring(0, 4);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append(":");
		result.append(mUniqueID);
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.logs.ILog#addLogMessage(java.lang.String, java.lang.String, java.lang.Exception)
	 */
	public void addLogMessage(String logSource, String message, Exception exception) {
		  mIOHelper.writeLog(logSource, message, exception);
	}
}
