/*
 * Holds one message string, which toString returns and toProperties wraps in a new Properties
 * under "RESULT"; a null message would make toProperties throw NullPointerException.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.security.core.server.destinations.api.PingResult;

import java.util.Properties;

public class PingResultImpl implements PingResult
{
    String result;
    public static final String RESULT_PROPERTY_KEY = "RESULT";
    
    public PingResultImpl(String result)
    {
        this.result = result;
    }
    
    public String toString()
    {
        return result;
    }
    
    public Properties toProperties()
    {
        Properties p = new Properties();
        p.setProperty(RESULT_PROPERTY_KEY, result);
        return p;
    }
}
