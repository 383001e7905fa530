/*
 * Builds the check and log permission collections from a properties file. initConfigurationImpl
 * looks for the filter file name under up to five directories taken from system properties. It
 * loads the first one that opens and parses, then passes the result to constructFilterPermissions.
 * Each property value is a semicolon-separated entry of task, permission class and up to two
 * constructor arguments; the key only keeps entries distinct. If the last location tried fails,
 * both collections get AllPermission instead.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FilterConfigurationFile extends FilterConfiguration {
    
    /** property holding the filename of the permission filter */
    public static final String FILTERFILE_PROP  = "com.sap.security.codesecurity.filterfile";
    
    public FilterConfigurationFile( boolean replaceprops ) {
        super(replaceprops);
    }
    public FilterConfigurationFile() {
	super();
    }
    
    public void initConfigurationImpl() throws FilterConfigurationException {
        
        // The filter name defaults to portal_secman.filter and is always joined to a search
        // directory, never opened on its own.
        String filtername = this.getPropertyPrivileged( FilterConfigurationFile.FILTERFILE_PROP, "portal_secman.filter" );
        
        Properties config = new Properties();
        
        final String umesubdir = "ume";
        // Search order: ume.cfg.path itself, then the ume subdirectory of the global directory,
        // the instance directory, the working directory and the home directory. Unset properties
        // get a not_set: marker so the loop can skip them.
        final String[] placesToSearch = {
            this.getPropertyPrivileged( "ume.cfg.path", "not_set:_ume.cfg.path" ),
            this.getPropertyPrivileged( "com.sap.system.globaldir", "not_set:_com.sap.system.globaldir" ) + File.separator + umesubdir,
            this.getPropertyPrivileged( "com.sap.instancedir", "not_set:_com.sap.instancedir" )          + File.separator + umesubdir,
            this.getPropertyPrivileged( "user.dir", "not_set:_user.dir" )                                + File.separator + umesubdir,
            this.getPropertyPrivileged( "user.home", "not_set:_user.home" )                              + File.separator + umesubdir
        };
        
        int placesIdx = 0;
        boolean filterLoaded = false;
        boolean exceptionCaught = false;
        
        // Stops at the first file that opens and loads; a failing location moves the search on to
        // the next one.
        while ( ! filterLoaded && placesIdx < placesToSearch.length ) {
            
            if ( placesToSearch[placesIdx].startsWith( "not_set:" ) ) { // skip these entries
                placesIdx++;
                continue;
            }
            
            // Reset for each attempt, so after the loop it reflects only the last location
            // actually tried.
            exceptionCaught = false;
            // try to open and load the filter file
            final String file = placesToSearch[placesIdx] + File.separator + filtername;
            try {
                class GetFileInputStreamAction implements PrivilegedExceptionAction {
                    private String file = null;
                    public GetFileInputStreamAction( String file ) { this.file = file; }
                    public Object run() throws IOException {
                        return new FileInputStream( file );
                    }
                }
                FileInputStream fis = (FileInputStream)
                AccessController.doPrivileged( new GetFileInputStreamAction(file) );
                config.load( fis );
                println( "permission filter found: " + file );
            } catch ( Exception pae ) {
                // Any exception while opening or loading counts as a miss for this location.
                exceptionCaught = true;
            }
            if ( exceptionCaught ) {
                placesIdx++;
                continue;
            }
            filterLoaded = true;
        }
        
        // Example: if ume.cfg.path is unset, the global directory fails and the instance directory
        // succeeds, the flag ends false and the loaded file is used. If every tried location
        // fails, whatever was read is discarded.
        if ( exceptionCaught ) { // only for the last try
            System.err.println( "no permission filter found at the locations:" );
            for ( int i = 0; i < placesToSearch.length; i++ ) {
                System.err.println( placesToSearch[i] );
            }
            System.err.println( "will log and check everything..." );
            config = new Properties(); // discard the results of the last reading
        }
        constructFilterPermissions( config, exceptionCaught );
    }
    
    /**
     * Starts from empty collections. With logNcheckAll, both collections get only AllPermission;
     * otherwise each value is parsed as task;class[;name[;action]], and a bad entry is reported
     * and skipped.
     */
    private void constructFilterPermissions( Properties p, boolean logNcheckAll ) {
        Enumeration keys = p.keys();
        String PermissionEntry;
        StringTokenizer st = null;
        permsToLog = new Permissions();
        permsToCheck = new Permissions();
        String myClassName = getClass().getName();
        if ( logNcheckAll ) {
            Permission ap = new AllPermission();
            println( myClassName + ": adding " + ap.toString() + " for log" );
            permsToLog.add( ap );
            println( myClassName + ": adding " + ap.toString() + " for check" );
            permsToCheck.add( ap );
        } else {
            while ( keys.hasMoreElements() ){
                PermissionEntry = p.getProperty( (String)keys.nextElement() );
                // Example: check;java.util.PropertyPermission;user.home;read adds
                // PropertyPermission("user.home", "read") to the check set. Consecutive semicolons
                // yield no empty token, so an empty name cannot be written; the action would move
                // into the name slot.
                st = new StringTokenizer( PermissionEntry, ";" );
                try {
                    String type = st.nextToken();
                    if ( type.equalsIgnoreCase( "log" ) ) {
                        Permission perm = instantiatePermission( st );
                        println( myClassName + ": adding " + perm.toString() + " for log" );
                        permsToLog.add( perm );
                    } else if ( type.equalsIgnoreCase( "check" ) ) {
                        Permission perm = instantiatePermission( st );
                        println( myClassName + ": adding " + perm.toString() + " for check" );
                        permsToCheck.add( perm );
                    } else {
                        println( myClassName + ": unknown task \"" + type + "\", skipping permission " + PermissionEntry );
                    }
                } catch ( Exception e ) {
                    System.err.println( myClassName + ": exception caught, skipping permission "
                    + PermissionEntry );
                    e.printStackTrace();
                }
            }
       }
    }
    
    /**
     * Takes the class name token, then trims and optionally expands each remaining token and
     * passes at most two as name and action; missing ones become null. More than two arguments
     * throws, and the caller reports that entry as skipped.
     */
    private Permission instantiatePermission ( StringTokenizer st )
    throws Exception {
        // An entry with a task but no class name throws NoSuchElementException here, which the
        // caller also turns into a skipped entry.
        String className = st.nextToken();
        Vector argV = new Vector(2);

        while ( st.hasMoreTokens() ) {
            String arg = st.nextToken().trim();
            try {
                // Expansion follows this instance's replacement flag; a failure is rethrown as
                // FilterConfigurationException.
                arg = replaceProps( arg ); } catch ( PropertyReplacer.PropertyReplacerException pe ) {
                    throw new FilterConfigurationException( pe.getMessage() );
                }
            argV.add( arg );
        }

        int argnum = argV.size();
        if ( argnum > 2 ) throw new java.lang.NoSuchMethodException(
            "permission constructors cannot have " + argnum + " arguments" );

        String[] args = new String[2];

        args[0] = (argnum > 0) ? (String)argV.get(0) : null;
        args[1] = (argnum > 1) ? (String)argV.get(1) : null;

        // delegate to the generic instantiation
        return instantiatePermission( className, args[0], args[1] );
    }
    
}
