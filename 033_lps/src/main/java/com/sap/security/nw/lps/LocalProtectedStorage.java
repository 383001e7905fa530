/*
 * Protects and unprotects byte data under an application context through a single native entry
 * point. A static initialiser picks an OS-specific library file name, tries to copy that library
 * from the classpath to a temporary file and load it, and otherwise loads it by name from the
 * library path. Each operation packs its arguments into an Object array and passes an opcode to
 * the synchronized native method. validateJni then turns a nonzero code in slot 0 of the reply
 * into an LPSException. Instances come from getInstance, and the native interface version is
 * queried only while the shared lpsversion is unset.
 */
package com.sap.security.nw.lps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The class {@link LocalProtectedStorage} provides an interface
 * to protect sensitive data through the saplps native library.
 */
public class LocalProtectedStorage {
    /**
     * Class name used both as the logger name and as the prefix of each log line.
     */
    private static final String LOCATION = LocalProtectedStorage.class.getName();

    private static final Logger LOGGER = Logger.getLogger(LOCATION);

    /**
     * Opcodes passed as the first argument to sapJniLps to select the native operation.
     */
    private static final int SAPLPS_OPCODE_VERSION = 0x0001;
    private static final int SAPLPS_OPCODE_GET_INFO = 0x0002;
    private static final int SAPLPS_OPCODE_IS_FALLBACK = 0x0008;
    private static final int SAPLPS_OPCODE_PROTECT = 0x0010;
    private static final int SAPLPS_OPCODE_UN_PROTECT = 0x0020;

    private static final String jniLibrary = "saplps";
    private static final int jniMinVersion = 0x0001;
    /**
     * Native interface version shared by all instances; -1 means it has not been queried yet.
     */
    private static int lpsversion = -1;

    /**
     * Filled by the static block; after a load from java.library.path, LPSLIBRARY holds the base
     * name instead of a file name.
     */
    private static String LPSLIBRARY = null;
    private static String LPSSUBDIR = null;
    
    
    static {
        
        // Lower-cased with a fixed locale so the substring tests below do not depend on the
        // default locale.
        String osname = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
       	LOGGER.info(LOCATION + ": " + "Before loading   : " + jniLibrary);
                                                     
        LOGGER.info(LOCATION + ": " + "Operation system : " + System.getProperty("os.name"));
        
        LOGGER.info(LOCATION + ": " + "OS architecture  : " + System.getProperty("os.arch"));
        
        LOGGER.info(LOCATION + ": " + "OS version       : " + System.getProperty("os.version"));
        
        LOGGER.info(LOCATION + ": " + "Java version     : " + System.getProperty("java.version"));

        // Initialise the os specifics
        File temp = null;
        // The first matching substring wins, e.g. "windows 10" gives subdirectory windows and
        // saplps.dll; an unmatched name falls back to "." and a .so name.
        if (osname.indexOf("windows") >= 0){
            LPSSUBDIR = "windows";
            LPSLIBRARY = "saplps.dll";
        } else if (osname.indexOf("linux") >= 0){
            LPSSUBDIR = "linux";
            LPSLIBRARY = "libsaplps.so";
        } else if (osname.indexOf("sun") >= 0){
            LPSSUBDIR = "sun";
            LPSLIBRARY = "libsaplps.so";
        } else if (osname.indexOf("aix") >= 0){
            LPSSUBDIR = "aix";
            LPSLIBRARY = "libsaplps.so";
        } else if (osname.indexOf("hp") >= 0){
            LPSSUBDIR = "hp";
            // HP architectures not starting with IA64 get the .sl name; IA64 gets .so.
            if (false == System.getProperty("os.arch").startsWith("IA64")){
                LPSLIBRARY = "libsaplps.sl";
            } else {
                LPSLIBRARY = "libsaplps.so";
            } 
        } else if (osname.indexOf("mac") >= 0){
            LPSSUBDIR = "mac";
            LPSLIBRARY = "libsaplps.jnilib";
        }
        else {
            LPSSUBDIR = ".";
            LPSLIBRARY = "libsaplps.so";
        }
        
        try{
            InputStream in = LocalProtectedStorage.class.getClass().getResourceAsStream("/jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
            // When the first lookup returns null, the same path is tried through this class's own
            // resource lookup.
            if (in==null){
                in = LocalProtectedStorage.class.getResourceAsStream("/jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
            }
            // The library is extracted only if the resource exists and reports available bytes;
            // otherwise it is loaded by name.
            if (in!=null && in.available()>0){
                // The temp file keeps the library name as its suffix and is removed when the JVM
                // exits.
                temp = File.createTempFile("jni", LPSLIBRARY, new File(System.getProperty("java.io.tmpdir")));
                temp.deleteOnExit();
                FileOutputStream fo = new FileOutputStream(temp);
                byte[] buffer = new byte[65536];
                int bytesRead;
                // Copies in 64 KiB chunks until read stops returning data.
                while ((bytesRead = in.read(buffer)) > 0) {
                    fo.write(buffer, 0, bytesRead);
                }
                fo.close();
                in.close();
                // System.load needs an absolute path, hence the canonical path of the extracted
                // copy.
                System.load(temp.getCanonicalPath());
                LOGGER.info(LOCATION + ": " + "After loading JNI: " + temp.getCanonicalPath());
            } else {
        	    LOGGER.info(LOCATION + ": " + "java.library.path: " + System.getProperty("java.library.path"));
                // loadLibrary maps the base name to the platform file name, e.g. libsaplps.so on
                // Linux.
                System.loadLibrary(jniLibrary);
                LPSLIBRARY = jniLibrary;
                LOGGER.info(LOCATION + ": " + "After loading JNI: " + LPSLIBRARY);
            }
            LOGGER.info(LOCATION + ": " + LPSLIBRARY + " loaded ok");
        }catch(Throwable t){
            // Any failure is only logged and class initialisation still completes. The constructor
            // then reports the failing native call as LPS_RC_NOT_AVAILABLE. Any temp copy is
            // removed here.
            if (null != temp){
                temp.delete();
            }
            LOGGER.severe(LOCATION + ": " + "Error loading JNI: " + t.getMessage());
            LOGGER.severe(LOCATION + ": " + "Could not load dynamic library " + jniLibrary );

        } 
    }

    /**
     * Sent as the first parameter of every protect and unprotect call; its length is checked on
     * each call, not at construction.
     */
    private String context;

    /**
     * A constructor that takes a given application context providing
     * instance-specific access rights. The given string must have a
     * maximum length of 20 characters.
     *
     * @param context
     */
    private LocalProtectedStorage(String context) throws LPSException{
    	// Code 1 here equals LPS_RC_INVALID_PARAM.
    	if( null == context) {
    		throw new LPSException(1, "No context provided");
    	} 
        this.context = context;
        Object[] ret = null;
        // The version query runs only while lpsversion is still -1, so its result is shared across
        // instances.
        if (lpsversion == -1)
        {
        	try {
        		ret = LocalProtectedStorage.sapJniLps(SAPLPS_OPCODE_VERSION, null);
        	}
        	catch (Throwable ie) {
                // Wraps any native failure, such as a library that failed to load, as
                // LPS_RC_NOT_AVAILABLE.
                throw new LPSException(LPSException.LPS_RC_NOT_AVAILABLE, "JNI library error: " + ie.getMessage());
            }
        	validateJni(ret);
        	// Slot 2 of the version reply holds the interface version as an Integer.
        	lpsversion = (Integer) ret[2];            
            if (lpsversion < jniMinVersion) {
                throw new LPSException(LPSException.LPS_RC_NOT_AVAILABLE, "JNI interface version " + lpsversion +
                                ", but this Java class requires at least version " + jniMinVersion);
            }
        }
    }

    /**
     * Each call builds a new instance; nothing is cached per context.
     */
    public static LocalProtectedStorage getInstance(String context) {
        return new LocalProtectedStorage(context);
    }

    /**
     * Returns {@code true} if the saplps native library is in fallback mode
     * for the given protection level.
     *
     * @return fallback mode
     */
    public static boolean isFallback(final int lpsProtectionLevel) throws LPSException  {
        // The level travels as a one-element int array inside the parameter array.
        int[] iarray = {lpsProtectionLevel};
        final Object[] in = { iarray};
        final Object[] out = sapJniLps(SAPLPS_OPCODE_IS_FALLBACK, in);

        validateJni(out);

        // The native reply marks fallback mode with "X" in slot 2, compared ignoring case.
        return ((String)out[2]).equalsIgnoreCase("X");
    }

    /**
     * Returns {@code true} if the saplps native library is in fallback mode
     * for its current protection level.
     *
     * @return fallback mode
     */
    public static boolean isFallback() throws LPSException  {
    	// Makes two native calls: one for the level, then one for the fallback test.
    	return isFallback(getProtectionLevel());
    }

    /**
     * Checks the protection level of the native library
     *
     * Returns one of the protection level constants defined in
     * {@link LPSException}: {@link LPSException#LPS_PROTECTION_FALLBACK},
     * {@link LPSException#LPS_PROTECTION_DPAPI},
     * {@link LPSException#LPS_PROTECTION_TPM}
     *
     * @return protection level
     */
    public static int getProtectionLevel() throws LPSException {
        // The GET_INFO reply holds the level in slot 2 and the info text in slot 3, so four slots
        // are required.
        final Object[] out = sapJniLps(SAPLPS_OPCODE_GET_INFO, null);
        validateJni(out);
        if (out.length < 4) {
            throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "JNI returned wrong number of objects");
        }
        return ((Integer)out[2]).intValue();
    }

    /**
     * Returns the info text reported by the native library.
     */
    public static String getInfo() throws LPSException {
        // Same native query as getProtectionLevel, but reads the text slot.
        final Object[] out = sapJniLps(SAPLPS_OPCODE_GET_INFO, null);
        validateJni(out);
        if (out.length < 4) {
            throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "JNI returned wrong number of objects");
        }
        return ((String)out[3]);
    }

    /**
     * Protect a given byte array with a restriction
     *
     * @param rawdata  The byte array to protect.
     * @param restriction The restriction used for protection
     * @return Protection result
     * @throws LPSException
     */
    public LPSProtectResult protectData(final byte[] rawdata, final String restriction) throws LPSException {

        // check parameter for validity
        if(context.length() > LPSException.LPS_CONTEXT_MAXLEN) {
            // A context of 21 characters fails here and 20 passes.
            throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "Context too long");
        }
        // Checks run in order: context, data length, restriction length, then null data. For
        // example, 65537 bytes raise LPSExceptionDataError, while 65536 bytes pass.
        if(rawdata != null && rawdata.length > LPSException.LPS_RAW_DATA_MAXLEN) {
            throw new LPSExceptionDataError(LPSException.LPS_RC_INVALID_PARAM, "Invalid raw data length. Allowed: " + LPSException.LPS_RAW_DATA_MAXLEN + "\tCurrent data has: " + rawdata.length);
        }
        if(restriction != null && restriction.length() > LPSException.LPS_RESTRICTION_MAXLEN) {
        	throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "Invalid restriction length. Allowed: " + LPSException.LPS_RESTRICTION_MAXLEN + "\tCurrent data has: " + restriction.length());
        }
        // Null data is rejected only after the length checks, which skip null.
        if( null == rawdata) {
        	throw new LPSException (LPSException.LPS_RC_INVALID_PARAM, "No raw data provided, parameter is NULL");
        }
        // The PROTECT opcode reads context, restriction and data in this order; a null restriction
        // is passed through unchanged.
        final Object[] in = {context, restriction, rawdata};
        final Object[] out = sapJniLps(SAPLPS_OPCODE_PROTECT, in);
        validateJni(out);
        // Reply slot 2 holds the protection level and slot 3 the protected bytes.
        return new LPSProtectResult((byte[])out[3], ((Integer)out[2]).intValue());
    }
 
    /**
     * Unprotect a given byte array. The byte array must be protected
     * using {@link LocalProtectedStorage#protectData(byte[], String)}
     * for the LPS.
     *
     * @param protdata Data to unprotect
     * @return Unprotect result
     */
    public LPSUnprotectResult unprotectData(byte[] protdata) {
        // check parameter for validity
        if(context.length() > LPSException.LPS_CONTEXT_MAXLEN) {
        	throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "Context too long");
        }
        // Unprotect input has no length limit; only null is rejected.
        if(null == protdata) {
        	throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "No data provided, parameter is NULL");
        }
        // No restriction is sent on unprotect, only the context and the protected bytes.
        final Object[] in = {context, protdata};
        final Object[] out = sapJniLps(SAPLPS_OPCODE_UN_PROTECT, in);

        validateJni(out);

        // Same reply layout as protect: level in slot 2 and plaintext in slot 3.
        return new LPSUnprotectResult((byte[])out[3], ((Integer)out[2]).intValue());
    }

    //-------------------------------------------------------------------------
    // private methods: helpers
    //-------------------------------------------------------------------------

    private static void validateJni(final Object[] returnObject) throws LPSException {
        // Checks the reply shape shared by all opcodes: an Integer code in slot 0 and a message in
        // slot 1. Callers read further slots only after this check passes.
        int _rc = 0;
        if(null == returnObject) {
            // this should never happen!
            throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "Fatal error occurred when calling jni");
        }

        // A reply shorter than two slots cannot carry both a code and a message.
        if (returnObject instanceof Object[] && returnObject.length < 2) {
            // something happend that should not be possible!
            throw new LPSException(LPSException.LPS_RC_INVALID_PARAM, "Invalid return object retrieved from jni");
        } else {
            _rc = ((Integer)returnObject[0]).intValue();
            // A nonzero code is rethrown unchanged, so getRC returns the native code.
            if(_rc != LPSException.LPS_RC_OK) {
            	throw new LPSException(_rc, (String)returnObject[1]);
            }
        }

    }

    //-------------------------------------------------------------------------
    // JNI methods: native
    //-------------------------------------------------------------------------

    private static synchronized native Object[] sapJniLps(final int opcode, final Object[] params);
}
