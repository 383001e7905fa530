package com.sap.security.core.tools.imp;

import com.sap.security.core.tools.IConsistencyCheckPlugin;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

import java.util.Iterator;

/**
 * General ConsistencyCheckPlugin base class for <code>IConsistencyCheckPlugin</code> implementations. It contains some
 * general functionalities useful for the majority of the checking plugins.
 */
public abstract class ConsistencyCheckBasePlugin implements IConsistencyCheckPlugin
{
	/**
	 * Key under which plugins store the exception or text explaining a failure in the response
	 * details.
	 */
	public static final String ERROR_DETAILS = "ERROR_DETAILS";


	/**
	 * This is the check method.
	 * @param request Contains all necessary information about the check. 
	 *
	 * @return IConsistencyCheckResponse Contains the response.
	 */
	public abstract IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request);

	/**
	 * Joins each element's toString() in double quotes, separated by commas with no spaces, e.g.
	 * a, b gives "a","b". An empty iterator gives an empty string.
	 */
	protected String getStringPrepresentation(Iterator pi)
	{
		StringBuffer stringrep = new StringBuffer();
		boolean firstSet = false;
		while(pi.hasNext())
		{
			// The comma goes before every element except the first, so there is no trailing
			// separator.
			if(firstSet)
				stringrep.append(",");
			stringrep.append("\"");
			stringrep.append(pi.next().toString());
			stringrep.append("\"");
			firstSet = true;
		}
		return stringrep.toString();
	}
}
