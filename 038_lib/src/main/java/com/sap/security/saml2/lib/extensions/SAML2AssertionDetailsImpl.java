/*
 * Holds five string values about one assertion; each setter stores its argument as given and the
 * matching getter returns it, with no checks, copying or synchronization.
 */
package com.sap.security.saml2.lib.extensions;

import com.sap.security.saml2.lib.interfaces.extensions.SAML2AssertionDetails;

/**
 * Basic implementation of {@link SAML2AssertionDetails}.
 */
public class SAML2AssertionDetailsImpl implements SAML2AssertionDetails
{
	/**
	 * All five fields start as null and stay null until their setter runs, so getter callers must
	 * handle null; a second call to a setter keeps only the last value, and passing null clears
	 * the field.
	 */
	private String authenticatedUserLogonId;
	private String subjectNameId;
	private String subjectNameIdFormat;
	private String issuerIdPName;
	private String recipientSPName;
	
	public String getAuthenticatedUserLogonId()
	{
		return authenticatedUserLogonId;
	}
	
	public String getSubjectNameId()
	{
		return subjectNameId;
	}
	
	public String getSubjectNameIdFormat()
	{
		return subjectNameIdFormat;
	}
	
	public String getIssuerIdPName()
	{
		return issuerIdPName;
	}
	
	public String getRecipientSPName()
	{
		return recipientSPName;
	}
	
	public void setAuthenticatedUserLogonId(String authenticatedUserLogonId)
	{
		this.authenticatedUserLogonId = authenticatedUserLogonId;
	}
	
	public void setSubjectNameId(String subjectNameId)
	{
		this.subjectNameId = subjectNameId;
	}
	
	public void setSubjectNameIdFormat(String subjectNameIdFormat)
	{
		this.subjectNameIdFormat = subjectNameIdFormat;
	}
	
	public void setIssuerIdPName(String issuerIdPName)
	{
		this.issuerIdPName = issuerIdPName;
	}
	
	public void setRecipientSPName(String recipientSPName)
	{
		this.recipientSPName = recipientSPName;
	}
}
