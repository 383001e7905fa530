/*
 * Tests the code security manager's permission filter: filter files are read into a set of
 * permissions to check and a set to log, a file is uploaded into an H2 database, and a
 * FilteringSecurityManager enforces it. Each test writes its filter and logger files into a fresh
 * temporary folder and points system properties at them. setUp saves and redirects the properties,
 * and tearDown restores them, so tests do not see each other's settings. The filter lines take the
 * form name=task;permission class;target;actions, where the target may hold ${property}
 * references.
 */
package com.sap.security.core.codesecurity.securitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FilePermission;
import java.io.FileWriter;
import java.io.Writer;
import java.security.AllPermission;
import java.security.PermissionCollection;
import java.util.Properties;
import java.util.PropertyPermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J7 code security manager: filter file, upload to H2, filtering security manager, filter rules. */
public class FilterConfigurationTest {

    /**
     * Every system property a test may set; tearDown clears all of them, so a new one has to be
     * added here or it leaks into later tests.
     */
    private static final String[] PROPS = {
        "ume.cfg.path", "com.sap.security.policy.dburl", "com.sap.security.policy.policyname",
        "com.sap.security.codesecurity.filteradapter", "com.sap.security.codesecurity.filterfile",
        "com.sap.security.codesecurity.logger", "csitest.dir" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the properties that had a value before the test, so tearDown can put back exactly those
     * and leave the rest cleared.
     */
    private final Properties saved = new Properties();
    private File dir;
    private String secret;

    @Before
    public void setUp() throws Exception {
        for (String p : PROPS) {
            if (System.getProperty(p) != null) saved.setProperty(p, System.getProperty(p));
        }
        dir = tmp.getRoot();
        // The folder that the "check" rules guard; the files below it never exist, since only the
        // permission check matters.
        secret = dir.getPath() + File.separator + "secret";
        System.setProperty("csitest.dir", dir.getPath());
        // Files named by a relative path, such as the filter files, are expected in this folder.
        System.setProperty("ume.cfg.path", dir.getPath());
        // Backslashes become slashes because a backslash in a properties file starts an escape,
        // which would garble a Windows path.
        write("logger.properties", "outfile=" + new File(dir, "secman.log").getPath().replace("\\", "/") + "\n");
        System.setProperty("com.sap.security.codesecurity.logger", new File(dir, "logger.properties").getPath());
    }

    @After
    public void tearDown() {
        for (String p : PROPS) System.clearProperty(p);
        for (String p : saved.stringPropertyNames()) System.setProperty(p, saved.getProperty(p));
    }

    @Test
    public void uploadFilterFileAndEnforceItFromDatabase() throws Exception {
        // p1 checks reads below the guarded folder, and p2 only logs deletes anywhere; the ${/}
        // references resolve to File.separator.
        write("secman.filter",
              "p1=check;java.io.FilePermission;${csitest.dir}${/}secret${/}-;read\n"
            + "p2=log;java.io.FilePermission;<<ALL FILES>>;delete\n");
        // H2's INIT=RUNSCRIPT runs the classpath script on connecting, so the tables exist before
        // the upload writes to them.
        System.setProperty("com.sap.security.policy.dburl", "jdbc:h2:" + new File(dir, "db").getPath()
            + ";INIT=RUNSCRIPT FROM 'classpath:com/sap/security/core/codesecurity/securitymanager/portalpermissionfilter.sql'");
        // The arguments are the filter file and the policy name under which its rules are stored.
        FilterConfiguration.main(new String[] {"secman.filter", "p1"});

        // The manager now reads rules for policy p1 from the database instead of from a filter
        // file.
        System.setProperty("com.sap.security.codesecurity.filteradapter", "filterfromdb");
        System.setProperty("com.sap.security.policy.policyname", "p1");
        FilteringSecurityManager sm = new FilteringSecurityManager();
        try {
            sm.checkRead(secret + File.separator + "a.txt");
            fail("read below the filtered folder must be checked and denied");
        } catch (SecurityException expected) {
        }
        // A path outside the guarded folder matches no check rule, so the read passes.
        sm.checkRead(new File(dir, "open.txt").getPath());
        // The delete matches only the log rule p2, so it is allowed but written to the log set up
        // in setUp.
        sm.checkDelete(new File(dir, "gone.txt").getPath());
        assertTrue(read("secman.log").contains("gone.txt"));
    }

    @Test
    public void filterFileEntries() throws Exception {
        write("f.filter",
              "a=check;java.util.PropertyPermission;${csitest.dir}${/}x;read\n"
            + "b=log;java.io.FilePermission;/tmp/a;read;extra\n"     // three arguments: skipped
            + "c=audit;java.io.FilePermission;/tmp/b;read\n"         // unknown task: skipped
            + "d=check;java.io.FilePermission;${no.such.prop}/c;read\n" // unresolvable: skipped
            + "e=LOG;java.lang.RuntimePermission;exitVM.*\n");
        System.setProperty("com.sap.security.codesecurity.filterfile", "f.filter");
        FilterConfiguration fc = new FilterConfigurationFile(true);
        // Reads the filter file named by the property.
        fc.initConfigurationImpl();
        PermissionCollection check = fc.getPermissionsToCheck();
        assertTrue(check.implies(new PropertyPermission(dir.getPath() + File.separator + "x", "read")));
        assertFalse(check.implies(new FilePermission("/tmp/b", "read")));
        assertFalse(check.implies(new FilePermission("/c", "read")));
        // Only entry "a" reaches the check set; "d" is dropped instead of being added with an
        // empty replacement, which /c at the previous assertion would otherwise have matched.
        assertEquals(1, java.util.Collections.list(check.elements()).size());
        // The upper-case task "LOG" is expected to count as log, and its wildcard target is
        // expected to cover exitVM.3.
        assertTrue(fc.getPermissionsToLog().implies(new RuntimePermission("exitVM.3")));
        assertFalse(fc.getPermissionsToLog().implies(new FilePermission("/tmp/a", "read")));

        // no filter file anywhere: everything is checked and logged
        System.setProperty("com.sap.security.codesecurity.filterfile", "missing.filter");
        // Reloading the same object with a name that matches no file replaces the earlier rules
        // with everything.
        fc.initConfigurationImpl();
        assertTrue(fc.getPermissionsToCheck().implies(new AllPermission()));
        assertTrue(fc.getPermissionsToLog().implies(new AllPermission()));
    }

    @Test
    public void propertyReplacement() throws Exception {
        System.setProperty("csitest.dir", "D");
        // ${/} expands to File.separator, so with the property set to D the result is D,
        // separator, D.
        assertEquals("D" + File.separator + "D", PropertyReplacer.replace("${csitest.dir}${/}${csitest.dir}"));
        // A reference with no closing brace is left as plain text.
        assertEquals("a${csitest.dir", PropertyReplacer.replace("a${csitest.dir"));
        try {
            PropertyReplacer.replace("x${no.such.prop}");
            fail();
        } catch (PropertyReplacer.PropertyReplacerException expected) {
        }
    }

    @Test
    public void managerRejectsForeignContextAndChecksRelativeExec() throws Exception {
        write("e.filter", "x=check;java.io.FilePermission;<<ALL FILES>>;execute\n");
        System.setProperty("com.sap.security.codesecurity.filterfile", "e.filter");
        FilteringSecurityManager sm = new FilteringSecurityManager();
        try {
            // A context that is not an AccessControlContext is refused outright, whatever the
            // permission is.
            sm.checkPermission(new FilePermission("/x", "read"), "not a context");
            fail();
        } catch (SecurityException expected) {
        }
        try {
            // The standard SecurityManager checks a command without a path as execute on <<ALL
            // FILES>>, which rule x denies.
            sm.checkExec("ls");
            fail("a relative command is checked as execute on all files");
        } catch (SecurityException expected) {
        }
        // A read matches no rule, so the manager passes it.
        sm.checkRead("/x");
    }

    @Test
    public void managerWhoseLoggerCannotBeMadeStillChecks() throws Exception {
        // The logger file names a class that cannot be loaded; the manager must still be created
        // and enforce its check rules.
        write("logger.properties", "com.sap.security.codesecurity.logger.class=no.such.Logger\n");
        write("l.filter", "x=log;java.io.FilePermission;<<ALL FILES>>;delete\n"
            + "y=check;java.io.FilePermission;${csitest.dir}${/}secret${/}-;delete\n");
        System.setProperty("com.sap.security.codesecurity.filterfile", "l.filter");
        FilteringSecurityManager sm = new FilteringSecurityManager();
        // A log-only match must not throw even though no logger is in use.
        sm.checkDelete(new File(dir, "open.txt").getPath());
        try {
            sm.checkDelete(secret + File.separator + "a.txt");
            fail();
        } catch (SecurityException expected) {
        }
    }

    private void write(String name, String text) throws Exception {
        try (Writer w = new FileWriter(new File(dir, name))) {
            w.write(text);
        }
    }

    /**
     * Reads with the platform's default charset, which is enough for the ASCII paths that are
     * searched for.
     */
    private String read(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(dir, name).toPath()));
    }
}
