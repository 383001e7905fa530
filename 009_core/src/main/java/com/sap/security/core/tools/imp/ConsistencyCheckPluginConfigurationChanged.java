/*
 * Reports a principal whose lastModified call fails, describing it as left from another
 * configuration. Success returns null. A failure yields a response that proposes deleting the
 * principal by ID, carries the exception as detail and aborts further checks.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

/**
 * Tries to access the principal. If this causes an exception a configuration change is the reason.
 */
public class ConsistencyCheckPluginConfigurationChanged extends ConsistencyCheckBasePlugin
{
	public final static String ERROR_TYPE = "principal_from_different_configuration";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request)
	{
		try
		{
			IPrincipal p = request.getPrincipal();
			// The timestamp is discarded; the call is made only to see whether it throws.
			p.lastModified();
		}
		catch(Exception ex)
		{
			String uniqueID = request.getPrincipalID();
            IConsistencyCheckResponse resp = request.createResponse("Principal \""+uniqueID+"\" is left from another configuration.", this.getClass().getName());
            resp.setErrorType(ERROR_TYPE);
            resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS, ex);

            IPersistenceCollection c = new PersistenceCollection();
            c.add(uniqueID);
            resp.setSolutionDeletePrincipals(c);
            // Marks the response to stop further checks for this principal.
            resp.abortFurtherChecks();
            return resp;
		}
		return null;
	}
}
