package com.sap.security.usermanagement;

import java.util.Properties;

/**
 * A provider that is configured with its properties after it has been created
 * (<code>com.sap.security.Security.init</code> calls <code>initialize</code>).
 */
public interface IConfigurable {

    /**
     * A configuration that cannot be used is reported as UMException.
     */
    public void initialize(Properties properties) throws UMException;
}
