package com.sap.security.core.logon.imp;

import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.config.ConfigChangeRejectedException;
import com.sap.security.core.util.config.IUMConfigAdmin;
import com.sap.security.core.util.config.IUMConfiguration;
import com.sap.security.core.util.config.UMConfigurationException;

import java.util.Date;

/**
 * Default implementation to transfer and represent settings of a security
 * policy
 */
public class DefaultSecurityPolicy extends AbstractSecurityPolicy implements ISecurityPolicy {
    
    public final static String VERSIONSTRING = "$Id: //engine/j2ee.ume/ApplDev_stream/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/logon/imp/SecurityPolicy.java#3 $ from $DateTime: 2008/10/14 18:40:05 $ ($Change: 221632 $)";
    
    private static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    private static IUMConfiguration mConfiguration;
    private static IUMConfigAdmin mConfigAdmin;
    
    static {
        // Both are looked up once at class load and shared by all instances. The getters read
        // dynamically, so a configuration change is seen on the next call.
        mConfiguration = InternalUMFactory.getConfiguration();
        mConfigAdmin = InternalUMFactory.getConfigAdmin();
    }
    
    // can be null if not set
    private String mUniqueName;
    
    /**
     * Always null: this policy has no unique ID, only the optional unique name.
     */
    public String getUniqueID() {
        return null;
    }
    
    public String getUniqueName() {
        return mUniqueName;
    }
    
    /**
     * Accepts any value, including null, and always reports success.
     */
    public boolean setUniqueName(String uniqueName) {
        // using setter without checks
        mUniqueName = uniqueName;
        return true; // report successful operation
    }
    
    protected int getIntegerValue(String spProperty, int defaultValue) {
        return mConfiguration.getIntDynamic(spProperty, defaultValue);
    }
    
    protected String getStringValue(String spProperty, String defaultValue) {
        return mConfiguration.getStringDynamic(spProperty, defaultValue);
    }
    
    protected boolean getBooleanValue(String spProperty, boolean defaultValue) {
        return mConfiguration.getBooleanDynamic(spProperty, defaultValue);
    }
    
    /**
     * A rejected or failing write is only traced at error level and never reaches the caller, so
     * the stored value can stay unchanged without notice. The string, boolean and date setters
     * behave the same way.
     */
    protected void setIntegerValue(String spProperty, int value) {
    	final String methodName = "setIntegerValue";
    	try {
    		mConfigAdmin.setInt(spProperty, value);
    	}
    	catch (ConfigChangeRejectedException cpe) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, cpe.getLocalizedMessage(), cpe);
    	}
    	catch (UMConfigurationException ce) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, ce.getLocalizedMessage(), ce);
    	}
    }
    
    protected void setStringValue(String spProperty, String value) {
    	final String methodName = "setStringValue";
    	try {
    		mConfigAdmin.setString(spProperty, value);
    	}
    	catch (ConfigChangeRejectedException cpe) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, cpe.getLocalizedMessage(), cpe);
    	}
    	catch (UMConfigurationException ce) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, ce.getLocalizedMessage(), ce);
    	}
    }
    
    protected void setBooleanValue(String spProperty, boolean value) {
    	final String methodName = "setBooleanValue";
    	try {
    		mConfigAdmin.setBoolean(spProperty, value);
    	}
    	catch (ConfigChangeRejectedException cpe) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, cpe.getLocalizedMessage(), cpe);
    	}
    	catch (UMConfigurationException ce) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, ce.getLocalizedMessage(), ce);
    	}
    }
    
    /**
     * Get a date value from the configuration. If anything goes wrong in the configuration
     * operation, a default date value is provided.
     * @param spProperty Configuration key
     * @param defaultValue Default string if the key is unavailable.
     * @return the date parsed from spProperty's string representation (df)
     */
    protected Date getDateValue(String spProperty, String defaultValue) {
    	// Any failure yields dateForConfig instead of an exception, including a default string
    	// that df cannot parse. Only the message is traced, without the stack.
    	final String methodName = "getDateValue";
    	try {
			String dateValue = mConfiguration.getStringDynamic(spProperty, defaultValue);

			return df.parse(dateValue);
		}
		catch (Exception ex) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, ex.getMessage());
		}
		return dateForConfig; // return a defined default value
    }
    
    /**
     * Store the given date in the configuration.
     * If the key is unavailable or the configuration operation fails in another way,
     * the value is not stored and an appropriate message is logged.
     */
    protected void setDateValue(String spProperty, Date value) {
    	final String methodName = "setDateValue";
    	try {
    		// The date is stored as a string formatted with df, the same format getDateValue
    		// parses back.
    		mConfigAdmin.setString(spProperty, df.format(value));
    	}
    	catch (ConfigChangeRejectedException cpe) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, cpe.getLocalizedMessage(), cpe);
    	}
    	catch (UMConfigurationException ce) {
    		if (mTrace.beError())
    			mTrace.errorT(methodName, ce.getLocalizedMessage(), ce);
    	}
    }
}
