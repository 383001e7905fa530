package com.sap.security.saml2.cfg.storage;

import java.io.UnsupportedEncodingException;

/**

 * Wrapper for configuration property value. This class holds the value(s)
 * of a property from the configuration file.
 */
public class CfgPropertyValue {

    /**
     * separator for values
     */
    public static final String VALUE_SEPARATOR = new String(new char[1]);

    /**
     * separator for regular expressions
     */
    private static final String VALUE_SEPARATOR_REGEX = new String(new char[1]);

    /**
     * Holds internal value of property
     */
    String[] valueArr = null;

    /**
     * Get new instance of this object, using given value
     * @param obj
     *        the value
     * @return CfgPropertyValue
     */
    public static CfgPropertyValue getInstance(Object obj) {
        if (obj == null) {
            // A null value gives an instance whose getValue and getValues both return null.
            return new CfgPropertyValue((String) null);
        }
        if (obj instanceof String[]) {
            return new CfgPropertyValue((String[]) obj);
        }
        if (obj instanceof String) {
            return new CfgPropertyValue((String) obj);
        }
        if (obj instanceof byte[]) {
            return new CfgPropertyValue((byte[]) obj);
        }
        // Only null, String, String[] and byte[] are accepted; any other type fails at runtime.
        throw new RuntimeException(new StringBuilder("Invalid value: [").append(obj.getClass().getName()).append(": ").append(obj).append("]").toString());
    }

    /**
     * Constructor.
     * @param value
     *        the value
     */
    /** These constructors are intentionally made private */
    private CfgPropertyValue(byte[] value) {
        if (value != null) {
            try {
                // Bytes become one decoded value and are never split by separator.
                valueArr = new String[] { new String(value, "UTF-8") };
            } catch (UnsupportedEncodingException e) {
                //should never fail
            }

        }
    }

    /**
     * Constructor
     * @param value
     *        the value
     */
    private CfgPropertyValue(String value) {
        if (value != null) {
            // A stored single string is split back into values if it ends with a separator.
            valueArr = convert(value);
        }
    }

    /**
     * Constructor
     * @param values
     *        new values
     */
    private CfgPropertyValue(String[] values) {
        if (values != null) {
            int len = values.length;
            valueArr = new String[len];
            // Copies the array so later changes to the caller's array do not show here.
            System.arraycopy(values, 0, valueArr, 0, len);
        }
    }

    /**
     * Gets only one value - the first one, if there are more values.
     * @return the first value, or <b>[null]</b> if there is none
     */
    public String getValue() {
        if (valueArr == null || valueArr.length == 0) {
            return null;
        }
        // An empty array also gives null, the same as no value.
        return valueArr[0];
    }

    /**
     * Gets all values from this object, <b>[null]</b> if there is no value.
     * @return all values
     */
    public String[] getValues() {
        return valueArr;
    }

    /**
     * converts a string array into an internal CFG String convention:
     * each string being separated by separator character
     * @param array
     *        String to be converted
     * @return String
     */
    public static String convert(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        StringBuilder temp = new StringBuilder();
        for (String oneString : array) {
            temp.append(oneString);
            // Each element is followed by the separator, trailing one included: {"a","b"} gives
            // "a|#|b|#|", which convert(String) needs to spot a list.
            temp.append(NEW_VALUE_SEPARATOR);
        }
        return temp.toString();
    }

    /** separator for values */
    private static final String NEW_VALUE_SEPARATOR     = "|#|";

    /** separator for regular expressions */
    private static final String NEW_VALUE_SEPARATOR_REGEX = "\\|\\#\\|";

    /**
     * converts CFG String convention back into a string array
     * @param oneString
     *        String to be converted
     * @return stringArray
     */
    public static String[] convert(String oneString) {
        if (oneString == null) {
            return null;
        } else if (oneString.endsWith(VALUE_SEPARATOR)) {
            // convert old separator
            return oneString.split(VALUE_SEPARATOR_REGEX);
        } else if (oneString.endsWith(NEW_VALUE_SEPARATOR)) {
            // Example: "a|#|b|#|" splits into {"a","b"}; split drops the trailing empty piece.
            return oneString.split(NEW_VALUE_SEPARATOR_REGEX);
        } else {
            // A string without a trailing separator stays one value, even if it holds the
            // separator in the middle.
            return new String[] { oneString };
        }
    }

    @Override
    public String toString() {
        // With no value, or an empty array, this returns null instead of text.
        return convert(getValues());
    }

}
