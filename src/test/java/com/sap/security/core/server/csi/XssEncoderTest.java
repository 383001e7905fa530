package com.sap.security.core.server.csi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringWriter;

import org.junit.Test;

/** J2 output encoding: each context, the writer path, length limit and characters above 0xFF. */
public class XssEncoderTest {

    @Test
    public void encodesEachContext() throws Exception {
        IXSSEncoder enc = XSSEncoder.getInstance(true);
        String in = "<a href=\"x\">T&C</a>";
        assertEquals("&lt;a&#x20;href&#x3d;&quot;x&quot;&gt;T&amp;C&lt;&#x2f;a&gt;", enc.encodeHTML(in));
        assertEquals("\\x3ca\\x20href\\x3d\\x22x\\x22\\x3eT\\x26C\\x3c\\x2fa\\x3e", enc.encodeJavaScript(in));
        assertEquals("%3ca%20href%3d%22x%22%3eT%26C%3c%2fa%3e", enc.encodeURL(in));
        assertEquals("\\3c a\\20href\\3d\\22x\\22\\3eT\\26 C\\3c\\2f a\\3e ", enc.encodeCSS(in));

        StringWriter w = new StringWriter();
        enc.writeEncodedHTML(w, in);
        assertEquals(enc.encodeHTML(in), w.toString());
    }

    @Test
    public void specialCharacters() throws Exception {
        // unchanged input comes back as the same object
        String plain = "Abc_09.,-";
        assertSame(plain, XSSEncoder.encodeHTML(plain, true));
        // C1 controls are replaced, tab/LF/CR kept as references
        assertEquals("&#xfffd;&#x9;&#xa;&#xd;&#xfffd;", XSSEncoder.encodeHTML("\u0085\t\n\r\u0001", true));
        // above 0xFF: passed through unless asked, but line separators always encoded
        assertEquals("\u4e2d", XSSEncoder.encodeHTML("\u4e2d", false));
        assertEquals("&#x4e2d;", XSSEncoder.encodeHTML("\u4e2d", true));
        assertEquals("\\u2028", XSSEncoder.encodeJavaScript("\u2028", false));
        assertEquals("\\u0100", XSSEncoder.encodeJavaScript("\u0100", true));
        // URL always uses UTF-8 bytes, never '+'
        assertEquals("%c3%a9%20%e4%b8%ad", XSSEncoder.encodeURL("\u00e9 \u4e2d", false));
        // a character above 0xFFFF (a surrogate pair) is encoded as one character
        assertEquals("a%f0%9f%98%80b", XSSEncoder.encodeURL("a\ud83d\ude00b", false));
        assertEquals("&#x1f600;", XSSEncoder.encodeHTML("\ud83d\ude00", true));
        assertEquals("\\1f600 a", XSSEncoder.encodeCSS("\ud83d\ude00a", true));
        StringWriter pair = new StringWriter();
        XSSEncoder.writeEncodedURL(pair, "\ud83d\ude00", false);
        assertEquals("%f0%9f%98%80", pair.toString());
        // CSS: space only where a hex digit or the end follows
        assertEquals("\\3cg\\3c 1", XSSEncoder.encodeCSS("<g<1", false));
        // length limit
        assertEquals("&lt;&lt;", XSSEncoder.encodeHTML("<<<", 2, true));
        assertEquals("abc", XSSEncoder.encodeHTML("abcdef", 3, true));
        assertEquals("abc", XSSEncoder.encodeURL("abc def", 3, false));
        StringWriter w = new StringWriter();
        XSSEncoder.writeEncodedURL(w, "a b/c", 3, false);
        assertEquals("a%20b", w.toString());
    }
}
