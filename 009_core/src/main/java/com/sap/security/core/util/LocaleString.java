package com.sap.security.core.util;

import com.sap.security.core.InternalUMFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Objects of this type store a hashmap of string keyed on a locale. Use the
 * method get() to retrieve an item depending on a locale-object. If no locale
 * can be found, try subsequently : 1. the default of the jvm 2. the "en_US"
 * locale 3. take the first one from the given set
 * 
 */
public class LocaleString {
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/LocaleString.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

	
	// the hash which holds the translations
	private Map  localeMap = new HashMap();

	// the en_US locale
	private static final Locale enLocale = new Locale("en", "US");

	/**
	 * This method takes a string containing the language of the current locale
	 * and returns a locale. The language String is set by the user and is build
	 * up the following way: language_country_variant 
	 * 
	 * @param String
	 *            localeStr, the String containing the user-defined language
	 * 
	 * @return Locale, in case of no language available a NULL is returned.
	 */
	public static Locale getLocaleFromString(String localeStr) {
		final String methodName = "getLocaleFromString(String localeStr)";
		final String delim = "_";
		final boolean toDebug = trace.beDebug();
		String lang = null;
		String country = null;
		int firstPos, secondPos;
		Locale locale = null;

		// We need the name of the method, subtlety of the trace.
		if (null != checkEmpty(localeStr)) {
			if (toDebug) {
				trace.debugT(methodName, "user language input: " + localeStr);
			}

			// find out which kind of language input we have
			firstPos = localeStr.indexOf(delim);
			// No underscore means the whole trimmed-or-not input is taken as the language, e.g.
			// "de" gives language "de" with an empty country.
			if (firstPos == -1) {
				// the input String does not contain a country or variant
				locale = new Locale(localeStr, "");

			} // if (firstPos == -1)
			else {
				// the input String does contain a country and maybe a variant
				lang = localeStr.substring(0, firstPos);
				// From here localeStr holds only the part after the first underscore, so
				// "en_US_WIN" leaves "US_WIN" and the next search finds the variant boundary.
				localeStr = localeStr.substring(firstPos + 1);

				// check whether this portion of the String holds a second Delim
				secondPos = localeStr.indexOf(delim);
				// A single underscore gives language and country, e.g. "en_US"; everything after a
				// second underscore, underscores included, becomes the variant.
				if (secondPos == -1) {
					// the input String does not contain a variant,
					// but a country
					locale = new Locale(lang, localeStr.toString());

				} // if (secondPos == -1)
				else {
					// the input String does contain a country and a variant
					country = localeStr.substring(0, secondPos);
					// this is the variant
					locale = new Locale(lang, country, localeStr.substring(secondPos + 1));

				} // else (secondPos == -1)
			} // else (firstPos == -1)

			if (toDebug) {
				trace.debugT(methodName, "user locale set to: " + locale.toString());
			}
		} // if (null != checkEmpty(localeStr))
		else {
			if (toDebug) {
				trace.debugT(methodName, "no user language input");
			}
		} // else

		// Null when the input is null or empty; a string of only blanks is not empty here and
		// yields a locale with an empty language.
		return locale;
	} // end getLocaleFromString

  /**
   * Return the best-fit item (try to catch up all stages from
   * most restrictive to least restrictive). If nothing can be found, return the
   * first item in the map.
   * 
   * @param locale
   *            the desired locale
   * @return the item retrieved from this localestring map
   * @throws MissingResourceException
   *             the string could not be fetched from the lstrings
   */
  public String get(Locale locale) throws MissingResourceException {
    String value;

    // try to get the string from the local locale
    value = getByLocale(locale);
    // Fallback order is the requested locale, then the JVM default, then en_US, then any stored
    // value; each stage tries variant, country and language keys.
    if (null == value) {
      value = getByLocale(Locale.getDefault());
      if (null == value) {
        value = getByLocale(enLocale);
        if (null == value) {
          // HashMap order is unspecified, so which value this last resort returns is not
          // predictable when several are stored.
          Iterator iter = localeMap.values().iterator();
          if (iter.hasNext()) {
            value = (String) iter.next();
          } else {
            // Only an empty map reaches this point, because any stored value would have been
            // returned above.
            throw new MissingResourceException("No value found for locale", this.getClass()
                .getName(), locale.toString());
          }
        }
      }
    }
    return value;
  }

  /**
   * Put the  key-value combination into this localestring map.
   * 
   * @param locale
   *            the locale under which this key has to be stored
   * @param value
   *            the value of this key
   */
  public void put(String locale, String value) {
    // Keys must use the same "language_country_variant" shape that getByLocale builds, or they are
    // never matched except by the any-value fallback.
    localeMap.put(locale, value);
  }

  /**
   * Method store a String if it not empty. If the String is null or "" the
   * method returns null. Otherwise the content is trimmed and returned.
   * @param str String to be checked
   * @return String or null.
   */
  private static String checkEmpty( final String str) {
     // Only the exact empty string maps to null; blanks are trimmed and returned as "".
     return (str == null) ? null : 
        str.equals("") ? null :
			str.trim();
  }

  // try to get the string for the given locale
  // try (most restrictive) combinations of
  // Variant, Country, Language
  // Country, Language
  // Language
  // and return the first one found
  private String getByLocale(Locale locale) {
    String value;

    // Locale getters return empty strings rather than null, so these checks always pass and
    // lookups may use keys with trailing underscores such as "en__" or "en_".
    if (null != locale.getVariant()) {
      value = (String) localeMap.get(locale.getLanguage() + "_" + locale.getCountry() + "_"
          + locale.getVariant());
      if (null != value) {
        return value;
      }
    }
    if (null != locale.getCountry()) {
      value = (String) localeMap.get(locale.getLanguage() + "_" + locale.getCountry());
      if (null != value) {
        return value;
      }
    }
    if (null != locale.getLanguage()) {
      value = (String) localeMap.get(locale.getLanguage());
      if (null != value) {
        return value;
      }
    }
    return null;
  }


  /**
   * @return the locale IDs ("en", "de_DE", ...) for which a text was put; an iterator over a
   *         copy, so it is not affected by later puts
   */
  public Iterator getLocales() {
    return new ArrayList(localeMap.keySet()).iterator();
  }
}
