package com.sap.security.core.policy.assertions;

import com.sap.security.core.policy.UsageConstants;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Assertion class that contains URI and usage of one assertion type.
 * 
 */
public final class SpecVersionAssertion extends BaseAssertion implements UsageConstants {

    /**
     * Not final, so reassigning it changes the type of every instance, including IDs built
     * afterwards.
     */
    public static String TYPE = "SpecVersionAssertion";

	final Location LOCATION = Location.getLocation(this.getClass());
    final Category CATEGORY =
        Category.getCategory(Category.SYS_SECURITY, "WS/Policy");
    /**
     * Declared but not read anywhere in this class.
     */
    final int SEVERITY = 300;
    
    /**
     * Default usage until setUsage is called; the setter accepts any value, including null.
     */
    private String usage = "wsp:Required";
    /**
     * Default URI until setURI is called; the setter takes any string without checking it.
     */
    private String URI = "http://schemas.xmlsoap.orig/ws/2002/xx/WS-PolicyAssertions";

    /**
     * 
	 * Default constructor.
     */
    public SpecVersionAssertion() {
        final String METHOD = "SpecVersionAssertion()";
        LOCATION.entering(METHOD);

        LOCATION.exiting();
    }

    /**
     * 
     * This identifies the assertion type. 
     * 
     * @return  String  the URI (i.e. identifier) of the assertion 
     */
    public String getURI() {
        
        final String METHOD = "getURI()";
        LOCATION.entering(METHOD);

        // Logs the current value on exit, so the trace shows what the caller receives.
        LOCATION.exiting(URI);

        return URI;
    }

    /**
     * 
     * Returns the usage of the assertion. 
     * 
     * @return  String  the usage of the assertion 
     */
    public String getUsage() {
        
        final String METHOD = "getUsage()";
        LOCATION.entering(METHOD);

        LOCATION.exiting(this.usage);

        return usage;
    }

    
    /**
     * 
     * Changes the URI of the object
     * 
     * @param   URI  the new URI value
     */
    public void setURI(String URI) {
        
        final String METHOD = "setURI()";
        LOCATION.entering(METHOD, new Object[]{URI});
        
        // The exit is logged before the assignment, so a trace does not show the new value as set
        // yet.
        LOCATION.exiting();
        
        this.URI = URI;
        
    }

    /**
     * 
     * Changes the usage of the object
     * 
     * @param   usage  the new usage value
     */
    public void setUsage(String usage) {
        
        final String METHOD = "setUsage()";
        LOCATION.entering(METHOD);
        // Entry is logged twice, once without arguments and once with the new usage.
        LOCATION.entering(METHOD, new Object[]{usage});

        LOCATION.exiting();
        
        // Like setURI, the field changes only after the exit trace.
        this.usage = usage;
        
    }

    
    /**
     * 
     * Returns TYPE as the type of this object 
     * 
     * @return  String  the type of the object
     */
    public String getType() {
        
        final String METHOD = "getType()";
        LOCATION.entering(METHOD);
        
        LOCATION.exiting(TYPE);
        
        return TYPE;
    }
    
    /**
     * applies this assertion.
     * this implementation is empty.
     * 
     * @param   o   the message 
     * @param   prefix  an optional prefix
     * 
     * @exception   ProcessException
     */
    public void apply(Object o, String prefix) throws ProcessException {
        
        // The trace label says "process()" although the method is apply, so search the logs under
        // that name.
        final String METHOD = "process()";
        LOCATION.entering(METHOD, new Object[]{o});
        
        // Never throws; this assertion accepts every message unchanged.
        LOCATION.exiting();
        
    }

    /**
     * verifies this assertion.
     * this implementation is empty.
     * 
     * @param o the message
     * @param prefix  an optional prefix
     * @throws VerifyException
     */
    public void verify(Object o, String prefix) throws VerifyException {
        
        final String METHOD = "verify()";
        LOCATION.entering(METHOD, new Object[]{o});
        
        // Never throws, so verification of this assertion always succeeds.
        LOCATION.exiting();
        
    }
}
