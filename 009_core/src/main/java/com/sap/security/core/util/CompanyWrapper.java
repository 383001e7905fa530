package com.sap.security.core.util;

import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.imp.AbstractPrincialFactory;
import com.sap.security.core.admin.UserAdminHelper;
import com.sap.security.core.imp.TenantFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Wrapper class to handle both, BPO and company concept transparently.<br>
 * The concepts BPO and company are mutually exclusive.<br>
 */
public class CompanyWrapper extends AbstractPrincialFactory {

	/**
	 * Static state below is set once by the static initializer and each later
	 * isCompanyConceptEnabled call.
	 */
	private static Location myLoc = Location.getLocation( CompanyWrapper.class ); 

	/** variable indicating that it is BPO or Company scenario for ugroup */
	public static String ACTIVE_COMPANY_ATRRIBUTE_NAME = null;
	//constants descrbing, what concept is active
	protected final static int CC_OFF = 0;	//no concept enabled
	protected final static int CC_BPO = 1;	//BPO concept enabled
	protected final static int CC_TPD = 2;	//Company concept enabled

	//some attribute names
	protected static final String ATTR_BPO = "TENANT";
	protected static final String ATTR_TPD = "company";	
	protected static final String EMPTY = "";
	// request fields IDs
	public static final String APPROVAL_REQUEST_COMPANYID ="APPROVAL_REQUEST_COMPANYID";

	/**
	 * Selects the branch in getCompanyFromPrincpal; CC_OFF makes it always return null.
	 */
	protected static int myUsedCompanyConcept  = CC_OFF;	//no concept enabled per default
	protected static boolean isCompanyConceptEnabled  = false;	//no concept enabled per default

	static {
		// Fixes the active concept at class load so the switch below sees it.
		isCompanyConceptEnabled();
	}
	/**
	 * Returns true if a company concept is enabled, false otherwise.<br>
	 * The BPO concept (attribute "TENANT") is checked first, then the company concept (attribute "company").<br>
	 */
	public static boolean isCompanyConceptEnabled() {
		final String mn = "public static boolean isCompanyConceptEnabled()";

		// BPO is checked first, so when both are enabled the company concept is never chosen.
		try{
			//if the factory is enabled to use TENANTs
			if (TenantFactory.getInstance().isBPOEnabled()){
				myUsedCompanyConcept = CC_BPO;
				ACTIVE_COMPANY_ATRRIBUTE_NAME = ATTR_BPO;	
				isCompanyConceptEnabled = true; 
			} 	
			else if (UserAdminHelper.isCompanyConceptEnabled()){
				myUsedCompanyConcept = CC_TPD;
				ACTIVE_COMPANY_ATRRIBUTE_NAME = ATTR_TPD;	
				isCompanyConceptEnabled = true; 
			} 
		} catch(com.sap.security.api.UMException ume){
			myLoc.traceThrowableT(Severity.ERROR, mn, "Error retreiving company concept", ume);
		}
		if (myLoc.beDebug()){
			myLoc.debugT(mn, "Active company concept is {0}", new Object[]{ACTIVE_COMPANY_ATRRIBUTE_NAME});
		}

		return isCompanyConceptEnabled;
	}

	/**
	 * Returns null when no concept is active or the principal type is not handled.
	 */
	public static String getCompanyFromPrincpal(String principalId) throws UMException
	{
		final String mn = "public static String getCompanyFromPrincpal(String principalId)";

		if (myLoc.beDebug()){
			myLoc.debugT(mn, "Principal id {0}", new Object[]{principalId});
		}

		//validate the principal ID
		if (principalId == null || principalId.trim().equals(EMPTY))
		{
			throw new UMException("Wrong principal ID, principal ID is "+principalId);
		}

		//needed for every case
		String company = null;
		IPrincipal p = null; //needed to store the principal instance
		String ptype = UMFactory.getPrincipalFactory().getPrincipalType(principalId);

		//take the correct factory and get the target company id
		switch (myUsedCompanyConcept){
		
		case CC_BPO: 
			try{
				String[] tenants = null; 
				
				if ("IUser".equals(ptype)
						|| "IUserAccount".equals(ptype))
				{	
					//BPO Scenario
					company = TenantFactory.getInstance().getTenant(principalId);
				}
				else if ("IGroup".equals(ptype)){
					IGroup g = UMFactory.getGroupFactory().getGroup(principalId);
					p = (IPrincipal) g;
					// BPO groups are read from the "company" attribute, not "TENANT".
					tenants = p.getAttribute("com.sap.security.core.usermanagement", ATTR_TPD);
					if (tenants != null && tenants.length > 0)
					{
						company = tenants[0];
					}
				}
				else if ("IRole".equals(ptype)){
					IRole r = UMFactory.getRoleFactory().getRole(principalId);
					p = (IPrincipal) r;
					// For roles the company is the first value of the namespace_name attribute.
					tenants = p.getAttribute("com.sap.security.core.usermanagement", "namespace_name");
					if (tenants != null && tenants.length > 0)
					{
						company = tenants[0];
					}

				}
				// On success the BPO case ends here; a ClassCastException skips this break and
				// falls into CC_TPD.
				break;
			}
			catch(ClassCastException cce){
				myLoc.traceThrowableT(Severity.INFO, mn, "An error occured while accessing a principal", cce);
			}

		
		case CC_TPD:      		//reached for the company concept and, after a ClassCastException, for BPO
			if ("IUser".equals(ptype)){
				IUser u = UMFactory.getUserFactory().getUser(principalId);

				company = u.getCompany();

				// An empty company falls back to the approval request company ID; a null company
				// is returned as null.
				if (company != null && company.equals(EMPTY)){ 

					//get the company from the user via the APPROVAL_REQUEST_COMPANYID attribute
					String[] cids = ((IPrincipal)u).getAttribute("com.sap.security.core.usermanagement", APPROVAL_REQUEST_COMPANYID); 

					if (cids != null && cids.length > 0 && cids[0] != null)
					{
						company = cids[0];
					}
				}

			}
			else if ("IUserAccount".equals(ptype)){
				IUserAccount ua = UMFactory.getUserAccountFactory().getUserAccount(principalId);

				//retrieve the user from the useraccount
				//the user MUST be present, if its not no user can log on with this useraccount.
				IUser u = ua.getAssignedUser();

				// A user account without a user cannot log on, so this is reported as an error.
				if (u == null){
					throw new UMException("Useraccount "+principalId+" has no user");
				}

				company = u.getCompany();

				if (company != null && company.equals(EMPTY)){ 
					String[] cids = ((IPrincipal)u).getAttribute("com.sap.security.core.usermanagement", APPROVAL_REQUEST_COMPANYID);
					if (cids != null && cids.length > 0 && cids[0] != null){
						company = cids[0];
					}
				}

			}
			else if ("IGroup".equals(ptype)){
				//Company Scenario
				IGroup g = UMFactory.getGroupFactory().getGroup(principalId);

				p = (IPrincipal) g;

				String[] companyid = p.getAttribute("com.sap.security.core.usermanagement", ATTR_TPD);

				if (companyid != null && companyid.length > 0)
				{
					company = companyid[0];
				}

			}	
		// CC_TPD falls through here harmlessly; both labels do nothing.
		case CC_OFF:						//do nothing, because there is not Company concept enabled
		default:
			//doing nothing, because apparently no company concept is active
		}		//eof switch-case company concept

		if (myLoc.beInfo()){
			myLoc.infoT(mn, "Company for principal id {0} is {1}", new Object[]{principalId, company});
		}

		return company;
	}
}
