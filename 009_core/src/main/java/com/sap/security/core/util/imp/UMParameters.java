/*
 * Holds the configuration as two static Properties objects and a static map from file names to
 * byte contents. The private set has every entry. The public set returned by getProperties is
 * either that same object or a locked copy without password-type keys. init must run first: it
 * sets both property sets and loads the files, and get, getBoolean, getFile and changeProperty
 * would throw NullPointerException before it. Password values go through the nested
 * PasswordCipher, which reads or creates a 3DES key file, behind a ProtectedCallPermission check
 * when a security manager is present. Trace output goes to IUMTrace once it is available, and
 * otherwise to the console if the verbose property is true.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.codesecurity.permission.ProtectedCallPermission;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.vault.SecretKeyGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runtime access to UME configuration settings.
 *
 *
 * These parameters are represented by key/value pairs in
 * a Properties object.
 */

public class UMParameters implements IUMParameters {

    /**
     * Passed to InternalUMFactory.getTrace as the trace identifier, both by initTrace and by
     * PasswordCipher.
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/util/imp/UMParameters.java#2 $ from $DateTime: 2004/03/30 11:36:08 $ ($Change: 15216 $)";

    // constants for the security check
    private static final String SM_CLASSNAME = UMParameters.umParametersClass == null ? (UMParameters.umParametersClass = classForName("com.sap.security.core.util.imp.UMParameters")).getName() : UMParameters.umParametersClass.getName();
    /**
     * Together with SM_CLASSNAME this forms the single ProtectedCallPermission that getPassword,
     * getPasswordDecode and returnPasswordEncode all check, so one grant permits both decoding and
     * encoding.
     */
    private static final String SM_METH_GETPASSWORD = "getPassword";

    /**
     * Not final, so the constructor can fall back to "/" if File.separator ever yields null;
     * getFile2 uses it to join the configuration directory and a relative name.
     */
    private static String FILESEPARATOR = File.separator;
    /**
     * Used when ume.properties_readonly is absent or has an unrecognised value, so the public view
     * is read-only unless the configuration turns it off.
     */
    private static final boolean PROPS_DEFAULT_READ_ONLY = true;

    /**
     * Read by doTrace only while no trace object exists, so it governs console output during early
     * startup.
     */
    private static String VERBOSE = "ume.trace.verbose";
    private static final String PROPS_READ_ONLY = "ume.properties_readonly";
    /**
     * CFGPATH and INSTDIR name JVM system properties, not configuration entries; getFile2 tries
     * CFGPATH first and INSTDIR second.
     */
    private static final String CFGPATH = "ume.cfg.path";
    private static final String INSTDIR = "com.sap.instancedir";

    /**
     * Both property sets are static and shared by every instance, so the last init call replaces
     * them for all callers.
     */
    private static Properties privateProps = null;
    private static Properties publicProps = null;
    /**
     * Keyed by bare file name, because getInputStream looks entries up by File.getName of the
     * requested path.
     */
    private static HashMap pcdfiles = new HashMap();
    /**
     * Static and set lazily by initTrace; while it is null, doTrace and the warnings fall back to
     * System.out or System.err.
     */
    private static IUMTrace _trace = null;
    /**
     * Read by initTrace to print a summary once tracing becomes available; no summary is printed
     * when logProp is empty.
     */
    private HashMap logProp = new HashMap();
    private HashMap logFiles = new HashMap();

    /**
     * Both fields stay null unless debugFeature finds a writable file named by
     * savePropertiesWhichAreNotFound; the get methods record missing keys into this set only when
     * it exists.
     */
    private static Properties myPropsWhichAreNotFound = null;
    private static File myPropsWhichAreNotFoundFile = null;

    /**
     * The only keys changeProperty accepts; it ignores any other name silently.
     */
    private static String[] changeableProperties = {
        "ume.logon.security_policy.useridminlength",
        "ume.logon.security_policy.useridmaxlength",
        "ume.logon.security_policy.userid_in_password_allowed",
        "ume.logon.security_policy.oldpass_in_newpass_allowed",
        "ume.logon.security_policy.password_min_length",
        "ume.logon.security_policy.password_max_length",
        "ume.logon.security_policy.password_mix_case_required",
        "ume.logon.security_policy.password_alpha_numeric_required",
        "ume.logon.security_policy.password_special_char_required",
        "ume.logon.security_policy.password_change_allowed",
        "ume.logon.security_policy.lock_after_invalid_attempts",
        "ume.logon.security_policy.auto_unlock_time",
        "ume.logon.security_policy.password_expire_days",
        "ume.logon.security_policy.cert_logon_required",
        "ume.logon.security_policy.cookie_life_time"
    };

    /**
     * Built lazily from changeableProperties on the first changeProperty call and then used for
     * contains lookups.
     */
    private Vector changeables = null;

    /**
     * Entries are either exact names or patterns with one '*' wildcard; isSecureProperty matches
     * against them, and matching keys are left out of the read-only public copy.
     */
    private static String[] secureProperties = {
        "ume.db.jdbc_password",
        "ume.ldap.access.password",
        "ume.superadmin.password",
        "ume.ldap.access.additional_password.*",
        "ume.r3.connection.*.passwd"
    };

    /**
     * Loads no configuration; init must be called before any getter is used.
     */
    public UMParameters() {
        if (FILESEPARATOR == null) FILESEPARATOR = "/";
    }

    /**
     * Returns the password for the specified key. The password is stored
     * in a secure, non-readable way.
     *
     * @return Password for specified key.
     */
    public String getPassword(String property) {
        // The permission check comes before the lookup. A missing key gives get a null value, and
        // getPasswordDecode turns that into an empty string with a trace message rather than null.
        SecurityManager sm = UMFactory.getSecurityManager();
        if (sm != null) {
            Permission p = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_GETPASSWORD);
            sm.checkPermission(p);
        }
        return getPasswordDecode(get(property));
    }


    /**
     * Returns password string in clear text.
     * String 'password' is in secure format.
     *
     * @return Password as string.
     */
    public String getPasswordDecode(String passwd) {
        SecurityManager sm = UMFactory.getSecurityManager();
        if (sm != null) {
            Permission p = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_GETPASSWORD);
            sm.checkPermission(p);
        }
        // decode returns null for null input and for the failures it treats as fatal on prefixed
        // values; both cases become "". For example, "{text}abc" decodes to "abc".
        String ret = PasswordCipher.decode(passwd);
        if (ret == null) {
            ret = "";
            doTrace("getPasswordDecode", "Error decoding password");
        }
        return ret;
    }


    /**
     * Returns password string in secure format.
     * String 'password' is in clear text.
     *
     * @return Password as string.
     */
    public String returnPasswordEncode(String passwd) {
        SecurityManager sm = UMFactory.getSecurityManager();
        if (sm != null) {
            Permission p = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_GETPASSWORD);
            sm.checkPermission(p);
        }
        // encode either returns a value starting with "{encrypted}" or throws
        // IllegalStateException. It creates the key file on first use if none exists.
        return PasswordCipher.encode(passwd);
    }


    /**
     * Returns a String value from the Configuration.
     * Leading and trailing whitespace is trimmed.
     *
     * @param property Name of property.
     * @return Value for specified key.
     */
    public String get(String property) {
        // privateProps is null until init runs, so any call before init throws
        // NullPointerException.
        String value = privateProps.getProperty(property);
        if (value != null) {
            value = value.trim();
        }
        writePropertyWhichAreNotFound(property, "");
        // When debug recording is enabled, a missing key is stored in the in-memory recording set
        // with an empty value.
        if (value == null && myPropsWhichAreNotFound != null) {
            myPropsWhichAreNotFound.setProperty(property, "");
        }
        return value;
    }


    /**
     * Returns a String value from the Configuration.
     * Leading and trailing whitespace is trimmed.
     *
     * @param property Name of property.
     * @param dflt     Default Value.
     * @return Value for specified key.
     */
    public String get(String property, String dflt) {
        // After this lookup the value is null only when the key is missing and dflt is also null,
        // so the recorded value in that case is the text "null".
        String value = privateProps.getProperty(property, dflt);
        if (value != null) {
            value = value.trim();
        }
        if (value == null && myPropsWhichAreNotFound != null) {
            myPropsWhichAreNotFound.setProperty(property, dflt != null ? dflt : "null");
        }
        return value;
    }


    /**
     * Returns an int value from the Configuration.
     * Leading and trailing whitespace is trimmed.
     *
     * @param property Name of property.
     * @param dflt     Default Value.
     * @return integer value for specified property.
     */
    public int getNumber(String property, int dflt) {
        // Reads through get, so missing keys are also recorded. For example, " 42 " parses to 42,
        // while "4x" or an out-of-range value such as "99999999999" prints a message and yields
        // dflt.
        String valuestring = get(property);
        if (valuestring != null) {
            valuestring = valuestring.trim();
            try {
                int i = Integer.parseInt(valuestring.trim());
                return i;
            } catch (NumberFormatException e) {
                System.out.println("UME: Couldn't parse " + property + ": " + valuestring);
            }
        }
        return dflt;
    }


    /**
     * Returns a boolean value from the Configuration.
     * Leading and trailing whitespace is trimmed.
     *
     * @param property Name of property.
     * @param dflt     Default Value.
     * @return Value for specified key.
     */
    public boolean getBoolean(String property, boolean dflt) {
        // Reads privateProps directly, so missing keys are not recorded. "false" or "0" give false
        // and "true" gives true, ignoring case. Other integers map by sign, so "2" gives true and
        // "-1" gives false. Anything else, such as "yes", keeps dflt and prints an error.
        String value = privateProps.getProperty(property);
        boolean bool = dflt;
        if (value != null) {
            value = value.trim();
            if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0")) {
                bool = false;
            } else if (value.equalsIgnoreCase("true")) {
                bool = true;
            } else {
                try {
                    int boolInt = Integer.parseInt(value);
                    if (boolInt >= 1) {
                        bool = true;
                    } else {
                        bool = false;
                    }
                } catch (Exception e) {
                    System.err.println("wrong value for the boolean property " + property + ", return the default value");
                }
            }
        }
        return bool;
    }


    /**
     * Returns a boolean value from the Configuration.
     * Leading and trailing whitespace is trimmed.
     *
     * @param property Name of property.
     * @return Value for specified key.
     */
    public boolean getBoolean(String property) {
        // A missing or unparsable value yields false.
        return getBoolean(property, false);
    }


    /**
     * Returns the full filename for a file, optionally using the specified
     * property key to get overriding filename from Configuration.
     *
     * @param property Name of property.
     * @param dflt     Name of default file.
     * @return Filename of file as fully qualified path.
     */
    public String getFile(String property, String dflt) {
        String filename;

        // Initialising the trace first means the lookup messages below go to the trace facility if
        // it has become available.
        initTrace();

        doTrace("getFile", "for property " + property);

        // dflt may be null; when both the key and the default are missing, the method warns and
        // returns null instead of resolving a path.
        filename = privateProps.getProperty(property, dflt);

        doTrace("getFile", "for file " + filename);

        if (filename == null) {
            if (_trace != null) {
                _trace.warningT("getFile", "Property " + property + " not found");
            } else {
                System.out.println("Property " + property + " not found");
            }
            return null;
        }

        return getFile2(filename.trim());
    }


    /**
     * Resolve filename based on directory entry from Configuration.
     *
     * @param  filename   File name for which full path shall be returned.
     * @return full path of the given file.
     */
    private String getFile2(String filename){
        // An absolute name is returned unchanged. A relative name is prefixed with the
        // ume.cfg.path or com.sap.instancedir system property. For example, path "/usr/cfg" and
        // "ldap.xml" give "/usr/cfg/ldap.xml" when the separator is "/". If neither property is
        // set, the relative name is returned as is after a warning.
        initTrace();

        File f = new File(filename);
        if (f.isAbsolute()) {
            doTrace("getFile", "Found (file is absolute): " + filename);
            return filename;
        }

        // A name with a leading slash or backslash reaches this point only where java.io.File does
        // not treat it as absolute, such as on Windows; it is then resolved with getAbsolutePath
        // instead of being joined to the configuration directory.
        if (!filename.startsWith("/") &&
            !filename.startsWith("\\")) {

            String path = System.getProperty (CFGPATH);
            if (path == null) {
                path = System.getProperty (INSTDIR);
            }
            if (path != null) {
                filename = path + FILESEPARATOR + filename;
            } else {
                System.out.println("UME: WARNING: Can't determine directory for '" + f.getName() + "'");
            }
        } else {
            filename = f.getAbsolutePath();
        }
        doTrace("getFile2", "Found " + filename);
        return filename;
    }

    /**
     *
     * @return properties
     */
    public Properties getProperties() {
        // Returns null before init. Otherwise it returns either a locked copy without secure keys,
        // whose mutators throw UnsupportedOperationException, or the very object that get reads
        // from.
        return publicProps;
    }


    /**
     * Returns an Inputstream for the file with the specified filename.
     *
     * @param name Filename for file of which the inputstream shall be returned.
     * @return Inputstream for specified file.
     */
    public InputStream getInputStream(String name) {
        // Makes sure tracing is initialised before delegating, so the lookup is logged through the
        // trace facility when possible.
        initTrace();
        return getInputStream_noTrace(name);
    }


    /**
     * the same method like public InputStream getInputStream(String name),
     * but this method avoids the <code>initTrace()</code>.
     *
     * @param name Filename for file of which the inputstream shall be returned.
     * @return Inputstream for specified file.
     */
    public InputStream getInputStream_noTrace(String name) {
        // Only the last path component is used as the key; for example, "cfg/ume.xml" looks up
        // "ume.xml" and logs that the path was ignored.
        File f = new File(name);
        String fname = f.getName();

        doTrace("getInputStream", "requesting file: " + name + ": " + fname);

        if (!fname.equals(name)) {
            if (_trace != null) {
                _trace.warningT("getInputStream", "ignoring path for file '" + name + "'");
            } else {
                System.out.println("Warning: ignoring path for file '" + name + "'");
            }
        }

        if (pcdfiles != null) {
            byte[] data = (byte[]) pcdfiles.get(fname);
            if (data != null) {
                // Each call wraps the stored array in a new stream, so callers get independent
                // read positions over the same shared bytes.
                return new ByteArrayInputStream(data);
            }
        }


        // An unknown name is reported on System.err, and also to the trace if present, and yields
        // null, so callers must check for null.
        if (_trace != null) {
            _trace.errorT("getInputStream", "file not found '" + name + "'");
        }
        System.err.println("Error: file not found '" + name + "'");
        return null;
    }


    /*
     * Intialize trace facility.
     */
    private void initTrace() {
        // If getTrace returns null, _trace stays null and the lookup is retried on the next call;
        // the summary is printed at most once per instance, when tracing first becomes available.
        if (_trace == null) {
            _trace = InternalUMFactory.getTrace(VERSIONSTRING);
            if (_trace != null) {
                if (!logProp.isEmpty()) {
                    doTrace("initTrace", "========================================");
                    doTrace("initTrace", "SUMMARAY using the following properties:");
                    doTrace("initTrace", "========================================");
                    Set propSet = logProp.entrySet();
                    Iterator it = propSet.iterator();
                    Map.Entry entry;
                    while (it.hasNext()) {
                        entry = (Map.Entry) it.next();
                        doTrace("initTrace", ((String) entry.getKey()) + " = " + ((String) entry.getValue()));
                    }
                    doTrace("initTrace", "===================================");
                    doTrace("initTrace", "SUMMARAY using the following files:");
                    doTrace("initTrace", "===================================");
                    propSet = logFiles.entrySet();
                    it = propSet.iterator();
                    while (it.hasNext()) {
                        entry = (Map.Entry) it.next();
                        doTrace("initTrace", ((String) entry.getKey()) + " from " + ((String) entry.getValue()));
                    }
                    doTrace("initTrace", "===================================");
                }
            }
        }
    }


    /**
     * Trace a message to trace facility.
     */
    private void doTrace(String method, String msg) {
        // Before init and before tracing is available, messages are dropped; after init they go to
        // stdout only if ume.trace.verbose is "true", ignoring case.
        if (_trace != null) {
            _trace.debugT(method, msg);
        } else if (privateProps != null) {
            String val = privateProps.getProperty(VERBOSE);
            if (val != null && val.equalsIgnoreCase("true")) {
                System.out.println(method + ": " + msg);
            }
        }
    }


    /**
     * Initialize the UMParameters.
     *
     * The implemented concept does not allow changing of the properties (if the
     * property metaflag PROPS_READ_ONLY is set at startup), therefore we
     * implemented our own Properties class
     * <code>UMParameters.ReadOnlyProperties</code>
     *
     * @param prop Properties to read our paremeters from.
     * @param files Files included in the configuration.
     */
    public void init(Properties prop, HashMap files) {
        doTrace("init", "UM init with HashMap");

        // Stores the caller's object itself, so later changes the caller makes to prop are visible
        // to get.
        privateProps = prop;

        // Property PROPS_READ_ONLY decides whether publicProps is a
        // read-only copy or the private properties themselves.
        String readOnlyProps = prop.getProperty( PROPS_READ_ONLY );
        boolean bReadOnlyProps;
        // Accepts "true"/"1" and "false"/"0", ignoring case and surrounding whitespace; a missing
        // value, or any other value such as "yes", falls back to read-only.
        if( readOnlyProps == null ) {
            bReadOnlyProps = PROPS_DEFAULT_READ_ONLY;
        }
        else {
            readOnlyProps = readOnlyProps.trim();
            if( readOnlyProps.equalsIgnoreCase( "true" ) || readOnlyProps.equalsIgnoreCase( "1" ) ) {
                bReadOnlyProps = true;
            }
            else if( readOnlyProps.equalsIgnoreCase( "false" ) || readOnlyProps.equalsIgnoreCase( "0" ) ) {
                bReadOnlyProps = false;
            }
            else {
                bReadOnlyProps = PROPS_DEFAULT_READ_ONLY;
                doTrace("init", "Invalid value for property \"" + PROPS_READ_ONLY +
                    "\"; using default \"" + bReadOnlyProps + "\"");
            }
        }
        if(bReadOnlyProps) {
            // Copy the entries one by one instead of using the private
            // properties as defaults of the public ones.
            publicProps = new UMParameters.ReadOnlyProperties( this );
            Iterator propKeys = privateProps.keySet().iterator();
            // secure properties are left out of the public copy
            while( propKeys.hasNext() ) {
                String key = ( String )propKeys.next();
                // Secure keys, matched exactly or by wildcard, are skipped, so getProperties never
                // exposes them in read-only mode.
                if (!UMParameters.isSecureProperty(key)) {
                    publicProps.setProperty( key, privateProps.getProperty( key ) );
                }
            }
            // After lock, any put, remove, setProperty, putAll, load or clear on the public copy
            // throws UnsupportedOperationException.
            if( bReadOnlyProps ) {
                ( ( UMParameters.ReadOnlyProperties )publicProps ).lock();
            }
        }
        else {
            // In writable mode both fields reference one object, so changes made through
            // getProperties are seen by get and by the password lookups.
            publicProps = privateProps;
        }
        // The file names are only traced here; the actual loading happens through putAll below.
        Set keys = files.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext())
            doTrace("init", "loading file = " + (String)it.next());

        // Merges into the existing map: a file with the same name is replaced, and files from
        // earlier init or addFile calls remain.
        pcdfiles.putAll(files);

        // optional feature to save those properties which are not found
        debugFeature();

    }


    /**
     * Enables recording of missing properties if property
     * "savePropertiesWhichAreNotFound" names a writable file.
     */
    private void debugFeature() {
        // File.canWrite returns false for a file that does not exist, so recording is enabled only
        // if the named file already exists and is writable.
        String myPropsWhichAreNotFoundFileName = get("savePropertiesWhichAreNotFound");
        if (myPropsWhichAreNotFoundFileName != null) {
            try {
                File tempMyPropsWhichAreNotFoundFile = new File(myPropsWhichAreNotFoundFileName);
                if (tempMyPropsWhichAreNotFoundFile.canWrite()) {
                    myPropsWhichAreNotFound = new Properties();
                    myPropsWhichAreNotFoundFile = tempMyPropsWhichAreNotFoundFile;
                }
            } catch (Exception ex) {
                System.err.println("tried to write properties which are not found into a file.\nFailure:");
                System.err.println(ex.getMessage());
            }
        }
    }


    private synchronized void writePropertyWhichAreNotFound(String property, String value) {
        // Acts only when recording is enabled and value is null; it then writes the whole
        // recording set to the file, replacing its previous contents.
        if (value == null && myPropsWhichAreNotFound != null) {
            myPropsWhichAreNotFound.setProperty(property, value);
            try {
                myPropsWhichAreNotFound.store(new FileOutputStream(myPropsWhichAreNotFoundFile), "properties which are not found");
            } catch (Exception ex) {
                System.err.println("tried to write properties which are not found into a file.\nFailure:");
                System.err.println(ex.getMessage());
            }
        }
    }


    /**
     * Adds a file to the interface.
     *
     * @param name Filename of file.
     * @param data Raw data of file.
     */
    public void addFile( String name, byte[] data ) {
        // Replaces any file with the same name. getInputStream looks up only the bare file name,
        // so a name added here with a directory part is not found there.
        doTrace("addFile","file "+name);
        pcdfiles.put(name,data);
    }


    /**
     * Returns an array with the names of all files known to UME.
     *
     * @return Array with all known filenames.
     */
    public String[] listFiles() {
        // Returns a fresh array of the current names, in no particular order; later changes to the
        // map do not affect it.
        return (String[])pcdfiles.keySet().toArray(new String[0]);
    }


    /**
     * Changes a specified property of UME.
     *
     * @param name Name of property.
     * @param value New value for property.
     */
    public void changeProperty( String name, Object value ) {
        // The lookup Vector is built on the first call; a name outside changeableProperties leaves
        // both property sets untouched and gives no error.
        if( changeables == null ) {
            changeables = new Vector();
            for( int i = 0; i < changeableProperties.length; i++ ) {
                changeables.add( changeableProperties[i] );
            }
        }
        if( changeables.contains( name ) ) {
            if( privateProps.containsKey( name ) ) {
                privateProps.remove( name );
            }
            // The value is stored as any Object. Properties.getProperty ignores values that are
            // not Strings, so a non-String value makes get treat the key as missing.
            privateProps.put( name, value );
            // When the two fields share one object, the put above has already updated the public
            // view.
            if( publicProps != privateProps ) {
                boolean readOnly = publicProps instanceof UMParameters.ReadOnlyProperties;
                // Sets the package-private flag directly to unlock the copy for this one update;
                // the finally block relocks it even if put throws.
                if( readOnly ) {
                    ( ( UMParameters.ReadOnlyProperties )publicProps )._initializing = true;
                }
                try {
                    if( publicProps.containsKey( name ) ) {
                        publicProps.remove( name );
                    }
                    publicProps.put( name, value );
                }
                finally {
                    if( readOnly ) {
                        ( ( UMParameters.ReadOnlyProperties )publicProps ).lock();
                    }
                }
            }
        }
        return;
    }


    /**
     * Check if a given property is a special kind of property that is more
     * secure than a straightforward property. Such properties are excluded from the
     * properties returned by method getProperties() when the
     * Properties subclass type <code>UMParameters.ReadOnlyProperties</code> is used.
     *
     * @param property Name of property.
     * @return True if property is a secure property.
     */
    public static boolean isSecureProperty(String property) {
        // Exact names match first, then wildcard patterns. For "ume.r3.connection.*.passwd", pos
        // is 18, so the prefix tested is substring(0, 17), "ume.r3.connection", and the suffix is
        // ".passwd"; "ume.r3.connection.001.passwd" matches. For
        // "ume.ldap.access.additional_password.*", any key starting with
        // "ume.ldap.access.additional_password" matches, such as
        // "ume.ldap.access.additional_password.2".
        for (int i = 0; i < secureProperties.length; i++) {
            String secretProp = secureProperties[i];
            if (secretProp.equals(property)) {
                return true;
            }

            // wildcard match on '*'
            int pos = secretProp.indexOf("*");
            if (pos >= 0) {
                if (pos==0) {
                    if (property.endsWith (secretProp.substring(pos+1))) {
                        return true;
                    }
                } else if (pos == secretProp.length()-1) {
                    if (property.startsWith(secretProp.substring(0, pos - 1))) {
                        return true;
                    }
                } else {
                    if (property.startsWith(secretProp.substring(0, pos - 1))
                            && property.endsWith(secretProp.substring(pos + 1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Resolves a class by name; a missing class is reported as
     * NoClassDefFoundError.
     */
    static Class umParametersClass;
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so that the static initializer of
     * SM_CLASSNAME can call it; the result is cached in umParametersClass.
     */
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }

    /**
     * Properties class which only allows initialization but forbids
     * later manipulation of the properties.
     */
    static class ReadOnlyProperties extends Properties {
        final private UMParameters owner;
        boolean _initializing = false;

        /**
         * Starts unlocked so the creator can fill the copy; the creator must call lock afterwards,
         * as init and changeProperty do.
         */
        ReadOnlyProperties( UMParameters owner ) {
            super();
            this.owner = owner;
            _initializing = true;
        }

        /**
         * Fills the copy from props and locks it in one step.
         */
        ReadOnlyProperties( UMParameters owner, Properties props ) {
            super();
            this.owner = owner;
            _initializing = true;
            putAll( props );
            _initializing = false;
        }

        /**
         * Also used by changeProperty to relock after a temporary update.
         */
        public void lock() {
            _initializing = false;
        }

        /**
         * Each overridden mutator delegates to Properties only while _initializing is true;
         * otherwise forbid throws, so the null return values below are never actually returned.
         */
        public void clear() {
            if( _initializing ) {
                super.clear();
            }
            else {
                forbid();
            }
        }

        public void load( InputStream inStream ) throws IOException {
            if( _initializing ) {
                super.load( inStream );
            }
            else {
                forbid();
            }
        }

        public Object put( Object key, Object value ) {
            if( _initializing ) {
                return super.put( key, value );
            }
            else {
                forbid();
                return null;
            }
        }

        public void putAll( Map props ) {
            if( _initializing ) {
                super.putAll( props );
            }
            else {
                forbid();
            }
        }

        public Object remove( Object key ) {
            if( _initializing ) {
                return super.remove( key );
            }
            else {
                forbid();
                return null;
            }
        }

        public Object setProperty( String key, String value ) {
            if( _initializing ) {
                return super.setProperty( key, value );
            }
            else {
                forbid();
                return null;
            }
        }

        /**
         * Throws an unchecked UnsupportedOperationException, so callers that modify the locked
         * getProperties result fail at runtime, not at compile time.
         */
        public void forbid() {
            throw new UnsupportedOperationException( "Attempt to change UME properties was refused." );
        }
    }


    /**
     * Turns stored password strings into clear text and back. The value's prefix selects Base64,
     * 3DES decryption or plain text, and the encryption key lives in a file named by
     * ume.crypt.keyfile or, by default, .keyfile in the user's home directory.
     */
    private static class PasswordCipher {
        static char hexDigits[] = {
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E',
            'F'
        };
        /**
         * Fixed 8-byte initialisation vector used for every encryption and decryption, matching
         * the 3DES block size; changing it would make previously encrypted values decrypt
         * incorrectly.
         */
        static byte[] iv = { (byte) 0x9c, (byte) 0xe0, (byte) 0x6b, (byte) 0x15, (byte) 0x1c, (byte) 0xaf, (byte) 0x25, (byte) 0xad };
        static IUMTrace _trace = InternalUMFactory.getTrace(VERSIONSTRING);

        /**
         * If the key file exists, its bytes are read inside doPrivileged and become the key.
         * Otherwise a new random 3DES key is generated and its encoded bytes are written to the
         * file, so later encode and decode calls that use the same path share it. A
         * PrivilegedActionException is traced and leaves the key null.
         */
        static Key getOrCreateKey() throws IOException, NoSuchAlgorithmException {
            String key_file = System.getProperty("ume.crypt.keyfile");
            if (key_file == null) {
                key_file = System.getProperty("user.home") + File.separator + ".keyfile";
            }
            Key key;
            if (new File(key_file).exists()) {
                FileInputStream fis = new FileInputStream(key_file);
                try {
                    final FileInputStream finalFis = fis;
                    key = (Key) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() {
                            return readKeyFromFile(finalFis);
                        }
                    });
                } catch (PrivilegedActionException pae) {
                    Exception e = pae.getException();
                    _trace.warningT("ec.getOrCreateKey", "priviledged action exception", e);
                    key = null;
                }
            } else {
                KeyGenerator keyGen = KeyGenerator.getInstance("3DES");
                keyGen.init(SecretKeyGenerator.getRandom());
                key = keyGen.generateKey();
                System.out.println("Klasse des generierten Keys ist " + key.getClass().getName());
                FileOutputStream fos = new FileOutputStream(key_file);
                try {
                    fos.write(key.getEncoded());
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            return key;
        }

        /**
         * Uses the same file lookup as getOrCreateKey but never creates a key: a missing file
         * raises RuntimeException.
         */
        static Key getKey() throws IOException, NoSuchAlgorithmException {
            String key_file = System.getProperty("ume.crypt.keyfile");
            if (key_file == null) {
                key_file = System.getProperty("user.home") + File.separator + ".keyfile";
            }
            Key key;
            if (new File(key_file).exists()) {
                FileInputStream fis = new FileInputStream(key_file);
                try {
                    final FileInputStream finalFis = fis;
                    key = (Key) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() {
                            return readKeyFromFile(finalFis);
                        }
                    });
                } catch (PrivilegedActionException pae) {
                    Exception e = pae.getException();
                    _trace.warningT("ec.getKey", "privileged action exception", e);
                    key = null;
                }
            } else {
                throw new RuntimeException("No keyfile present for decryption.");
            }
            return key;
        }


        static byte[] decrypt(byte[] b, Key key) throws Exception {
            Cipher cipher = Cipher.getInstance("3DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] e = cipher.doFinal(b);
            return e;
        }

        /**
         * PKCS5 padding pads to whole 8-byte blocks, so a 5-byte password encrypts to 8 bytes and
         * an 8-byte password to 16; decrypt rejects ciphertext whose length is not a multiple of
         * 8.
         */
        static byte[] encrypt(byte[] b, Key key) throws Exception {
            Cipher cipher = Cipher.getInstance("3DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] e = cipher.doFinal(b);
            return e;
        }

        /**
         * The prefix lengths drive the substrings: "{base64}" is 8 characters, "{encrypted}" 11
         * and "{text}" 6. Input without a prefix is tried as Base64-encoded ciphertext. If that
         * fails with one of the listed errors, hasPrefix is false and the input is returned
         * unchanged, so unprefixed plain-text values keep working. With a prefix, the same errors
         * give null. Any other exception is traced and also returns the input.
         */
        public static String decode(String s) {
            boolean hasPrefix = true;

            try {
                if (s != null) {
                    if (s.startsWith("{base64}")) {
                        return new String(Base64.decode(s.substring(8)), "UTF8");
                    } else if (s.startsWith("{encrypted}")) {
                        return new String(decrypt(Base64.decode(s.substring(11)), getOrCreateKey()), "UTF8");
                    } else if (s.startsWith("{text}")) {
                        return s.substring(6);
                    } else {
                        hasPrefix = false;
                        // trying to decrypt the string if it was stored in plain properties
                        return new String(decrypt(Base64.decode(s), getOrCreateKey()), "UTF8");
                    }
                } else
                    return null;
            } catch (UnsupportedEncodingException e) {
                _trace.errorT("ec.d", "unsupported encoding exception", e);
                if (hasPrefix) {
                    return null;
                }
            } catch (IllegalBlockSizeException e) {
                _trace.infoT("ec.d", "IllegalBlockSizeException ", e);
                if (hasPrefix) {
                    return null;
                }
            } catch (IOException e) {
                _trace.errorT("ec.d", "io exception", e);
                if (hasPrefix) {
                    return null;
                }
            } catch (Exception e) {
                if (e instanceof RuntimeException && -1 != e.toString().indexOf("miscalculated data length!")) {
                    if (hasPrefix) {
                        return null;
                    }
                } else if (e instanceof NoSuchAlgorithmException) {
                    if (hasPrefix) {
                        return null;
                    }
                } else if (e instanceof GeneralSecurityException) {
                    if (hasPrefix) {
                        return null;
                    }
                } else {
                    _trace.errorT("ec.d", "general exception ", e);
                }
            }
            return s;
        }

        /**
         * The result always carries the "{encrypted}" prefix, so decode takes the encrypted branch
         * for it. Any failure, including a null input, is printed and turned into
         * IllegalStateException.
         */
        static String encode(String s) {
            try {
                return "{encrypted}" + Base64.encode(encrypt(s.getBytes("UTF8"), getOrCreateKey()));
            } catch (UnsupportedEncodingException e) {
                System.out.println(e);
            } catch (GeneralSecurityException e) {
                System.out.println(e);
            } catch (IOException e) {
                System.out.println(e);
            } catch (Exception e) {
                System.out.println(e);
            }
            throw new IllegalStateException("Password could not be encoded.");
        }


        /**
         * Reads the stream byte by byte until end of file, closes it in all cases, and wraps every
         * byte read into a SecretKeySpec for "3DES". Any exception, including one from
         * SecretKeySpec, is traced and rethrown as IllegalStateException.
         */
        static Key readKeyFromFile(FileInputStream fis) throws IllegalStateException {
            try {
                Vector v = new Vector(50);
                int i;
                try {
                    for (i = fis.read(); i != -1; i = fis.read()) {
                        v.add(new Byte((byte) i));
                    }
                } finally {
                    fis.close();
                }
                byte b[] = new byte[v.size()];
                for (int ii = 0; ii < v.size(); ii++) {
                    b[ii] = ((Byte) v.elementAt(ii)).byteValue();
                }

                SecretKeySpec keySpec = new SecretKeySpec(b, 0, b.length, "3DES");
                return keySpec;
            } catch (Exception e) {
                _trace.errorT("ec.readKeyFromFile", "general exception ", e);
                throw new IllegalStateException(e.toString());
            }
        }

    }
}
