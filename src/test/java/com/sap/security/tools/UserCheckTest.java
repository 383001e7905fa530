package com.sap.security.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;

/**
 * J23: UserCheck.main as a command (it ends the JVM with its return code) against the stand-in
 * ABAP system, which main() here starts in the child JVM before handing on to UserCheck.
 */
public class UserCheckTest {

    /** Child JVM: a system ABC on abaphost/00, client 100, with RFCUSER and JSMITH (role Z_EMPLOYEE). */
    public static void main(String[] args) throws Exception {
        AbapSystem abap = new AbapSystem("ABC", "abaphost");
        abap.register("abaphost", "00");
        abap.addUser("100", "RFCUSER", "Secret12");
        abap.addUser("100", "JSMITH", "Smith123", "Z_EMPLOYEE");
        UserModules.install(abap).defineRole("Z_EMPLOYEE", "Employee");
        // The system is built in the child because the child shares no state with the test JVM,
        // and it must exist before UserCheck connects with the abaphost/00/100/RFCUSER options
        // that run() always passes.
        UserCheck.main(args);
    }

    /**
     * JUnit creates a new instance for each test method, so each test gets its own temporary
     * directory and message file.
     */
    private final File dir = Files.createTempDirectory("usercheck").toFile();
    private final File messages = new File(dir, "msg.txt");

    /**
     * Java makes every constructor declare the checked exception of a field initializer, so this
     * constructor exists only to declare the IOException that createTempDirectory may throw.
     */
    public UserCheckTest() throws Exception {
    }

    private int run(String... args) throws Exception {
        // The command reruns this same class on the test's classpath and puts the service-user
        // connection options and the message file first.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), UserCheckTest.class.getName(),
                "-c", "ashost=abaphost", "-c", "sysnr=00", "-c", "client=100", "-c", "user=RFCUSER", "-c", "passwd=Secret12",
                "-message_file", messages.getPath()));
        cmd.addAll(Arrays.asList(args));
        // The working directory makes relative paths resolve into the temporary folder. Merging
        // stderr and sending it to out.txt keeps the child from blocking on an unread pipe and
        // leaves the help text readable afterwards.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // The cast maps the exit status into -128..127, so a status of 255 would read as -1; the
        // codes 0 to 5 asserted here pass through unchanged.
        return (byte) p.waitFor();
    }

    private String message() throws Exception {
        return new String(Files.readAllBytes(messages.toPath()));
    }

    @Test
    public void checksUserPasswordAndRoles() throws Exception {
        assertEquals(0, run("-a", "checkOnly", "-u", "jsmith", "-p", "Smith123"));
        assertEquals(2, run("-a", "checkOnly", "-u", "jsmith", "-p", "Wrong123"));
        // message() reads the file as the preceding run left it, so it must follow the run whose
        // message it checks.
        assertTrue(message(), message().contains("Incorrect password for user account JSMITH"));
        assertEquals(1, run("-a", "checkOnly", "-u", "nobody"));
        assertEquals(3, run("-a", "checkOnly", "-u", "jsmith", "-r", "Z_BUYER"));
        assertTrue(message(), message().contains("Role Z_BUYER is not assigned to user JSMITH"));

        // Help output goes to out.txt, not to the message file, even though the -message_file
        // option is still passed.
        assertEquals(0, run("-h"));
        String help = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
        assertTrue(help, help.contains("Return codes: 0 OK, 1 no such user"));
    }

    @Test
    public void checkBeforeCreateAppliesThePasswordPolicyOfTheSystem() throws Exception {
        // newuser was never added to the system, yet checkBeforeCreate gives 0 for a valid
        // password. This shows only the password policy decides, with 5 for the short one.
        assertEquals(5, run("-a", "checkBeforeCreate", "-u", "newuser", "-p", "short"));
        assertEquals(0, run("-a", "checkBeforeCreate", "-u", "newuser", "-p", "Long1234"));
    }
}
