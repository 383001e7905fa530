/*
 * Validates a role's unique name and checks whether other roles share it. A missing, multi-valued
 * or null unique name yields a response proposing deletion of the role. An ambiguous name only
 * logs a warning listing the quoted IDs. A PrincipalNotAccessibleException while reading the role
 * produces a deletion response that also aborts further checks. Any other exception is logged as
 * an error and the method returns null, as it does for principals that are not roles.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

/**
 * Tries to access the IRole. If this IRole is not accessible a specific ConsistencyCheckResponse is created.
 */
public class ConsistencyCheckPluginIRole extends ConsistencyCheckBasePlugin
{
	public static final String ERROR_TYPE = "IRole_inconsistent";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request)
	{
		String uniqueID = request.getPrincipalID();
		try
		{
			IPrincipal principal = request.getPrincipal();
			if(principal instanceof IRole)
			{
				try
				{
					String[] uniqueNames = principal.getAttribute("com.sap.security.core.usermanagement", "uniquename");
					// Valid means exactly one non-null value. For example, null or an empty array
					// gives "Unique name not available", while two values or a single null value
					// gives "Unique name contains multiple values or null".
					if(uniqueNames == null || uniqueNames.length != 1 || uniqueNames[0] == null)
					{
						String details;
						details = "Unique name not available";
						if(uniqueNames != null && uniqueNames.length != 0)
							details = "Unique name contains multiple values or null";

			            IConsistencyCheckResponse resp = request.createResponse("Unique name of role \""+uniqueID+"\" is invalid.", this.getClass().getName());
			            resp.setErrorType(ERROR_TYPE);
			            resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS,details);

			            IPersistenceCollection c = new PersistenceCollection();
			            c.add(uniqueID);
			            resp.setSolutionDeletePrincipals(c);
			            return resp;
					}
					//search for other roles with the same unique name
					IRoleSearchFilter rsf = UMFactory.getRoleFactory().getRoleSearchFilter();
					rsf.setUniqueName(uniqueNames[0], ISearchAttribute.EQUALS_OPERATOR, false);
					// Only a result larger than one is treated as ambiguous.
					ISearchResult sr = UMFactory.getRoleFactory().searchRoles(rsf);
					if(sr.size() > 1)
					{
						//if more than one log a warning
						PrincipalIterator pi = new PrincipalIterator(sr, 1);
						// The IDs are joined as quoted, comma-separated text, e.g. "A","B". No
						// response is returned for ambiguity, so the method ends with null.
						String uniqueids = getStringPrepresentation(pi);
	 					request.addLogMessage("WARNING", "Unique name \""+uniqueNames[0]+"\" is ambiguous. It is used by "+uniqueids, null);
					}
				}
				catch(PrincipalNotAccessibleException pnaex)
				{
	                // This response is built, marked to abort further checks and
	                // returned.
	                IConsistencyCheckResponse resp = request.createResponse("Role \"" + uniqueID + "\" is not accessible.", this.getClass().getName());
	                resp.setErrorType(ERROR_TYPE);
	                resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS, pnaex);

	                IPersistenceCollection c = new PersistenceCollection();
	                c.add(uniqueID);
	                resp.setSolutionDeletePrincipals(c);
	                // Unlike the invalid-unique-name response, this one aborts further checks.
	                resp.abortFurtherChecks();
	                return resp;
				}
			}
		}
		catch(Exception ex) //Exceptions may occur during principal retrieving for example. They are logged here.
		{
			// Exceptions other than PrincipalNotAccessibleException end here and are only logged,
			// including those from loading the principal or from the search.
			request.addLogMessage("ERROR", "Error while checking IRole \""+uniqueID+"\".", ex);
		}
		return null;
	}
}
