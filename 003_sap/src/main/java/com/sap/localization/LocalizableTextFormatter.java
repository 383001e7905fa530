package com.sap.localization;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * The <CODE>LocalizableTextFormatter</CODE> class provides the functionality to get and format a
 * localized text.
 *
 */
public class LocalizableTextFormatter implements LocalizableText{

    /**
     * Used only by toString to record a LocalizationException, which toString cannot throw.
     */
    private static final Location classLocation = Location.getLocation(LocalizableTextFormatter.class);

    private static final long serialVersionUID =-1987066547108755872L;

    private ResourceAccessor resourceAccessor;

    private String patternKey;

    //the cached localization result
    private String localizedText;

    private Object[] arguments;

    private String applicationName;

    private Locale locale;

    /**
     * Only the time zone of this calendar is used; it serves as the store for the zone set on this
     * text.
     */
    private Calendar calendar = new GregorianCalendar();

    //specifies whether the formatting algorithem should be locally separated from the server once.
    private boolean isLocalFormat = true;

    //specifies whether the localized text should be cached after the first call of the get-method.
    private boolean isCacheSetting = false;

    /**
     * Once true, localizedText is frozen: format returns it as is and clearCache never clears it.
     */
    private boolean isFinallySetting = false;

    /**
     * The default constructor
     */
    public LocalizableTextFormatter() {
    }

    /**
     * The consrtructor for the translation without argments and without calender.
     *
     */
    public LocalizableTextFormatter(ResourceAccessor resourceAccessor, String patternKey) {
    	
    	// With null arguments formatLocal returns the raw pattern without running MessageFormat,
    	// so quotes and braces in it stay untouched.
    	this(resourceAccessor, patternKey, null, null);
    }

    public LocalizableTextFormatter(ResourceAccessor resourceAccessor, String patternKey, Object[] arguments) {
    	
    	this(resourceAccessor, patternKey, arguments, null);
    }
    
    public LocalizableTextFormatter(ResourceAccessor resourceAccessor, String patternKey, Object[] arguments, String applicationName) {
    	this.resourceAccessor = resourceAccessor;
        this.patternKey = patternKey;
        this.arguments = arguments;
        this.applicationName = applicationName;
    }

    public LocalizableTextFormatter(ResourceAccessor resourceAccessor, Msg m) {
    	// Throws NullPointerException when m is null.
    	this(resourceAccessor, m.getPatternKey(), m.getArguments(), null);
    }

    /**
     * Non-localized version - formats a localizabletext and returns a string. static method to get
     * a localized text using the default locale and the default timezone instead of explicitely passing
     * the current locale for performance reasons and the timezone.
     *
     * @see LocalizableText#format(Locale)
     * @param   resourceAccessor resourceAccessor.
     * @param   patternKey patternKey.
     * @return a formated string
     */
    public static String formatString(ResourceAccessor resourceAccessor, String patternKey) throws LocalizationException {
        // Uses Localizable.defaultLocale rather than Locale.getDefault, so the output does not
        // depend on the JVM's locale.
        return(new LocalizableTextFormatter(resourceAccessor, patternKey).format(Localizable.defaultLocale, TimeZone.getDefault()));
    }

    /**
     * Non-localized version - formats a localizabletext and returns a string. Static method to get
     * a localized text using the default locale and the default timezone instead of explicitely passing
     * the current locale for performance reasons and the timezone.
     *
     * @see LocalizableText#format(Locale)
     * @param   resourceAccessor resourceAccessor.
     * @param   patternKey patternKey.
     * @param   arguments Argument objects.
     * @return a formated string
     */
    public static String formatString(ResourceAccessor resourceAccessor, String patternKey, Object[] arguments) throws LocalizationException {
        return(new LocalizableTextFormatter(resourceAccessor, patternKey, arguments).format(Localizable.defaultLocale, TimeZone.getDefault()));
    }

    /**
     * Non-localized version - formats a localizabletext and returns a string. Static method to get
     * a localized text for the given Locale and TimeZone.
     *
     * @see LocalizableText#format(Locale, TimeZone)
     * @param   resourceAccessor resourceAccessor.
     * @param   patternKey patternKey.
     * @param   arguments Argument objects.
     * @param   locale Set locale.
     * @param   timeZone Set time zone.
     * @return a formated string
     */
    public static String formatString(ResourceAccessor resourceAccessor, String patternKey, Object[] arguments, Locale locale, TimeZone timeZone) throws LocalizationException {
        return(new LocalizableTextFormatter(resourceAccessor, patternKey, arguments).format(locale, timeZone));
    }

    /**
     * Non-localized version - formats a localizabletext and returns a string. static method to get
     * a localized text using the default locale and the default timezone instead of explicitely passing
     * the current locale for performance reasons and the timezone.
     *
     * @see LocalizableText#format(Locale)
     * @param   resourceAccessor resourceAccessor.
     * @param   msg declaration of key with the same number of arguments specified in the pattern.
     * @return a formated string
     */
    public static String formatString(ResourceAccessor resourceAccessor, Msg msg) throws LocalizationException {
        return(new LocalizableTextFormatter(resourceAccessor, msg).format(Localizable.defaultLocale, TimeZone.getDefault()));
    }

    /**
     * Non-localized version - formats a localizabletext and returns a string. Static method to get
     * a localized text for the given Locale and TimeZone.
     *
     * @see LocalizableText#format(Locale, TimeZone)
     * @param   resourceAccessor resourceAccessor.
     * @param   msg declaration of key with the same number of arguments specified in the pattern.
     * @param   locale Set locale.
     * @param   timeZone Set time zone.
     * @return a formated string
     */
    public static String formatString(ResourceAccessor resourceAccessor, Msg msg, Locale locale, TimeZone timeZone) throws LocalizationException {
        return(new LocalizableTextFormatter(resourceAccessor, msg).format(locale, timeZone));
    }

    /**
     * Returns a localized text for string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @param locale Set locale.
     * @return a formated string
     * @throws LocalizationException Thrown if some error occurs.
     */

    public String format(Locale locale) throws LocalizationException {
        setLocale(locale);
        return(format());
    }

    /**
     * Returns a localized text for string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @return a formated string
     * @throws LocalizationException Thrown if some error occurs.
     */

    public String format(TimeZone timeZone) throws LocalizationException {
        setTimeZone(timeZone);
        return(format());
    }

    /**
     * Returns a localized text for string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @param locale Set locale.
     * @param timeZone Set time zone.
     * @return a formated string
     * @throws LocalizationException Thrown if some error occurs.
     */

    public String format(Locale locale, TimeZone timeZone)  throws LocalizationException {
        // The time zone is set before the locale; both are passed on to nested LocalizableText
        // arguments and each can clear the cache.
        setTimeZone(timeZone);
        setLocale(locale);
        return(format());
    }

    /**
     * Returns a formated string for string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @return a formated string
     * @throws LocalizationException Thrown if some error occurs.
     */

    public String format() throws LocalizationException {
        // The frozen text wins over every other setting, even if it is null because formatting
        // returned null.
        if ( isFinallySetting() ) {
            return(localizedText);
        }
        else if (isCacheSetting() && localizedText != null) {
            return(localizedText);
        } else {
            String result = null;
            // Setting local format to false makes every uncached call throw, because formatRemote
            // always throws.
            if(isLocalFormat()) {
                result = formatLocal();
            } else {
                result = formatRemote();
            }
            // Only successful results are cached; an exception leaves localizedText as it was.
            if(isCacheSetting()) {
                localizedText = result;
            }
            return(result);
        }
    }

    /**
     * Finish localization and returns a formated string for
     * string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @throws LocalizationException Thrown if some error occurs.
     */
    public void finallyLocalize () throws LocalizationException {
        if( isFinallySetting() ) {
            return;
        }
        // The text is stored before the flag is set, so an exception from format leaves this
        // object unfrozen and the call can be retried.
        localizedText = format();
        isFinallySetting = true;
    }

    /**
     * Finish localization and returns a formated string for
     * string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *
     * @param locale Set locale.
     * @throws LocalizationException Thrown if some error occurs.
     */
    public void finallyLocalize (Locale locale) throws LocalizationException {
        if( isFinallySetting() ) {
            return;
        }
        localizedText = format(locale);
        isFinallySetting = true;
    }

    /**
     * Finish localization and returns a formated string for
     * string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *     
     * @param timeZone Set time zone.
     * @throws LocalizationException Thrown if some error occurs.
     */
    public void finallyLocalize (TimeZone timeZone) throws LocalizationException {
        if( isFinallySetting() ) {
            return;
        }
        localizedText = format (timeZone);
        isFinallySetting = true;
    }

    /**
     * Finish localization and returns a formated string for
     * string objects.
     * <P>
     * The possible localization is done prior this method is invoked.
     *     
     * @param locale Set locale.
     * @param timeZone Set time zone.
     * @throws LocalizationException Thrown if some error occurs.
     */
    public void finallyLocalize (Locale locale, TimeZone timeZone) throws LocalizationException {
        if( isFinallySetting() ) {
            return;
        }
        localizedText = format (locale, timeZone);
        isFinallySetting = true;
    }

    /**
     * Sets the current locale using ISO 639 two-letter language name and
     * ISO 3166 two-letter country name or composition of
     * language and country by one string, cf. <CODE>Locale</CODE> class.
     *
     * @param locale Set locale.
     */
    public void setLocale(Locale locale){

        // Both null: nothing changes and nested arguments are not updated.
        if( locale == null && this.locale == null ) {
            return;
        }

        // Null-safe inequality check; the cache is cleared only when the locale really changes.
        if( (locale != null && !(locale.equals(this.locale)))||(this.locale != null && !(this.locale.equals(locale)))) {
            clearCache();
        }

        this.locale = locale;

        // Nested texts take on the same locale, so a message and its arguments are formatted in
        // one language.
        if ( arguments != null ) {
            for( int i = 0; i < arguments.length; i++) {
                if( arguments[i] instanceof LocalizableText ) {
                    ((LocalizableText) arguments[i]).setLocale(locale);
                }
            }
        }
    }

    /**
     * Returns the current locale.
     */
    public Locale getLocale() {
        return(locale);
    }

    public void setTimeZone(TimeZone timeZone) {
        // clearLocalizableTextFormatter sets calendar to null, so it is created again here.
        if( calendar == null ) {
            calendar = new GregorianCalendar();
        }

        if( timeZone == null && calendar.getTimeZone() == null ) {
            return;
        }
        if(  ( timeZone != null && !(timeZone.equals(calendar.getTimeZone())))
          || ( calendar.getTimeZone() != null && !(calendar.getTimeZone().equals(timeZone))) ) {
            clearCache();
        }
        // Passing null here goes to Calendar.setTimeZone as it is; the code does not check for it.
        calendar.setTimeZone(timeZone);

        if ( arguments != null ) {
            for( int i = 0; i < arguments.length; i++) {
                if( arguments[i] instanceof LocalizableText ) {
                    ((LocalizableText) arguments[i]).setTimeZone(timeZone);
                }
            }
        }

    }

    public TimeZone getTimeZone() {
        // With no calendar a fresh GregorianCalendar gives the JVM's default zone, and it is not
        // stored.
        if(calendar == null) return(new GregorianCalendar().getTimeZone());
        else return(calendar.getTimeZone());
    }

    /**
     * Sets the name and version of the application to which the LocalizableText instance belongs to.
     *
     * @param applicationName The name and version of the application.
     */
    public void setApplicationName(String applicationName) {
    	if( applicationName == null && this.applicationName == null ) {
    		return;
    	}

    	if( (applicationName != null && !(applicationName.equals(this.applicationName)))||(this.applicationName != null && !(this.applicationName.equals(applicationName)))) {
    		clearCache();
		}
		this.applicationName = applicationName;
	}

    /**
     * Gets the name and version of the application to which the LocalizableText instance belongs to.
     *
     * @return The name and version of the application.
     */
    public String getApplicationName() {
    	return applicationName;
    }
    /**
     * Retrieves the name of the resource bundle.
     *
     * @return The resource bundle name.
     */
    public String getResourceBundleName() {
    	if ( resourceAccessor == null ) {
    		return null;
    	}
    	return resourceAccessor.getResourceBundleName();
    }

    /**
       * Sets the pattern key of the localized text. The pattern key specify the text inside a resource bundle.
     *
     * @param patternKey The pattern key.
     */
    public void setPatternKey(String patternKey) {
    	if(patternKey==null && this.patternKey==null) {
    		return;
    	}

    	if( (patternKey != null && !(patternKey.equals(this.patternKey)))||(this.patternKey != null && !(this.patternKey.equals(patternKey)))) {
    		clearCache();
		}

		this.patternKey = patternKey;
	}

    /**
     * Gets the pattern key of the localized text. The pattern key specify the text inside a resource bundle.
     *
     * @return patternKey The pattern key.
     */
    public String getPatternKey() {
    	return patternKey;
    }

    /**
     * Sets the value objects. Value objects can be embedded into the localized text.
     *
     * @param arguments The value objects.
     */
    public void setArguments(Object[] arguments) {
    	if(this.arguments == null && arguments == null) {
    		return;
    	}
    	// Elements are compared with equals, in order; a different length or a null on only one
    	// side counts as a change.
    	if(this.arguments != null && arguments != null && this.arguments.length==arguments.length) {
    		for(int i = 0; i < arguments.length; i++) {
    			if(!(arguments[i] == null) && !arguments[i].equals(this.arguments[i]) || !(this.arguments[i] == null) && !this.arguments[i].equals(arguments[i])) {
    				clearCache();
    				break;
    			}
    		}
		} else {
			clearCache();
		}
		
    	// The array is stored by reference, so later changes to its elements are not seen and do
    	// not clear the cache.
    	this.arguments = arguments;
    }

    /**
     * Gets the value objects. Value objects can be embedded into the localized text.
     *
     * @return The value objects.
     */
    public Object[] getArguments() {
    	return arguments;
    }

     /**
     * Sets the resource accessor object. The resource accessor object manages access to the resource bundle, which contains the localized text.
     *
     * @param resourceAccessor The resource accessor object.
     */
     public void setResourceAccessor(ResourceAccessor resourceAccessor) {
     	// Accessors are compared by bundle name, not by identity.
     	if(resourceAccessor==null && this.resourceAccessor==null) {
     		return;
     	}

     	String resourceBundleName = null;
     	String thisResourceBundleName = null;

     	if(resourceAccessor != null)	resourceBundleName = resourceAccessor.getResourceBundleName();
     	if(this.resourceAccessor != null) 	thisResourceBundleName = this.resourceAccessor.getResourceBundleName();

     	// neither accessor names a bundle: the accessor is left unchanged
     	if( thisResourceBundleName == null && resourceBundleName == null ) {
     		return;
     	}

     	// A new accessor with the same bundle name keeps the cached text, even if it would load
     	// the text differently.
     	if(   (!(thisResourceBundleName == null) && !thisResourceBundleName.equals(resourceBundleName))
        	|| (!(resourceBundleName == null)     && !resourceBundleName.equals(thisResourceBundleName)) ) {

  			clearCache();
		}

		// Also runs when the bundle names match, so the new accessor object still replaces the old
		// one.
		this.resourceAccessor = resourceAccessor;
    }

     /**
     * Gets the resource accessor object. The resource accessor object manages access to the resource bundle, which contains the localized text.
     *
     * @return The resource accessor object.
     */
    public ResourceAccessor getResourceAccessor() {
    	return resourceAccessor;
    }

    /**
     * Specifies if the localization result has to be cached.
     *
     * @param cacheSetting <CODE>true</CODE> cached, else <CODE>false</CODE>.
     */
    public void setCacheSetting(boolean cacheSetting) {
        // Turning caching off throws away any cached text at once, so stale text cannot come back
        // if caching is turned on again.
        isCacheSetting = cacheSetting;
        if(!cacheSetting){
            clearCache();
        }
    }

    /**
     * Returns whether the localization result has to be cached.
     *
     * @return <CODE>true</CODE> cached, else <CODE>false</CODE>.
     */
    public boolean isCacheSetting() {
        return(isCacheSetting);
    }

    /**
     * Specifies if the formatting algorithm should be given locally.
     *
     * @param localFormat <CODE>true</CODE> local, else <CODE>false</CODE>.
     */
    public void setLocalFormat(boolean localFormat) {
        isLocalFormat = localFormat;
    }

    /**
     * Returns whether the formatting algorithm is given locally.
     *
     * @return <CODE>true</CODE> local, else <CODE>false</CODE>.
     */
    public boolean isLocalFormat() {
        return(isLocalFormat);
    }

    /**
     * Returns whether finally localized
     */
    public boolean isFinallySetting() {
        return( isFinallySetting );
    }

    /**
     * After finallyLocalize this does nothing, so the frozen text lives on.
     */
    public void clearCache() {
        if( !isFinallySetting() ) {
            localizedText = null;
        }
    }

    /**
     * After finallyLocalize this does nothing. Otherwise it resets fields directly, without the
     * change checks the setters use.
     */
    public void clearLocalizableTextFormatter() {
        if( !isFinallySetting() ) {
            setPatternKey(null);
            setApplicationName(null);
            setCacheSetting(false);
            // Fields are set directly here, so nested arguments keep their own locale and time
            // zone.
            arguments = null;
            locale = null;
            calendar  = null;
        }
    }

    /**
     * Retrieves a cached localized string or <CODE>null</CODE>
     * if no cached entry exists.
     *
     * @return String Localized String
     */
    public String getCacheEntry() {
       return(localizedText);
    }

    private String formatLocal() throws LocalizationException {
        String pattern  = null;
        String result = null;

        // Stores the default locale, so getLocale returns it from now on, and nested arguments
        // take it on as well.
        if( getLocale() == null ) {
            setLocale(Localizable.defaultLocale);
        }

        try {
            if( getResourceBundleName() == null || getPatternKey() == null ) {

                // Thrown on purpose so the catch below builds a failure string instead of failing
                // the call.
                throw new IllegalStateException("Resource bundle name and/or pattern key are null");
            }

        	pattern = resourceAccessor.getMessageText(getLocale(), getPatternKey());

            if(arguments != null) {
                Object[] localizedArguments = new Object[arguments.length];

                for(int i = 0; i < arguments.length; i++) {
                    if(arguments[i] instanceof LocalizableText) {
                        // Nested texts are formatted first with the locale and zone already passed
                        // down to them, and the result is a String in the pattern.
                        localizedArguments[i] = ((LocalizableText)arguments[i]).format();
                    } else {
                        localizedArguments[i] = arguments[i];
                    }
                }
                MessageFormat messageFile = null;

                messageFile = new MessageFormat("");

                // The locale must be set before applyPattern, because applyPattern builds number
                // and date subformats for the current locale.
                messageFile.setLocale(locale);
                messageFile.applyPattern(pattern);
                Format[] formats = messageFile.getFormats();
                for (int i = 0; i < formats.length; i++) {
                    if (formats[i] instanceof DateFormat) {
                        ((DateFormat) formats[i]).setTimeZone(getTimeZone());
                    }
                }
                Format[] argumentFormats = messageFile.getFormatsByArgumentIndex();
                for (int i = 0; i < argumentFormats.length && i < localizedArguments.length; i++) {
                    if (argumentFormats[i] == null && localizedArguments[i] instanceof Date) {
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                        dateFormat.setTimeZone(getTimeZone());
                        messageFile.setFormatByArgumentIndex(i, dateFormat);
                    }
                }
                result = messageFile.format(localizedArguments);
            } else {
                result = pattern;
            }
        } catch(RuntimeException e) {
        	// Runtime failures, such as a missing resource or a bad pattern, become a readable
        	// failure string in the output instead of an exception. Only a null pattern key leads
        	// to a LocalizationException.
        	if(getPatternKey() != null) {
                StringBuffer buf = new StringBuffer();
            	buf.append("<--Localization failed: ResourceBundle='");
                if(resourceAccessor != null && resourceAccessor.getResourceBundleName() != null) {
                    buf.append(resourceAccessor.getResourceBundleName());
            	}
                buf.append("', ID='");
            	buf.append(getPatternKey());
            	buf.append("', Arguments: [");
                if(arguments != null) {
                    for(int i = 0; i < arguments.length; i++) {
                        if(i != 0) {
                            buf.append(", ");
                    	}
                        buf.append("'");
                        buf.append(arguments[i]);
                        buf.append("'");
                	}
            	}
                if(e.getMessage() != null) {
                    buf.append("]--> : ");
                    buf.append(e.getMessage());
            	} else {
                    buf.append("]-->");
            	}
            	result = buf.toString();
            } else {
                throw new LocalizationException(e);
        	}
        }

        return(result);
    }

    private String formatRemote() throws LocalizationException {

        throw new LocalizationException();
    }

    /**
     * Formats this text in the default locale and the default time zone, whatever locale is set
     * on this instance; the settings and cache of this instance stay unchanged, and its nested
     * texts are left in its locale and zone. Like toString,
     * this returns null when formatting fails.
     *
     * @return the text formatted in {@link Localizable#defaultLocale}
     */
    public String formatNonLocalized() {
        try {
            return formatString(resourceAccessor, patternKey, arguments);
        } catch (LocalizationException e) {
            classLocation.logT(Severity.ERROR, " Localization failed because of a LocalizationException.");
            return null;
        } finally {
            // The nested texts among the arguments are shared with the formatter used above,
            // which switched them to the default locale and zone: they get this text's back.
            setTimeZone(getTimeZone());
            setLocale(getLocale());
        }
    }

    public String toString() {
        String result = null;
        try {
            result = format();
        } catch (LocalizationException e) {
            // On failure this returns null instead of throwing.
            classLocation.logT(Severity.ERROR, " Localization failed because of a LocalizationException.");
        }
        return(result);
    }

    /**
     * Non-serializable arguments are written as their toString text, so a deserialized copy has
     * Strings in their place.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {

        Object[] _arguments = arguments;
        if(arguments != null){
            arguments = new Object[_arguments.length];
            for( int i = 0; i < _arguments.length; i++){
                if(_arguments[i] != null && !(_arguments[i] instanceof Serializable) ) {
                    arguments[i] = _arguments[i].toString();
                } else {
                    arguments[i] = _arguments[i];
                }
            }
        }

        // The resource accessor is written along with the rest; its bundle cache is transient and
        // is built again when first used.
        stream.defaultWriteObject();

        // Puts back the caller's own array so that serializing does not change this object.
        if(arguments != null){
            arguments = _arguments;
        }
    }

    public static Key0 createKey0(String key) {
        return new KeyImpl(key);
    }

    public static Key1 createKey1(String key) {
        return new KeyImpl(key);
    }

    public static Key2 createKey2(String key) {
        return new KeyImpl(key);
    }

    public static Key3 createKey3(String key) {
        return new KeyImpl(key);
    }

    public static Key4 createKey4(String key) {
        return new KeyImpl(key);
    }

    public static Key5 createKey5(String key) {
        return new KeyImpl(key);
    }

    public static Key6 createKey6(String key) {
        return new KeyImpl(key);
    }

    private static class MsgImpl implements Msg {

        private String key;
        private Object[] obj;

        public String getPatternKey() {
            return key;
        }

        public Object[] getArguments() {
            return obj;
        }

        private MsgImpl(String key, Object[] obj) {
            this.key = key;
            this.obj = obj;
        }
    }

    /**
     * A single class serves every arity; the KeyN return type of the factory limits which msg
     * method a caller can see.
     */
    private static class KeyImpl implements Key0, Key1, Key2, Key3, Key4, Key5, Key6 {
        private final String key;

        public Msg msg() {
            // A null argument array means the pattern is returned unformatted.
            return new MsgImpl(key, null);
        }

        public Msg msg(Object obj1) {
            return new MsgImpl(key, new Object[] { obj1 });
        }

        public Msg msg(Object obj1, Object obj2) {
            return new MsgImpl(key, new Object[] { obj1, obj2 });
        }

        public Msg msg(Object obj1, Object obj2, Object obj3) {
            return new MsgImpl(key, new Object[] { obj1, obj2, obj3 });
        }

        public Msg msg(Object obj1, Object obj2, Object obj3, Object obj4) {
            return new MsgImpl(key, new Object[] { obj1, obj2, obj3, obj4 });
        }

        public Msg msg(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
            return new MsgImpl(key, new Object[] { obj1, obj2, obj3, obj4, obj5 });
        }

        public Msg msg(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
            return new MsgImpl(key, new Object[] { obj1, obj2, obj3, obj4, obj5, obj6 });
        }

        private KeyImpl(String key) {
            this.key = key;
        }
    }

}
