/*
 * Finds members of a principal set that can no longer be loaded and proposes removing them from
 * the set's member attribute. Three fixed virtual group IDs are skipped, as are sets whose split
 * ID names the company or virtual groups datasource. Each member ID is resolved through the
 * principal factory; failures are collected and their exceptions stored as numbered details.
 * Errors outside the per-member loop, such as failing to load the set itself, are only logged and
 * yield null.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

import java.util.Collection;
import java.util.Iterator;

public class ConsistencyCheckPluginIPrincipalSet extends ConsistencyCheckBasePlugin
{
	public static final String ERROR_TYPE = "IPrincipalSet_inconsistent";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request)
	{
		String uniqueID = request.getPrincipalID();
		try
		{
			IPrincipal principal = request.getPrincipal();
			if(principal instanceof IPrincipalSet)
			{
				/*
				 * we need to skip the virtual groups Everyone, Authenticated Users and Anonymous Users
				 */
				if("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE".equals(uniqueID) || "GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS".equals(uniqueID) ||"GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users".equals(uniqueID))
					return null;
				// Index 1 of the split ID is compared against datasource names; an ID that splits
				// into fewer parts throws here and ends in the outer catch as a logged error.
				String[] idParts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);
				if(idParts[1].equals("COMPANY_GROUPS_DATASOURCE")||idParts[1].equals("VIRTUAL_GROUPS_DATASOURCE"))
					return null;
				Iterator pIterator = ((IPrincipalSet)principal).getMembers(false);
				/* get the PrincipalIterator*/
				pIterator = new PrincipalIterator(pIterator, 1);
				// An empty set gets only an INFO log entry and no response.
				if(pIterator == null || !pIterator.hasNext()) //if group is empty, there is no principal/membership to be corrupt, just write some log message
		 		{
		 			request.addLogMessage("INFO", "PrincipalSet \""+uniqueID+"\" has no members.", null);
		 		}
				else
				{
		            // Created before the loop so per-member details can be attached; it is
		            // discarded if every member resolves.
		            IConsistencyCheckResponse resp = request.createResponse("Some members of \""+uniqueID+"\" are not accessible.", this.getClass().getName());
		            resp.setErrorType(ERROR_TYPE);
		            Collection membersToRemove = new PersistenceCollection();
		            int counter = 0;
		            while(pIterator.hasNext())
		            {
		            	String memberID = (String)pIterator.next();
		            	// Counting before the skip keeps detail keys tied to iteration position:
		            	// if the third member fails, its key is ERROR_DETAILS_3 even when the
		            	// second member was skipped.
		            	counter++;
		            	//skip ids with a trailing blank character, these are used to provide special view data
		            	if(memberID.endsWith(" ")) continue;
		            	try
		            	{
		            		// The returned principal is ignored; only a thrown exception marks the
		            		// member as broken.
		            		UMFactory.getPrincipalFactory().getPrincipal(memberID);
		            	}
		            	catch(Exception ex)
		            	{
		            		resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS+"_"+counter, ex);
		            		membersToRemove.add(memberID);
		            	}
		            }
		            if(!membersToRemove.isEmpty())
		            {
			            IPersistenceCollection c = new PersistenceCollection();
			            c.add(uniqueID);
			            // The solution removes just the failing member IDs from the set's relation
			            // attribute and keeps the set itself; this response does not abort further
			            // checks.
			            resp.setSolutionDeleteAttributeValues(c, "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", membersToRemove);
			            return resp;
		            }
					
				}
			}
		}
		catch(Exception ex) //Exceptions may occur during principal retrieving for example. They are logged here.
		{
			request.addLogMessage("ERROR", "Error while checking IPrincipalSet \""+uniqueID+"\".", ex);
		}
		return null;
	}
}
