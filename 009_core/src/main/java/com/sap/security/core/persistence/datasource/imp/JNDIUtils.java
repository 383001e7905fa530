package com.sap.security.core.persistence.datasource.imp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Name;

/**
 * String helpers for escaping and parsing LDAP distinguished names and URLs. All methods are
 * static and treat null or empty input as pass-through unless noted.
 */
public class JNDIUtils {

    private static final char[] specialCharactersDN = {'/', '+', '>', '<', '#', ';'};
    private static final char[] specialCharactersValue = {'\\', '/', ','};

    private static final int FOR_DN = 0;
    private static final int FOR_VAL = 1;

    private static final char escapeCharacter = '\\';
    private static final String MSADS = "MSADS";

    protected JNDIUtils() {
    }

    /**
     * Removes the escaping of special DN characters in the parts of a DN.
     * Assumes that there are no value tokens which only contain an '='.
     */
    protected static String unescapeDistinguishedName(String name) {
        String sep = ",";
        String token = null;
        String firstPart = null;
        String lastPart = null;
        int idx = 0;
        String aLit = name;
        String aToken = "=";
        boolean isAttrOrOC = false;
        if (aLit == null) {
            return null;
        }
        if (aLit.length() == 0) {
            return "";
        }

        // Splitting on "=" means each token is "value,nextkey", or a lone key or value. For
        // example, "cn=a/b,ou=x" gives "cn", "a/b,ou", "x".
        StringTokenizer tokenizer = new StringTokenizer(aLit, aToken, isAttrOrOC);
        StringBuffer newDN = new StringBuffer();
        /* every token is only before ',' or after '=' */
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            /* if last index of ',' not equal -1 then the token is retrieved back by firstPart and lastPart, and
             * the ','.
             * firstPart is the before the last ','.
             */
            idx = token.lastIndexOf(sep);
            // Only the text before the last comma is unescaped, so a comma inside a value stays as
            // it is, and escapes in the trailing key are left untouched.
            if (idx != -1) {
                firstPart = token.substring(0, idx);
                lastPart = token.substring(idx, token.length());

                newDN.append(unescapeSpecialCharacter(firstPart, FOR_DN));

                newDN.append(lastPart);
                newDN.append(aToken);
            } else {
                newDN.append(unescapeSpecialCharacter(token, FOR_DN));
                newDN.append(aToken);
            }
        }
        /* for always the last '=' is appended to newDistinguishedName given back */
        if (newDN.charAt(newDN.length() - 1) == '=') {
            newDN.deleteCharAt(newDN.length() - 1);
        }
        return newDN.toString();
    }

    protected static String removeQuotes(String entry) {
        if (entry == null) {
            return entry;
        }
        if (entry.length() == 0) {
            return entry;
        }
        StringBuffer sb = new StringBuffer(entry);
        // Quotes are removed only when they enclose the whole string; the DN special characters
        // inside are then escaped so the value keeps its meaning without the quotes.
        if (sb.charAt(0) == '"' && sb.charAt(sb.length() - 1) == '"') {
            sb.deleteCharAt(0);
            sb.deleteCharAt(sb.length() - 1);
            for (int i = 0; i < sb.length(); i++) {
                for (int j = 0; j < specialCharactersDN.length; j++) {
                    if (sb.charAt(i) == specialCharactersDN[j]) {
                        // An escape is checked for only when i > 1, so a special character at
                        // index 0 or 1 is always escaped, even when it is already preceded by a
                        // backslash.
                        if (i > 1) {
                            if (sb.charAt(i - 1) != '\\') {
                                sb.insert(i, escapeCharacter);
                                i++;
                            }
                        } else {
                            sb.insert(i, escapeCharacter);
                            i++;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }


    /**
     * Escapes the special DN characters in the parts of a DN.
     * Assumes that there are no value tokens which only contain an '='.
     */
    protected static String escapeDistinguishedName(String name) {
        String sep = ",";
        String token = null;
        String firstPart = null;
        String lastPart = null;
        int idx = 0;
        String aLit = name;
        String aToken = "=";
        boolean isAttrOrOC = false;
        if (aLit == null) {
            return null;
        }
        if (aLit.length() == 0) {
            return aLit;
        }

        // The same "=" tokenizing as in unescapeDistinguishedName; escaping applies to the value
        // part before the last comma and to the final token.
        StringTokenizer tokenizer = new StringTokenizer(aLit, aToken, isAttrOrOC);
        StringBuffer newDistinguishedName = new StringBuffer();
        /* every token is only before ',' or after '=' */
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            /* if last index of ',' not equal -1 then the token is retrieved back by firstPart and lastPart, and
             * the ','.
             * firstPart is the before the last ','.
             */
            idx = token.lastIndexOf(sep);
            if (idx != -1) {
                firstPart = token.substring(0, idx);
                lastPart = token.substring(idx, token.length());

                newDistinguishedName.append(escapeSpecialCharacters(firstPart, FOR_DN));

                newDistinguishedName.append(lastPart);
                newDistinguishedName.append(aToken);
            } else {
                newDistinguishedName.append(escapeSpecialCharacters(token, FOR_DN));
                newDistinguishedName.append(aToken);
            }
        }
        /* for always the last '=' is appended to newDistinguishedName given back */
        if (newDistinguishedName.charAt(newDistinguishedName.length() - 1) == '=') {
            newDistinguishedName.deleteCharAt(newDistinguishedName.length() - 1);
        }
        return newDistinguishedName.toString();
    }

    /**
     * Escapes ( and ), and escapes again special DN characters that follow
     * an escape character.
     */
    protected static String escForSearchFilter(String value) {
        char[] escapedCharacters = {'(', ')'};
        if (value == null) {
            return value;
        }
        if (value.length() == 0) {
            return value;
        }
        StringBuffer sb = new StringBuffer(value);
        for (int i = 0; i < sb.length(); i++) {
            //search (= escape character
            int j = 0;
            for (j = 0; j < escapedCharacters.length; j++) {
                if (sb.charAt(i) == escapedCharacters[j]) {
                    sb.insert(i, escapeCharacter);
                    i++;
                }
            }
            //search for special characters
            for (j = 0; j < specialCharactersDN.length; j++) {
                // The character at index 0 is never escaped a second time. Since no DN special
                // character is a backslash, the second test in the condition never matches by
                // itself.
                if (i > 0) {
                    if (sb.charAt(i) == specialCharactersDN[j]) {
                        if ((sb.charAt(i - 1) == escapeCharacter || sb.charAt(i) == escapeCharacter)) {
                            sb.insert(i, escapeCharacter);
                            i++;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    protected static String getRelativeBase(Name entry, Name base) {

        String entryPart = null;
        String basePart = null;
        Name relName = null;
        int i = 0;
        // An entry shorter than the base cannot lie under it, so it is returned whole.
        if (entry.size() >= base.size()) {
            //the start is always the DN of the search base
            for (i = 0; i < base.size() && relName == null; i++) {
                entryPart = entry.get(i);
                basePart = base.get(i);
                // Components are compared from the root, ignoring case and surrounding spaces. At
                // the first mismatch, everything from that component toward the leaf is returned.
                if (!entryPart.trim().equalsIgnoreCase(basePart.trim())) {
                    relName = entry.getSuffix(i);
                }
            }
            //well the entry is really equals to base
            if (relName == null) {
                relName = entry.getSuffix(base.size());
            }
        } else {
            relName = (Name) entry.clone();
        }
        return relName.toString();
    }

    /**
     * Return the suffix of the dn
     */
    protected static String trimDN(Name dn) {
        if (dn == null) {
            return null;
        }
        // getSuffix(0) is the whole name, so this returns the full DN as a string.
        return dn.getSuffix(0).toString();
    }

    /**
     * Removes unnecessary spaces around the keys and values of a DN.
     */
    public static String trimDN(String name) {
        String sep = ",";
        String token = null;
        String firstPart = null;
        String lastPart = null;
        int idx = 0;
        String aLit = name;
        String aToken = "=";
        boolean isAttrOrOC = false;
        if (aLit == null) {
            return null;
        }
        if (aLit.length() == 0) {
            return aLit;
        }

        StringTokenizer tokenizer = new StringTokenizer(aLit, aToken, isAttrOrOC);
        StringBuffer newDistinguishedName = new StringBuffer();
        /* every token is only before ',' or after '=' */
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            /* if last index of ',' not equal -1 then the token is retrieved back by firstPart and lastPart, and
             * the ','.
             * firstPart is the before the last ','.
             */
            idx = token.lastIndexOf(sep);
            if (idx != -1) {
                //trim it due we looking for key and value and no spaces which doesn't play a vital role here
                firstPart = token.substring(0, idx).trim();
                //if only attribute and value
                lastPart = token.substring(idx + 1, token.length());
                //if there are more token, therefore we have an attribute and value
                if (tokenizer.hasMoreTokens()) {
                    lastPart = token.substring(idx + 1, token.length()).trim();
                }
                newDistinguishedName.append(firstPart).append(",");
                newDistinguishedName.append(lastPart);
                newDistinguishedName.append(aToken);
            } else {
                newDistinguishedName.append(token.trim());
                newDistinguishedName.append(aToken);
            }
        }
        /* for always the last '=' is appended to newDistinguishedName given back */
        if (newDistinguishedName.charAt(newDistinguishedName.length() - 1) == '=') {
            newDistinguishedName.deleteCharAt(newDistinguishedName.length() - 1);
        }
        return newDistinguishedName.toString();
    }

    /**
     * Returns information about search parameters for tracing.
     *
     * @return String including information about search parameters.
     */
    protected static String traceOutPut(String base, String[] returningAttributes) {
        StringBuffer sb = new StringBuffer();
        sb.append("base :").append(base);
        sb.append("||returning attributes: ");
        // Each attribute is followed by "-", including the last one. A null array raises
        // NullPointerException.
        for (int i = 0; i < returningAttributes.length; i++) {
            sb.append(returningAttributes[i]).append("-");
        }
        return sb.toString();
    }

    private static String escapeSpecialCharacters(String aLiteral, int type) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        // An unknown type leaves the array empty, so the string is returned unchanged.
        char[] specialCharacters = new char[0];
        switch (type) {
            case FOR_DN:
                specialCharacters = specialCharactersDN;
                break;
            case FOR_VAL:
                specialCharacters = specialCharactersValue;
                break;

        }

        StringBuffer sb = new StringBuffer(aLiteral);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            for (int j = 0; j < specialCharacters.length; j++) {
                if (c == specialCharacters[j]) {
                    // Each match inserts a backslash before the character, so i is moved past the
                    // inserted character to avoid escaping it again.
                    sb.insert(i, escapeCharacter);
                    i++;
                }
            }
        }
        return sb.toString();
    }

    private static String unescapeSpecialCharacter(String aLiteral, int type) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        char[] specialCharacters = new char[0];
        switch (type) {
            case FOR_DN:
                specialCharacters = specialCharactersDN;
                break;
            case FOR_VAL:
                specialCharacters = specialCharactersValue;
                break;

        }

        StringBuffer sb = new StringBuffer(aLiteral);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            for (int j = 0; j < specialCharacters.length; j++) {
                if (c == specialCharacters[j]) {
                    if (i > 0) {
                        if (sb.charAt(i - 1) == escapeCharacter) {
                            // delete only the escape character
                            sb.deleteCharAt(i - 1);
                            i--;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    protected static String specialHandlingMSADS(String aLiteral) {
        if (aLiteral == null) {
            return aLiteral;
        }
        if (aLiteral.length() == 0) {
            return aLiteral;
        }

        StringBuffer sb = new StringBuffer(aLiteral);
        // The last character is never examined, so a trailing "/" is never escaped.
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == escapeCharacter) {
                //are there next chars?
                if (i < sb.length() - 1 && sb.charAt(i + 1) == escapeCharacter) {
                    sb.insert(i, escapeCharacter);
                    i++;
                    i++;
                }
            } else if (sb.charAt(i) == '/') {
                // As in removeQuotes, a "/" at index 0 or 1 is left unescaped.
                if (i > 1 && sb.charAt(i - 1) != escapeCharacter) {
                    sb.insert(i, escapeCharacter);
                    i++;
                }
            }
        }
        return sb.toString();
    }

    protected static String specialHandlingBackMSADS(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        StringBuffer sb = new StringBuffer(aLiteral);
        // three consecutive escape characters are reduced to two
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == escapeCharacter) {
                //are there next chars?
                if (i < sb.length() - 2 && sb.charAt(i + 1) == escapeCharacter && sb.charAt(i + 2) == escapeCharacter) {
                    sb.deleteCharAt(i);
                    i++;
                }
            }
        }
        return sb.toString();
    }

    protected static String escapeAttributeValue(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        return escapeSpecialCharacters(aLiteral, FOR_VAL);
    }

    protected static String unescapeAttributeValue(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        return unescapeSpecialCharacter(aLiteral, FOR_VAL);
    }

    protected static Vector getVectorFromString(String tokens, String del) {
        Vector result = new Vector();
        // An empty or null input, or an empty delimiter, gives an empty list, never null. Entries
        // are lowercased and trimmed; the ArrayList variant below does not trim them.
        if (tokens == null || tokens.equals("") || del == null || del.equals("")) {
            return result;
        }
        StringTokenizer tokenizer = new StringTokenizer(tokens, del);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.add(token.toLowerCase().trim());
        }
        return result;
    }

    protected static ArrayList getArrayListFromString(String tokens, String del) {
        ArrayList result = new ArrayList();
        if (tokens == null || tokens.equals("") || del == null || del.equals("")) {
            return result;
        }
        StringTokenizer tokenizer = new StringTokenizer(tokens, del);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.add(token.toLowerCase());
        }
        return result;
    }

    /**
     * Doubles every backslash inside a string.
     */
    protected static String escapeBackSlash(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }

        StringBuffer sb = new StringBuffer(aLiteral);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == escapeCharacter) {
                sb.insert(i, escapeCharacter);
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Inserts two more backslashes before every pair of backslashes.
     */
    protected static String escapeBothBackSlash(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }
        StringBuffer sb = new StringBuffer(aLiteral);
        for (int i = 0; i < sb.length(); i++) {
            // Each pair of backslashes becomes four: two are inserted in front, and i moves by
            // two. The loop step then brings it onto the original second backslash, so its match
            // with the following character is checked next.
            if (i < sb.length() - 1 && sb.charAt(i) == escapeCharacter && sb.charAt(i + 1) == escapeCharacter) {
                sb.insert(i, escapeCharacter);
                sb.insert(i, escapeCharacter);
                i++;
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Just unescape a single slash
     */
    protected static String unescapeSlash(String aLiteral) {
        if (aLiteral == null || aLiteral.length() == 0) {
            return aLiteral;
        }

        StringBuffer sb = new StringBuffer(aLiteral);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '/') {
                if (i > 0) {
                    if (sb.charAt(i - 1) == escapeCharacter) {
                        sb.deleteCharAt(i - 1);
                        i--;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the server part from a given url.
     */
    protected static String getServerFromURL(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        // If "//" is missing, the host is read from the start of the url.
        int slashes = url.indexOf("//");
        int start = slashes > -1 ? slashes + 2 : 0;
        if (start > -1) {
            int end = url.indexOf(":", start);
            int slash = url.indexOf("/", start);
            if (end < 0 || (slash > -1 && slash < end)) {
                end = slash > -1 ? slash : url.length();
            }
            if (end > -1 && end >= start) {
                return url.substring(start, end);
            }
        }
        return null;
    }

    /**
     * Returns the port from a given url.
     */
    protected static String getPortFromURL(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        int slashes = url.indexOf("//");
        int hostStart = slashes > -1 ? slashes + 2 : 0;
        int hostEnd = url.indexOf("/", hostStart);
        if (hostEnd < 0) {
            hostEnd = url.length();
        }
        int start = url.indexOf(":", hostStart) + 1;
        if (start > 0 && start <= hostEnd) {
            int end = hostEnd;
            if (end > -1 && end >= start) {
                return url.substring(start, end);
            }
        }
        return null;
    }

    public static void main(String[] args) {
        System.out.println(JNDIUtils.getServerFromURL("ldap://ldaphost.example:8100/ou=People,o=corp.example"));
        System.out.println(JNDIUtils.getPortFromURL("ldap://ldaphost.example:8100/ou=People,o=corp.example"));
    }


    /**
     * Parses the domain mapping of a multi-domain directory (ume.ldap.access.domain_mapping):
     * entries "alias:path" separated by ';' or '|', e.g. "EMEA:dc=emea,dc=corp;US:dc=us,dc=corp".
     * Aliases are stored lower case; entries without ':' are skipped.
     * @return alias to path, or null if the value is empty or holds no entry
     */
    protected static Hashtable getDomainMapping(String mapping) {
        if (mapping == null || mapping.trim().length() == 0) return null;
        Hashtable result = new Hashtable();
        StringTokenizer st = new StringTokenizer(mapping, ";|");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            int colon = entry.indexOf(':');
            if (colon <= 0 || colon == entry.length() - 1) continue;
            result.put(entry.substring(0, colon).trim().toLowerCase(), entry.substring(colon + 1).trim());
        }
        return result.isEmpty() ? null : result;
    }

    private static java.text.SimpleDateFormat utcFormat(String pattern) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /**
     * Converts an LDAP generalized time ("yyyyMMddHHmmss[.f]Z") to milliseconds since 1970.
     * @return the milliseconds as string, or the value unchanged if it cannot be parsed
     */
    protected static String convertUTCToMillis(String value) {
        if (value == null || value.length() < 14) return value;
        try {
            return String.valueOf(utcFormat("yyyyMMddHHmmss").parse(value.substring(0, 14)).getTime());
        } catch (java.text.ParseException e) {
            return value;
        }
    }

    /**
     * Converts milliseconds since 1970 to an LDAP generalized time for the given server type:
     * "yyyyMMddHHmmss.0Z" for Active Directory (MSADS), "yyyyMMddHHmmssZ" for the others.
     * @return the generalized time, or null if the value is not a number
     */
    protected static String convertMillisToUTC(String millis, String serverType) {
        if (millis == null) return null;
        long ms;
        try {
            ms = Long.parseLong(millis.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        String time = utcFormat("yyyyMMddHHmmss").format(new java.util.Date(ms));
        return MSADS.equalsIgnoreCase(serverType) ? time + ".0Z" : time + "Z";
    }

    /** Escapes unescaped commas of a naming attribute value ("a,b" becomes "a\\,b"). */
    protected static String escapeComma(String value) {
        if (value == null || value.indexOf(',') < 0) return value;
        StringBuffer sb = new StringBuffer(value.length() + 4);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ',' && (i == 0 || value.charAt(i - 1) != escapeCharacter)) sb.append(escapeCharacter);
            sb.append(c);
        }
        return sb.toString();
    }

    /** Reverses {@link #escapeComma}: "\\," becomes ",". */
    protected static String unescapeComma(String value) {
        if (value == null || value.indexOf(escapeCharacter) < 0) return value;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == escapeCharacter && i + 1 < value.length() && value.charAt(i + 1) == ',') continue;
            sb.append(c);
        }
        return sb.toString();
    }
}
