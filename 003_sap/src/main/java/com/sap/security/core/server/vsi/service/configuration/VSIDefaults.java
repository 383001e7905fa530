/*
 * Holds one default assignment of a profile, a group and a provider as three strings plus a key.
 * It also exposes a fixed list of five built-in profiles through a static array that is built on
 * first use. The field descriptors name the three string fields so that each name, prefixed with
 * set or get, matches the lowercase accessors below; renaming only one side breaks that match. The
 * String class used in the descriptors is loaded once and cached in a static field shared by every
 * instance.
 */
package com.sap.security.core.server.vsi.service.configuration;

import java.io.Serializable;

public final class VSIDefaults extends VSIConfigurationProxy
    implements Serializable {
    static final long serialVersionUID = -6849760676623370797L;

    private static final String PROVIDER = "provider";
    private static final String GROUP = "group";
    private static final String PROFILE = "profile";

    private String _key;
    private String _provider = "";
    private String _group = "";
    private String _profile = "";

    private static VSIProfile[] _defaultProfiles = null;

    /**
     * Builds the five default profiles on the first call and returns that same array on every
     * later call, so changes a caller makes to its elements are seen by all later callers. Each
     * profile gets only a key and a description, so its steps and parameters are empty and it
     * starts inactive.
     */
    public static VSIProfile[] getDefaultProfils() {
        if (_defaultProfiles == null) {
            _defaultProfiles =
                new VSIProfile[] { new VSIProfile("webdynpro_FileUpload",
                                                  "WebDynpro FileUpload"),
                                   new VSIProfile("webdynpro_FileDownload",
                                                  "WebDynpro FileDownload"),
                                   new VSIProfile("visualcomposer",
                                                  "Visual Composer profile"),
                                   new VSIProfile("htmlb_FileUpload",
                                                  "HTMLB FileUpload"),
                                   new VSIProfile("kmc_Default",
                                                  "KMC default profile") };
        }

        return (_defaultProfiles);
    }

    public VSIDefaults() {
    }

    /**
     * A null argument keeps the empty-string default for that field, so right after this
     * constructor none of the three getters returns null; the key stays null until setKey is
     * called.
     */
    public VSIDefaults(String profile, String group, String provider) {
        this();


        if (profile != null) {
            _profile = profile;
        }
        if (group != null) {
            _group = group;
        }
        if (provider != null) {
            _provider = provider;
        }
    }

    public void setKey(String key) {
        _key = key;
    }

    public String getKey() {
        return (_key);
    }

    public String getprovider() {
        return (_provider);
    }

    public void setprovider(String provider) {
        _provider = provider;
    }

    public void setgroup(String group) {
        _group = group;
    }

    public String getgroup() {
        return (_group);
    }

    public String getprofile() {
        return (_profile);
    }

    public void setprofile(String profile) {
        _profile = profile;
    }

    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // Each descriptor name becomes an accessor name, for example provider gives setprovider
        // and getprovider. The conditional loads String on the first call and reuses the cached
        // class after that.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(PROVIDER,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(GROUP,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass),
                                           new VSIFieldDescriptor(PROFILE,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass) });
    }

    // class loader - begin
    static Class stringClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the descriptor
     * methods need no throws clause.
     */
    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // class loader - end
}
