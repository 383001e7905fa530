package com.sap.security.core.server.util0;

import com.sap.tc.logging.Location;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Helpers for tracing: exceptions, hex dumps, XML dumps and text that is written into HTML/XML
 * pages.
 */
public class LogUtil {

    /**
     * Indexed by a 4-bit value (0 to 15), so each byte gives two characters.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BYTES_PER_LINE = 16;

    private LogUtil() {
    }

    /**
     * Traces that the given method is left with the given exception.
     */
    public static void exitMethodWithException(Location location, String methodName, Throwable cause) {
        location.throwing(methodName, cause);
    }

    /**
     * Traces an exception that is not passed on to the caller, with its stack trace.
     */
    public static void exceptionAudit(int severity, Location location, String methodName, String text, Throwable cause) {
        location.traceThrowableT(severity, methodName, text, cause);
    }

    /**
     * @return the stack trace of the throwable as printed by printStackTrace
     */
    public static String getStackTrace(Throwable cause) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        cause.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Escapes the characters that have a meaning in XML and HTML (&amp;, &lt;, &gt;, quotes), so
     * that the text can be written into a page as it is.
     */
    public static String makeXMLcompatible(String text) {
        if (text == null)
            return null;
        // The extra 16 chars leave room for a few escapes before the buffer grows.
        StringBuffer result = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':  result.append("&amp;");  break;
                case '<':  result.append("&lt;");   break;
                case '>':  result.append("&gt;");   break;
                case '"':  result.append("&quot;"); break;
                // A numeric reference is used for the apostrophe so that the output works in both
                // HTML and XML.
                case '\'': result.append("&#39;");  break;
                default:   result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Hex dump of the bytes: per line the offset, 16 bytes in hex and the same bytes as
     * printable ASCII ('.' for others).
     */
    public static String hexDump(byte[] data) {
        // null gives a marker text, and an empty array gives an empty string.
        if (data == null)
            return "<null>";
        StringBuffer result = new StringBuffer();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            // The offset is padded to 8 hex digits, e.g. 32 gives "00000020".
            String position = Integer.toHexString(offset).toUpperCase();
            for (int i = position.length(); i < 8; i++)
                result.append('0');
            result.append(position).append("  ");
            StringBuffer ascii = new StringBuffer(BYTES_PER_LINE);
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                if (offset + i < data.length) {
                    // The mask turns a negative byte into 128 to 255 so it can index HEX_DIGITS.
                    // For example, 0xAB gives 'A' (b >> 4 = 10) and 'B' (b & 0x0f = 11).
                    int b = data[offset + i] & 0xff;
                    result.append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0f]).append(' ');
                    // Only 0x20 to 0x7E are shown as themselves, so control characters and bytes
                    // above 127 never reach the trace as raw characters.
                    ascii.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    // Pads a short last line so its ASCII column lines up with the full lines
                    // above it.
                    result.append("   ");
                }
            }
            result.append(' ').append(ascii).append('\n');
        }
        return result.toString();
    }

    /**
     * Serializes the element (with its subtree) into indented XML text; on failure the text of
     * the error is returned instead.
     */
    public static String dumpXML(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any failure is turned into text, so a trace call never throws because of a bad DOM.
            return "<XML dump failed: " + e + ">";
        }
    }
}
