package com.sap.security.um;

/**
 * A provider registered in <code>com.sap.security.Security</code> under a lookup key; the
 * registration tells the provider its key.
 */
public interface ILookup {

    /**
     * The registration calls this with the key the provider is registered under.
     */
    public void setKey(String key);

    public String getKey();
}
