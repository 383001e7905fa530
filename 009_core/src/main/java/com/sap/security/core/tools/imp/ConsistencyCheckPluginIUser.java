/*
 * Runs three checks on a user in order, and the first failing one decides the response: unique
 * name validity, presence of at least one account and, for the concrete User class, whether the
 * stored locale string parses. An ambiguous unique name is only logged as a warning and does not
 * stop the remaining checks. Invalid unique names and missing accounts propose deleting the user,
 * while an invalid locale proposes deleting only the locale attribute. None of these responses
 * aborts further checks, and any exception is logged with null returned.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMFactory;
import com.sap.security.core.imp.User;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;
import com.sap.security.core.util.imp.Util;

import java.util.Locale;

/**
 * Checks some important properties of IUser: unique name, accounts and locale.
 */
public class ConsistencyCheckPluginIUser extends ConsistencyCheckBasePlugin{
	public static final String ERROR_TYPE = "IUser_inconsistent";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request) {
		String uniqueID = request.getPrincipalID();
		try {
			IPrincipal principal = request.getPrincipal();
			if(principal instanceof IUser) {
				String[] uniqueNames = principal.getAttribute("com.sap.security.core.usermanagement", "uniquename");
				// Accepts exactly one non-null value. Null or an empty array reports "not
				// available", while several values or a single null value reports "multiple values
				// or null".
				if(uniqueNames == null || uniqueNames.length != 1 || uniqueNames[0] == null) {
					String details;
					details = "Unique name not available";
					if(uniqueNames != null && uniqueNames.length != 0) //means multiple values or a null value
						details = "Unique name contains multiple values or null";
		            IConsistencyCheckResponse resp = request.createResponse("Unique name of user \"" + uniqueID + "\" is invalid.", this.getClass().getName());
		            resp.setErrorType(ERROR_TYPE);
		            resp.setDetail(ConsistencyCheckBasePlugin.ERROR_DETAILS,details);
		            IPersistenceCollection c = new PersistenceCollection();
		            c.add(uniqueID);
		            resp.setSolutionDeletePrincipals(c);
		            return resp;
				}	
				
				
				//create the IUserSearchFilter object
				IUserSearchFilter usf = UMFactory.getUserFactory().getUserSearchFilter();
				//set unique name
				usf.setUniqueName(uniqueNames[0], ISearchAttribute.EQUALS_OPERATOR, false);
				//get the search result
				ISearchResult sr = UMFactory.getUserFactory().searchUsers(usf);
				//if more than one user has this unique name log a warning
				if (sr.size() > 1){
					// The warning lists the matching user IDs as quoted, comma-separated text, and
					// execution continues to the account check.
					PrincipalIterator pi = new PrincipalIterator(sr, 1);
					String uniqueids = super.getStringPrepresentation(pi);
					request.addLogMessage("WARNING", "Unique name \""+uniqueNames[0]+ "\" is ambiguous. It is used by "+uniqueids, null);
				}
				IUserAccount[]accounts = ((IUser)principal).getUserAccounts();
				// Both a null and an empty array count as having no account, and the proposed fix
				// deletes the whole user rather than an attribute.
				if (accounts==null || accounts.length==0){	
					IConsistencyCheckResponse resp = request.createResponse("User \"" + uniqueID + "\" has no account(s).", this.getClass().getName());
		            resp.setErrorType(ERROR_TYPE);
		            IPersistenceCollection c = new PersistenceCollection();
		            c.add(uniqueID);
		            resp.setSolutionDeletePrincipals(c);
		            return resp;
				}
				//check the locale string
				if (principal instanceof User){
					String localeString = ((User)principal).getLocaleString(); 
					// A null string means no locale is set and is not reported.
					if (localeString!=null){
						Locale tempLocale = Util.createLocale(localeString);
						// A null result from Util.createLocale is what marks the string as
						// invalid.
						if (tempLocale == null) { //the locale set is invalid, report it; the solution removes the locale attribute
							IConsistencyCheckResponse resp = request.createResponse("User \"" + uniqueID + "\" has invalid locale \"" + localeString +"\".", this.getClass().getName());
							resp.setErrorType(ERROR_TYPE);
							IPersistenceCollection c = new PersistenceCollection();
				            c.add(uniqueID);
				            // Deleting only the locale attribute keeps the user and clears the bad
				            // value.
				            resp.setSolutionDeleteAttribute(c, "com.sap.security.core.usermanagement", "locale");
				            return resp; 
						}	
					}
				}
			}
		}
		catch(Exception ex) //Exceptions may occur during principal retrieving for example. They are logged here.
		{
			// Because the exception is only logged, a failure here, such as an error during the
			// user search, leaves no finding for this user.
			request.addLogMessage("ERROR", "Error while checking user \""+uniqueID+"\".", ex);
		}
		return null;
	}


}
