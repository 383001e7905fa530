/*
 * Rejects a principal whose unique ID ends with a space, proposing its deletion and stopping all
 * later plugins for it; otherwise returns null.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckPlugin;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

public class ConsistencyCheckPluginTrailingSpaces
	extends ConsistencyCheckBasePlugin implements IConsistencyCheckPlugin {

	public static final String ERROR_TYPE = "invalid_pid";
	
	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request){
		String uniqueID = request.getPrincipalID();
		// Only a trailing plain space counts; trailing tabs and leading spaces pass.
		if (uniqueID.endsWith(" ")){
			IConsistencyCheckResponse resp = request.createResponse("Unique ID of principal \"" + uniqueID + "\" contains trailing spaces.", getClass().getName());
			resp.setErrorType(ERROR_TYPE);
			IPersistenceCollection c = new PersistenceCollection();
			c.add(uniqueID);
			resp.setSolutionDeletePrincipals(c);
			// Makes the manager end the run right after handling this response.
			resp.abortFurtherChecks();
			return resp;
		}
		return null;
	}
	
}
