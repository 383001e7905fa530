package com.sap.localization;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contract for objects that carry their own locale and time zone, so the final text can be
 * produced later for whichever locale and zone they are given.
 */
public interface Localizable extends Serializable {

  /**
     * Default locale. It is 'en' for independent of any country.
     */
    public final static Locale defaultLocale = new Locale("en", "");

    /**
     * Sets the locale.
     */
    public void setLocale( Locale locale );

    /**
     * Returns the locale.
     */
    public Locale getLocale();

    /**
     * Sets the time zone.
     */
    public void setTimeZone( TimeZone timeZone );

    /**
     * Returns the time zone.
     */
    public TimeZone getTimeZone();
}
