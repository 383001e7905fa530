/*
 * Collects edits to one SAML2 trusted identity provider and writes them to configuration storage
 * in a single writeProvider call. Scalar settings go straight to setProperty, while endpoints,
 * extension supplier descriptors, identity federations and name-id format objects are only held in
 * fields until writeProvider stores them. The constructor fixes the mode: creating a new provider
 * under a parent trusted IdPs config, or modifying an existing originator. writeProvider checks
 * name uniqueness for a new provider, hands the endpoints to checkEndpoints and writes the base
 * provider data. It then writes each held sub-configuration and finally registers the new provider
 * with the parent or refreshes the originator.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ExtensionSupplierSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedIdPSetter;
import com.sap.security.saml2.cfg.nameidformat.SAML2IdentityFederationTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2IdentityFederationTrustedIdPOldDataImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedIdPImpl;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one edit session. Which fields are non-null when writeProvider runs decides
 * which sub-configurations are rewritten and which are left as they are in storage.
 */
public class SAML2ModifiableTrustedIdPImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableTrustedIdP
{
	private static final Logger logger	= LoggerFactory.getLogger(SAML2ModifiableTrustedIdPImpl.class);
	
	/**
	 * Null means the stored endpoints are left alone. A non-null collection, even an empty one,
	 * replaces the whole stored "endpoints" subtree in writeProvider.
	 */
	private Collection<SAML2EndpointSetter>					endpoints;
	/**
	 * Handled like endpoints: null leaves the stored "ext_suppliers" subtree alone, and a non-null
	 * list replaces it entirely.
	 */
	private List<SAML2ExtensionSupplierSetter>					extensionSupplierDescriptors;
	
	/**
	 * Each name-id format field is written only when non-null. Nothing in this class uses these
	 * fields to remove a format already in storage.
	 */
	private SAML2NameIdFormatEmailImpl						nameIdFormatEmail;
	private SAML2NameIdFormatEmailTrustedIdPImpl			nameIdFormatEmailTrustedIdP;
	private SAML2NameIdFormatUnspecifiedImpl				nameIdFormatUnspecified;
	private SAML2NameIdFormatUnspecifiedTrustedIdPImpl		nameIdFormatUnspecifiedTrustedIdP;
	private SAML2NameIdFormatTransientTrustedIdPImpl		nameIdFormatTransientTrustedIdP;
	private SAML2NameIdFormatPersistentTrustedIdPImpl		nameIdFormatPersistentTrustedIdP;
	private SAML2NameIdFormatKerberosTrustedIdPImpl			nameIdFormatKerberosTrustedIdP;
	private SAML2NameIdFormatX509TrustedIdPImpl				nameIdFormatX509TrustedIdP;
	private SAML2NameIdFormatWindowsImpl					nameIdFormatWindows;
	
	/**
	 * Keyed by name-id format string, so a second setter for the same format replaces the first.
	 * writeProvider writes the entries in sorted key order.
	 */
	private Map <String, SAML2IdentityFederationTrustedIdPImpl>	identityFederations	= new HashMap <String, SAML2IdentityFederationTrustedIdPImpl>();

	// indicates whether a new trusted idp is being created 
	private boolean											newTrustedIdPCreation;
	
	// reference to the parent object in case of new trusted idp creation
	private SAML2TrustedIdPsConfigImpl						parent;
	
	// reference to the originator in case of trusted idp modification (can be null)
	private SAML2TrustedIdPImpl								originator;
	
	/**
	 * Creation mode: the base gets the parent and the "trusted_idp" name. originator stays null,
	 * so the identity-federation lookups return null and the name-id getters receive a null
	 * originator.
	 */
	SAML2ModifiableTrustedIdPImpl (SAML2TrustedIdPsConfigImpl parent)
	{
		super(parent, "trusted_idp");
		newTrustedIdPCreation = true;
		this.parent = parent;
	}
	
	/**
	 * Modification mode: parent stays null and newTrustedIdPCreation stays false, so writeProvider
	 * takes the update branch and never asks the parent for a name check.
	 */
	SAML2ModifiableTrustedIdPImpl (SAML2TrustedIdPImpl originator) throws SAML2ConfigurationException
	{
		super(originator.getCfgPath(), "trusted_idp", originator);
		this.originator = originator;
	}
	
	/**
	 * Order matters: the uniqueness check and checkEndpoints run before anything is written, and
	 * the result object is built only after every sub-configuration has been stored under this
	 * provider's path.
	 */
	@Override
	public SAML2TrustedIdPImpl writeProvider() throws SAML2ConfigurationException
	{
		String changeLogOldValue = null; // stores the previous state of the updated trusted IdP (needed for change tracking logging)
		if (newTrustedIdPCreation)
		{
			// check uniqueness of provider name, if the new trusted idp is intended to be saved
			String providerName = this.getProviderName();
			// The lookup runs before super.writeProvider, so a duplicate name fails with an
			// exception and leaves storage unchanged.
			SAML2TrustedIdP existingTrustedIdP = parent.getTrustedIdP(providerName);
			if(existingTrustedIdP != null)
			{
				logger.error("Trusted identity provider with name: {} already exists. \nDetails of the existing provider: {}",
						providerName, existingTrustedIdP);
				throw new SAML2ConfigurationException("Trusted Identity Provider with name: " + providerName + " already exists");
			}
		}
		else
		{
			// if the provider is not new, keep the current state of it before the configuration is written (for change tracking)
			changeLogOldValue = originator.toString();
		}

		
		// Runs on the held collection even when it is null, and before the base data is written.
		checkEndpoints(endpoints);

		// Writes the base provider data first so the sub-configurations below have a provider
		// entry to be created under.
		super.writeProvider();
		
		// store endpoints
		try
		{
			if (this.endpoints != null)
			{
				// The old subtree is deleted before rewriting, so endpoints dropped from the
				// collection disappear; an empty collection leaves no endpoints at all.
				this.deleteSubConfiguration("endpoints");
				for (SAML2EndpointSetter endpointSetter : endpoints)
				{
					// Null entries are skipped rather than written.
					if (endpointSetter != null)
					{
						// Each setter must be a SAML2EndpointImpl, or the cast throws
						// ClassCastException before anything else is stored.
						SAML2EndpointImpl endpoint = (SAML2EndpointImpl) endpointSetter;
						endpoint.createAndWriteConfiguration(this, "endpoints");
					}
				}
			}
		}
		catch (CfgStorageException e)
		{
			throw new SAML2ConfigurationException("Could not write endpoints", e);
		}
		
		// store extension supplier descriptors
		try
		{
			if (this.extensionSupplierDescriptors != null)
			{
				// Deleted first for the same reason as endpoints, so the stored list matches the
				// given list exactly.
				this.deleteSubConfiguration("ext_suppliers");
				
				for (SAML2ExtensionSupplierSetter descriptor : extensionSupplierDescriptors)
				{
					SAML2ExtensionSupplierDescriptorImpl descriptorImpl = (SAML2ExtensionSupplierDescriptorImpl) descriptor;
					descriptorImpl.createConfiguration(this, "ext_suppliers");
				}
			}
		}
		catch (CfgStorageException e)
		{
			throw new SAML2ConfigurationException("Could not write extension supplier descriptors", e);
		}
		
		// Store identity federations
		try
		{
			// Unlike endpoints, no subtree is deleted here. Only the federations registered
			// through setIdentityFederation are written, and stored ones for other formats are not
			// touched by this method.
			if (identityFederations != null && identityFederations.size() > 0)
			{
				// TreeSet orders the keys lexicographically, so keys "b" and "a" are written as
				// "a" then "b", giving a stable write order whatever the HashMap iteration order.
				TreeSet<String> nameIdFormats = new TreeSet<String>(identityFederations.keySet()); // write the identity federations in sorted nameId format order
				for (String nameIdFormat : nameIdFormats)
				{
					SAML2IdentityFederationTrustedIdPImpl identityFederation =  identityFederations.get(nameIdFormat);
					
					if (identityFederation != null)
					{
						identityFederation.createAndWriteConfiguration(this);
					}
				}
			}
		}
		catch (CfgStorageException e)
		{
			throw new SAML2ConfigurationException("Could not write identity federations", e);
		}
		
		// store name-id formats
		try
		{
			// Each set format object writes itself under this provider in this fixed order; unset
			// ones are skipped.
			if (nameIdFormatEmail != null)
				nameIdFormatEmail.createAndWriteConfiguration(this);
			
			if (nameIdFormatEmailTrustedIdP != null)
				nameIdFormatEmailTrustedIdP.createAndWriteConfiguration(this);
			
			if (nameIdFormatKerberosTrustedIdP != null)
				nameIdFormatKerberosTrustedIdP.createAndWriteConfiguration(this);
			
			if (nameIdFormatPersistentTrustedIdP != null)
				nameIdFormatPersistentTrustedIdP.createAndWriteConfiguration(this);
			
			if (nameIdFormatTransientTrustedIdP != null)
				nameIdFormatTransientTrustedIdP.createAndWriteConfiguration(this);
			
			if (nameIdFormatUnspecified != null)
				nameIdFormatUnspecified.createAndWriteConfiguration(this);
			
			if (nameIdFormatUnspecifiedTrustedIdP != null)
				nameIdFormatUnspecifiedTrustedIdP.createAndWriteConfiguration(this);
			
			if (nameIdFormatWindows != null)
				nameIdFormatWindows.createAndWriteConfiguration(this);
			
			if (nameIdFormatX509TrustedIdP != null)
				nameIdFormatX509TrustedIdP.createAndWriteConfiguration(this);
		}
		catch (CfgStorageException e)
		{
			throw new SAML2ConfigurationException("Could not write nameId-formats", e);
		}
		
		// create trusted idp implementation and register at parent
		SAML2TrustedIdPImpl result;
		// Only in creation mode does a new read-side object need to be built and handed to the
		// parent. Modification reuses the originator.
		if (newTrustedIdPCreation)
		{
			SAML2TrustedIdPsConfigImpl trustedIdPsConfig = this.getParent(); 
			SAML2Config config = trustedIdPsConfig.getParent();
			SAML2LocalProvider localProvider = config.getLocalProvidersConfiguration().getLocalProvider();
			// The new object is built from this provider's config path, so it must be created
			// after all writes above, or it would miss data that was just stored.
			result = new SAML2TrustedIdPImpl(this.getCfgPath(), localProvider);
			
			// register in parent 
			trustedIdPsConfig.createdNewTrustedIdP(result);
			logger.info("ASJ.saml20_cfg.001006#A new SAML2 trusted identity provider with name: [{}] was created. Details of the new provider: [{}].",getProviderName(), result );
		}
		else
		{
			// changeLogOldValue was captured from originator.toString() before any write, so this
			// log line can show both the old and new state.
			result = (SAML2TrustedIdPImpl) updateOriginator(); // updates and returns the originator trusted idp
			logger.info("ASJ.saml20_cfg.001008#SAML2 trusted identity provider with name: [{}] was changed. Old version: [{}], new version: [{}].",originator.getName(), changeLogOldValue, result  );
		}
		return result;
	}
	
	/**
	 * Converts the list to an array property. An empty list stores an empty array, while null
	 * stores a null array and so clears the setting.
	 */
	@Override
	public void setAuthenticationContextNames(List<String> authnContexts)
	{
		if(authnContexts != null)
		{
			String[] authnContextNames = authnContexts.toArray(new String[authnContexts.size()]); 
			setProperty("authn_contexts", authnContextNames);
		}
		else
		{
			setProperty("authn_contexts", (String[]) null);
		}
	}

	@Override
	public void setRequestedAuthnContextComparisonMethod(ComparisonMethod comparison)
	{
		// Unlike most enum setters here, null is passed through and clears the stored method
		// instead of being ignored.
		setProperty("requested_comparison_method", comparison != null ? comparison.getName() : null);
	}

	@Override
	public void setDefaultNameIdFormat(SAML2NameIdFormat nameIdFormat)
	{
		// A null format is ignored, so the previously stored default is kept.
		if (nameIdFormat != null)
			setProperty("default_name_id_format", nameIdFormat.getName());
	}
	
	@Override
	public void setExtensionSupplierDescriptors(List<SAML2ExtensionSupplierSetter> extensionSuppliers)
	{
		// Keeps the list reference, not a copy, so changes made to the list before writeProvider
		// are what gets written.
		this.extensionSupplierDescriptors = extensionSuppliers;
	}
	
	@Override
	public void setDescription(String description)
	{
		setProperty("description", description);
	}
	
	/**
	 * When modifying, this returns a setter wrapping the stored federation for that format.
	 * Otherwise it returns a fresh one with only the format set. In both cases it is not
	 * registered here; pass it to setIdentityFederation for writeProvider to store it.
	 */
	@Override
	public SAML2IdentityFederationTrustedIdPSetter getIdentityFederation(String nameIdFormat)
	{
		SAML2IdentityFederationTrustedIdPSetter result = getExistingIdentityFederationSetter(nameIdFormat);
		
		if (result == null)
		{	// create new one and set nameIdFormat if there is no already existed
			result	= new SAML2IdentityFederationTrustedIdPImpl();
			result.setNameIdFormat(nameIdFormat);
		}
		
		return result;
	}	
	
	/**
	 * Returns existing setter for identity federation
	 * with given nameIdFormat entry if originator is figured out
	 * @param nameIdFormat
	 * @return existing setter for identity federation
	 * with given nameIdFormat entry if originator is figured out
	 * null otherwise
	 */
	public SAML2IdentityFederationTrustedIdPSetter getExistingIdentityFederationSetter(String nameIdFormat)
	{
		// Stays null in creation mode, and also when the originator has no federation of a handled
		// kind for the format.
		SAML2IdentityFederationTrustedIdPSetter result = null;
		
		if (originator != null)
		{
			SAML2IdentityFederationTrustedIdP identityFederation = originator.getIdentityFederation(nameIdFormat);
			
			// A federation already stored in the new form gets a setter bound to its existing
			// config path, so writing it updates that entry.
			if (identityFederation instanceof SAML2IdentityFederationTrustedIdPImpl)
			{ 
				String cfgPathOfExistingIdentityFederation = ((SAML2IdentityFederationTrustedIdPImpl) identityFederation).getCfgPath();
				
				result = new SAML2IdentityFederationTrustedIdPImpl(originator, cfgPathOfExistingIdentityFederation, true);
			}
			else
			{
				// A federation held in the old data form is turned into a new-form setter built
				// from its values.
				if (identityFederation instanceof SAML2IdentityFederationTrustedIdPOldDataImpl)
				{	// create a setter from the old data identity federation
					result	= new SAML2IdentityFederationTrustedIdPImpl((SAML2IdentityFederationTrustedIdPOldDataImpl) identityFederation); 
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns configuration path of identity federation
	 * with given nameIdFormat entry if originator is figured out
	 * @param nameIdFormat
	 * @return configuration path of existing identity federation
	 * with given nameIdFormat entry if originator is figured out
	 * null otherwise
	 */
	public String getCfgPathOfExistingIdentityFederation(String nameIdFormat)
	{
		String result = null;
		
		if (originator != null)
		{
			SAML2IdentityFederationTrustedIdP identityFederation = originator.getIdentityFederation(nameIdFormat);
			// Only the new-form kind has a path. For old-data federations this returns null even
			// though getExistingIdentityFederationSetter returns a setter for them.
			if (identityFederation instanceof SAML2IdentityFederationTrustedIdPImpl)
			{
				result	=	((SAML2IdentityFederationTrustedIdPImpl) identityFederation).getCfgPath();
			}
		}
		return result;
	}

	@Override
	public void setIdentityFederation(SAML2IdentityFederationTrustedIdPSetter identityFederation)
	{
		// The setter must be a SAML2IdentityFederationTrustedIdPImpl, or the cast throws
		// ClassCastException.
		SAML2IdentityFederationTrustedIdPImpl identityFederationImpl = (SAML2IdentityFederationTrustedIdPImpl) identityFederation;
		String nameIdFormat	=	identityFederationImpl.getNameIdFormat();
		
		// A missing or empty format only logs a warning and drops the setter; no exception is
		// thrown, so the caller is not told it was ignored.
		if ( CfgUtils.isEmpty(nameIdFormat) == false)
		{	
			// Last one wins: a second setter for the same format replaces the earlier one, with a
			// warning.
			SAML2IdentityFederationTrustedIdPImpl previousEntry	= identityFederations.put(nameIdFormat, identityFederationImpl);
			
			if (previousEntry	!= null)
			{
				if (logger.isWarnEnabled())
				{
					logger.warn("There was already set identity federation for nameId format: {} and it will be overwritten with the new one. \n  Old identity federation setter: {}\n  New identity federation setter: {}", nameIdFormat, previousEntry, identityFederationImpl);
				}
			}
		}
		else
		{
			if (logger.isWarnEnabled())
			{
				logger.warn("Identity federation does not have configured nameId format. Details: {}", identityFederationImpl);
			}
		}
	}
	
	@Override
	public void setIdentityFederations(Collection<SAML2IdentityFederationTrustedIdPSetter> identityFederations)
	{
		// Null is a no-op, and the entries already registered are kept; this method only adds or
		// replaces, never clears.
		if (identityFederations == null)
		{
			return;
		}
		
		for (SAML2IdentityFederationTrustedIdPSetter identityFederationSetter : identityFederations)
		{
			setIdentityFederation(identityFederationSetter);
		}
	}
	
	@Override
	public void setNameIdFormatEmail(SAML2NameIdFormatEmailSetter nameIdFormat)
	{
		// The setter must be the concrete email implementation, or the cast fails.
		nameIdFormatEmail = (SAML2NameIdFormatEmailImpl) nameIdFormat;
	}
	
	/**
	 * Not an interface method; the overload is picked by the argument's static type. It fills a
	 * separate field from the other email setter, and writeProvider writes both when both are set.
	 */
	public void setNameIdFormatEmail(SAML2NameIdFormatEmailTrustedIdPSetter nameIdFormat)
	{
		nameIdFormatEmailTrustedIdP = (SAML2NameIdFormatEmailTrustedIdPImpl) nameIdFormat;
	}

	@Override
	public void setNameIdFormatKerberos(SAML2NameIdFormatKerberosTrustedIdPSetter nameIdFormat)
	{
		nameIdFormatKerberosTrustedIdP = (SAML2NameIdFormatKerberosTrustedIdPImpl) nameIdFormat;
	}
	
	@Override
	public void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedIdPSetter nameIdFormat)
	{
		nameIdFormatPersistentTrustedIdP = (SAML2NameIdFormatPersistentTrustedIdPImpl) nameIdFormat;
	}
	
	@Override
	public void setNameIdFormatTransient(SAML2NameIdFormatTransientTrustedIdPSetter nameIdFormat)
	{
		nameIdFormatTransientTrustedIdP = (SAML2NameIdFormatTransientTrustedIdPImpl) nameIdFormat;
	}

	@Override
	public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedSetter nameIdFormat)
	{
		nameIdFormatUnspecified = (SAML2NameIdFormatUnspecifiedImpl) nameIdFormat;
	}
	
	/**
	 * Overload chosen by static argument type, like the email pair. It fills
	 * nameIdFormatUnspecifiedTrustedIdP, which writeProvider writes separately from
	 * nameIdFormatUnspecified.
	 */
	public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedTrustedIdPSetter nameIdFormat)
	{
		nameIdFormatUnspecifiedTrustedIdP = (SAML2NameIdFormatUnspecifiedTrustedIdPImpl) nameIdFormat;
	}
	
	@Override
	public void setNameIdFormatWindows(SAML2NameIdFormatWindowsSetter nameIdFormat)
	{
		nameIdFormatWindows = (SAML2NameIdFormatWindowsImpl) nameIdFormat;
	}
	
	@Override
	public void setNameIdFormatX509(SAML2NameIdFormatX509TrustedIdPSetter nameIdFormat)
	{
		nameIdFormatX509TrustedIdP = (SAML2NameIdFormatX509TrustedIdPImpl) nameIdFormat;
	}

	/**
	 * Null is ignored and keeps the stored option. The enum constant name, not getName, is what
	 * gets stored.
	 */
	@Override
	public void setRequireSignedAssertions(SignatureOption require)
	{
		if (require != null)
			setProperty("require_signed_assertions", require.name());
	}

	@Override
	public void setRequireSignedAuthnResponses(SignatureOption require)
	{
		if (require != null)
			setProperty("require_signed_authn_responses", require.name());
	}

	@Override
	public void setRequiredEncryptedAuthnResponseElements(EncryptionOption encOption)
	{
		if (encOption != null)
			setProperty("required_encrypted_authn_response_elements", encOption.name());
	}

	@Override
	public void setResponseRequirementType(ResponseRequirementType type)
	{
		// Unlike the signature setters, null here clears the stored type.
		if(type != null)
		{
			setProperty("response_requirement_acs_type", type.name());
		}
		else
		{
			setProperty("response_requirement_acs_type",(String) null);
		}
	}

	@Override
	public void setResponseRequirementAssertionConsumerIndex(int index)
	{
		// Stored as a boxed Integer with no range check, so negative values reach storage
		// unchanged.
		setProperty("response_requirement_acs_index", Integer.valueOf(index));
	}

	@Override
	public void setResponseRequirementAssertionConsumerURL(String url)
	{
		setProperty("response_requirement_acs_url", url);
	}

	@Override
	public void setResponseRequirementBinding(SAML2Binding binding)
	{
		// Stores getName() rather than the constant name; null is ignored.
		if (binding != null)
			setProperty("response_requirement_binding", binding.getName());
	}

	@Override
	public void setSignAuthnRequests(SignatureOption signAuthnRequests)
	{
		if (signAuthnRequests != null)
			setProperty("sign_authn_requests", signAuthnRequests.name());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Boolean setters always write, since a primitive has no null case to skip.
		setProperty("enabled", Boolean.valueOf(enabled));
	}

	@Override
	public void setEncryptSingleLogoutSubject(boolean encryptSLOSubject)
	{
		setProperty("encrypt_slo_subject", Boolean.valueOf(encryptSLOSubject));
	}
	
	@Override
	public void setEncryptManageNameIDSubject(boolean encryptMNISubject)
	{
		setProperty("encrypt_mni_subject", Boolean.valueOf(encryptMNISubject));
	}

	@Override
	public void setEncryptManageNameIDNewID(boolean encryptMNINewID)
	{
		setProperty("encrypt_mni_new_id", Boolean.valueOf(encryptMNINewID));
	}

	@Override
	public void setEncryptionAlgorithm(EncryptionAlgorithm encAlgorithm)
	{
		if (encAlgorithm != null)
			setProperty("enc_algorithm", encAlgorithm.getName());
	}

	@Override
	public void setDigestAlgorithm(DigestAlgorithm sigAlgorithm)
	{
		if (sigAlgorithm != null)
			setProperty("sig_algorithm", sigAlgorithm.getName());
	}

	@Override
	public void setEncryptionCertificateName(String certificateName)
	{
		setProperty("enc_cert", certificateName);
	}

	@Override
	public void setEndpoints(Collection<SAML2EndpointSetter> endpoints)
	{
		this.endpoints = endpoints;
	}

	@Override
	public void setName(String name)
	{
		// This name is the one writeProvider checks for uniqueness against the parent in creation
		// mode.
		setProviderName(name);
	}

	@Override
	public void setRequireEncryptedSingleLogoutSubject(boolean requireEncryption)
	{
		setProperty("require_encrypted_slo_subject", Boolean.valueOf(requireEncryption));
	}

	@Override
	public void setRequireEncryptedManageNameIDNewID(boolean requireEncryption)
	{
		setProperty("require_encrypted_mni_new_id", Boolean.valueOf(requireEncryption));

	}

	@Override
	public void setRequireEncryptedManageNameIDSubject(boolean requireEncryption)
	{
		setProperty("require_encrypted_mni_subject", Boolean.valueOf(requireEncryption));
	}

	@Override
	public void setRequireSignedArtifactResolutionMessages(SignatureOption signOption)
	{
		if (signOption != null)
			setProperty("require_signed_ars_messages", signOption.name());
	}

	@Override
	public void setRequireSignedSingleLogoutMessages(SignatureOption signOption)
	{
		if (signOption != null)
			setProperty("require_signed_slo_messages", signOption.name());	
	}

	@Override
	public void setRequireSignedManageNameIDMessages(SignatureOption signOption)
	{
		// Unlike the artifact-resolution and single-logout counterparts, null is passed through
		// and clears the stored option.
		setProperty("require_signed_mni_messages", signOption != null? signOption.name() : null);	
	}

	@Override
	public void setSignArtifactResolutionMessages(SignatureOption signOption)
	{
		if (signOption != null)
			setProperty("sign_ars_messages", signOption.name());	
	}

	@Override
	public void setSignSingleLogoutMessages(SignatureOption signOption)
	{
		if (signOption != null)
			setProperty("sign_slo_messages", signOption.name());	
	}

	@Override
	public void setSignManageNameIDMessages(SignatureOption signOption)
	{
		// Null clears the stored option, as with the matching require setter.
		setProperty("sign_mni_messages", signOption != null? signOption.name() : null);	
	}

	@Override
	public void setSigningCertificateName(String certificateName)
	{
		setProperty("signing_cert", certificateName);	
	}
	
	@Override
	public void setSecondarySigningCertificateName(String certificateName)
	{
		setProperty("secondary_signing_cert", certificateName);	
	}

	/**
	 * Null in modification mode. writeProvider calls it only in creation mode, where the creation
	 * constructor has set it.
	 */
	protected SAML2TrustedIdPsConfigImpl getParent()
	{
		return parent;
	}

	@Override
	public SAML2NameIdFormatPersistentTrustedIdPSetter getNameIdFormatPersistent()
	{
		// Builds a new setter from the originator on every call, with a null originator in
		// creation mode. It is not kept in a field, so it is written only after being passed to
		// setNameIdFormatPersistent.
		return new SAML2NameIdFormatPersistentTrustedIdPImpl(originator, true);
	}
	
	@Override
	public SAML2NameIdFormatTransientTrustedIdPSetter getNameIdFormatTransient()
	{
		// Same as the persistent getter: a fresh setter each call, written only after being passed
		// to setNameIdFormatTransient.
		return new SAML2NameIdFormatTransientTrustedIdPImpl(originator, true);
	}
}
