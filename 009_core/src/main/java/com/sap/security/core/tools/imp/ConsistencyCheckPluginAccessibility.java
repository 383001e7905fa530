/*
 * Checks that a principal can be loaded and read. It fetches the principal from the request and
 * calls one identifying getter for each interface the principal implements, discarding the values.
 * Null means there is no finding. Any exception during loading or reading becomes a response that
 * proposes deleting the principal and stops further checks for it.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

/**
 * Tries to access the principal. If this principal is not accessible a specific ConsistencyCheckResponse is created.
 */
public class ConsistencyCheckPluginAccessibility extends ConsistencyCheckBasePlugin
{
	/**
	 * Error type set on every response this plugin returns.
	 */
	public static final String ERROR_TYPE = "IPrincipal_inconsistent";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request)
	{
		// Read before the try so the catch block can still name the principal in its message and
		// solution.
		String uniqueID = request.getPrincipalID();
		try
		{
			IPrincipal p = request.getPrincipal();
			// A principal matching several interfaces has each matching getter called; the values
			// only serve to provoke an exception.
			if(p instanceof IRole)
				((IRole)p).getUniqueName();

			if(p instanceof IGroup)
				((IGroup)p).getUniqueName();

			if(p instanceof IUser)
				((IUser)p).getUniqueName();

			if(p instanceof IUserAccount)
				((IUserAccount)p).getLogonUid();
			
			return null;
		}
		catch(Exception e)
		{
            IConsistencyCheckResponse resp = request.createResponse("Principal \""+uniqueID+"\" is not accessible.", this.getClass().getName());
            resp.setErrorType(ERROR_TYPE);
            resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS, e);

            IPersistenceCollection c = new PersistenceCollection();
            c.add(uniqueID);
            resp.setSolutionDeletePrincipals(c);
            // Marks the response so no further checks run for this principal.
            resp.abortFurtherChecks();
            return resp;
		}
	}
}
