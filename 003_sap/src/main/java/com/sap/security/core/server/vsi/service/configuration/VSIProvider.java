/*
 * Groups one adapter configuration and a list of scan servers under a key, and exposes both as
 * descriptor fields named by the two public constants. Setting the servers deactivates any server
 * whose key lacks the VSCAN_ or vscan_ prefix, and only then stores the array.
 */
package com.sap.security.core.server.vsi.service.configuration;

/**
 * <code>VSIProvider</code> content all associated data
 */

public final class VSIProvider extends VSIConfigurationProxy {
    static final long serialVersionUID = -3574782831593538245L;

    /**
     * With get and set prefixes, these names give getVirus_Scan_Adapter, setVirus_Scan_Server and
     * the other two accessors below, so renaming only one side breaks the match.
     */
    public final static String VS_ADAPTER = "Virus_Scan_Adapter";
    public final static String VS_SERVER = "Virus_Scan_Server";

    private String _key;
    /**
     * Starts with a fresh adapter configuration and an empty server array, so both getters return
     * non-null values until a setter stores null.
     */
    private VSIAdapterConfiguration _adaptercfg =
        new VSIAdapterConfiguration();
    private VSIServer[] _vsiservers = new VSIServer[0];


    public String getKey() {
        return (_key);
    }

    public void setKey(String key) {
        _key = key;
    }

    public VSIAdapterConfiguration getVirus_Scan_Adapter() {
        return (_adaptercfg);
    }

    public VSIServer[] getVirus_Scan_Server() {
        return (_vsiservers);
    }

    public void setVirus_Scan_Adapter(VSIAdapterConfiguration adaptercfg) {
        _adaptercfg = adaptercfg;
    }

    /**
     * Changes the passed server objects in place. A key such as VSCAN_01 keeps its state, while
     * vscanX or Vscan_01 is set inactive, because only those two exact prefixes match. Servers
     * that match are not switched on.
     */
    public void setVirus_Scan_Server(VSIServer[] vsiservers) {
        for (int i = 0; i < vsiservers.length; i++) {
            if (!(vsiservers[i].getKey().startsWith("VSCAN_") ||
                  vsiservers[i].getKey().startsWith("vscan_"))) {
                vsiservers[i].setActive(false);
            }
        }
        _vsiservers = vsiservers;
    }


    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // The server array class is loaded by its binary name and, like the adapter class, cached
        // in a static field on first use.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(VS_ADAPTER,
                                                                  (adapterConfigurationClass ==
                                                                   null) ?
                                                                  (adapterConfigurationClass =
                                                                      loadClass("com.sap.security.core.server.vsi.service.configuration.VSIAdapterConfiguration")) :
                                                                  adapterConfigurationClass),
                                           new VSIFieldDescriptor(VS_SERVER,
                                                                  (vsiServerArrayClass ==
                                                                   null) ?
                                                                  (vsiServerArrayClass =
                                                                      loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIServer;")) :
                                                                  vsiServerArrayClass) });
    }
    
    // class loader - begin
    static Class adapterConfigurationClass;
    static Class vsiServerArrayClass;
    
    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // class loader - end
}
