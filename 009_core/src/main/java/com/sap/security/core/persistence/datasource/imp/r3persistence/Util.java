/*
 * Static helpers for the R3 persistence layer. They check SAP user IDs for length (1 to 12
 * characters) and for the absence of lowercase letters. They fill missing attributes with empty
 * collections and split locale strings. They also force databag values into strings, map
 * one-letter ABAP message types to numeric severities, and uppercase or right-trim strings. No
 * helper keeps any state except the shared trace, which only getMessageSeverity writes to.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.R3Persistence;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Map;

public class Util {

    private final static IUMTrace LOG_STATIC = InternalUMFactory.getTrace(Util.class.getName());

    private static final int SAP_UID_MINLEN = 1;

    private static final int SAP_UID_MAXLEN = 12;

    public static boolean isSapUidLength(String theUid) {
        // Bounds are inclusive and null fails: a 12-character ID passes, while "" and a
        // 13-character ID fail.
        return ((null != theUid) && (theUid.length() >= SAP_UID_MINLEN) && (theUid.length() <= SAP_UID_MAXLEN));
    }

    public static void assertSapUidLength(String theUid) throws SapUidFormatException {
        if (false == isSapUidLength(theUid)) {
            // The rejected ID is quoted in the message; a null ID appears as "null".
            throw new SapUidFormatException("Not a valid SAP user ID: \"" + theUid + "\". "
                    + "Reason: SAP user ID must contain at least " + SAP_UID_MINLEN + " and at most " + SAP_UID_MAXLEN
                    + " characters");
        }
    }

    public static boolean isSapUidCapitals(String theUid) {
        // Characters without case, such as digits or '_', pass: "USER_01" is true and "User" is
        // false.
        return ((null != theUid) && (theUid.equals(charWiseUpperCase(theUid))));
    }

    public static void assertSapUidCapitals(String theUid) throws SapUidFormatException {
        if (false == isSapUidCapitals(theUid)) {
            throw new SapUidFormatException("Not a valid SAP user ID: \"" + theUid + "\". "
                    + "Reason: SAP user ID " + "must not contain lowercase letters");
        }
    }

    public static void assertSapUidFormat(String theUid) throws SapUidFormatException {
        assertSapUidLength(theUid);
        // Length is checked first, so a null or too-long ID reports the length reason even when it
        // also has lowercase letters.
        assertSapUidCapitals(theUid);
    }

    public static void populateEmptyIfNeeded(IInternalPrincipalDatabag p, String key) throws Exception {
        // Only a null collection is replaced; an existing empty collection is left as it is.
        IPersistenceCollection amember = p.getValues("com.sap.security.core.usermanagement", key);
        if (null == amember) {
            p.setAttributeValues("com.sap.security.core.usermanagement", key, new PersistenceCollection());
        }
    }

    public static void populateEmptyIfNeeded(IInternalPrincipalDatabag p, String namespace, String key) throws Exception {
        IPersistenceCollection amember = p.getValues(namespace, key);
        if (null == amember) {
            p.setAttributeValues(namespace, key, new PersistenceCollection());
        }
    }

    public static String[] getLocaleParts(String theLocale) {
        // The first two slots default to "", while the third stays null unless a third part is
        // present.
        String localeParts[] = {"", "", null};
        final int len = theLocale.length();
        StringBuffer part = new StringBuffer();
        int i = 0;
        for (int pos = 0; pos < len; pos++) {
            char c = theLocale.charAt(pos);

            // Only the first two underscores split. "de_DE_EURO_X" gives {"de", "DE", "EURO_X"}
            // and "en" gives {"en", "", null}. A null locale throws NullPointerException.
            if ((i < 2) && ('_' == c)) {
                localeParts[i++] = part.toString();
                part.delete(0, part.length());
            } else {
                part.append(c);
            }
        }
        // An empty trailing part is not stored, so "en_" leaves the second slot at its default "".
        if (part.length() > 0) {
            localeParts[i] = part.toString();
        }

        return localeParts;
    }

    /**
     * Changes the map in place through entry.setValue, so the map must support it. Entries visited
     * before a non-String value has already had their nulls replaced when the exception is thrown.
     */
    public static void toCanonicalForm(Map databag) throws Exception {
        Iterator iter = databag.entrySet().iterator();
        Map.Entry entry = null;
        Object dbValue = null;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            dbValue = entry.getValue();
            if (null == dbValue) {
                entry.setValue("");
            } else if (false == dbValue instanceof String) {
                throw new PersistenceException("Unexpected data type: "
                        + (dbValue != null ? dbValue.getClass()
                        .getName() : "null") + ". Values of attribute "
                        + "com.sap.security.core.usermanagement" + "|->" + entry.getKey()
                        + " must have type String" + " if any datasource of class "
                        + R3Persistence.class.getName()
                        + " is responsible for writing " + "them.");
            }
        }
    }

    /**
     * Lower numbers are more severe: "A"/"X" give 0, "E" 1, "W" 2, "S"/"I" 3. Any other input,
     * such as "", "Q" or "EW", keeps the default 1 and is logged. A null argument throws
     * NullPointerException.
     */
    public static int getMessageSeverity(String abapMessageType) {
        final String METHOD = "getMessageSeverity()";
        // Unknown message types are treated as errors
        int severity = 1;
        if (1 == abapMessageType.length()) {
            switch (abapMessageType.charAt(0)) {
                case 'A':
                case 'X':
                    severity = 0;
                    break;
                case 'E':
                    severity = 1;
                    break;
                case 'W':
                    severity = 2;
                    break;
                case 'S':
                case 'I':
                    severity = 3;
                    break;
                default:
                    LOG_STATIC.infoT(METHOD, "Received unknown ABAP message type {0} from backend", new Object[]{abapMessageType});
                    break;
            }
        } else {
            LOG_STATIC.infoT(METHOD, "Received unknown ABAP message type {0} from backend", new Object[]{abapMessageType});
        }
        return severity;
    }

    /**
     * Works per char with Character.toUpperCase, so the length never changes and the default
     * locale has no effect. String.toUpperCase would turn "ß" into "SS", while here it stays "ß".
     */
    public static String charWiseUpperCase(String theString) throws NullPointerException {
        if (null == theString) {
            return null;
        }

        StringBuffer result = new StringBuffer(theString.length());
        char[] chars = theString.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            result.append(Character.toUpperCase(chars[i]));
        }

        return result.toString();
    }

    public static String trimTrailing(String in) {
        if (in == null)
            return null;
        int len = in.length();
        // Starts at 0 so that an all-blank or empty input returns "". Only ' ' is trimmed, never
        // tabs: "AB  " gives "AB".
        int endPos = 0;
        for (int pos = len - 1; pos >= 0; pos--) {
            if (in.charAt(pos) != ' ') {
                endPos = pos + 1;
                break;
            }
        }
        return in.substring(0, endPos);
    }
}
