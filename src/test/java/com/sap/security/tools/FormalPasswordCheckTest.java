/*
 * Runs FormalPasswordCheck in a child JVM with the test's class path, so its exit does not end the
 * test JVM, and reads its exit code and message file. The message file and output go into a temp
 * folder made per test instance.
 */
package com.sap.security.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J23: FormalPasswordCheck.main as a command (it ends the JVM with its return code), on its formal rules. */
public class FormalPasswordCheckTest {

    /**
     * Made per instance; JUnit creates one for each test method, so runs of different tests don't
     * share messages.
     */
    private final File dir = Files.createTempDirectory("fpc").toFile();
    private final File messages = new File(dir, "msg.txt");

    /**
     * A field initializer throws a checked IOException, so the constructor has to declare it.
     */
    public FormalPasswordCheckTest() throws Exception {
    }

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), FormalPasswordCheck.class.getName(),
                "-message_file", messages.getPath()));
        cmd.addAll(Arrays.asList(args));
        // Output and errors go to a file, so the child can't block on a full pipe, and its working
        // folder is the temp folder.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // The exit status arrives as 0..255; casting to byte turns 255 into -1, so the tests can
        // compare with -1.
        return (byte) p.waitFor();
    }

    private String message() throws Exception {
        return new String(Files.readAllBytes(messages.toPath()));
    }

    @Test
    public void acceptsValidUserAndPassword() throws Exception {
        assertEquals(0, run("-a", "check", "-u", "SMITH_1", "-p", "abc123x", "-s", "abap"));
        // A passing check leaves no message file.
        assertFalse(messages.exists());
    }

    @Test
    public void userNameRulesDependOnStack() throws Exception {
        assertEquals(1, run("-a", "check", "-u", "ABCDEFGHIJKLM", "-s", "abap"));   // 13 > 12
        assertTrue(message(), message().contains("maximum of 12"));
        assertEquals(0, run("-a", "check", "-u", "ABCDEFGHIJKLM", "-s", "ume"));    // <= 20
        assertEquals(1, run("-a", "check", "-u", "1SMITH", "-s", "ume"));
        assertEquals(1, run("-a", "check", "-u", "SMI-TH", "-s", "ume"));
    }

    @Test
    public void passwordRules() throws Exception {
        assertEquals(2, run("-a", "check", "-u", "SMITH", "-p", "abcdefg", "-s", "abap"));  // no digit
        assertEquals(2, run("-a", "check", "-u", "SMITH", "-p", "aaa1234", "-s", "abap"));  // three identical
        assertEquals(2, run("-a", "check", "-u", "SMITH", "-p", "xsmith1", "-s", "abap"));  // contains user
        // Reads the file left by the "contains user" run just before.
        assertTrue(message(), message().contains("contained in each other"));
        assertEquals(2, run("-a", "check", "-u", "SMITH", "-p", "?abc123", "-s", "abap"));
    }

    @Test
    public void invalidArguments() throws Exception {
        // A missing or unknown stack type is an argument error (-1), not a rule failure (1 or 2).
        assertEquals(-1, run("-a", "check", "-u", "SMITH"));                       // no stack type
        assertEquals(-1, run("-a", "check", "-u", "SMITH", "-s", "cobol"));
    }
}
