// Stand-in for the IAIK SSL library (iaik.security.ssl): called members only, over the JDK's javax.net.ssl.
package iaik.security.ssl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Readers and writers for the ASCII lines of protocols such as HTTP.
 */
public class Utils {

  /** A writer in US-ASCII whose println ends lines with CR LF. */
  public static PrintWriter getASCIIWriter(OutputStream out) {
    return new PrintWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII)) {
      public void println() {
        write("\r\n");
      }
    };
  }

  public static BufferedReader getASCIIReader(InputStream in) {
    return new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
  }
}
