/*
 * Checks one user account principal in a fixed order and returns the first blocking inconsistency
 * as a response, or null if none is found. The logon ID must be a single non-null value. An
 * ambiguous logon ID or a certificate mapping problem only adds a warning log message, and
 * checking goes on. A missing or unresolvable assigned user gives a response proposing deletion of
 * the account. A stored last-successful-password-check value while the security policy's maximum
 * password idle time is zero gives a response proposing deletion of that attribute only.
 * Unexpected exceptions are logged as warnings and lead to a null result.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.imp.Util;

import java.security.cert.X509Certificate;

/**
 * Plugin called with one request per principal; principals that are not user accounts pass through
 * with a null result.
 */
public class ConsistencyCheckPluginIUserAccount extends ConsistencyCheckBasePlugin {

	/**
	 * Error type set on each response this plugin returns.
	 */
	public static final String ERROR_TYPE = "IUserAccount_inconsistent";
	/**
	 * Security policy cached in a static field on first use and shared by all instances; it is
	 * fetched only when an account carries a last-successful-password-check value.
	 */
	private static ISecurityPolicy mSecPol;
	
	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request){
		String uniqueID = request.getPrincipalID();
		try{
			IPrincipal principal = request.getPrincipal();
			if (principal instanceof IUserAccount){
				String[] logonids = principal.getAttribute("com.sap.security.core.usermanagement", "j_user");
				// Exactly one non-null value is accepted. A null or empty array reports "Logonid
				// not available", while two values or a single null entry reports the
				// multiple-values detail.
				if (logonids == null || logonids.length != 1 || logonids[0] == null){
					String details = "Logonid not available";
					if (logonids != null && logonids.length != 0)
						details = "Logonid contains multiple values or null";
					IConsistencyCheckResponse resp = request.createResponse("Logonid of user account \"" + uniqueID + "\" is invalid.", getClass().getName());
					resp.setErrorType(ERROR_TYPE);
					resp.setDetail("ERROR_DETAILS", details);
					// The proposed repair deletes the whole account, identified by its unique ID.
					IPersistenceCollection c = new PersistenceCollection();
					c.add(uniqueID);
					resp.setSolutionDeletePrincipals(c);
					return resp;
				}
				//the Logonid of the Account is OK, but try to find more user accounts using this logonid.
				IUserAccountSearchFilter uasf = UMFactory.getUserAccountFactory().getUserAccountSearchFilter();
				// Searches all user accounts for the same logon ID with the equals operator; more
				// than one hit means another account shares it.
				uasf.setLogonUid(logonids[0], ISearchAttribute.EQUALS_OPERATOR, false);
				ISearchResult sr = UMFactory.getUserAccountFactory().search(uasf);
				// Ambiguity is only logged as a warning, so it never produces a response on its
				// own.
				if (sr.size() > 1){
					PrincipalIterator pi = new PrincipalIterator(sr, 1);
					String uniqueids = getStringPrepresentation(pi);
					request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_WARNING, "Logonid \"" + logonids[0] + "\" is ambiguous. It is used by " + uniqueids, null);
				}
				
				//now check certificates
				X509Certificate[] certificates =((IUserAccount)principal).getCertificates();
				if (certificates != null && certificates.length != 0){
					int size = certificates.length;
					// Null entries in the certificate array are skipped.
					for (int i=0; i<size; i++){
						if (certificates[i] != null){
							try{
								IPersistenceCollection sr1 = null;
								byte[] dummy = null;
								// search for existing certificate or hash
								dummy = certificates[i].getEncoded();
								SearchCriteria sc = new SearchCriteria(true, "UACC");
								// The criteria combine the Base64-encoded MD5 hash of the
								// certificate's encoded bytes with the certificate object itself.
								sc.addEqualsElement("com.sap.security.core.usermanagement", "certificatehash", Base64.encode(Util.createMD5HashValue(dummy)), true);
								sc.addEqualsElement("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate", certificates[i], true);							
								sr1 = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
								if (sr1 != null){
									int resultSize = sr1.size();
									// Zero hits means the account's own certificate cannot be
									// found by search, more than one means other accounts hold it
									// too, and exactly one counts as consistent.
									if (resultSize == 0){
										request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_WARNING, "Certificate of IUserAccount \"" + uniqueID + "\" not found by search filter:" + certificates[i], null);
									}
									else if (resultSize > 1){
										request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_WARNING, "Certificate of IUserAccount \"" + uniqueID + "\" is also mapped to other user accounts:" + getStringPrepresentation(sr1.iterator()), null);										
									}
								}
							} catch (Exception exc){
								// A failure on one certificate is logged and the loop moves on to
								// the next certificate.
								request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_WARNING, "An error occurred while checking a certificate of IUserAccount \"" + uniqueID + "\":" + certificates[i], exc);
							}
						}
					}
				}
				
				//user assigned?
				String user = ((IUserAccount)principal).getAssignedUserID();
				// Without an assigned user ID the account is reported and its deletion proposed.
				if (user  == null){
					IConsistencyCheckResponse resp = request.createResponse("Attribute \"userid\" on namespace \"com.sap.security.core.usermanagement\" not set for account \"" + uniqueID + "\".", getClass().getName());
					resp.setErrorType(ERROR_TYPE);
					IPersistenceCollection c = new PersistenceCollection();
					c.add(uniqueID);
					resp.setSolutionDeletePrincipals(c);
					return resp;
				}
				else {
					try{
						//throws if the assigned user does not exist
						UMFactory.getUserFactory().getUser(user);
					} catch (Exception exc){
						// Any exception from resolving the assigned user counts as a missing user,
						// and the exception is attached as the error detail.
						IConsistencyCheckResponse resp = request.createResponse("Account \"" + uniqueID + "\" has no user assigned.", getClass().getName());
						resp.setErrorType(ERROR_TYPE);
						resp.setDetail("ERROR_DETAILS", exc);
						IPersistenceCollection c = new PersistenceCollection();
						c.add(uniqueID);
						resp.setSolutionDeletePrincipals(c);
						return resp;
					}
				}
				//check lastSuccessfulPasswordCheck attribute
				String[] lPwdCheck = principal.getAttribute("com.sap.security.core.usermanagement", "lastsuccessfulpasswordcheck");
				if (lPwdCheck != null && lPwdCheck.length > 0){
					if (mSecPol == null)
						mSecPol = UMFactory.getSecurityPolicy();
					// With a maximum idle time of zero the stored value is reported, and the
					// proposed repair removes only that attribute instead of the account.
					if (mSecPol.getPasswordMaxIdleTime() == 0){
						IConsistencyCheckResponse resp = request.createResponse("Attribute \"lastsuccessfulpasswordcheck\" on namespace \"com.sap.security.core.usermanagement\" set for account \"" + uniqueID + "\", but ume.logon.security_policy.password_max_idle_time=0.", getClass().getName());
						resp.setErrorType(ERROR_TYPE);
						IPersistenceCollection c = new PersistenceCollection();
						c.add(uniqueID);
						resp.setSolutionDeleteAttribute(c, "com.sap.security.core.usermanagement", "lastsuccessfulpasswordcheck");
						return resp;
					}
				}
			}
		} catch (Exception ex){
			// Failures from reading the principal, searching or loading the security policy end
			// here, and the account is then not reported.
			request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_WARNING, "An error occurred while checking IUserAccount \"" + uniqueID + "\".", ex);
		}
		// Null tells the manager that this plugin found nothing blocking, including for principals
		// that are not user accounts.
		return null;
	}
}
