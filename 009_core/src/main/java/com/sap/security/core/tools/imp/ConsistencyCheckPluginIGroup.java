package com.sap.security.core.tools.imp;

import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

/**
 * Tries to access the IGroup. If this IGroup is not accessible a specific ConsistencyCheckResponse is created.
 */
public class ConsistencyCheckPluginIGroup extends ConsistencyCheckBasePlugin
{
	public static final String ERROR_TYPE = "IGroup_inconsistent";

	/**
	 * Only IGroup principals are checked. Other exceptions are only logged, and the method returns
	 * null.
	 */
	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request)
	{
		String uniqueID = request.getPrincipalID();
		try
		{
			IPrincipal principal = request.getPrincipal();
			if(principal instanceof IGroup)
			{
				String[] uniqueNames = principal.getAttribute("com.sap.security.core.usermanagement", "uniquename");
				// Exactly one non-null unique name is required; zero values, several values or a
				// null entry are all invalid.
				if(uniqueNames == null || uniqueNames.length != 1 || uniqueNames[0] == null)
				{
					String details;
					details ="Unique name not available";
					// A non-empty array that fails the check above has either several values or a
					// null first value.
					if(uniqueNames != null && uniqueNames.length != 0) //means multiple values or a null value
						details = "Unique name contains multiple values or null";

		            IConsistencyCheckResponse resp = request.createResponse("Unique name of group \"" + uniqueID + "\" is invalid.", this.getClass().getName());
		            resp.setErrorType(ERROR_TYPE);
		            resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS,details);

		            // This response does not abort further checks, unlike the accessibility
		            // plugin.
		            IPersistenceCollection c = new PersistenceCollection();
		            c.add(uniqueID);
		            resp.setSolutionDeletePrincipals(c);
		            return resp;
				}
				//search for other groups with the same unique name
				IGroupSearchFilter gsf = UMFactory.getGroupFactory().getGroupSearchFilter();
				// Duplicates only lead to a warning in the log, not to a response.
				gsf.setUniqueName(uniqueNames[0], ISearchAttribute.EQUALS_OPERATOR, false);
				ISearchResult sr = UMFactory.getGroupFactory().searchGroups(gsf);
				if(sr.size() > 1)
				{
					//if more than one log a warning
					PrincipalIterator pi = new PrincipalIterator(sr, 1);
					String uniqueids = getStringPrepresentation(pi);
 					request.addLogMessage("WARNING", "Unique name \""+uniqueNames[0]+"\" is ambiguous. It is used by "+uniqueids, null);
				}
			}
		}
		catch(Exception ex) //Exceptions may occur during principal retrieving for example. They are logged here.
		{
			request.addLogMessage("ERROR", "Error while checking IGroup \""+uniqueID+"\".", ex);
		}
		return null;
	}
}
