package com.sap.security.core.server.vsi.service;

import com.sap.tc.logging.Category;

/**
 * Logging categories for the virus scan interface, all grouped under the system security category.
 */
public class VSILoggingCategories
{

    /** Location/category VSI. */
    public static final Category VSI                = Category.getCategory(Category.SYS_SECURITY, "VSI");

    /** Location/category VSI - Virus. */
    public static final Category VSI_VIRUS          = Category.getCategory(VSI, "Virus");

    /** Location/category VSI - ScanError. */
    public static final Category VSI_SCANERROR      = Category.getCategory(VSI, "ScanError");

    /** Location/category VSI - Provider. */
    public static final Category VSI_PROVIDER       = Category.getCategory(VSI, "Provider");

    /** Location/category VSI - Group. */
    public static final Category VSI_GROUP          = Category.getCategory(VSI, "Group");

    /** Location/category VSI - Profile. */
    public static final Category VSI_PROFILE        = Category.getCategory(VSI, "Profile");

    /** Location/category VSI - Parameter. */
    public static final Category VSI_PARAMETER      = Category.getCategory(VSI, "Parameter");

    /** Location/category VSI - Configuration. */
    public static final Category VSI_CONFIGURATION  = Category.getCategory(VSI, "Configuration");

    /** Location/category VSI - TraceFlag. */
    private static final Category TRACE_FLAG         = Category.getCategory(VSI, "TraceFlag");

    /** Location/category VSI - TraceFlag - ConfigurationManagerAccess. */
    public static final Category TRACE_CMACCESS      = Category.getCategory(TRACE_FLAG, "ConfigurationManagerAccess");

}
