/*
 * Exercises URLChecker and its helpers. The URLTester console run is captured and its report lines
 * counted. Decoding depth, path normalisation, white and black patterns, host lists and allowed
 * protocols are then checked directly. assertRejected accepts either false from isValid or a
 * MalformedURLException.
 */
package com.sap.security.core.server.csi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.server.csi.test.URLTester;
import com.sap.security.core.server.csi.util.RegexPattern;
import com.sap.security.core.server.csi.util.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;

import org.junit.Test;

/** J1 URL checking: the console driver, then the decoding, path, pattern, host and protocol rules. */
public class UrlCheckerTest {

    @Test
    public void urlTesterMainChecksAllTables() {
        // System.out is swapped for a buffer so the report can be parsed, and restored in finally
        // even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            URLTester.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        int good = 0, bad = 0;
        for (String line : out.split("\n")) {
            // Good-URL lines containing null are not counted, so the expected 17 covers only the
            // others, each of which must end in OK.
            if (line.startsWith("Check good URL: ") && !line.contains("null")) {
                assertTrue(line, line.endsWith(" OK"));
                good++;
            } else if (line.startsWith("Check bad  URL: ")) {
                assertTrue(line, line.contains(" OK"));
                assertFalse(line, line.contains("NOT OK"));
                bad++;
            }
        }
        assertEquals(17, good);
        assertEquals(9, bad);
        assertTrue(out, out.contains("CSS Excaping Done"));
    }

    @Test
    public void decodingLayers() throws Exception {
        // "%2541" is "A" encoded twice
        assertEquals(2, URLDecoder.decodedDepth("%2541"));
        // Counts passes that change the string: %2541 becomes %41 and then A, so two; plain text
        // changes on no pass, so zero.
        assertEquals(0, URLDecoder.decodedDepth("plain"));
        // maxDepth counts the final pass that changes nothing: 2 lets one layer through
        assertEquals("A", URLDecoder.decode2Depth("%41", "UTF-8", 2));
        // %2541 needs two changing passes plus the final unchanged one, three in all, which is
        // over the limit of 2, so the result is empty.
        assertEquals("", URLDecoder.decode2Depth("%2541", "UTF-8", 2));
        // a bad escape stops decodeAll at the last good layer
        assertEquals("%zz", URLDecoder.decodeAll("%25zz", "UTF-8", true));

        // script encoded twice is caught after full decoding, but only in restrictive mode
        URLChecker c = new URLChecker();
        // Decoding twice gives %253c → %3c → <, so the query holds a script tag only after full
        // decoding.
        String twice = "http://h.example/?q=%253cscript%253ex%253c%252fscript%253e";
        assertRejected(c, twice);
        c.setRestrictive(false);
        assertTrue(c.isValid(twice));
    }

    @Test
    public void pathNormalization() throws Exception {
        // Two .. segments cancel a and b; the third has nothing to cancel and stays as /.., giving
        // /../c, which isValid treats as climbing above the root.
        assertEquals("/../c", URLChecker.urlNormalize("/a/b/../../../c"));
        assertEquals("../x", URLChecker.urlNormalize("a/../../x"));
        assertEquals("a/b/", URLChecker.urlNormalize("a/./b/."));
        // Only whole .. segments collapse; a name that merely ends in dots is kept.
        assertEquals("/N1XMOD..", URLChecker.urlNormalize("/N1XMOD.."));

        URLChecker c = new URLChecker();
        assertTrue(c.isValid("http://h.example/a/../b"));
        // climbing above the root, also with percent-encoded dots
        assertRejected(c, "http://h.example/a/../../b");
        // %2e%2e is only .. after decoding, so the path check must see the decoded path.
        assertRejected(c, "http://h.example/%2e%2e/etc/passwd");
        // a relative path may climb
        assertTrue(c.isValid("../../x/y"));
    }

    @Test
    public void whiteListAndHosts() throws Exception {
        URLChecker c = new URLChecker();
        // Anchored at the start, so the vendor host appearing later in the path does not match.
        c.setWhiteURLPattern("^https?://www\\.vendor\\.example/");
        assertRejected(c, "http://other.example/www.vendor.example/");
        // Adds to the white list instead of replacing it, so both patterns now apply.
        c.addWhiteURLPattern("^http://other\\.example/");
        assertTrue(c.isValid("http://other.example/x"));

        URLChecker h = new URLChecker();
        h.setHosts(new String[] {"www.vendor.example"});
        assertTrue(h.isValid("http://www.vendor.example/x"));
        // A URL without a host is not subject to the host list.
        assertTrue(h.isValid("/relative/has/no/host"));
        assertRejected(h, "http://evil.example/x");
        // a host that is no valid server name must not slip past the list
        assertRejected(h, "http://evil_host.example/x");
        // Rejected because the host, not the user info or the port, is checked against the list.
        assertRejected(h, "http://user@evil.example:8080/x");

        h.setHosts(new String[] {".*\\.vendor\\.example"});
        assertTrue(h.isValid("http://a.vendor.example/"));
        assertRejected(h, "http://vendor.example.evil/");

        // invalid patterns are refused; the old blacklist stays
        try {
            h.setHosts(new String[] {"[bad"});
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // An invalid blacklist pattern is reported by returning false rather than throwing.
        assertFalse(c.setBlackURLPattern("[bad"));
        assertRejected(c, "http://other.example/<script>x</script>");
        // Returns null for a pattern that does not compile.
        assertNull(RegexPattern.compile("(bad"));
    }

    @Test
    public void protocols() throws Exception {
        URLChecker c = new URLChecker();
        assertRejected(c, "javascript:alert(1)");
        assertRejected(c, "JavaScript:");
        try {
            // Throws because the default protocol http would no longer be in the list.
            c.setProtocols(new String[] {"ftp"});
            fail("default protocol http must stay in the list");
        } catch (IllegalArgumentException expected) {
        }
        // Only https is allowed here, so the http URL below is refused.
        URLChecker p = new URLChecker(new String[] {"https"});
        p.setDefaultProtocol("https");
        assertRejected(p, "http://h.example/");
        assertTrue(p.isValid("https://h.example/"));
        // The static form takes the restrictive flag and a null third argument and accepts the
        // same https URL.
        assertTrue(URLChecker.isValidURL("https://h.example/", true, null));

        // Returns the URL unchanged when valid and null when rejected.
        assertEquals("http://h.example/a", URLChecker.getValidURLString("http://h.example/a"));
        assertNull(URLChecker.getValidURLString("javascript:x()"));
    }

    /**
     * MalformedURLException counts as a rejection too, since some inputs fail parsing before the
     * rules are applied.
     */
    private static void assertRejected(URLChecker c, String url) {
        try {
            assertFalse(url, c.isValid(url));
        } catch (MalformedURLException expected) {
        }
    }
}
