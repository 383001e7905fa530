package com.sap.security.core.util.imp;

import java.util.Properties;

/**
 * This class is used to manage some UM specific properties.
 *
 * This base implementation does not read any property source: the getters
 * return the given default value or null. init() only reads the file
 * separator from the system properties.
 */

public class UMParameters_EX {

    /** String to identifiy the version of the class. **/
    public static final String VERSIONSTRING =
          "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/imp/UMParameters_EX.java#1 $ "
        + "from "
        + "$DateTime: 2004/03/08 16:48:43 $"
        + " "
        + "($Change: 14741 $)";

    /**
     * The property key is never read; the caller's default is the result for every key, so callers
     * must pass a usable default.
     */
    public static int getNumber(String property, int dflt) {

        return dflt;
    }

    /**
     * Like getNumber, the key is ignored and the given default is returned unchanged.
     */
    public static boolean getBoolean(String property, boolean dflt) {

        return dflt;
    }

    private final static String UM_PROPERTIES_NAMESPACE = "sapall.security.usermanagement";

    /**
     * Callers must handle a null directory, since no directory is ever resolved here.
     */
    public static String getPropertiesDir(String dirName) {
        return null;
    }

    /** Internal properties **/
    static private Properties myprops = null;
    static private final String PROP_DIR_NAME = "properties";
    static private final String LOCAL_PROPERTIES_DIR = "localPropertiesDir";
    static private String FILESEPARATOR = "/";

    /**
     * Returns the properties set; this implementation has none and returns null.
     */
    public static Properties getProperties() {
        return null;
    }


    /**
     * Reads a property given by a key.
     *
     * @param property
     *            The property key
     *
     * @return Always null in this implementation.
     */
    public static String get(final String property) {
        // Callers must treat null as "not set"; use get(String, String) to obtain a non-null
        // fallback.
        return null;
    }

    /**
     * Reads a property; this implementation always returns the default.
     *
     */
    public static String get(String property, String dflt) {
        return dflt;
    }

    /**
     * Reads the file separator from the system properties.
     */
    static protected synchronized void init() {

        Properties sysProps = System.getProperties();

        // Replaces the "/" default with the platform separator, so FILESEPARATOR is "/" only until
        // init() runs.
        FILESEPARATOR = sysProps.getProperty("file.separator");

    }

}
