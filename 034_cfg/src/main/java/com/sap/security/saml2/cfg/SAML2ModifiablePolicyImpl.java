/*
 * Collects edits to a SAML2 policy and persists them in writePolicy. The policy is either a new
 * one under a policies configuration or a change to an existing one. Scalar settings go straight
 * to properties through setProperty. Per-IdP authentication context data is buffered in a list
 * that is matched by IdP name. writePolicy rejects a duplicate name for a new policy, writes the
 * base object and replaces the stored per-IdP data with the buffer. It then registers the new
 * policy with the parent, or refreshes the originator, and logs the change.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.SAML2PolicyType;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2PolicyAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiablePolicyImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiablePolicy {
	private final static Logger logger = LoggerFactory.getLogger(SAML2ModifiablePolicyImpl.class);
	
	// The data of the SAML2 IdPs as defined on the level of this policy;
	// the data is grouped per IdP, i.e. per IdP name
	private Collection<SAML2PolicyIdPCustomizedDataSetter> trustedIdPsData;
	
	private SAML2PoliciesConfigImpl parent;
	
	// Set if the policy is being updated; contains the old values of the policy
	private SAML2PolicyImpl originator;
	
	// Set if this is an attempt to create a new policy
	private boolean isNewPolicy = false;
	
	// The name set via setName; checked for uniqueness when a new policy is written
	private String policyName;
	
	/**
	 * Creates a new policy: originator stays null, and isNewPolicy makes writePolicy take the
	 * branches that use parent instead.
	 */
	SAML2ModifiablePolicyImpl(SAML2PoliciesConfigImpl parent) {
		super(parent, "policy");
		this.parent = parent;
		isNewPolicy = true;
	}
	
	/**
	 * Edits an existing policy: parent stays null, which is fine because only the new-policy
	 * branches of writePolicy use it.
	 */
	SAML2ModifiablePolicyImpl(SAML2PolicyImpl originator) throws SAML2ConfigurationException {
		super(originator.getCfgPath(), "policy", originator);
		this.originator = originator;
	}
	
	/**
	 * Replaces only the contexts of the first buffered entry with an equal IdP name and leaves its
	 * comparison method as it was; otherwise appends a new entry. Calling this twice for "idpA"
	 * leaves one entry holding the second list.
	 */
	public void setAuthnContextsForIdP(String idpName, List<String> authnContexts) {
		
		if(trustedIdPsData == null) {
			trustedIdPsData = new ArrayList<SAML2PolicyIdPCustomizedDataSetter>();
		}
		
		SAML2PolicyIdPCustomizedDataSetter settersEntry;
		for(Iterator<SAML2PolicyIdPCustomizedDataSetter> iter = trustedIdPsData.iterator(); iter.hasNext(); ) {
			
			settersEntry = iter.next();
			if(((SAML2PolicyIdPCustomizedDataImpl)settersEntry).getIdPName().equals(idpName)) {
				settersEntry.setAuthnContexts(authnContexts);
				return;
			}
		}
		
		settersEntry = SAML2CfgSetterFactory.getInstance().createSAML2PolicyIdPCustomizedData();
		settersEntry.setIdPName(idpName);
		settersEntry.setAuthnContexts(authnContexts);
		trustedIdPsData.add(settersEntry);
	}
	
	/**
	 * Uses the same lookup by IdP name as setAuthnContextsForIdP, but also sets the comparison
	 * method on both a matched entry and a new one.
	 */
	public void setIdPCustomizedData(String idpName, List<String> authnContexts, ComparisonMethod comparison) {
		
		if(trustedIdPsData == null) {
			trustedIdPsData = new ArrayList<SAML2PolicyIdPCustomizedDataSetter>();
		}
		
		SAML2PolicyIdPCustomizedDataSetter settersTmp;
		for(Iterator<SAML2PolicyIdPCustomizedDataSetter> iter = trustedIdPsData.iterator(); iter.hasNext(); ) {
			
			settersTmp = iter.next();
			if(((SAML2PolicyIdPCustomizedDataImpl)settersTmp).getIdPName().equals(idpName)) {
				settersTmp.setAuthnContexts(authnContexts);
				settersTmp.setRequestedAuthnContextComparisonMethod(comparison);
				return;
			}
		}
		
		settersTmp = SAML2CfgSetterFactory.getInstance().createSAML2PolicyIdPCustomizedData();
		settersTmp.setIdPName(idpName);
		settersTmp.setAuthnContexts(authnContexts);
		settersTmp.setRequestedAuthnContextComparisonMethod(comparison);
		trustedIdPsData.add(settersTmp);
	}
	
	/**
	 * A null list is still passed on; the cast to String[] picks the array overload of
	 * setProperty.
	 */
	public void setAuthnContextsHTTP(List<String> authnContexts) {
		if(authnContexts != null) {
			String[] authnContextNames = authnContexts.toArray(new String[authnContexts.size()]);
			setProperty("authn_contexts_http", authnContextNames);
		} else {
			setProperty("authn_contexts_http", (String[])null);
		}
	}
	
	public void setAuthnContextsHTTPS(List<String> authnContexts) {
		if(authnContexts != null) {
			String[] authnContextNames = authnContexts.toArray(new String[authnContexts.size()]);
			setProperty("authn_contexts_https", authnContextNames);
		} else {
			setProperty("authn_contexts_https", (String[])null);
		}
	}

	/**
	 * A null type is stored as NONE, so the property always holds the name of an enum constant.
	 */
	public void setType(SAML2PolicyType type) {
		if(type == null) {
			setProperty("type", SAML2PolicyType.NONE.name());
		} else {
			setProperty("type", type.name());
		}
	}
	
	/**
	 * Kept in a field because the uniqueness check in writePolicy reads policyName, not the
	 * property.
	 */
	public void setName(String name) {
		policyName = name;
		setProperty("policy_name", name);
	}

	public SAML2Policy writePolicy() throws SAML2ConfigurationException {
		SAML2PolicyImpl result;
		String changeLogOldValue = null;
		
		if(isNewPolicy) {
			// the policy must not have the same name as an existing one
			if(parent.getAllPolicyNames().contains(policyName)) {
				logger.error("Policy with name: {} already exists. \nDetails of the existing policy: {}", policyName, parent.getPolicy(policyName));
				throw new SAML2PolicyAlreadyExistsException("Policy with name: " + policyName + " already exists");
			}
		} else {
			// create a string representation of the old values which
			// will be written to the log
			changeLogOldValue = originator.toString();
		}
		
		// Runs after the name check, so a duplicate name throws before anything is stored.
		super.writeCfgObject();
		
		try {
			// Delete the old configuration of any trusted IdPs data
			// before writing the current one
			deleteSubConfiguration("trusted_idps_customized_data");

			if(trustedIdPsData != null) {

				for(SAML2PolicyIdPCustomizedDataSetter setter : trustedIdPsData) {
					if(setter != null) {
						SAML2PolicyIdPCustomizedDataImpl setterImpl = (SAML2PolicyIdPCustomizedDataImpl)setter;
						// Each entry writes its own sub-configuration under this policy.
						setterImpl.createAndWriteConfiguration(this, "trusted_idps_customized_data");
					}			
				}
			}
		} catch(CfgStorageException e) {
			// By this point the base properties have already been written; only the per-IdP data
			// failed.
			throw new SAML2ConfigurationException("Could not write trusted idps data", e);
		}
		
		if(isNewPolicy) {
			// Reads the policy back from the path just written and hands it to the parent, which
			// tracks the new policy.
			result = new SAML2PolicyImpl(getCfgPath());
			parent.createdNewPolicy(result);
			logger.info("ASJ.saml20_cfg.001014#SAML2 Policy with name: [{}] was created. Details of policy: [{}].", result.getName(), result);
		} else {
			// Returns the originator refreshed with the new values, which is logged next to the
			// old snapshot.
			result = (SAML2PolicyImpl)updateOriginator();
			logger.info("ASJ.saml20_cfg.001015#SAML2 Policy with name: [{}] was changed. Old version: [{}], new version: [{}].", originator.getName(), changeLogOldValue, result);
		}
		
		return result;
	}
}
