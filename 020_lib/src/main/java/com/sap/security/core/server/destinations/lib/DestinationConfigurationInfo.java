package com.sap.security.core.server.destinations.lib;

/**
 * Version information of the backend destination configuration data format.
 */
public class DestinationConfigurationInfo {

    /**
     * Format version numbers; VERSION is the one currently written.
     */
    public static final int VERSION_NW_04 = 1;
    public static final int VERSION_NEW_YORK = 2;
    public static final int VERSION = VERSION_NEW_YORK;
}
