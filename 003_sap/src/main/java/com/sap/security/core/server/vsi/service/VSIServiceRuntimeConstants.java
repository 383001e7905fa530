/*
 * Holds fixed category labels and three groups of parameter names as shared constants, with no
 * behavior of its own.
 */
package com.sap.security.core.server.vsi.service;

public abstract interface VSIServiceRuntimeConstants {
    /**
     * These labels are plain strings, so any comparison against them must match the exact spelling
     * and spacing, as in "Virus Scan Adapter".
     */
    public static final String VSI_RUNTIME_PROVIDERS_STRING = "Providers";
    public static final String VSI_RUNTIME_GROUPS_STRING = "Groups";
    public static final String VSI_RUNTIME_PROFILES_STRING = "Profiles";
    public static final String VSI_RUNTIME_ADAPTER_STRING = "Virus Scan Adapter";
    public static final String VSI_RUNTIME_SERVER_STRING = "Virus Scan Server";
    
    /**
     * Eleven type names in a fixed order, so INT sits at index 3 only while nothing is inserted
     * before it.
     */
    public static final String[] VSI_PARAM_TYPES = {
        "BOOL",
        "BYTE",
        "SHORT",
        "INT",
        "LONG",
        "FLOAT",
        "DOUBLE",
        "CHAR",
        "TIME_T",
        "SIZE_T",
        "OBJECT"
    };
    
    /**
     * Nine initialization parameter names, each prefixed INIT.
     */
    public static final String[] VSI_INIT_PARAM_NAMES = {
        "INITDRIVERS",
        "INITEXTRADRIVERS",
        "INITDRIVERDIRECTORY",
        "INITEXTRADRIVERDIRECTORY",
        "INITSERVERS",
        "INITTIMEOUT",
        "INITRECONNECTTIME",
        "INITCONTENTPATTERN",
        "INITREPLACEPATTERN"
    };
    
    /**
     * Twenty scan parameter names, each prefixed SCAN, including five SCANEXTRACT_ variants.
     */
    public static final String[] VSI_SCAN_PARAM_NAMES = {
        "SCANBESTEFFORT",
        "SCANALLFILES",
        "SCANALLMACROS",
        "SCANALLEMBEDDED",
        "SCANEXTENSIONS",
        "SCANHEURISTICLEVEL",
        "SCANONLYHEURISTIC",
        "SCANLIMIT",
        "SCANEXTRACT",
        "SCANEXTRACT_PATH",
        "SCANEXTRACT_SIZE",
        "SCANEXTRACT_TIME",
        "SCANEXTRACT_DEPTH",
        "SCANEXTRACT_RATIO",
        "SCANLOGPATH",
        "SCANDIREXCLUDELIST",
        "SCANSUBDIRLEVEL",
        "SCANACCESSFILELOCAL",
        "SCANMIMETYPES",
        "SCANEXCLUDEMIMETYPES"
    };
    
    /**
     * Six cleanup parameter names; Java allows the trailing comma, and it adds no seventh element.
     */
    public static final String[] VSI_CLEAN_PARAM_NAMES = {
        "CLEANRENAME",
        "CLEANDELETE",
        "CLEANQUARANTINE",
        "CLEANNODELETEINARCHIVE",
        "CLEANNODELETEINEMBEDDED",
        "CLEANNODELETEJOKES",
    };

}
