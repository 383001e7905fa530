/*
 * Keeps redirect sites as a map from site name to URL, plus a default site held in its own nested
 * sub-configuration, and reads or writes both through the inherited property-sheet storage.
 * Instances built from a parent are in reading state and fill the map when the base constructor
 * calls readConfiguration. Parentless instances are in writing state and can be saved once through
 * createAndWriteConfiguration. getModifiableSAML2RedirectApplicationConfiguration connects the two
 * by copying read data into a new writable instance.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.write.SAML2RedirectApplicationConfigurationSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.HashMap;
import java.util.Set;

/**
 * Configuration provider for the redirect sites and the default redirect site.
 *
 */
public class SAML2RedirectApplicationConfigurationImpl extends SAML2SubCfgObjectBase
		implements SAML2RedirectApplicationConfiguration, SAML2RedirectApplicationConfigurationSetter {

	private static final long serialVersionUID = 3193689705204259726L;

	/**
	 * Sub-path below the parent's configuration path under which the site map is stored.
	 */
	public static final String REDIRECT_SITES_SUBTREE = "redirect_sites";

	protected HashMap<String, String> redirectURLs;

	public static final String DEFAULT_SITE_KEY = "default_site";

	/**
	 * Sub-path of the default-site node below the redirect-sites node, while DEFAULT_SITE_KEY is
	 * the property name inside that node.
	 */
	public static final String DEFAULT_SITE = "default_site";

	protected SAML2DefaultRedirectSite defaultSiteCfg;

	protected class SAML2DefaultRedirectSite extends SAML2SubCfgObjectBase {
		private static final long serialVersionUID = -2750135162210664152L;
		private String defaultSite;

		@SuppressWarnings("unused")
		protected SAML2DefaultRedirectSite() {

		}

		protected SAML2DefaultRedirectSite(SAML2CfgObject parent) {
			super(parent, DEFAULT_SITE);
		}

		@Override
		protected void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
			// Writes the nested node under the given parent's path; the outer
			// createAndWriteConfiguration passes itself, so the default site ends up one level
			// below the redirect sites.
			super.createConfiguration(parent, DEFAULT_SITE);
			setProperty(DEFAULT_SITE_KEY, defaultSite);
			super.writeConfiguration();
		}

		@Override
		protected void readConfiguration() {
			defaultSite = readProperty(DEFAULT_SITE_KEY);
		}

		protected void setDefaultSite(String defaultSite) {
			this.defaultSite = defaultSite;
		}

		protected String getDefaultSite() {
			return defaultSite;
		}

	}

	/**
	 * Default constructor, intended for creating and writing configuration data
	 */
	public SAML2RedirectApplicationConfigurationImpl() {
		defaultSiteCfg = new SAML2DefaultRedirectSite();
		redirectURLs = new HashMap<String, String>();
	}

	/**
	 * Configuration constructor, configuration data will be read from provided parent
	 */
	public SAML2RedirectApplicationConfigurationImpl(SAML2CfgObject parent) {
		// No assignment to redirectURLs follows because the base constructor has already called
		// readConfiguration, which filled it, and the field has no initializer that would reset it
		// afterwards.
		super(parent, REDIRECT_SITES_SUBTREE);
		// Reading the default site needs this object's path, which the base constructor set just
		// before.
		defaultSiteCfg = new SAML2DefaultRedirectSite(this);
	}

	private SAML2RedirectApplicationConfigurationImpl(HashMap<String, String> urls) {
		// Copies the given map, so the copy and its source do not share the same entries.
		redirectURLs = new HashMap<String, String>(urls);
		defaultSiteCfg = new SAML2DefaultRedirectSite();
	}

	@Override
	public String getDefaultRedirectSite() {
		return defaultSiteCfg.getDefaultSite();
	}

	@Override
	public Set<String> getRedirectSites() {
		// Returns the map's live key view, so sites added later through setRedirectURL show up in
		// it.
		return redirectURLs.keySet();
	}

	@Override
	public String getRedirectURL(String redirectSite) {
		return redirectURLs.get(redirectSite);
	}

	@Override
	public void setDefaultRedirectURL(String redirectUrl) {
		defaultSiteCfg.setDefaultSite(redirectUrl);
	}

	@Override
	public void setRedirectURL(String redirectSite, String redirectUrl) {
		redirectURLs.put(redirectSite, redirectUrl);
	}

	@Override
	protected void readConfiguration() {
		redirectURLs = new HashMap<String, String>();

		// Each key of the property sheet is taken as a site name; for example, a key shop with a
		// stored URL becomes the map entry from shop to that URL.
		for (String key : getCfgPropertySheetKeys()) {
			redirectURLs.put(key, readProperty(key));
		}
	}

	@Override
	public String toString() {
		return "Redirect URLS: " + redirectURLs.toString() + "\tDefault Site: " + getDefaultRedirectSite();
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// Throws IllegalStateException for an instance made by the reading constructor, since only
		// the parentless constructors leave the base in writing state.
		super.createConfiguration(parent, REDIRECT_SITES_SUBTREE);
		for (String key : redirectURLs.keySet()) {
			String value = redirectURLs.get(key);
			setProperty(key, value);
		}
		super.writeConfiguration();
		// Runs after this node is written, so the default site is stored as a child of the
		// redirect-sites path.
		defaultSiteCfg.createAndWriteConfiguration(this);
	}

	@Override
	public SAML2RedirectApplicationConfigurationSetter getModifiableSAML2RedirectApplicationConfiguration() {
		// setRedirectURL on the returned setter changes only its own copy of the map. The default
		// site goes into a separate sub-object.
		SAML2RedirectApplicationConfigurationImpl ret = new SAML2RedirectApplicationConfigurationImpl(redirectURLs);
		// The private constructor yields a writable instance, so this copy can later be saved by
		// createAndWriteConfiguration.
		ret.setDefaultRedirectURL(getDefaultRedirectSite());
		return ret;
	}

}
