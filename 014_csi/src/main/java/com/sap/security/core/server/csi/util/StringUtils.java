package com.sap.security.core.server.csi.util;

import java.util.ArrayList;

/**
 * String helpers for the URL checker and for HTML output.
 */
public final class StringUtils {

    private StringUtils() {}

    /**
     * Resolves the "." and ".." segments of a URL path. A ".." that has no segment left to
     * remove is kept, so "/a/../../b" gives "/../b" and "../x" stays "../x"; callers can still
     * see that the path climbs above its start. A path that resolves to nothing gives "".
     * @param path the path, may be null
     * @return the normalized path, or null for null
     */
    public static String urlNormalize(String path) {
        if (path == null) {
            return null;
        }
        boolean absolute = path.startsWith("/");
        // Limit -1 keeps the empty trailing segments, so "a/" splits into "a" and "" and keeps its
        // trailing slash.
        String[] segments = (absolute ? path.substring(1) : path).split("/", -1);
        ArrayList result = new ArrayList(segments.length);
        boolean trailingSlash = false;
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            boolean last = (i == segments.length - 1);
            if (seg.equals(".")) {
                // A final "." leaves a trailing slash: "/a/." gives "/a/".
                trailingSlash = last;
            } else if (seg.equals("..")) {
                int top = result.size() - 1;
                // A ".." never cancels another "..", so "../../x" keeps both.
                if ((top >= 0) && !result.get(top).equals("..")) {
                    result.remove(top);
                } else {
                    result.add(seg);
                }
                trailingSlash = last;
            } else {
                // Empty segments from "//" are kept, so "a//b" stays "a//b".
                result.add(seg);
                trailingSlash = false;
            }
        }
        StringBuffer sb = new StringBuffer(path.length());
        if (absolute) {
            sb.append('/');
        }
        for (int i = 0; i < result.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append((String) result.get(i));
        }
        // Adds no slash when nothing is left: "a/.." gives "" and "/a/.." gives "/".
        if (trailingSlash && (result.size() > 0)) {
            sb.append('/');
        }
        return sb.toString();
    }

    /**
     * Escapes the characters that end text or an attribute value in HTML and XML:
     * &amp;, &lt;, &gt;, &quot; and the apostrophe.
     * @param text the text, may be null
     * @return the escaped text, or null for null
     */
    public static String escapeToHTML(String text) {
        if (text == null) {
            return null;
        }
        // The buffer is created only at the first character to escape. Text that needs no escaping
        // comes back as the same object.
        StringBuffer sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String rep;
            switch (c) {
                case '&':  rep = "&amp;";  break;
                case '<':  rep = "&lt;";   break;
                case '>':  rep = "&gt;";   break;
                case '"':  rep = "&quot;"; break;
                // Uses &#39; because HTML 4 has no &apos;.
                case '\'': rep = "&#39;";  break;
                default:   rep = null;
            }
            if (rep != null) {
                if (sb == null) {
                    sb = new StringBuffer(text.length() + 16);
                    // Copies the prefix that needs no escaping. For "a<b" this appends "a", then
                    // "&lt;", then "b".
                    sb.append(text, 0, i);
                }
                sb.append(rep);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return (sb == null) ? text : sb.toString();
    }
}
