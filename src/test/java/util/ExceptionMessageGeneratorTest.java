/*
 * Writes a DemoMessage.properties file into a temporary source tree and runs the generator on the
 * tree's root. It then checks the generated DemoMessage.java for the expected constants and
 * compiles it with the system Java compiler on the test's classpath.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J9: a message class generated from a *Message.properties file, compiled against IDMessage. */
public class ExceptionMessageGeneratorTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void generatesCompilableMessageClass() throws Exception {
    // The demo/msg folder matches the package=demo.msg entry, so the generated source sits where
    // its package says.
    File dir = tmp.newFolder("demo", "msg");
    // The bytes are written in ISO-8859-1, the encoding of properties files, and read back in the
    // same encoding.
    Files.write(
        new File(dir, "DemoMessage.properties").toPath(),
        ("package=demo.msg\nprefix=demo_\n"
                + "ID0001_NOT_FOUND=File {0} not found in {1}\n"
                + "ID0002_PLAIN=Nothing to replace\n"
                + "OTHER_KEY=not a message\n")
            .getBytes(StandardCharsets.ISO_8859_1));

    ExceptionMessageGenerator.main(new String[] {tmp.getRoot().getPath()});

    File generated = new File(dir, "DemoMessage.java");
    String src = new String(Files.readAllBytes(generated.toPath()), StandardCharsets.ISO_8859_1);
    // The entry with placeholders {0} and {1} becomes a Msg2 and the entry without placeholders a
    // Msg0, each with the digits after ID as its number. OTHER_KEY lacks the ID prefix and is left
    // out.
    assertTrue(src, src.contains("public static final Msg2 ID0001_NOT_FOUND = new Msg2(\"0001\","));
    assertTrue(src, src.contains("public static final Msg0 ID0002_PLAIN = new Msg0(\"0002\","));
    assertTrue(src, src.contains("PREFIX_IN_BUNDLE = \"demo_\""));
    assertFalse(src, src.contains("OTHER_KEY"));

    // The null streams make the compiler use the standard input, output and error streams, and a
    // result of 0 means the source compiled.
    int rc =
        ToolProvider.getSystemJavaCompiler()
            .run(null, null, null,
                "-cp", System.getProperty("java.class.path"),
                "-d", tmp.newFolder("classes").getPath(),
                generated.getPath());
    assertEquals(0, rc);
  }
}
