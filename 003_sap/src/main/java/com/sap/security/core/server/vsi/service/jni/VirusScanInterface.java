package com.sap.security.core.server.vsi.service.jni;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.security.core.server.vsi.api.Engine;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.service.AdapterInstance;
import com.sap.security.core.server.vsi.service.VirusScanAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

/**
 * This class defines the native interface implemented in sapvsi.dll/.so Java
 * method and function naming the name shown always refers to the name in the
 * VirusScanInterface class, not to the names in the Virus Scan Adapter.
 */
public final class VirusScanInterface {

  private static final Location LOCATION =
      Location.getLocation(VirusScanInterface.class);

  //=======================
  // boolean isJniUsed
  //=======================
  /**
  * <p>Boolean flag which indicates whether the JNI is used. If not, the
  * natives are registered through JStartupNatives.</p>
  **/
  public static final boolean isJniUsed = VSIConfiguration.isJniUsed ();

  /**
   * This is the base name used by System.loadLibrary when no bundled library resource is found.
   */
  private final static String jniLibrary = "sapvsi";

  /**
   * VSILIBRARY and VSISUBDIR are set only when JNI is used. Until the OS branch runs, both stay
   * null.
   */
  private static String VSILIBRARY;
  private static String VSISUBDIR;

  static {
	  // The static block runs once, on first use of the class. Every native method below depends
	  // on it: either the natives are registered through JStartupNatives or a native library is
	  // loaded. If loading fails, the error is only logged, and later native calls will fail
	  // instead.
	  if (!isJniUsed) {
			// init natives for dispatch to C/C++ implementations
			JStartupNatives.registerNatives(VirusScanInterface.class);
	  } else {
	    // Only the lower-cased form is used for matching, with a fixed locale so the result does
	    // not depend on the default locale. The tests run in order, so a name containing several
	    // of the keys takes the first branch that matches.
	    String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
	    Category.SYS_SERVER.infoT(LOCATION, "static", "Before loading   : " + jniLibrary);
	    Category.SYS_SERVER.infoT(LOCATION, "static", "Operation system : " + System.getProperty("os.name"));
	    Category.SYS_SERVER.infoT(LOCATION, "static", "OS architecture  : " + System.getProperty("os.arch"));
	    Category.SYS_SERVER.infoT(LOCATION, "static", "OS version       : " + System.getProperty("os.version"));
	    Category.SYS_SERVER.infoT(LOCATION, "static", "Java version     : " + System.getProperty("java.version"));
	    File jniTmpFile = null;

	    // Based on the name of the operating system, find the directory
	    // from which to load.
	    if (os.indexOf("windows") >= 0) {
	      VSISUBDIR="windows";
	      VSILIBRARY = "sapvsi.dll";
	    } else if (os.indexOf("linux") >= 0) {
	      VSISUBDIR="linux";
	      VSILIBRARY = "libsapvsi.so";
	    } else if (os.indexOf("sun") >= 0) {
	      VSISUBDIR="sun";
	      VSILIBRARY = "libsapvsi.so";
	    } else if (os.indexOf("aix") >= 0) {
	      VSISUBDIR="aix";
	      VSILIBRARY = "libsapvsi.so";
	    } else if (os.indexOf("hp") >= 0) {
	      VSISUBDIR="hp";
	      // On HP systems only an IA64 architecture gets the .so name. Every other HP architecture
	      // gets the .sl extension.
	      if (false == System.getProperty("os.arch").startsWith("IA64")){
	    	  VSILIBRARY = "libsapvsi.sl";
	      } else {
		      VSILIBRARY = "libsapvsi.so";
	      }
	    } else if (os.indexOf("mac") >= 0) {
	      VSISUBDIR="mac";
	      VSILIBRARY = "libsapvsi.dylib";
	    } else {
	      // An unmatched OS resolves to the resource path "lib/./<arch>/libsapvsi.so".
	      VSISUBDIR = ".";
	      VSILIBRARY = "libsapvsi.so"; // generic hard-coded fallback
	    }

	    // Create a temp file, then write the library resource to the temp
	    // file.
	    try {
	      // get input stream from resource in jar
	      InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream ("/lib/"+VSISUBDIR+"/"+System.getProperty ("os.arch")+"/"+VSILIBRARY);
	      // Each lookup below runs only if every earlier one returned null. All of them use the
	      // path lib/<subdir>/<os.arch>/<library>. For example, Linux on amd64 gives
	      // lib/linux/amd64/libsapvsi.so. The context class loader is tried first with a leading
	      // slash and then without one.
	      if (inputStream == null) {
    	      inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("lib/"+VSISUBDIR+"/"+System.getProperty ("os.arch")+"/"+VSILIBRARY);
	      }
	      if (inputStream == null) {
	    	  // This lookup resolves through a Class object, where a leading slash makes the path
	    	  // absolute rather than relative to a package.
	    	  inputStream = VirusScanInterface.class.getClass().getResourceAsStream("/lib/"+VSISUBDIR+"/"+System.getProperty ("os.arch")+"/"+VSILIBRARY);
		  }
	      if (inputStream == null) {
	    	  // This is the last resource lookup before falling back to java.library.path.
	    	  inputStream = ClassLoader.getSystemResourceAsStream("/lib/"+VSISUBDIR+"/"+System.getProperty ("os.arch")+"/"+VSILIBRARY);
		  }

	      // A stream that reports zero available bytes is treated like a missing resource, so the
	      // code falls back to System.loadLibrary.
	      if (inputStream!=null && inputStream.available()>0) {

	    	  // The copy always goes to a new, uniquely named file with prefix "jni" and the library
	    	  // name as suffix, created by this call, so no file that someone else placed or linked
	    	  // in the shared temp directory is written or loaded.
	    	  jniTmpFile = File.createTempFile("jni", VSILIBRARY, new File(System
	    			  .getProperty("java.io.tmpdir")));
	    	  // Removal is registered before writing, so the copy is deleted at JVM exit even if
	    	  // writing or loading fails.
	    	  jniTmpFile.deleteOnExit();

	    	  FileOutputStream fos = new FileOutputStream(jniTmpFile);
	    	  byte[] buf = new byte[65536];
	    	  int i;

	    	  // Read DLL or SO from the jar file and write it temporarily to
	    	  // disk, then load it (i.e. call System.load).
	    	  while ((i = inputStream.read(buf)) > 0)
	    		  fos.write(buf, 0, i);
	    	  // The output stream must be closed before System.load so that the library file on
	    	  // disk is complete when it is mapped.
	    	  fos.close();
	    	  inputStream.close();
	    	  // The canonical path is passed because System.load requires an absolute path.
	    	  System.load(jniTmpFile.getCanonicalPath());
	    	  Category.SYS_SERVER.infoT (LOCATION, "static", "After loading JNI: " + jniTmpFile.getCanonicalPath());
	      } else {
		      Category.SYS_SERVER.infoT(LOCATION, "static", "java.library.path: " + System.getProperty("java.library.path"));
	    	  // In this branch the library is looked up on java.library.path by its base name,
	    	  // which the platform maps to a file name such as libsapvsi.so or sapvsi.dll.
	    	  System.loadLibrary(jniLibrary);
		      // After this fallback, the "loaded ok" message reports the base name rather than the
		      // platform file name.
		      VSILIBRARY = jniLibrary;
		      Category.SYS_SERVER.infoT (LOCATION, "static", "After loading JNI: " + VSILIBRARY);
	      }
	      Category.SYS_SERVER.infoT (LOCATION, "static", VSILIBRARY + " loaded ok"  );
	    } catch (Throwable t) {
	      // If loading fails, the temporary copy is removed at once, not left until JVM exit.
	      // Throwable is caught so that an UnsatisfiedLinkError does not abort class
	      // initialization.
	      if (jniTmpFile != null)
	        jniTmpFile.delete();
	      Category.SYS_SERVER.errorT (LOCATION, "static", "Error loading JNI: " + t.getMessage());
	      Category.SYS_SERVER.logThrowable (Severity.FATAL, LOCATION, "static", "Could not load dynamic library " + jniLibrary, t);
	    }
	  }
  }

  /**
   * Initializes and loads the Virus Scan Adapter
   *
   * @param configXML VS Adapter specific configuration values
   * @param vsa Virus Scan Adapter Java instance
   * @return int errorCode
   */
  public static native int initVSA(
      String configXML,
      VirusScanAdapter vsa);

  /**
   * Creates an Adapter instance
   *
   * @param vsa Virus Scan Adapter Java instance
   * @param aiJava AdapterInstance Java instance
   * @return int pointer to an Adapter instance
   */
  public static native int createInstance (
      VirusScanAdapter vsa,
      AdapterInstance aiJava);

  /**
   * Frees an adapter instance.
   *
   * @param aiJava Adapter instance.
   * @return int errorCode
   */
  public static native int freeInstance (AdapterInstance aiJava);

  /**
  * Unloads the C part of the Virus Scan Adapter
  *
  * @param vsa Virus Scan Adapter Java instance
  * @return int errorCode
  */
  public static native int endVSA (VirusScanAdapter vsa);

 /**
  * Reloads the C part of the Virus Scan Adapter
  *
  * @param vsa Virus Scan Adapter Java instance
  * @return int errorCode
  */
 public static native int reloadVSA (VirusScanAdapter vsa);

 /**
 * Loads the server side pool
 *
 * @param vsa Virus Scan Adapter Java instance
 * @return int errorCode
 */
public static native int loadPool (VirusScanAdapter vsa,
                                   int poolSize,
                                   boolean useCLV);

/**
 * Releases the server side pool
 *
 * @param vsa Virus Scan Adapter Java instance
 * @return int errorCode
 */
public static native int freePool (VirusScanAdapter vsa);

/**
 * Sets the size for the server side pool
 *
 * @param vsa Virus Scan Adapter Java instance
 * @return int errorCode
 */
public static native int setPoolSize (VirusScanAdapter vsa,
                                      int poolSize);

/**
 * Gets the size of the server side pool
 *
 * @param vsa Virus Scan Adapter Java instance
 * @return int poolsize
 */
public static native int getPoolSize (VirusScanAdapter vsa);

/**
 * Sets the default configuration (with default name) depending on the
 * given properties object
 *
 * @param props
 * @return int errorCode
 */
public static native int setDefaultConfig (Object props);

/**
 * Sets a parameter on adapter or adapter instance level. Only
 * dynamic parameters can be set on adapter level
 *
 * @param vsaOrInstance VirusScanAdapter or AdapterInstance Java instance
 * @param parameter Parameter Java instance
 * @return int errorCode
 */
public static native int setParameter (
    Object vsaOrInstance,
    Parameter parameter);

/**
 * Gets a parameter from a VirusScanAdapter or AdapterInstance object
 *
 * @param vsaOrInstance VirusScanAdapter or AdapterInstance Java instance
 * @param parameter Parameter Java instance
 * @return int errorCode
 */
public static native int getParameter (
    Object vsaOrInstance,
    Parameter parameter);

/**
 * Gets all parameters from a VirusScanAdapter or AdapterInstance object
 *
 * @param vsaOrInstance VirusScanAdapter or AdapterInstance Java instance
 * @param parameters Collection containing all parameters
 * @return int errorCode
 */
public static native int getParameters (
    Object vsaOrInstance,
    Collection parameters);

/**
 * Sets the trace file, trace ID and activates tracing
 *
 * @param traceFile trace file (dir + name)
 * @param traceId preferred trace ID
 * @return errorCode
 */
public static native int setTrace (
    String traceFile,
    long traceId);

/**
 * Sets the trace level
 *
 * @param traceLevel trace level as defined in the Java adapter
 * @return errorCode
 */
public static native int setTraceLevel (long traceLevel);


/**
 * Gets the trace level
 *
 * @return int traceLevel
 */
public static native int getTraceLevel ();

/**
 * Triggers a scan in the Virus Scan Adapter.
 *
 * @param aiJava Adapter instance
 * @param sessionId session identifier
 * @param objectkey object identifier
 * @param objectName object name to be scanned
 * @param baContent content to be scanned (can be NULL)
 * @param contentLen length of the content given
 * @param options bitmask with several options
 */
public static native int vsaScan(
      AdapterInstance aiJava,
      long sessionId,
      long objectkey,
      String objectName,
      byte[] baContent,
      long contentLen,
      long options);


/**
 * Gets an engine instance from the Adapter instance
 *
 * @param aiJava Adapter instance
 * @return engine Engine Java instance
 */
public static native Engine getEngine (AdapterInstance aiJava);

/**
 * Gets all drivers known to the Virus Scan Adapter
 *
 * @param aiJava AdapterInstance Java instance
 * @param drivers Collection containing all drivers of adapter instance
 * @return int errorCode
 */
public static native int getDrivers (
    AdapterInstance aiJava,
  Collection drivers);

/**
 * Gets all infections the Virus Scan Adapter knows about
 *
 * @param aiJava AdapterInstance Java instance
 * @param infections Collection containing all infections
 * @return int errorCode
 */
public static native int getInfections (
    AdapterInstance aiJava,
    Collection infections);

/**
 * Gets all scan errors the Virus Scan Adapter knows about
 *
 * @param aiJava AdapterInstance Java instance
 * @param scanErrors Collection containing all scan errors
 * @return int errorCode
 */
public static native int getScanErrors (
    AdapterInstance aiJava,
    Collection scanErrors);

/**
 * Gets all content infos the Virus Scan Adapter knows about
 *
 * @param aiJava AdapterInstance Java instance
 * @param contentInfos Collection containing all content infos
 * @return int errorCode
 */
public static native int getContentInfos (
    AdapterInstance aiJava,
    Collection contentInfos);

/**
 * Gets a list of information strings about either this adapter instance
 * or all adapter instances of this adapter
 *
 * @param aiJava AdapterInstance Java instance
 * @param infoNumber selects which information is requested
 * @param infos Collection containing all informations
 * @return int errorCode
 */
public static native int getInstanceInfo (
    AdapterInstance aiJava,
    int infoNumber,
    Collection infos);

/**
 * Gets an adapter specific string for a given Java adapter error code
 *
 * @param vsaOrInstance VirusScanAdapter or AdapterInstance Java instance
 * @param errorCode error Code
 * @return int errorCode
 */
public static native int getErrorInfo (
    Object vsaOrInstance,
    int errorCode);

}
