// Stand-in for the startup framework's native registration: in the application server the
// launcher carries the natives of some classes and registers them with registerNatives. Here those
// natives are the JNI stand-ins built into the native folder of the build (on java.library.path),
// so registering a class loads the library that holds its natives.
package com.sap.bc.proj.jstartup;

import java.util.HashMap;
import java.util.Map;

public final class JStartupNatives {

  /** Class whose natives the launcher carries -> library holding them. */
  private static final Map<String, String> LIBRARIES = new HashMap<String, String>();

  static {
    LIBRARIES.put("com.sap.security.core.server.vsi.service.jni.VirusScanInterface", "sapvsi");
  }

  private JStartupNatives() {
  }

  /**
   * Makes the natives of the class callable.
   *
   * @throws UnsatisfiedLinkError if the launcher carries no natives for the class or the library
   *         cannot be loaded
   */
  public static void registerNatives(Class clazz) {
    String library = LIBRARIES.get(clazz.getName());
    if (library == null) {
      throw new UnsatisfiedLinkError("No natives registered for " + clazz.getName());
    }
    System.loadLibrary(library);
  }
}
