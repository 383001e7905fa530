/*
 * An assertion with the fixed type name "SpecVersionAssertion", a usage that defaults to
 * "wsp:Required" and a URI, both of which setters can replace. Every method records entry and exit
 * on LOCATION. apply and verify do nothing beyond that tracing, so the assertion accepts any param
 * and never throws.
 */
package com.sap.security.core.policy.assertions;

import com.sap.security.core.policy.UsageConstants;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public final class SpecVersionAssertion
    extends BaseAssertion implements UsageConstants
{

    private String usage = "wsp:Required";
    private String URI = "http://schemas.xmlsoap.orig/ws/2002/xx/WS-PolicyAssertions";
    /**
     * Each instance gets its own reference to the Location for this class, which all methods use
     * for tracing.
     */
    final Location LOCATION = Location.getLocation(SpecVersionAssertion.class);
    final Category CATEGORY;
    final int SEVERITY;
    /**
     * Static, so a single value is shared by every instance and returned by getType.
     */
    public static String TYPE = "SpecVersionAssertion";

    public SpecVersionAssertion()
    {
        String METHOD = "SpecVersionAssertion()";
        CATEGORY = Category.SYS_SECURITY;
        SEVERITY = 300;
        LOCATION.entering("SpecVersionAssertion()");
        LOCATION.exiting();
    }

    public String getURI()
    {
        String METHOD = "getURI()";
        LOCATION.entering("getURI()");
        LOCATION.exiting(URI);
        return URI;
    }

    public String getUsage()
    {
        String METHOD = "getUsage()";
        LOCATION.entering("getUsage()");
        LOCATION.exiting(usage);
        return usage;
    }

    public void setURI(String uRI)
    {
        String METHOD = "setURI()";
        LOCATION.entering("setURI()", new Object[] {
            uRI
        });
        LOCATION.exiting();
        URI = uRI;
    }

    public void setUsage(String Usage)
    {
        String METHOD = "setUsage()";
        LOCATION.entering("setUsage()");
        LOCATION.entering("setUsage()", new Object[] {
            Usage
        });
        LOCATION.exiting();
        usage = Usage;
    }

    public String getType()
    {
        String METHOD = "getType()";
        LOCATION.entering("getType()");
        LOCATION.exiting(TYPE);
        return TYPE;
    }

    /**
     * It never throws ProcessException, so inside AllExpression.apply this assertion is always
     * logged as succeeded.
     */
    public void apply(Object param, String processingID)
        throws ProcessException
    {
        String METHOD = "process()";
        LOCATION.entering("process()", new Object[] {
            param
        });
        LOCATION.exiting();
    }

    /**
     * It never throws VerifyException, so during AllExpression.verify this assertion never stops
     * verification.
     */
    public void verify(Object param, String processingID)
        throws VerifyException
    {
        String METHOD = "verify()";
        LOCATION.entering("verify()", new Object[] {
            param
        });
        LOCATION.exiting();
    }
}
