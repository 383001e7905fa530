package com.sap.security.core.util;

import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <b><u>Description:</u></b><br>
 * Human readable texts can be loaded from a ResourceBundle thereby making
 * localization easier.<br>
 * In order to make the ResourceBundle work this class is needed and used.<br>
 * This class provides access to the following attributes:<br>
 * <ul>
 * <li>
 *  The locale is the Locale to be used for accessing the correct set of resources.
 *  If no locale is given, the default locale of the JVM is used.
 * </li>
 * <li>
 *  The basename is the name of the language independant resource bundle.
 * </li>
 * </ul>
 * 
 * Basename and locale will define the correct resource bundle (e.g. c_login_en.properties).<br>
 * 
 * If pageName is set then this will be examined in order to fetch resources from
 * this bundle.
 * <br>
 * 
 */
public class ResourceBean implements Serializable {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/ResourceBean.java#3 $ from $DateTime: 2008/01/14 16:48:16 $ ($Change: 23308 $)";
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    public static final String DEFAULT_LABEL = "missing";  
       
	
	// Shows resource keys instead of the value.
	// Read from the UME property UM_SHOW_RESOURCE_KEYS.
	private static final boolean show_resource_keys = UMFactory.getProperties().getBoolean(
			"UM_SHOW_RESOURCE_KEYS", false);

	// transient, so a deserialized bean is initialized again on first use
	private transient boolean initialized = false;

	private Locale locale = null;

	private String basename = null;

	private String pageBaseName = null;

	private transient ResourceBundle resourceBundle = null;

	private transient ResourceBundle pageResourceBundle = null;

	private Properties resourceBundleFromEngine = null;
    
  private static HashMap bundleCache = new HashMap();

	// protected default ctor needed for deserialization
	protected ResourceBean() {
		initialized = false;
	}

	public ResourceBean(Locale locale, String baseName) {
		ClassLoader cl = getClass().getClassLoader();
		if(cl == null) {
		   cl = ClassLoader.getSystemClassLoader();
		}  
		init(locale, baseName, cl);
	}

	public ResourceBean(Locale locale, String baseName, ClassLoader cl) {
		init(locale, baseName, cl);
	}

	// pageName: if you want to resolve resources on "page" level, usually you
	// have a base and a page
	// bundle
	public ResourceBean(Locale locale, String baseName, String pageName) {
		ClassLoader cl = getClass().getClassLoader();
		if(cl == null) {
		  cl = ClassLoader.getSystemClassLoader();
		}  
		init(locale, baseName, pageName, cl);
	}

	public ResourceBean(Locale locale, String baseName, String pageName, ClassLoader cl) {
		init(locale, baseName, pageName, cl);
	}
    
	/**
	 * Unsynchronized first check keeps the common path cheap; initInternally repeats the check
	 * under the lock.
	 */
	private void init() {
		if (!initialized) {
			initInternally();
		}
	}

	private synchronized void initInternally() {
		if (!initialized) {
			// The class's own loader is used after deserialization, since the loader given to a
			// constructor is not kept.
			ClassLoader cl = getClass().getClassLoader();
			if(cl == null) {
			  cl = ClassLoader.getSystemClassLoader();
			}  
			if (pageBaseName != null) {
				init(locale, basename, pageBaseName, cl);
			} else {
				init(locale, basename, cl);
			}
			initialized = true;
		}
	}

	// private workhorse
	private void init(Locale locale, String basename, ClassLoader cl) {
		if (trace.bePath()) {
			trace.entering("ResourceBean", new Object[] { locale, basename });
		}
		if (locale != null) {
			this.locale = locale;
		} else {
			this.locale = Locale.getDefault();
		}
		this.basename = basename;

		// look for current bundle
		initEngineBundle(this.basename, this.locale);

		// look for resourceBundle via the class loader
		resourceBundle = ResourceBundle.getBundle(basename, this.locale, cl);
		// A bean built by a constructor is ready at once; only a deserialized bean, whose
		// transient fields are false and null, runs init again.
		initialized = true;
	}

	// private workhorse
	// pageName: if you want to resolve resources on "page" level, usually you
	// have a base and a page bundle
	private void init(Locale locale, String basename, String pageName, ClassLoader cl) {
		if (trace.bePath()) {
			trace.entering("ResourceBean", new Object[] { locale, basename, pageName });
		}
		if (locale != null) {
			this.locale = locale;
		} else {
			this.locale = Locale.getDefault();
		}

		this.basename = basename;
		this.pageBaseName = pageName;

		initEngineBundle(this.basename, this.locale);

		this.resourceBundle = ResourceBundle.getBundle(this.basename, this.locale, cl);
		// Throws MissingResourceException when the page bundle is absent, so construction fails
		// rather than later lookups.
		this.pageResourceBundle = ResourceBundle.getBundle(this.pageBaseName, this.locale, cl);
		initialized = true;
	}

	private void initEngineBundle(String basename, Locale locale) {
		String lang = locale.getLanguage();
		// Empty locale parts become null so the file search below skips levels that would produce
		// names like "base__.properties".
		if (lang != null && lang.length() == 0) {
			lang = null;
		}
		String country = locale.getCountry();
		if (country != null && country.length() == 0) {
			country = null;
		}
		String variant = locale.getVariant();
		if (variant != null && variant.length() == 0) {
			variant = null;
		}
		// look for current bundle
		String bundleName = basename;
		Properties props = null;
		try {
			if (null != lang && null != country && null != variant) {
				// look for resourceBundle for current locale via UME file IO
				// <language>_<country>_<variant>.properties
				props = getBundle(bundleName.concat("_" + lang + "_" + country + "_" + variant
						+ ".properties"));
			}
			// look for bundle which matches country
			if (props == null && null != lang && null != country) {
				// look for resourceBundle for current locale via UME file IO
				// <language>_<country>.properties
				props = getBundle(bundleName.concat("_" + lang + "_" + country + ".properties"));
			}
			if (props == null && null != lang) {
				// look for resourceBundle for current locale via UME file IO
				// <language>.properties
				props = getBundle(bundleName.concat("_" + lang + ".properties"));
			}
			// The plain base file is tried last, so it applies to every locale with no more
			// specific engine file.
			if (props == null) {
				// look for basebundle via UME file IO <bundlenname>.properties
				props = getBundle(bundleName.concat(".properties"));
			}
			// An earlier engine bundle is kept when none is found now, so a reinitialized bean
			// never loses one.
			if (props != null) {
				resourceBundleFromEngine = props;
			}
		} catch (IOException ioe) {
			// A read error only disables the engine override; the class loader bundle is still
			// loaded.
			trace.warningT("initEngineBundle", ioe);
		}
	}

	/*
	 * Get a resource with the given key, returns "missing" if the key is not found
	 */
	public String get(String key) {
		init();

		// for debugging purposes
		if (show_resource_keys) {
			// Debug mode shows the key, e.g. "***title***", and skips every lookup.
			return "***" + key + "***";
		}

		try {
			// Values from the engine file take precedence over the class loader bundle, per key.
			if (resourceBundleFromEngine != null) {
				String value = (String) resourceBundleFromEngine.get(key);
				if (value != null) {
					return value;
				}
			}
			return resourceBundle.getString(key);
		} catch (MissingResourceException ex) {
			if (trace.beInfo()) {
				trace.infoT("get", "failed to fetch key from ResourceBundle", ex);
			}
			// in case we don't find the message, we print: "missing"
			return DEFAULT_LABEL;
		}
	}

	// get a resource with the given key, throws exception in case of an
	// unexisting
	// resource
	public String getPage(String key) throws MissingResourceException {
		init();
		return pageResourceBundle.getString(key);
	}

	public Locale getLocale() {
		return locale;
	}

	public String getString(Message message) {
		init();

		// for debugging purposes
		if (show_resource_keys) {
			return "***" + message.messageId + "***";
		}

		try {
			if (resourceBundleFromEngine != null) {
				String value = (String) resourceBundleFromEngine.get(message.messageId);
				if (value != null) {
					return value;
				}
			}
			return resourceBundle.getString(message.messageId);
		} catch (MissingResourceException ex) {
			if (trace.beInfo()) {
				trace.infoT("print", "Message ID (" + message.messageId
						+ ") not found in properties files-" + ex.getKey(), ex);
			}
			// in case we don't find the message, we print the message key
			return message.messageId;
		}
	}

	/**
	 * Gets the string representation for the given message
	 * 
	 * @param message
	 *            A message from MessageKeys or the class which extends it
	 * @return the message in plain text format
	 */
	public String print(Message message) {

		init();

		// for debugging purposes
		if (show_resource_keys) {
			return "***" + message.messageId + "***";
		}

		try {
			// getString() simply gets the message locale entry from the bundle
			MessageFormat mf = new MessageFormat("");
			String msg;
			// setLocale() - should match the locale of the message bundle being
			// accessed
			mf.setLocale(this.locale);
			// Quotes are doubled first so text like "don't" prints its apostrophe instead of
			// starting a quoted section in MessageFormat.
			msg = parsePattern(getString(message));
			mf.applyPattern(msg);
			return mf.format(message.args);
		} catch (MissingResourceException ex) {
			if (trace.beInfo()) {
				trace.infoT("print", "Message ID (" + message.messageId
						+ ") not found in properties files-" + ex.getKey(), ex);
			}
			// in case we don't find the message, we print "unknown message"
			return "Unknown message (ID = " + message.messageId + ")";
		} catch (Exception ex) {
			if (trace.beInfo()) {
				trace.infoT("print", "Message cannot be formatted. Message ID ("
						+ message.messageId + "). Reason: " + ex.getMessage(), ex);
			}
			// in case the message cannot be formatted, we print "wrong message"
			return "Wrong message (ID = " + message.messageId + ")";
		}
	}

	/**
	 * Checks message pattern. See java.text.MessageFormat("").applyPattern() for
	 * details. All single quotes are doubled except for properly escaped ones.
	 * 
	 * @param newPattern
	 *            pattern contains some arguments, which can be later formatted
	 */
	public String parsePattern(String newPattern) {

		init();

		StringBuffer segments = new StringBuffer(newPattern.length());
		char ch;
		for (int i = 0; i < newPattern.length(); i++) {
			ch = newPattern.charAt(i);
			// Rule: a pair of quotes is copied as is and skipped; a lone quote, including one at
			// the end, is doubled. So "it's" becomes "it''s" and "''" stays "''".
			if (ch == '\'') {
				if (i + 1 == newPattern.length()) {
					segments.append(ch).append(ch);
				} else if (newPattern.charAt(i + 1) == '\'') {
					segments.append(ch).append(ch);
					i++;
				} else {
					segments.append(ch).append(ch);
				}
			} else {
				segments.append(ch);
			}
		}
		return segments.toString();
	}

	// loads a properties file via UME file IO; misses are cached as null
	private synchronized static Properties getBundle(String bundleName) throws IOException {
      // Synchronized on the class because the shared HashMap is not thread safe.
      Properties props = (Properties) bundleCache.get(bundleName);
      // A cached null marks a file already known to be absent, so containsKey is needed to tell it
      // apart from an uncached name.
      if ((props != null) || bundleCache.containsKey(bundleName)) {
    	return props;
      }
	  InputStream in = UMFactory.getUMFileIO().readFile(bundleName);
      if (in == null) {
		 props = null;
	  }
      else {
		props = new Properties();
		props.load(in);
	  }
	  // Entries are never removed, so a file added or changed later is not seen until the class is
	  // reloaded; the stream is not closed here.
	  bundleCache.put(bundleName, props);
      return props;
    }

	public Enumeration getIds() {
		init();

		if (resourceBundleFromEngine != null) {
			Enumeration ids = resourceBundleFromEngine.keys();
			// Engine keys replace, not merge with, the class loader keys; an empty engine file
			// falls back to the bundle's keys.
			if (ids != null && ids.hasMoreElements()) {
				return ids;
			}
		}
		return resourceBundle.getKeys();
	}

};
