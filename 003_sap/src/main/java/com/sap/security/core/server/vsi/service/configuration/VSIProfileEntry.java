/*
 * Holds one step of a profile. The key is read by VSIProfile as the step's zero-based position,
 * the type says whether the value names a group or a profile, and the value holds that name. The
 * string form is a fixed-width line for listing steps.
 */
package com.sap.security.core.server.vsi.service.configuration;

import java.io.Serializable;

public final class VSIProfileEntry extends VSIConfigurationProxy
    implements Serializable {
    static final long serialVersionUID = 5217334980726453354L;

    private static final String ENTRY_TYP = "ProfileEntryType";
    private static final String ENTRY_VALUE = "ProfileEntryValue";

    /**
     * Type codes: 0 marks the value as a group, 1 as a profile.
     */
    private static final int ENTRY_TYP_GROUP = 0;
    private static final int ENTRY_TYP_PROFILE = 1;


    private String _key;
    private int _ProfileEntryType = ENTRY_TYP_GROUP;
    private String _ProfileEntryValue = "";

    public VSIProfileEntry() {
        super();
    }

    /**
     * A null key becomes "0", so the entry sorts first. A type other than 0 or 1 is ignored and
     * the entry stays a group, and a null value keeps the empty string.
     */
    public VSIProfileEntry(String key, int type, String value) {
        this();
        if (key != null) {
            _key = key;
        } else {
            _key = "0";
        }
        if ((type == ENTRY_TYP_GROUP) || (type == ENTRY_TYP_PROFILE)) {
            _ProfileEntryType = type;
        }
        if (value != null) {
            _ProfileEntryValue = value;
        }
    }

    public String getKey() {
        return (_key);
    }

    public int getProfileEntryType() {
        return (_ProfileEntryType);
    }

    public String getProfileEntryValue() {
        return (_ProfileEntryValue);
    }

    public void setKey(String key) {
        _key = key;
    }

    /**
     * Unlike the constructor, this accepts any int, and toString shows every value other than 0 as
     * Profile.
     */
    public void setProfileEntryType(int profileEntryType) {
        _ProfileEntryType = profileEntryType;
    }

    public void setProfileEntryValue(String profileEntryValue) {
        _ProfileEntryValue = profileEntryValue;
    }

    /**
     * Pads the value with spaces to 25 characters after a 12-character label. For example, a group
     * with value abc gives the Group label, abc and 22 spaces, while a value of 25 or more
     * characters gets no padding.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        int len = 25 - _ProfileEntryValue.length();
        if (_ProfileEntryType == ENTRY_TYP_GROUP) {
            buf.append("Group     | ");
        } else {
            buf.append("Profile   | ");
        }
        buf.append(_ProfileEntryValue);
        if (len > 0) {
            for (int j = 0; j < len; j++) {
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    @Override
    public VSIFieldDescriptor[] getFieldDescriptors() {
        // ProfileEntryType and ProfileEntryValue map to the getters and setters above through the
        // get and set prefixes.
        return (new VSIFieldDescriptor[] { new VSIFieldDescriptor(ENTRY_TYP,
                                                                  int.class),
                                           new VSIFieldDescriptor(ENTRY_VALUE,
                                                                  (stringClass ==
                                                                   null) ?
                                                                  (stringClass =
                                                                      loadClass("java.lang.String")) :
                                                                  stringClass) });
    }

    // class loader - begin
    static Class stringClass;


    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // class loader - end
}
