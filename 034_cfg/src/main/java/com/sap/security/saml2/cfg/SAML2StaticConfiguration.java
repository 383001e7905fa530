/*
 * Loads, once per class loader, the list of SAML2 domains from a properties file on the classpath,
 * and falls back to a built-in default list. The single instance is built during class
 * initialization. Its constructor fills the list exactly once on each path: when the file is
 * missing, when it lists no usable domains, when it fails to load, or when it succeeds.
 * getInstance returns that instance.
 */
package com.sap.security.saml2.cfg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents static SAML2 Configuration properties. The concrete properties
 * are specified in a static configuration file on the classpath; defaults are
 * used when it is missing or empty.
 */
public class SAML2StaticConfiguration {

	/**
	 * Fallback used in each of the three cases where no domain can be taken from the file.
	 */
	private static final List<String> DEFAULT_SAML2_DOMAINS = Arrays.asList("sap.com/saml2_cfg",
			"sap.com/saml2_commons", "sap.com/saml2_sp", "sap.com/saml2_idp");

	private static final String CONFIGURATION_FILE = "staticconfiguration/cfg.properties";

	private static final String PROPERTY_KEY_SAML2_DOMAINS = "saml2.domains";

	private static final Logger logger = LoggerFactory.getLogger(SAML2StaticConfiguration.class);

	/**
	 * Created eagerly when the class initializes, so the file is read only once.
	 */
	private static final SAML2StaticConfiguration INSTANCE = new SAML2StaticConfiguration();

	private List<String> saml2Domains = new ArrayList<String>();

	private SAML2StaticConfiguration() {

		try {
			// Looked up through the class loader, so the path is relative to the classpath root
			// and has no leading slash.
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
			if (in == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not find SAML2 static configuration file: {}. Will be used the default settings",
							CONFIGURATION_FILE);
				}
				this.saml2Domains.addAll(DEFAULT_SAML2_DOMAINS);
			} else {
				Properties properties = new Properties();
				properties.load(in);
				// Domains are first gathered in a separate list, so an entry with no usable names
				// still yields the defaults instead of an empty list.
				List<String> domains = new ArrayList<String>();
				String saml2DomainPropertyValue = properties.getProperty(PROPERTY_KEY_SAML2_DOMAINS);

				// comma separated list of domains
				if (saml2DomainPropertyValue != null && saml2DomainPropertyValue.length() > 0) {
					StringTokenizer tokenizer = new StringTokenizer(saml2DomainPropertyValue, ",");
					while (tokenizer.hasMoreElements()) {
						// Trimming and the empty check drop blanks: " a, ,b " gives a and b, while
						// ",," gives nothing and leads to the defaults.
						String elem = ((String) tokenizer.nextElement()).trim();
						if (elem.length() > 0) {
							domains.add(elem);
						}
					}
				}

				if (!domains.isEmpty()) {
					this.saml2Domains.addAll(domains);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(
								"There are not any saml2 domains configured as comma separated list in the configuration file: {}. Will be used the default ones",
								CONFIGURATION_FILE);
					}
					this.saml2Domains.addAll(DEFAULT_SAML2_DOMAINS);
				}

			}

		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain the SAML2 static configuration from file: {}. Will be used the default settings",
						CONFIGURATION_FILE, e);
			}
			// Additions to the list are the last steps of the try block, so the list is still
			// empty when the defaults go in here, and file entries are never mixed with them.
			this.saml2Domains.addAll(DEFAULT_SAML2_DOMAINS);
		}

	}

	public static final SAML2StaticConfiguration getInstance() {
		return INSTANCE;
	}

	public List<String> getSAML2Domains() {
		// Returns the instance's own list, not a copy.
		return this.saml2Domains;
	}

}
