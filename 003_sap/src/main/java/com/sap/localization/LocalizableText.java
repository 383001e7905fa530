package com.sap.localization;

import java.util.Locale;
import java.util.TimeZone;

/**
 * LocalizableText class for <CODE>String</CODE> objects.
 */

public interface LocalizableText extends Localizable {

/**
 * Returns a localized text for string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @return a formated string
 * @throws LocalizationException Thrown if some error occurs.
 */

   public String format() throws LocalizationException;

/**
 * Returns a formated string for string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @param locale Set locale.
 * @return a formated string
 * @throws LocalizationException Thrown if some error occurs.
 */

   public String format(Locale locale) throws LocalizationException;

/**
 * Returns a formated string for string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @param timeZone Set time zone.
 * @return a formated string
 * @throws LocalizationException Thrown if some error occurs.
 */
   public String format(TimeZone timeZone) throws LocalizationException;

/**
 * Returns a formated string for string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @param locale Set locale.
 * @param timeZone Set time zone.
 * @return a formated string
 * @throws LocalizationException Thrown if some error occurs.
 */
   public String format(Locale locale, TimeZone timeZone) throws LocalizationException;

/**
 * Finish localization and returns a formated string for
 * string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @throws LocalizationException Thrown if some error occurs.
 */
   public void finallyLocalize() throws LocalizationException;

/**
 * Finish localization and returns a formated string for
 * string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @param locale Set locale.
 * @throws LocalizationException Thrown if some error occurs.
 */
   public void finallyLocalize(Locale locale) throws LocalizationException;

/**
 * Finish localization and returns a formated string for
 * string objects.
 * <P>
 * The possible localization is done prior this method is invoked.
 *     
 * @param timeZone Set time zone.
 * @throws LocalizationException Thrown if some error occurs.
 */
   public void finallyLocalize(TimeZone timeZone) throws LocalizationException;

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
   public void finallyLocalize(Locale locale, TimeZone timeZone) throws LocalizationException;

/**
 * A message key paired with the argument objects to fill into its pattern, so a single object
 * names both.
 */
public static interface Msg {
    public String getPatternKey();
    public Object[] getArguments();
}

/**
 * Key0 to Key6 each fix the argument count at compile time, so the number of msg arguments has to
 * match the placeholders in the pattern.
 */
public static interface Key0 { Msg msg(); }

public static interface Key1 { Msg msg(Object arg1); }

public static interface Key2 { Msg msg(Object arg1, Object arg2); } 

public static interface Key3 { Msg msg(Object arg1, Object arg2, Object arg3); }

public static interface Key4 { Msg msg(Object arg1, Object arg2, Object arg3, Object arg4); }

public static interface Key5 { Msg msg(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5); }

public static interface Key6 { Msg msg(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6); }

}
